/*
 * Shows the therms_and_conditions_text string in the shared single-text screen.
 */
package de.mellavo.theme_store.settings_screen.therms_and_conditions_screen

import de.mellavo.theme_store.R
import de.mellavo.theme_store.settings_screen.TextActivity

class ThermsAndConditionsActivity : TextActivity(R.string.therms_and_conditions_text)
