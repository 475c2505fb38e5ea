/*
 * Shows the data privacy text in the shared single-text screen.
 */
package de.mellavo.theme_store.settings_screen.data_privacy_screen

import de.mellavo.theme_store.R
import de.mellavo.theme_store.settings_screen.TextActivity

class DataPrivacyActivity : TextActivity(R.string.data_privacy_text)
