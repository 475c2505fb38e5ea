/*
 * Passes the path, the Gson instance and the LocalStoreItem class to FileModelLoader and returns
 * its nullable result unchanged.
 */
package de.mellavo.theme_store.data

import android.content.Context
import com.google.gson.Gson
import de.mellavo.theme_store.data.models.LocalStoreItem
import jovic.milan.files.FileModelLoader

/**
 * load the local store item stored at [absolutePath]
 */
fun loadLocalStoreItem(applicationContext: Context, absolutePath: String, gson: Gson): LocalStoreItem? {
    return FileModelLoader.load(applicationContext, absolutePath, gson, LocalStoreItem::class.java)

}
