/*
 * Dagger module for the onboarding activity: it supplies a SlidesPagerAdapter built from two slide
 * layouts, with the injected EventBus passed through, and a FirebaseAnalytics instance obtained
 * from the activity.
 */
package de.mellavo.theme_store.onboarding

import com.google.firebase.analytics.FirebaseAnalytics
import dagger.Module
import dagger.Provides
import de.mellavo.theme_store.R
import jovic.milan.other.EventBus

@Module
class OnboardingModule {

    @Provides
    fun providePresenter(context: OnboardingActivity, eventBus: EventBus): SlidesPagerAdapter {
        // Each Item holds only a layout resource id.
        val slides = listOf(
                SlidesPagerAdapter.Item(R.layout.bottom_sheet_launcher_slide_0),
                SlidesPagerAdapter.Item(R.layout.bottom_sheet_launcher_slide_1))
        return SlidesPagerAdapter(context, slides, eventBus)
    }

    @Provides
    fun provideAnalytics(activity: OnboardingActivity): FirebaseAnalytics {
        return FirebaseAnalytics.getInstance(activity)
    }
}
