package de.mellavo.theme_store.store.start_screen

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import de.mellavo.theme_store.data.StoreRepository
import de.mellavo.theme_store.data.models.BannerToAction
import de.mellavo.theme_store.data.models.BannerToStoreItem
import de.mellavo.theme_store.data.models.LocalCategory
import de.mellavo.theme_store.data.models.LocalStoreItem
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import jovic.milan.lifecycle.ViewState
import jovic.milan.utils.Quadruple

/**
 * The store's home: the featured items, the first banner, the categories with their items and the
 * second banner, in that order, from the cache or else from the server.
 */
class StartViewModel(private val themeRepository: StoreRepository) : ViewModel() {

    val state = MutableLiveData<ViewState>()

    private var subscription: Disposable? = null

    /**
     * Loading means nothing has arrived yet; the fragment starts the first load only in this
     * state.
     */
    init {
        state.value = ViewState.Loading()
    }

    override fun onCleared() {
        subscription?.dispose()
    }

    fun loadHome() = load(themeRepository.observeHomeScreen())

    /** Drops the cached themes and loads the home from the server again. */
    fun reload() = load(themeRepository.refreshAllThemes().andThen(themeRepository.observeHomeScreen()))

    private fun load(home: Maybe<Quadruple<List<LocalStoreItem>?, BannerToAction?, List<LocalCategory>?, BannerToStoreItem?>>) {
        // A new load cancels the previous one, so a slower earlier result cannot overwrite a newer
        // one.
        subscription?.dispose()
        subscription = home.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            // Missing parts are dropped, e.g. (featured, null, [c1, c2], banner) gives [featured,
            // c1, c2, banner]. A Maybe that completes empty leaves the state unchanged.
            state.value = ViewState.Success(listOfNotNull(it.first, it.second) + it.third.orEmpty() + listOfNotNull(it.fourth))
        }, {
            state.value = ViewState.Error(it.message)
        })
    }
}
