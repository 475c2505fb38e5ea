/*
 * Drives a theme's details screen by holding one mutable `DetailsUiState` in LiveData and sending
 * one-off error texts through `messages`. `initializeFrom` loads the theme's details and similar
 * themes from the repository. For purchased themes it then observes the stored theme state. A
 * `DownloadManager` download is followed by polling its progress every 150 ms until it succeeds or
 * fails. On success the zip is extracted into a per-theme folder and the repository status becomes
 * DOWNLOADED; on failure it returns to NOT_DOWNLOADED. State fields are mutated in place and the
 * object is reassigned to itself so observers are notified.
 */
package de.mellavo.theme_store.details

import android.app.DownloadManager
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.content.Context
import android.net.Uri
import android.util.Log
import com.crashlytics.android.Crashlytics
import de.mellavo.preferences.CloudBackedPreferences
import de.mellavo.preferences.GeneralPreferences
import de.mellavo.theme_store.R
import de.mellavo.theme_store.ThemeCleaner
import de.mellavo.theme_store.ThemeStorage
import de.mellavo.theme_store.data.StoreRepository
import de.mellavo.theme_store.data.models.LocalStoreItem
import de.mellavo.theme_store.data.models.StoreItem
import de.mellavo.theme_store.data.models.ThemeDetails
import de.mellavo.theme_store.data.models.ThemeState
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import jovic.milan.lifecycle.MessageSubject
import jovic.milan.util.ZipExtractor
import jovic.milan.util.FileUtils
import jovic.milan.other.EventBus
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * The constructor takes the application context for system services, strings and files, plus the
 * event bus, repository and two preference stores that the download and cleanup steps use.
 */
