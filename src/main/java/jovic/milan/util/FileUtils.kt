package jovic.milan.util

import java.io.File

/**
 * After a partial deletion it returns false, and the files it could not delete remain.
 */
object FileUtils {
    /** Deletes [directory] with everything in it; true when nothing is left. */
    @JvmStatic
    fun deleteDirectory(directory: File): Boolean = directory.deleteRecursively()
}
