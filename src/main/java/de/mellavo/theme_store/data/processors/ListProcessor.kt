package de.mellavo.theme_store.data.processors

import de.mellavo.theme_store.data.models.LocalStoreItem
import de.mellavo.theme_store.data.models.ThemeState
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import org.reactivestreams.Subscriber

/**
 * A list that screens observe while pages are loaded into it: each subscriber gets the whole list
 * so far, then every change.
 */
open class ListProcessor<T> : Flowable<List<T>>() {
    /**
     * Holds no value until the first append or replace, so the first append starts from an empty
     * list. Example: [a, b] appended with [c] gives [a, b, c].
     */
    private val processor = BehaviorProcessor.create<List<T>>()

    override fun subscribeActual(subscriber: Subscriber<in List<T>>) = processor.subscribe(subscriber)

    /** Adds a loaded page after the items already there. */
    fun append(items: List<T>) = processor.onNext((processor.value ?: emptyList()) + items)

    /** Starts the list over with these items. */
    fun replace(items: List<T>) = processor.onNext(items)
}

class AllThemesProcessor : ListProcessor<Pair<ThemeState, LocalStoreItem>>() {
    companion object {
        fun create() = AllThemesProcessor()
    }
}

class CategoryProcessor : ListProcessor<LocalStoreItem>() {
    companion object {
        fun create() = CategoryProcessor()
    }
}
