package jovic.milan.lifecycle

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.os.Looper

/**
 * One-shot messages (toasts, snackbars) for a screen: every observer sees each value once, and a
 * value is not delivered again to an observer that comes later (after a rotation, say). A value
 * emitted while nobody observes waits for the first observer.
 */
class MessageSubject<T> : MutableLiveData<T>() {
    /**
     * Counts the values set; each observer remembers the count it has seen.
     */
    private var version = 0
    /**
     * True when no value is waiting. It starts true, so an observer added before any emit gets
     * nothing.
     */
    private var delivered = true

    /** Emits [value]; from a background thread it is posted to the main thread. */
    fun emit(value: T) = if (Looper.myLooper() == Looper.getMainLooper()) setValue(value) else postValue(value)

    /**
     * postValue also ends up here on the main thread, so posted values are counted too.
     */
    override fun setValue(value: T?) {
        version++
        delivered = false
        super.setValue(value)
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<T>) {
        // A new observer counts the current value as seen, unless nobody has received it yet.
        var seen = if (delivered) version else version - 1
        super.observe(owner, Observer {
            // LiveData sends the latest value again when an observer becomes active; values
            // already seen are skipped here.
            if (seen < version) {
                seen = version
                delivered = true
                observer.onChanged(it)
            }
        })
    }
}
