/*
 * Holds the my-themes screen state: a list of theme pairs pushed by the repository stream, plus
 * paged and purchased-item refreshes run on the io scheduler. loadThemes subscribes to that
 * stream, turning each emission into a Success state, and starts the first page load. The
 * refreshes return no items themselves; only the stream updates themes. Failures reach errors as
 * messages, and onCleared disposes both subscriptions and clears the repository cache.
 */
package de.mellavo.theme_store.store.my_themes

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import de.mellavo.theme_store.data.StoreRepository
import de.mellavo.theme_store.data.models.LocalStoreItem
import de.mellavo.theme_store.data.models.ThemeState
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import jovic.milan.lifecycle.MessageSubject
import jovic.milan.lifecycle.ViewState

class MyThemesViewModel(private val themeRepository: StoreRepository) : ViewModel() {

    val state = MutableLiveData<ViewState>()
    val errors = MessageSubject<String>()

    /**
     * themesSubscription follows the repository stream; loadSubscription is shared by page loads
     * and purchased-item refreshes, so at most one of those runs at a time.
     */
    private var themesSubscription: Disposable? = null
    private var loadSubscription: Disposable? = null
    private var themes: List<Pair<ThemeState, LocalStoreItem>> = listOf()

    /**
     * Starting in Loading lets the first completed load tell whether the screen still lacks a
     * Success.
     */
    init {
        state.value = ViewState.Loading()
    }

    override fun onCleared() {
        loadSubscription?.dispose()
        releaseThemes()
    }

    fun loadThemes() {
        themesSubscription = themeRepository.getAllThemesProcessor()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<List<Pair<ThemeState, LocalStoreItem>>> {
                    override fun accept(it: List<Pair<ThemeState, LocalStoreItem>>) {
                        themes = it
                        state.value = ViewState.Success(themes)
                    }
                })
        // -1 goes in place of an item id because the list may still be empty here.
        loadItemsAfter(-1)
    }

    fun releaseThemes() {
        themeRepository.clearAllThemesCache()
        themesSubscription?.dispose()
    }

    fun refreshPurchasedItems() {
        // Unlike page loads, this cancels any running load in the shared slot instead of giving
        // way to it.
        loadSubscription?.dispose()
        loadSubscription = themeRepository.refreshPurchasedItems()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Action { }, object : Consumer<Throwable> {
                override fun accept(t: Throwable) {
                    t.printStackTrace()
                    t.message?.let {
                        postError(it)
                    }
                }
            })
    }

    fun loadMore() {
        // The next page is requested after the id of the last item currently held.
        loadItemsAfter(themes.last().second.id)
    }

    private fun loadItemsAfter(lastLoadedStoreItemId: Long) {
        // Returns while a load or downloads refresh is still running, so the request is
        // dropped, not queued.
        if (loadSubscription?.isDisposed == false) {
            return
        }

        loadSubscription = themeRepository.refreshStoreItems(lastLoadedStoreItemId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                // A refresh that loaded nothing, as for a signed-out user, leaves the list empty.
                .subscribe(Action {
                    // Only Loading is replaced: once the stream has emitted, its Success is kept.
                    if (state.value is ViewState.Loading) {
                        state.value = ViewState.Success(themes)
                    }
                }, object: Consumer<Throwable> {
                            override fun accept(it: Throwable) {
                                it.printStackTrace()
                                it.message?.let {
                                    postError(it)
                                }
                            }
                        })
    }

    /**
     * Callers drop errors without a message, so only non-null text is posted.
     */
    private fun postError(errorMessage: String) {
        errors.value = errorMessage
    }

}
