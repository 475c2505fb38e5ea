/*
 * Preference activity that hosts one SettingsFragment in the content area and treats the
 * action-bar home button as back navigation unless it is the task root.
 */
package de.mellavo.theme_store.settings_screen

import android.os.Bundle
import android.view.MenuItem
import dagger.android.DaggerAppCompatPreferenceActivity

class SettingsActivity2 : DaggerAppCompatPreferenceActivity() {
    private val fragment = SettingsFragment.create()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // At task root the click falls through to the default handling; otherwise it acts
                // as back and is reported as handled.
                return if (isTaskRoot) {
                    super.onOptionsItemSelected(item)
                } else {
                    onBackPressed()
                    true
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Only SettingsFragment may be loaded by name into this activity.
     */
    override fun isValidFragment(fragmentName: String): Boolean {
        return SettingsFragment::class.java.name == fragmentName
    }
}
