package jovic.milan.other

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * The app-wide event bus: an event posted reaches every current observer of its class, on the
 * posting thread.
 */
class EventBus {
    /**
     * Serialized so that posts from several threads at once never call onNext concurrently.
     * Observers get only events posted after they subscribe.
     */
    private val events = PublishSubject.create<Any>().toSerialized()

    fun post(event: Any) = events.onNext(event)

    /**
     * Subclass events pass too, because ofType is an instanceof check.
     */
    fun <T> observe(clazz: Class<T>): Observable<T> = events.ofType(clazz)
}
