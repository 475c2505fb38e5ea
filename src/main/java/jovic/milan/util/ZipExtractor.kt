package jovic.milan.util

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

/** Unzips an archive stream into [targetDir], creating the directories it names. The stream is closed. */
class ZipExtractor(private val input: InputStream?, private val targetDir: File) {

    fun extract() {
        // A missing stream fails with the same IOException type as a read error.
        val stream = input ?: throw IOException("No archive to extract")
        // use closes the ZipInputStream, and with it the given stream, even when extraction fails.
        ZipInputStream(stream.buffered()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entry ->
                val file = File(targetDir, entry.name)
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    // Archives may list files without their directory entries, so parents are
                    // created here.
                    file.parentFile?.mkdirs()
                    // copyTo stops at the end of the current entry. Only the output file is
                    // closed, and the zip stays open for the next entry.
                    file.outputStream().use { zip.copyTo(it) }
                }
            }
        }
    }
}
