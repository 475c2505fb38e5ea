package jovic.milan.widget

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.text.TextUtils
import android.util.AttributeSet

/**
 * A text that shows only its first lines (android:maxLines, 3 if unset) until it is expanded.
 */
class ExpandableTextView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * maxLines holds the XML value, read by the superclass constructor. Unset means Int.MAX_VALUE,
     * and that, 0 or a negative value falls back to 3.
     */
    private val collapsedLines = maxLines.takeIf { it in 1 until Int.MAX_VALUE } ?: DEFAULT_COLLAPSED_LINES
    private var expanded = false

    init {
        // The ellipsis marks text cut off while collapsed.
        ellipsize = TextUtils.TruncateAt.END
        maxLines = collapsedLines
    }

    fun isExpanded(): Boolean = expanded

    /** Shows the whole text. */
    fun expand() {
        expanded = true
        // Int.MAX_VALUE lifts the line limit.
        maxLines = Int.MAX_VALUE
    }

    /** Shows only the first lines again. */
    fun collapse() {
        expanded = false
        maxLines = collapsedLines
    }

    private companion object {
        const val DEFAULT_COLLAPSED_LINES = 3
    }
}
