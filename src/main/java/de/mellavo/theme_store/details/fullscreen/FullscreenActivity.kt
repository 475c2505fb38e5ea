package de.mellavo.theme_store.details.fullscreen

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.github.piasy.biv.BigImageViewer
import com.github.piasy.biv.indicator.progresspie.ProgressPieIndicator
import com.github.piasy.biv.loader.glide.GlideImageLoader
import de.mellavo.theme_store.R
import jovic.milan.common.navigation.ActivityTransition
import kotlinx.android.synthetic.main.activity_fullscreen.*

class FullscreenActivity : AppCompatActivity() {
    
    companion object {
        private const val AUTO_HIDE = true
        private const val AUTO_HIDE_DELAY_MILLIS = 3_000

        /**
         * Delay between hiding the action bar and hiding the system bars, and between showing the
         * system bars and showing the action bar, so the two changes are staggered.
         */
        private const val UI_ANIMATION_DELAY = 300
    }
    
    private val extras by lazy {
        // Reads the same key that Extras.createIntent writes; both sides must use the same string or
        // the activity gets a null URL.
        FullscreenActivity.Extras(intent.getStringExtra("imageUrlExtra"))
    }
    
    private var visible: Boolean = false
    private val hideHandler = Handler()
    // Hides the status and navigation bars; sticky immersive mode lets a swipe reveal them briefly
    // without leaving fullscreen.
    private val hideRunnable = Runnable {
        bigImageView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LOW_PROFILE or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }
    
    @Suppress("InlinedApi")
    private val delayedHideRunnable = Runnable { hide() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Must run before setContentView, since the inflated image view takes its image loader
        // from this global setup.
        BigImageViewer.initialize(GlideImageLoader.with(applicationContext))
        
        setContentView(R.layout.activity_fullscreen)
        
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        
        // The bars start shown, so the first toggle() hides them.
        visible = true
        // Reuses the transition name passed by the caller so the shared element animates into this
        // view.
        bigImageView.transitionName = ActivityTransition.getTransitionName(intent)
        
        bigImageView.setInitScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP)
        
        // Set up the user interaction to manually show or hide the system UI.
        bigImageView.setOnClickListener { toggle() }
        
        bigImageView.setProgressIndicator(ProgressPieIndicator())
        
        // A malformed or missing URL yields a Uri the loader cannot resolve and only the progress
        // indicator shows.
        bigImageView.showImage(Uri.parse(extras.imageUrl))
    }
    
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        
        // Trigger the initial hide() shortly after the activity has been
        // created, to briefly hint to the user that UI controls
        // are available.
        scheduleHide(100)
    }
    
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
            when (item.itemId) {
                android.R.id.home -> {
                    // As the task root there is no previous screen to return to, so default up
                    // handling applies instead of back.
                    if (isTaskRoot) {
                        super.onOptionsItemSelected(item)
                    } else {
                        onBackPressed()
                        true
                    }
                }
                else -> super.onOptionsItemSelected(item)
            }
    
    private fun toggle() {
        if (visible) {
            hide()
        } else {
            show()
        }
    }

    // Hides in two stages: the action bar now, the system bars after UI_ANIMATION_DELAY; any
    // pending show is cancelled first so a quick toggle cannot leave both running.
    private fun hide() {
        // Hide UI first
        supportActionBar?.hide()
        visible = false
        
        // Schedule a runnable to remove the status and navigation bar after a delay
        hideHandler.removeCallbacks(showRunnable)
        // For example, hide() at 0 ms hides the action bar at once and the system bars at 300 ms.
        hideHandler.postDelayed(hideRunnable, UI_ANIMATION_DELAY.toLong())
    }

    // Mirror of hide(): system bars now, action bar after the delay, with any pending hide
    // cancelled.
    @SuppressLint("InlinedApi")
    private fun show() {
        // Show the system bar
        bigImageView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        visible = true

        // Schedule a runnable to display UI elements after a delay
        hideHandler.removeCallbacks(hideRunnable)
        hideHandler.postDelayed(showRunnable, UI_ANIMATION_DELAY.toLong())
    }
    
    private val showRunnable = Runnable {
        supportActionBar?.show()
    }

    /**
     * Schedules a call to hide() in delay milliseconds, canceling any
     * previously scheduled calls.
     */
    private fun scheduleHide(delayMillis: Int) {
        // Removing first keeps at most one pending delayed hide, so repeated calls restart the
        // timer instead of stacking.
        hideHandler.removeCallbacks(delayedHideRunnable)
        hideHandler.postDelayed(delayedHideRunnable, delayMillis.toLong())
    }
    
    data class Extras(val imageUrl: String?) : ActivityTransition {
        override fun createIntent(context: Context): Intent {
            val intent = Intent(context, FullscreenActivity::class.java)
            intent.putExtra("imageUrlExtra", imageUrl)
            return intent
        }
    }
}
