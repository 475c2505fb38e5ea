/*
 * Holds the partners screen's state in LiveData so it survives configuration changes. The state
 * starts as Loading. loadPartners subscribes to the repository's partner stream, turns each
 * emitted list into display items and posts Success, or posts Error if the stream fails. onCleared
 * disposes the subscription.
 */
package de.mellavo.theme_store.store.official_licensed_partners_screen

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

import de.mellavo.theme_store.data.StoreRepository

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import jovic.milan.lifecycle.MessageSubject
import jovic.milan.lifecycle.ViewState
import jovic.milan.widget.recycler_view.BaseMultiItemTypeRecyclerAdapter

class OfficialLicensedPartnersViewModel(
    private val themeRepository: StoreRepository
) : ViewModel() {

    val state = MutableLiveData<ViewState>()
    val messages = MessageSubject<String>()

    private var disposable: Disposable? = null

    init {
        this.state.postValue(ViewState.Loading())
    }

    override fun onCleared() {
        // Stops delivery once the view model is discarded.
        disposable?.dispose()
        disposable = null
    }

    fun loadPartners() {
        // A load that is still running is not started again
        if (disposable?.isDisposed == false) return
        disposable = themeRepository.observePartners()
            .flatMap {
                // Capacity covers one header plus one item per partner; for example, 3 partners
                // give 4 items.
                val items = ArrayList<BaseMultiItemTypeRecyclerAdapter.BaseModel>(it.size + 1)
                items.add(PartnersRecyclerAdapter.HeaderItem())
                for (partner in it) {
                    items.add(PartnersRecyclerAdapter.PartnerItem(partner))
                }
                Observable.just(items)
            }
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ items ->
                if (!items.isEmpty()) state.postValue(ViewState.Success(items))
            }, { e ->
                e.printStackTrace()
                // The throwable's message may be null, so Error can carry no text.
                state.postValue(ViewState.Error(e.message))
            })
    }
}
