/*
 * Runs a two-slide onboarding pager with swiping turned off, so the slide buttons are the only way
 * to move on. Buttons in SlidesPagerAdapter post SlideButtonClickEvent on the shared EventBus.
 * This activity subscribes in onStart and clears the subscription in onStop. For each button it
 * logs an analytics event, then either moves to slide 1 or clears the onboarding flag and
 * finishes. AdvanceEvent and FinishEvent are posted back on the same bus. The background image is
 * cropped and given rounded corners through a transformation built on first use.
 */
package de.mellavo.theme_store.onboarding

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import com.bumptech.glide.load.MultiTransformation
import com.google.firebase.analytics.FirebaseAnalytics
import dagger.android.DaggerActivity
import de.mellavo.preferences.GeneralPreferences
import de.mellavo.theme_store.R
import de.mellavo.theme_store.onboarding.SlidesPagerAdapter.SlideButtonClickEvent
import de.mellavo.theme_store.onboarding.SlidesPagerAdapter.SlideButtonClickEvent.SlideButton.*
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import javax.inject.Inject
import jovic.milan.other.EventBus
import jovic.milan.other.ImageLoader
import jovic.milan.transformations.CropTransformation
import jovic.milan.transformations.RoundedCornersTransformation
import jovic.milan.analytics.FirebaseScreenLogger
import jovic.milan.widget.viewpager.SwipeEnablebalViewPager
import kotlinx.android.synthetic.main.activity_onboarding.*

class OnboardingActivity : DaggerActivity() {
    
    // These strings are the event names passed to FirebaseScreenLogger, one for each of the four
    // slide buttons.
    companion object {
        private const val SKIP_NOTIFICATION_ACCESS_KEY = "onboarding_skip_allowing_notification_access"
        private const val ALLOW_NOTIFICATION_ACCESS_KEY = "onboarding_allow_notification_access"
        
        private const val SKIP_DEFAULT_LAUNCHER_KEY = "onboarding_skip_setting_launcher_as_default"
        private const val SET_DEFAULT_LAUNCHER_KEY = "onboarding_set_launcher_as_default"
        
        /**
         * The screen name attached to every analytics event logged from this activity.
         */
        val ANALYTICS_SCREEN_NAME: String = OnboardingActivity::class.java.simpleName
    }
    
    // Marker events carrying no data. AdvanceEvent is posted when notification access is chosen on
    // slide 0, and FinishEvent when the launcher is chosen on slide 1.
    class AdvanceEvent
    class FinishEvent
    
    // Built lazily on its first use in onCreate, when resources are available. The crop runs
    // before the corners are rounded, with the radius taken from a dimension resource.
    private val onboardingBkgMultiTransform by lazy {
        val cornerRadiusPixels = resources.getDimensionPixelSize(R.dimen.onboarding_bkg_image_rounded_corners_radius)
        MultiTransformation<Bitmap>(CropTransformation(), RoundedCornersTransformation(cornerRadiusPixels))
    }
    
    // Holds the event-bus subscription. It is cleared rather than disposed in onStop, so the same
    // container can take a new subscription in the next onStart.
    private val disposables = CompositeDisposable()
    
    // Injected during super.onCreate, so it is set before it is assigned to the pager below.
    @Inject lateinit var bottomSheetSlidesViewPagerAdapter: SlidesPagerAdapter
    
    @Inject lateinit var generalPreferences: GeneralPreferences
    
    @Inject lateinit var firebaseAnalytics: FirebaseAnalytics
    
    @Inject lateinit var eventBus: EventBus
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // A dim amount of zero leaves whatever lies behind the window undimmed.
        window.setDimAmount(0.0F)
        
        setContentView(R.layout.activity_onboarding)
        
        // Without swiping, pages change only through the setCurrentItem calls in the onStart
        // handler.
        slidesViewPager.allowedSwipeDirection = SwipeEnablebalViewPager.SwipeDirection.NONE
        
        slidesViewPager.adapter = bottomSheetSlidesViewPagerAdapter
        
        ImageLoader.with(this).load(R.drawable.onboarding_slides_bkg).transform(onboardingBkgMultiTransform).into(slidesBkgImageView)
    }
    
    override fun onStart() {
        super.onStart()
        
        disposables.add(eventBus.observe(SlideButtonClickEvent::class.java)
                .subscribe(Consumer { event ->
                    when (event.clickedButton) {
                        SLIDE_0_NEGATIVE -> {
                            FirebaseScreenLogger.logScreenEvent(firebaseAnalytics, ANALYTICS_SCREEN_NAME, SKIP_NOTIFICATION_ACCESS_KEY)
                            // Passing false jumps straight to slide 1 without a scroll animation.
                            slidesViewPager.setCurrentItem(1, false)
                        }
                        SLIDE_0_POSITIVE -> {
                            eventBus.post(AdvanceEvent())
                            // The jump to slide 1 waits 1500 ms after AdvanceEvent is posted,
                            // while the analytics event below is logged right away.
                            Handler().postDelayed({
                                slidesViewPager.setCurrentItem(1, false)
                            }, 1500)
                            FirebaseScreenLogger.logScreenEvent(firebaseAnalytics, ANALYTICS_SCREEN_NAME, ALLOW_NOTIFICATION_ACCESS_KEY)
                        }
                        SLIDE_1_NEGATIVE -> {
                            FirebaseScreenLogger.logScreenEvent(firebaseAnalytics, ANALYTICS_SCREEN_NAME, SKIP_DEFAULT_LAUNCHER_KEY)
                            // Both buttons on slide 1 clear the flag before finishing, so
                            // onboarding ends whichever option is taken.
                            generalPreferences.setShowOnboarding(false)
                            // Zero for both animations closes the activity with no transition
                            // animation.
                            overridePendingTransition(0,0)
                            finish()
                        }
                        SLIDE_1_POSITIVE -> {
                            FirebaseScreenLogger.logScreenEvent(firebaseAnalytics, ANALYTICS_SCREEN_NAME, SET_DEFAULT_LAUNCHER_KEY)
                            generalPreferences.setShowOnboarding(false)
                            overridePendingTransition(0,0)
                            finish()
                            // finish only schedules the close, so this post still runs in the same
                            // handler call.
                            eventBus.post(FinishEvent())
                        }
                    }
                })
        )
    }
    
    override fun onStop() {
        disposables.clear()
        super.onStop()
    }
}
