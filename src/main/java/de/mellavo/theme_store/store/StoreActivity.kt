/*
 * Hosts the store's screens in one fragment container, runs the navigation drawer and shows the
 * sign-in state in the drawer header. Screens are swapped in with replace transactions added to
 * the back stack, so Back and Up return to the one before; the start page entry pops the whole
 * stack. While started it listens on the event bus for slide buttons, category, partner and banner
 * taps and opens the matching screen. Sign-in runs through FirebaseAuthInteractor, which gets the
 * activity results and is released in onDestroy.
 */
package de.mellavo.theme_store.store

import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.app.Fragment
import android.support.v4.view.GravityCompat
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import dagger.android.support.DaggerAppCompatActivity
import de.mellavo.SettingsOpener
import de.mellavo.preferences.GeneralPreferences
import de.mellavo.theme_store.R
import de.mellavo.theme_store.ViewModelFactory
import de.mellavo.theme_store.data.models.BannerToAction
import de.mellavo.theme_store.data.models.LocalCategory
import de.mellavo.theme_store.details.imprint.ImprintActivity
import de.mellavo.theme_store.store.my_themes.MyThemesFragment
import de.mellavo.theme_store.store.official_licensed_partners_screen.OfficialLicensedPartnersFragment
import de.mellavo.theme_store.store.official_licensed_partners_screen.PartnersRecyclerAdapter
import de.mellavo.theme_store.store.see_all.SeeAllFragment
import de.mellavo.theme_store.store.start_screen.StartScreenFragment
import io.reactivex.disposables.CompositeDisposable
import jovic.milan.other.EventBus
import javax.inject.Inject

/**
 * The theme store: its start screen first, the other store screens opened from it and from the
 * drawer, and on the store's first start the intro slides.
 */
