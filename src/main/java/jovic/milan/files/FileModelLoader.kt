package jovic.milan.files

import android.content.Context
import com.google.gson.Gson
import java.io.File
import java.io.InputStreamReader

object FileModelLoader {
    /**
     * Loads a model from JSON: an absolute [path] is a file, a relative one an asset. Null when the
     * file is missing or can't be read as the model.
     */
    @JvmStatic
    fun <T> load(context: Context, path: String, gson: Gson, clazz: Class<T>): T? = try {
        // A relative path is opened from the app's assets; an absolute one from the file system.
        val stream = if (File(path).isAbsolute) File(path).inputStream() else context.assets.open(path)
        InputStreamReader(stream, Charsets.UTF_8).use { gson.fromJson(it, clazz) }
    } catch (e: Exception) {
        // Any failure, a missing file or bad JSON alike, gives null.
        null
    }
}
