/*
 * Pager adapter for the store bottom sheet: each item names a slide layout, which is inflated per
 * page and wired by its view holder. The holder picks behavior by layout id: slide 0 shows a logo
 * and a continue button, slide 1 turns parts of its text into links to the terms and privacy
 * screens, slide 2 has yes and no buttons. A button tap plays a click animation and then posts a
 * SlideButtonClickEvent naming the button on the shared EventBus.
 */
package de.mellavo.theme_store.store

import android.app.Activity
import android.content.Intent
import android.support.annotation.LayoutRes
import android.support.v4.view.ViewPager
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import de.mellavo.theme_store.R
import de.mellavo.theme_store.settings_screen.data_privacy_screen.DataPrivacyActivity
import de.mellavo.theme_store.settings_screen.therms_and_conditions_screen.ThermsAndConditionsActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import jovic.milan.other.EventBus
import jovic.milan.other.ImageLoader
import jovic.milan.util.ViewAnimations
import jovic.milan.widget.viewpager.ViewHolderPagerAdapter

class StoreSlidesAdapter(activity: Activity,
                         data: List<StoreSlidesAdapter.Item>,
                         private val eventBus: EventBus
) : ViewHolderPagerAdapter<StoreSlidesAdapter.Item, StoreSlidesAdapter.SlideViewHolder>(data) {
    /**
     * Layout resource for one slide; bind wires only the three store slide layouts, any other
     * layout gets no listeners.
     */
    data class Item(
            @LayoutRes val layoutResId: Int
    )


    private val layoutInflater = LayoutInflater.from(activity)

    /**
     * Inflated with the pager for layout params but not attached, since attachToRoot is false.
     */
    override fun createView(position: Int, pager: ViewPager): View =
            layoutInflater.inflate(getItem(position).layoutResId, pager, false)

    /**
     * Every holder gets the same bus, so events from all slides go to one place.
     */
    override fun createViewHolder(view: View, position: Int) = SlideViewHolder(view, eventBus)


    class SlideViewHolder(view: View,
                          private val eventBus: EventBus
    ) : ViewHolderPagerAdapter.ViewHolder<Item>(view), View.OnClickListener {
        private var slide: Item? = null


        override fun bind(model: Item) {
            slide = model
            // Views are found by id inside each branch, so a layout lacking the expected id makes
            // findViewById return null and the following call fail.
            when (model.layoutResId) {
                R.layout.bottom_sheet_store_slide_0 -> {
                    itemView.findViewById<TextView>(R.id.slide0ContinueButton).setOnClickListener(this)
                    ImageLoader.with(itemView.context.applicationContext).load(R.drawable.action_bar_logo).into(itemView.findViewById<ImageView>(R.id.logoImageView))
                }
                R.layout.bottom_sheet_store_slide_1 -> {
                    val context = itemView.context
                    itemView.findViewById<TextView>(R.id.slide1ContinueButton).setOnClickListener(this)
                    val contentTextView = itemView.findViewById<TextView>(R.id.contentTextView)
                    val originalText = context.resources.getString(R.string.bottom_sheet_store_slide_1_text)
                    val spannableStringBuilder = SpannableStringBuilder(originalText)
                    //therms and conditinos part
                    context.resources.getString(R.string.bottom_sheet_store_slide_1_text_tos_part).let { spannedTextPart ->
                        val startIndex = originalText.indexOf(spannedTextPart)
                        // startIndex comes from indexOf on the full text, so only the first
                        // occurrence is linked and the part must appear verbatim, or it is -1 and
                        // setSpan throws. Example: text "Read our terms", part "terms" gives start
                        // 9, end 14.
                        val endIndex = startIndex + spannedTextPart.length
                        val clickableSpan = object : ClickableSpan() {
                            override fun onClick(textView: View) {
                                itemView.context.startActivity(Intent(itemView.context, ThermsAndConditionsActivity::class.java))
                            }
                        }
                        // INCLUSIVE_EXCLUSIVE means text inserted at the span's start joins the
                        // link, text inserted at its end does not.
                        spannableStringBuilder.setSpan(clickableSpan, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    }
                    //data privacy part
                    context.resources.getString(R.string.bottom_sheet_store_slide_1_text_pp_part).let { spannedTextPart ->
                        val startIndex = originalText.indexOf(spannedTextPart)
                        // Same rule as for the terms part: first occurrence only, and the privacy
                        // part must be present in the full text.
                        val endIndex = startIndex + spannedTextPart.length
                        val clickableSpan = object : ClickableSpan() {
                            override fun onClick(textView: View) {
                                itemView.context.startActivity(Intent(itemView.context, DataPrivacyActivity::class.java))
                            }
                        }
                        spannableStringBuilder.setSpan(clickableSpan, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    }


                    contentTextView.text = spannableStringBuilder
                    // LinkMovementMethod lets taps on the ClickableSpans reach their onClick;
                    // without it the text shows but does not react.
                    contentTextView.movementMethod = LinkMovementMethod.getInstance()
                }
                R.layout.bottom_sheet_store_slide_2 -> {
                    itemView.findViewById<TextView>(R.id.slide2NoButton).setOnClickListener(this)
                    itemView.findViewById<TextView>(R.id.slide2YesButton).setOnClickListener(this)
                }
            }
        }

        override fun onClick(view: View?) {
            // handleButtonClick runs only when the animation stream completes; errors are only
            // printed, so a failed animation posts no event.
            ViewAnimations.animateClick(view!!, 0.9f)
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Action { handleButtonClick(view) }, Consumer<Throwable> { it.printStackTrace() })
        }

        private fun handleButtonClick(view: View?) {
            // Maps each button id to its event; ids not listed post nothing.
            when (view?.id) {
                R.id.slide0ContinueButton -> eventBus.post(StoreSlidesAdapter.SlideButtonClickEvent(StoreSlidesAdapter.SlideButtonClickEvent.SlideButton.SLIDE_0_CONTINUE))
                R.id.slide1ContinueButton -> eventBus.post(StoreSlidesAdapter.SlideButtonClickEvent(StoreSlidesAdapter.SlideButtonClickEvent.SlideButton.SLIDE_1_CONTINUE))
                R.id.slide2NoButton -> eventBus.post(StoreSlidesAdapter.SlideButtonClickEvent(StoreSlidesAdapter.SlideButtonClickEvent.SlideButton.SLIDE_2_NO))
                R.id.slide2YesButton -> eventBus.post(StoreSlidesAdapter.SlideButtonClickEvent(StoreSlidesAdapter.SlideButtonClickEvent.SlideButton.SLIDE_2_YES))
                else -> {}
            }
        }
    }

    /**
     * Event posted on the bus; subscribers tell buttons apart by clickedButton.
     */
    data class SlideButtonClickEvent(val clickedButton: SlideButton) {
        enum class SlideButton {
            SLIDE_0_CONTINUE,
            SLIDE_1_CONTINUE,
            SLIDE_2_NO,
            SLIDE_2_YES
        }
    }
}
