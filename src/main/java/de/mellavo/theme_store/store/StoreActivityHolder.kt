/*
 * Wraps a StoreActivity in a private field and exposes nothing else.
 */
package de.mellavo.theme_store.store

class StoreActivityHolder(private val activity: StoreActivity) {

}
