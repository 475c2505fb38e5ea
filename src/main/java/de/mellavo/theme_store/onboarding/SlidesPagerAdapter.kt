/*
 * Builds the onboarding pages from a list of Items. Each Item names the layout that createView
 * inflates for its position, and every page gets a SlideViewHolder. Binding wires the two buttons
 * of slide 0 or slide 1 to the holder. A click first plays ViewAnimations.animateClick, and only
 * once that finishes is the button's id mapped to a SlideButtonClickEvent posted on the EventBus.
 * Layouts other than the two slide layouts get no listeners.
 */
package de.mellavo.theme_store.onboarding

import android.app.Activity
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import de.mellavo.theme_store.R
import de.mellavo.theme_store.onboarding.SlidesPagerAdapter.SlideButtonClickEvent.SlideButton.*
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import jovic.milan.other.EventBus
import jovic.milan.util.ViewAnimations
import jovic.milan.widget.viewpager.ViewHolderPagerAdapter

class SlidesPagerAdapter(activity: Activity,
                         data: List<Item>,
                         private val eventBus: EventBus)
    : ViewHolderPagerAdapter<SlidesPagerAdapter.Item, SlidesPagerAdapter.SlideViewHolder>(data) {

    private val layoutInflater = LayoutInflater.from(activity)

    override fun createView(position: Int, pager: ViewPager): View {

        // attachToRoot is false, so the pager supplies only layout parameters and the view is
        // returned unattached.
        return layoutInflater.inflate(getItem(position).layoutResId,
                pager,
                false)
    }

    /**
     * viewType is ignored, so every page uses the same holder type.
     */
    override fun createViewHolder(view: View, viewType: Int): SlideViewHolder {
        return SlideViewHolder(view, eventBus)
    }

    class SlideViewHolder(view: View,
                          private val eventBus: EventBus)
        : ViewHolderPagerAdapter.ViewHolder<Item>(view), View.OnClickListener {
        
        private var model: Item? = null

        override fun bind(model: Item) {
            this.model = model
            // The layout id decides which pair of button ids to look up, because each slide layout
            // holds only its own two buttons.
            if (model.layoutResId == R.layout.bottom_sheet_launcher_slide_0) {
                itemView.findViewById<TextView>(R.id.slide0NegativeButton).setOnClickListener(this)
                itemView.findViewById<TextView>(R.id.slide0PositiveButton).setOnClickListener(this)
            } else if (model.layoutResId == R.layout.bottom_sheet_launcher_slide_1) {
                itemView.findViewById<TextView>(R.id.slide1NegativeButton).setOnClickListener(this)
                itemView.findViewById<TextView>(R.id.slide1PositiveButton).setOnClickListener(this)
            }
        }

        /**
         * The !! throws if the view is null. The event is posted only after the animation stream
         * completes, and an error goes to ErrorLogger, so in that case no event is posted.
         */
        override fun onClick(clickedView: View?) {
            // Animate the input view
            ViewAnimations.animateClick(clickedView!!, .9f).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(Action {
                handleClick(clickedView)
            }, ErrorLogger)
            
        }
        
        /**
         * An id matching none of the four buttons posts nothing.
         */
        private fun handleClick(view: View?) {
            val resId = view?.id
            if (resId == R.id.slide0NegativeButton) {
                eventBus.post(SlideButtonClickEvent(SLIDE_0_NEGATIVE))
            } else if (resId == R.id.slide0PositiveButton) {
                eventBus.post(SlideButtonClickEvent(SLIDE_0_POSITIVE))
            } else if (resId == R.id.slide1NegativeButton) {
                eventBus.post(SlideButtonClickEvent(SLIDE_1_NEGATIVE))
            } else if (resId == R.id.slide1PositiveButton) {
                eventBus.post(SlideButtonClickEvent(SLIDE_1_POSITIVE))
            }
        }

        /**
         * A failed click animation is only printed as a stack trace.
         */
        object ErrorLogger : Consumer<Throwable> {
            override fun accept(e: Throwable) = logError(e)
            fun logError(e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    data class Item(val layoutResId: Int)
    
    /**
     * Each value names a slide index and which of its two buttons was pressed. OnboardingActivity
     * branches on exactly these four values.
     */
    data class SlideButtonClickEvent(val clickedButton: SlideButton) {
        enum class SlideButton {
            SLIDE_0_NEGATIVE,
            SLIDE_0_POSITIVE,
            SLIDE_1_NEGATIVE,
            SLIDE_1_POSITIVE,
        }
    }
}
