package de.mellavo.theme_store.store.see_all

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import de.mellavo.theme_store.data.StoreRepository
import de.mellavo.theme_store.data.models.LocalCategory
import de.mellavo.theme_store.data.models.LocalStoreItem
import de.mellavo.theme_store.data.models.PartnerStruct
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import jovic.milan.lifecycle.MessageSubject
import jovic.milan.lifecycle.ViewState

/**
 * Pages through all themes of a category or of a partner: the repository's processor for it holds
 * the pages loaded so far, and each page continues after the last item shown.
 */
class SeeAllViewModel(private val themeRepository: StoreRepository) : ViewModel() {

    val state = MutableLiveData<ViewState>()
    val isLoading = MutableLiveData<Boolean>()
    val message = MessageSubject<String>()

    /**
     * Both stay null until loadCategory or loadPartner runs, so loadMore and reload do nothing
     * before that.
     */
    private var loadPage: ((Long) -> Completable)? = null
    private var refresh: (() -> Completable)? = null
    /**
     * -1 when nothing is shown yet, which asks the repository for the first page.
     */
    private var lastItemId = -1L
    private var itemsSubscription: Disposable? = null
    private var loadSubscription: Disposable? = null

    init {
        state.value = ViewState.Loading()
    }

    override fun onCleared() = stopLoading()

    fun loadCategory(category: LocalCategory) = load(themeRepository.getCategoryProcessor(category.id),
            { themeRepository.refreshCategoryItems(category.id, it) }, { themeRepository.refreshCategoryRemote(category.id) })

    fun loadPartner(partner: PartnerStruct) = load(themeRepository.getThemeItemProcessor(partner.id),
            { themeRepository.refreshThemeItems(partner.id, it) }, { themeRepository.refreshThemeItemsRemote(partner.id) })

    /** Loads the page after the last item shown. */
    fun loadMore() {
        // A load still running blocks another page; RxJava reports a finished or disposed load as
        // disposed, so it no longer blocks.
        if (loadSubscription?.isDisposed == false) return
        run(loadPage?.invoke(lastItemId) ?: return)
    }

    /** Loads the first page again, in place of what is shown. */
    fun reload() {
        // A reload goes through run, so it cancels any page still loading.
        run(refresh?.invoke() ?: return)
    }

    fun stopLoading() {
        itemsSubscription?.dispose()
        loadSubscription?.dispose()
        isLoading.value = false
    }

    private fun load(items: Flowable<List<LocalStoreItem>>, page: (Long) -> Completable, refreshAll: () -> Completable) {
        loadPage = page
        refresh = refreshAll
        // Switching to another category or partner stops updates from the previous one.
        itemsSubscription?.dispose()
        itemsSubscription = items.observeOn(AndroidSchedulers.mainThread()).subscribe {
            // An empty list resets this to -1, so the next page starts from the beginning.
            lastItemId = it.lastOrNull()?.id ?: -1L
            state.value = ViewState.Success(it)
        }
        // Items the repository already holds are shown as they are; otherwise the first page loads.
        if (state.value !is ViewState.Success) loadMore()
    }

    private fun run(work: Completable) {
        // Only the newest load may change the loading flag or report an error.
        loadSubscription?.dispose()
        isLoading.value = true
        loadSubscription = work.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ isLoading.value = false }, {
                    isLoading.value = false
                    // Once items are shown, a failure only shows a message and the list stays;
                    // before that, it replaces the loading state.
                    if (state.value is ViewState.Success) message.emit(it.message ?: it.toString())
                    else state.value = ViewState.Error(it.message)
                })
    }
}