class StoreActivity : DaggerAppCompatActivity(), FirebaseAuthInteractor.AuthStateListener,
        NavigationView.OnNavigationItemSelectedListener {

    /**
     * Filled by dagger-android inside super.onCreate, so none of these may be read before that
     * call.
     */
    @Inject lateinit var firebaseAuthInteractor: FirebaseAuthInteractor
    @Inject lateinit var storeSlidesAdapter: StoreSlidesAdapter
    @Inject lateinit var viewModelFactory: ViewModelFactory
    @Inject lateinit var eventBus: EventBus
    @Inject lateinit var firebaseAuth: FirebaseAuth
    @Inject lateinit var generalPreferences: GeneralPreferences

    /**
     * Lazy lookups, first touched after setContentView, when the views exist.
     */
    private val drawerLayout by lazy { findViewById<DrawerLayout>(R.id.drawerLayout) }
    private val navigationView by lazy { findViewById<NavigationView>(R.id.navigationView) }
    private val slidesViewPager by lazy { findViewById<ViewPager>(R.id.slidesViewPager) }
    /**
     * Holds the bus subscriptions made in onStart; onStop clears rather than disposes it, so the
     * next onStart can fill it again.
     */
    private val events = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store)
        navigationView.setNavigationItemSelectedListener(this)
        // The name text and the sign-in button both start the same auth flow.
        navigationView.getHeaderView(0).findViewById<View>(R.id.usernameText)
                .setOnClickListener { firebaseAuthInteractor.onAuthButtonClicked() }
        navigationView.getHeaderView(0).findViewById<View>(R.id.signInOutButton)
                .setOnClickListener { firebaseAuthInteractor.onAuthButtonClicked() }
        // Runs cleanThemes on the activity's StoreViewModel at every creation, recreation
        // included.
        ViewModelProviders.of(this, viewModelFactory)[StoreViewModel::class.java].cleanThemes()
        // Only on a fresh start; after recreation the fragment manager restores the current screen
        // and back stack, and replacing here would swap that screen for the start one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, StartScreenFragment()).commit()
        }
        // The slides cover the store until closeSlides turns this preference off.
        if (generalPreferences.getShowStoreSlides()) {
            slidesViewPager.adapter = storeSlidesAdapter
            findViewById<View>(R.id.slidesLayout).visibility = View.VISIBLE
        }
    }

    override fun onStart() {
        super.onStart()
        // Resets the drawer's checked item to the start page on each start, whatever screen is
        // showing.
        navigationView.setCheckedItem(R.id.start_page)
        // Sets the header from the current user at once, since sign-in may have changed while
        // stopped.
        onUserChanged(firebaseAuth.currentUser)
        // Every handler opens its screen through show, so it lands on the back stack; a
        // BannerToAction with any action other than LICENSED_PARTNERS is dropped by the filter.
        events.addAll(
                eventBus.observe(StoreSlidesAdapter.SlideButtonClickEvent::class.java).subscribe { onSlideButton(it.clickedButton) },
                eventBus.observe(LocalCategory::class.java).subscribe { show(SeeAllFragment.newInstance(it)) },
                eventBus.observe(PartnersRecyclerAdapter.PartnerSelectedEvent::class.java).subscribe { show(SeeAllFragment.newInstance(it.partner)) },
                eventBus.observe(BannerToAction::class.java)
                        .filter { it.action == BannerToAction.Action.LICENSED_PARTNERS }
                        .subscribe { show(OfficialLicensedPartnersFragment()) })
    }

    override fun onStop() {
        // Cleared first so no bus event can commit a fragment transaction while stopped, where a
        // commit after the state is saved throws.
        events.clear()
        firebaseAuthInteractor.dismissDialogs()
        super.onStop()
    }

    override fun onDestroy() {
        // Releases the interactor's resources only when the activity is destroyed, not at every
        // stop.
        firebaseAuthInteractor.releaseResources()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The interactor returns true for a result it handled as its own sign-in result; any other
        // result goes to the default handling, which forwards it to fragments.
        if (!firebaseAuthInteractor.handleSignInResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != android.R.id.home) return super.onOptionsItemSelected(item)
        // Up leaves a store screen for the one below it; on the start screen it opens the drawer.
        if (supportFragmentManager.backStackEntryCount > 0) onBackPressed() else drawerLayout.openDrawer(GravityCompat.START)
        // Consumed in both cases, so the framework does no further Up handling.
        return true
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Pops every back stack entry, the first one included, leaving the start screen from
            // onCreate; with start, see all and my themes stacked, this returns straight to start.
            R.id.start_page -> supportFragmentManager.popBackStack(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE)
            R.id.my_themes -> show(MyThemesFragment.newInstance())
            // The application must implement SettingsOpener, or this cast throws
            // ClassCastException.
            R.id.settings -> (application as SettingsOpener).openSettings(this)
            R.id.imprint -> startActivity(Intent(this, ImprintActivity::class.java))
        }
        // Every item closes the drawer, one not matched above included.
        drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    override fun onUserChanged(currentUser: FirebaseUser?) {
        // Falls back to the Sign in string when nobody is signed in or the user has no display
        // name.
        navigationView.getHeaderView(0).findViewById<TextView>(R.id.usernameText).text =
                currentUser?.displayName ?: getString(R.string.Sign_in)
    }

    private fun show(fragment: Fragment) {
        // Back undoes the replace and restores the previous screen; the entry count this adds is
        // what onOptionsItemSelected checks for Up.
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).addToBackStack(null).commit()
    }

    private fun onSlideButton(button: StoreSlidesAdapter.SlideButtonClickEvent.SlideButton) {
        when (button) {
            // Continue buttons page forward through slides 0, 1 and 2; slide 2's buttons end the
            // intro, Yes also starting sign-in.
            StoreSlidesAdapter.SlideButtonClickEvent.SlideButton.SLIDE_0_CONTINUE -> slidesViewPager.currentItem = 1
            StoreSlidesAdapter.SlideButtonClickEvent.SlideButton.SLIDE_1_CONTINUE -> slidesViewPager.currentItem = 2
            StoreSlidesAdapter.SlideButtonClickEvent.SlideButton.SLIDE_2_NO -> closeSlides()
            StoreSlidesAdapter.SlideButtonClickEvent.SlideButton.SLIDE_2_YES -> {
                closeSlides()
                firebaseAuthInteractor.onAuthButtonClicked()
            }
        }
    }

    /** The intro slides are shown until the user has gone through them once. */
    private fun closeSlides() {
        findViewById<View>(R.id.slidesLayout).visibility = View.GONE
        // Saved so later creations skip setting up the slides.
        generalPreferences.setShowStoreSlides(false)
    }
}
