/*
 * Gives each subclass a screen made of one padded TextView filled from the string resource its
 * constructor names.
 */
package de.mellavo.theme_store.settings_screen

import android.app.Activity
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.widget.TextView

/**
 * A screen that shows one text, scrolling when it is long.
 */
abstract class TextActivity(private val textResource: Int) : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read in pixels so setPadding can take it directly, the same on all four sides.
        val padding = resources.getDimensionPixelSize(de.mellavo.theme_store.R.dimen.text_screen_padding)
        setContentView(TextView(this).apply {
            setText(textResource)
            setPadding(padding, padding, padding, padding)
            // The TextView is the whole content view with no ScrollView around it, so it scrolls
            // itself.
            movementMethod = ScrollingMovementMethod()
        })
    }
}