class DetailsViewModel(private val appContext: Context,
                       private val eventBus: EventBus,
                       private val themeRepository: StoreRepository,
                       private val generalPreferences: GeneralPreferences,
                       private val cloudBackedPreferences: CloudBackedPreferences) : ViewModel() {

    // region Members

    val state = MutableLiveData<DetailsUiState>()
    /**
     * Carries transient error texts for the UI, separate from the persistent `state`.
     */
    val messages = MessageSubject<String>()
    private var themeType = StoreItem.Type.NORMAL
    /**
     * -1 means no theme is loaded yet, so the first `initializeFrom` call always takes the reset
     * branch.
     */
    private var themeId = -1L
    /**
     * The five disposables below each track one long-lived stream; `onCleared` disposes all of
     * them.
     */
    private var themeChangeSubscription: Disposable? = null
    private var downloadResetSubscription: Disposable? = null
    private var progressSubscription: Disposable? = null
    private var themeStateSubscription: Disposable? = null
    /**
     * Non-null while the details stream is still running; both of its terminal callbacks reset it
     * to null, which `initializeFrom` uses to tell whether a load is in flight.
     */
    private var initSubscription: Disposable? = null

    // endregion

    // region Construction

    init {
        // Starting with a non-null value lets the rest of the class dereference `state.value!!`
        // without further checks.
        state.value = DetailsUiState()
    }

    /**
     * Progress polling is cancelled first so no more ticks write into the state after the
     * ViewModel is cleared.
     */
    override fun onCleared() {
        cancelProgressPolling()
        themeChangeSubscription?.dispose()
        themeChangeSubscription = null
        downloadResetSubscription?.dispose()
        downloadResetSubscription = null
        themeStateSubscription?.dispose()
        themeStateSubscription = null
        initSubscription?.dispose()
        initSubscription = null
    }

    // endregion

    fun initializeFrom(storeItem: LocalStoreItem) {
        // Runs on every call; `observeEvents` disposes its previous subscriptions before
        // subscribing again, so repeated calls do not pile up listeners.
        observeEvents()

        // Re-init the view model only if we're requesting a different theme.
        if (themeId != storeItem.id) {
            themeId = storeItem.id
            themeType = storeItem.type
            // A placeholder built from the local item shows something right away; the status
            // starts as DOWNLOADED with download id -1 until the repository reports the real theme
            // state.
            state.value = DetailsUiState(themeDetails = ThemeDetails(storeItem),
                    themeState = ThemeState(themeId = storeItem.id, downloadId = -1L, status = ThemeState.Status.DOWNLOADED))
            // The old theme's streams are dropped so their late results cannot overwrite the state
            // of the newly selected theme.
            initSubscription?.dispose()
            initSubscription = null
            themeStateSubscription?.dispose()
            themeStateSubscription = null
        }

        // There is already a subscription in progress so wait for that.
        if (initSubscription?.isDisposed == false) {
            observeThemeState()
            return
        }

        // Each emission is a pair of full details and similar themes that replaces those fields.
        // On error the throwable's message is shown, or a generic loading text if it has none.
        initSubscription = themeRepository.observeThemeDetails(themeId, storeItem.categoryId, storeItem.partnerId, storeItem.type).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // One more NULL/EMPTY check
                    if (it.second == null) {
                        // A null or empty list of similar themes is only logged to Crashlytics;
                        // the details are still applied below.
                        Crashlytics.log("DetailsViewModel.initializeFrom() similar themes equals NULL for ${this.themeId} ${storeItem.partnerId} ${storeItem.categoryId}")
                        Crashlytics.logException(IllegalArgumentException("DetailsViewModel.initializeFrom() similar themes equals NULL for ${this.themeId} ${storeItem.partnerId} ${storeItem.categoryId}"))
                    } else if (it.second.isNullOrEmpty()) {
                        Crashlytics.log("DetailsViewModel.initializeFrom() similar themes EMPTY for ${this.themeId} ${storeItem.partnerId} ${storeItem.categoryId}")
                        Crashlytics.logException(IllegalArgumentException("DetailsViewModel.initializeFrom() similar themes EMPTY for ${this.themeId} ${storeItem.partnerId} ${storeItem.categoryId}"))
                    }
                    state.value!!.themeDetails = it.first
                    state.value!!.similarThemes = it.second
                    // Reassigning the same object is what triggers LiveData observers, because the
                    // field changes above do not.
                    state.value = state.value
                    // Called after the details are stored, because `observeThemeState` reads their
                    // purchased flag.
                    observeThemeState()
                }, {
                    it.printStackTrace()
                    if (it.message == null) {
                        emitError(appContext.getString(R.string.theme_details_loading_error))
                    } else {
                        emitError(it.message!!)
                    }
                    initSubscription = null
                }, {
                    initSubscription = null
                })
    }

    /**
     * Enqueues the download with the theme name as title and a metered-network setting taken from
     * the cloud preferences.
     */
    fun startDownload(themeDetails: ThemeDetails, downloadUrl: String) {
        // Create a download manager request for the theme.
        val downloadManager = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = DownloadManager.Request(Uri.parse(downloadUrl))
                .setTitle(themeDetails.name)
                .setDescription(appContext.getString(R.string.theme_download_description, themeDetails.name))
                .setAllowedOverMetered(cloudBackedPreferences.isMeteredDownloadAllowed())
        // The returned id is saved in the repository so the theme state can link to this download;
        // once that write completes, `observeThemeState` attaches and its DOWNLOADING branch
        // starts polling.
        val downloadId = downloadManager.enqueue(request)

        // Tell the storage repository that the theme download had already has started.
        Completable.fromAction { themeRepository.updateThemeState(themeDetails.id, downloadId) }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe { observeThemeState() }
    }

    fun setUserRating(rating: Int) {
        // The previous rating is kept so the optimistic update can be undone if the submission
        // fails.
        val last = state.value!!.themeDetails!!.userRating

        // Set the user rating optimistically.
        state.value!!.themeDetails?.userRating = rating
        state.value = state.value

        themeRepository.submitRating(state.value!!.themeDetails!!.id, rating)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({
                    // The repository answers with a pair of rating count and average, which
                    // replace the local totals.
                    state.value!!.themeDetails?.numberOfRatings = it.first.toInt()
                    state.value!!.themeDetails?.averageRating = it.second.toFloat()
                    state.value = state.value
                }, {
                    it.printStackTrace()
                    val error = appContext.getString(R.string.theme_details_set_rating_error, it.message)
                    emitError(error)

                    // Some error happened while setting the rating, undo the optimistic update above.
                    state.value!!.themeDetails?.userRating = last
                    state.value = state.value
                })
    }

    /**
     * Begins a themeRepository query to find out the state of the theme for this view model.
     */
    private fun observeThemeState() {
        // Theme state is only watched for purchased themes; if `themeDetails` is null, this `!!`
        // throws.
        if (state.value?.themeDetails!!.purchased) {
            // Don't attach more than one themeState subscription.
            if (themeStateSubscription?.isDisposed == false) {
                // An active subscription already delivers updates, so a second one would duplicate
                // the polling it starts.
                return
            }
            themeStateSubscription = themeRepository.observeThemeState(themeId, themeType).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ themeState ->
                        // Put any existing theme state into the UI state.
                        state.value!!.themeState = themeState
                        // Each new theme state first cancels any running poll, so at most one
                        // progress timer exists at a time.
                        state.value = state.value

                        // Remove any active progress polling of the details view.
                        cancelProgressPolling()

                        // If the theme is downloading, start polling for its new progress.
                        if (themeState.status == ThemeState.Status.DOWNLOADING && themeState.downloadId > 0) {
                            // A positive download id is required because the placeholder state
                            // uses -1, which matches no `DownloadManager` entry.
                            startProgressPolling(themeState.downloadId)
                        }
                    }, {
                        emitError(appContext.getString(R.string.theme_details_loading_error))
                        Log.e(DetailsViewModel::class.simpleName, "getThemeState()", it)
                    })
        }
    }

    /**
     * Starts an asynchronous timer to poll for the download manager's progress and update the view accordingly.
     */
    private fun startProgressPolling(downloadId: Long) {
        // Poll for progress while there is an active download of the current theme.
        val downloadManager = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The query is built once and reused on every tick of the timer.
        val query = DownloadManager.Query().setFilterById(downloadId)
        // `takeUntil` passes on the terminal value before completing, so the subscriber sees 100
        // or the error sentinel once and then the timer stops.
        progressSubscription = Observable.interval(150, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.computation())
                .flatMap { Observable.just(queryDownloadProgress(query, downloadManager)) }
                .takeUntil { it == DETAILS_DOWNLOAD_PROGRESS_COMPLETE || it == DETAILS_DOWNLOAD_PROGRESS_ERROR }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Values from 0 to 99 update the bar; 100 is stored too and then starts
                    // extraction.
                    if (it != DETAILS_DOWNLOAD_PROGRESS_ERROR) {
                        state.value!!.progress = it
                        state.value!!.isDownloading = true
                        state.value = state.value
                        if (it == DETAILS_DOWNLOAD_PROGRESS_COMPLETE) {
                            extractThemeArchive(downloadId, downloadManager)
                        }
                    } else {
                        // On failure the repository status is reset. The progress is cleared at
                        // once, while the local status changes only after the repository write
                        // completes.
                        themeRepository.applyThemeStatus(downloadId, ThemeState.Status.NOT_DOWNLOADED)
                                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                .subscribe {
                                    state.value!!.themeState?.status = ThemeState.Status.NOT_DOWNLOADED
                                    state.value = state.value
                                }
                        state.value!!.progress = 0
                        state.value!!.isDownloading = false
                        state.value = state.value
                    }
                }, {
                    Log.e(TAG, "Error in theme download progress update query.", it)
                })
    }

    private fun cancelProgressPolling() {
        // Also called when no poll is running, so the null-safe dispose is needed.
        progressSubscription?.dispose()
        progressSubscription = null
    }

    /**
     * Queries for the current progress of the download manager download matching [query]. Returns 0 to 99 as the
     * completion percent of a download in progress, 100 once it finished successfully or Integer.MIN_VALUE if it failed.
     */
    private fun queryDownloadProgress(query: DownloadManager.Query, downloadManager: DownloadManager): Int {
        // Stays 0 when the cursor has no row, for example if the download entry was removed.
        var progress = 0

        val cursor = downloadManager.query(query)
        if (cursor.moveToFirst()) {
            val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
            when (status) {
                DownloadManager.STATUS_FAILED -> {
                    progress = DETAILS_DOWNLOAD_PROGRESS_ERROR
                }
                DownloadManager.STATUS_SUCCESSFUL -> {
                    progress = DETAILS_DOWNLOAD_PROGRESS_COMPLETE
                }
                else -> {
                    // Calculate the download as a percentage.
                    val bytesSoFar = max(1L, cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)))
                    // `DownloadManager` reports an unknown total as -1, which is clamped to 0
                    // here. Raising bytes so far to at least 1 does not change the result: with 0
                    // of 1000 bytes, 100 * 1 / 1000 still gives 0.
                    val totalBytes = max(0L, cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)))
                    // The share of the total in whole percent: 250 of 1000 bytes gives 25, 600 of
                    // 1000 gives 60. An unknown total of 0 reports 0 percent.
                    progress = if (totalBytes != 0L) (100 * bytesSoFar / totalBytes).toInt() else 0
                    // Only a successful status reports a complete download.
                    progress = if (progress == 100) 99 else progress
                }
            }
        }
        // The cursor is closed whether or not a row was found.
        cursor.close()

        return progress
    }

    /**
     * Returns the downloaded file's local URI, or null if the download entry no longer exists.
     */
    private fun getLocalUri(downloadId: Long, downloadManager: DownloadManager): Uri? {
        var uri: Uri? = null

        val query = DownloadManager.Query().setFilterById(downloadId)
        val cursor = downloadManager.query(query)
        if (cursor.moveToFirst()) {
            uri = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)))
        }

        cursor.close()
        return uri
    }

    /**
     * Runs once when polling reports completion; the URI is read on the calling thread before the
     * delayed work starts.
     */
    private fun extractThemeArchive(downloadId: Long, downloadManager: DownloadManager) {
        val themeFileUri = getLocalUri(downloadId, downloadManager)

        // `delay` uses RxJava's computation scheduler by default, so the extraction below runs
        // there after two seconds rather than on the io scheduler.
        Observable.just(true).delay(2, TimeUnit.SECONDS).flatMap {
            val themeId = state.value!!.themeDetails?.id.toString()
            // Each theme gets its own folder named after its id; an existing folder is deleted
            // first so no files from an earlier install remain.
            val themeDirectory = File(ThemeStorage.themesDirectory(appContext), themeId)
            if (themeDirectory.exists()) {
                FileUtils.deleteDirectory(themeDirectory)
            }
            themeDirectory.mkdirs()
            // A null URI or an unreadable file makes this throw, which leads to the error handler
            // and the rollback below.
            val themeInputStream = appContext.contentResolver.openInputStream(themeFileUri)
            ZipExtractor(themeInputStream, themeDirectory).extract()
            Observable.just(true)
        }.flatMap {
            // The DOWNLOADED status is keyed by the download id held in the UI state, while the
            // rollback uses the id passed in.
            themeRepository.applyThemeStatus(state.value!!.themeState!!.downloadId, ThemeState.Status.DOWNLOADED).toObservable<Boolean>()
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            // Removing the entry deletes the downloaded archive now that its contents are
            // extracted.
            downloadManager.remove(downloadId)
        }, {
            it.printStackTrace()
            Log.e(TAG, "Failed to extract the theme archive.", it)
            Crashlytics.log(Log.DEBUG, TAG, "Failed to extract the theme archive.")
            Crashlytics.logException(it)
            // The download error string is filled in with the throwable's message, which may be
            // null.
            messages.emit(appContext.getString(R.string.theme_details_download_error, it.message))

            // Roll back to the previous theme status.
            themeRepository.applyThemeStatus(downloadId, ThemeState.Status.NOT_DOWNLOADED)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        state.value!!.themeState?.status = ThemeState.Status.NOT_DOWNLOADED
                        state.value = state.value
                    }
        })
    }

    // region Private

    /**
     * Sets up UI to display a given error [message].
     */
    private fun emitError(message: String) = messages.emit(message)

    /**
     * Starts observing application wide events to update related themes when necessary.
     */
    private fun observeEvents() {
        themeChangeSubscription?.dispose()
        // Update events for other themes are ignored; a match replaces the shown details.
        themeChangeSubscription = eventBus.observe(ThemeUpdateEvent::class.java).subscribe {
            if (themeId == it.id) {
                state.value!!.themeDetails = it.details
                state.value = state.value
            }
        }

        downloadResetSubscription?.dispose()
        // On uninstall of this theme the progress and status are reset before `ThemeCleaner.clean`
        // runs.
        downloadResetSubscription = eventBus.observe(ThemeUninstallEvent::class.java).subscribe {
            if (themeId == it.id) {
                state.value!!.isDownloading = false
                state.value!!.progress = 0
                state.value!!.themeState?.status = ThemeState.Status.NOT_DOWNLOADED
                state.value = state.value
                ThemeCleaner.clean(appContext, generalPreferences, themeRepository)
            }
        }
    }

    companion object {
        /**
         * Gives outside code read access to the private tag.
         */
        val tag: String
            get() = TAG

        private val TAG = "DetailsViewModel"

        /**
         * A successful download reports this value; in-progress values are capped at 99 so they
         * never match it.
         */
        private const val DETAILS_DOWNLOAD_PROGRESS_COMPLETE = 100
        /**
         * `Integer.MIN_VALUE` cannot occur as a percentage, so it marks a failed download without
         * clashing with any progress value.
         */
        private const val DETAILS_DOWNLOAD_PROGRESS_ERROR = Integer.MIN_VALUE
    }

    // endregion

}
