/*
 * Settings screen fragment: it loads the settings XML into a named shared-preferences file, then,
 * once its activity exists, turns on the action-bar up button, fills the version row with app name
 * and version, and opens the terms or privacy screen when those rows are tapped.
 */
package de.mellavo.theme_store.settings_screen

import android.os.Bundle
import android.content.Intent
import android.preference.Preference
import com.google.firebase.analytics.FirebaseAnalytics
import dagger.android.DaggerAppCompatPreferenceActivity
import dagger.android.DaggerPreferenceFragment
import de.mellavo.theme_store.R
import de.mellavo.theme_store.settings_screen.data_privacy_screen.DataPrivacyActivity
import de.mellavo.theme_store.settings_screen.therms_and_conditions_screen.ThermsAndConditionsActivity
import javax.inject.Inject
import jovic.milan.util.AppInfo

class SettingsFragment : DaggerPreferenceFragment(), Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    companion object {
        fun create(): SettingsFragment {
            return SettingsFragment()
        }
    }

    @Inject
    lateinit var presenter: SettingsPresenter

    @Inject
    lateinit var analytics: FirebaseAnalytics

    /**
     * Looked up lazily, so first access must come after addPreferencesFromResource in onCreate; a
     * missing key yields null and fails at its first use in onActivityCreated.
     */
    private val thermsAndConditionsPref by lazy { findPreference("pref_therms_and_conditions") }
    private val dataPrivacyPref by lazy { findPreference("pref_data_privacy") }
    private val versionPref by lazy { findPreference("pref_version") }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before the XML is loaded so these preferences read and write this named file rather
        // than the default one.
        preferenceManager.sharedPreferencesName = "de.mellavo.common.cloud_backed_preferences"
        addPreferencesFromResource(R.xml.settings)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        enableHomeUp()

        dataPrivacyPref.onPreferenceClickListener = this
        thermsAndConditionsPref.onPreferenceClickListener = this
        versionPref.onPreferenceClickListener = this
        val appName = getString(R.string.app_name)
        val version = AppInfo.getVersionName(activity)
        // Summary reads like "<app name> v<version name>".
        versionPref.summary = "$appName v$version"

    }


    override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
        return true
    }

    /**
     * Matched with equality against the lazily found preferences; the version row matches but does
     * nothing, and every click is reported handled.
     */
    override fun onPreferenceClick(preference: Preference?): Boolean {
        when (preference) {
            thermsAndConditionsPref -> startActivity(Intent(activity, ThermsAndConditionsActivity::class.java))
            dataPrivacyPref -> startActivity(Intent(activity, DataPrivacyActivity::class.java))
            versionPref -> {
            }
        }
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Needs the host to be a DaggerAppCompatPreferenceActivity with an action bar, otherwise the
     * cast or the !! throws.
     */
    private fun enableHomeUp() {
        (activity as DaggerAppCompatPreferenceActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as DaggerAppCompatPreferenceActivity).supportActionBar!!.setDisplayShowTitleEnabled(true)
    }

}
