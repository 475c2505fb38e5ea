package jovic.milan.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.view.View
import io.reactivex.Completable

/** Short feedback animations; each completes when the animation has ended. Subscribe on the main thread. */
object ViewAnimations {
    private const val CLICK_HALF_DURATION = 100L
    private const val SHAKE_DURATION = 400L

    /** Scales [view] down to [factor] and back, like a pressed button. */
    @JvmStatic
    fun animateClick(view: View, factor: Float): Completable = Completable.create { emitter ->
        val animator = view.animate()
        // Disposing cancels the animator. A cancelled ViewPropertyAnimator skips its end actions,
        // so the Completable then never completes.
        emitter.setCancellable { animator.cancel() }
        // Two halves of 100 ms each, 200 ms in all. The scale back starts from the first half's
        // end action, from wherever the first half stopped.
        animator.scaleX(factor).scaleY(factor).setDuration(CLICK_HALF_DURATION).withEndAction {
            animator.scaleX(1f).scaleY(1f).setDuration(CLICK_HALF_DURATION).withEndAction { emitter.onComplete() }
        }
    }

    /** Shakes [view] sideways a few times. */
    @JvmStatic
    fun shake(view: View): Completable = Completable.create { emitter ->
        val distance = 8 * view.resources.displayMetrics.density
        // Eight values make seven equal steps over 400 ms, about 57 ms each. The swing is 8 dp,
        // halved for the last swing, and ends at 0.
        val animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X,
                0f, distance, -distance, distance, -distance, distance / 2, -distance / 2, 0f)
        animator.duration = SHAKE_DURATION
        animator.addListener(object : AnimatorListenerAdapter() {
            // Also runs after cancel, when the emitter is already disposed and ignores onComplete.
            override fun onAnimationEnd(animation: Animator) = emitter.onComplete()
        })
        // Set before start, so a disposal during the run stops the animation.
        emitter.setCancellable { animator.cancel() }
        animator.start()
    }
}
