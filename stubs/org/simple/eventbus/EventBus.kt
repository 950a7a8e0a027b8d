// Stand-in for AndroidEventBus (not served here): a post reaches every registered @Subscriber method
// whose parameter takes the event, on the main thread.
package org.simple.eventbus

import android.os.Handler
import android.os.Looper

class EventBus {
    private val subscribers = mutableListOf<Any>()

    fun register(subscriber: Any) {
        synchronized(subscribers) { if (subscriber !in subscribers) subscribers.add(subscriber) }
    }

    fun unregister(subscriber: Any) {
        synchronized(subscribers) { subscribers.remove(subscriber) }
    }

    fun post(event: Any) {
        val mainLooper = Looper.getMainLooper()
        if (Looper.myLooper() == mainLooper) deliver(event) else Handler(mainLooper).post { deliver(event) }
    }

    private fun deliver(event: Any) {
        val targets = synchronized(subscribers) { subscribers.toList() }
        for (target in targets) {
            for (method in target.javaClass.methods) {
                if (method.isAnnotationPresent(Subscriber::class.java) && method.parameterTypes.size == 1 &&
                    method.parameterTypes[0].isInstance(event)
                ) {
                    method.invoke(target, event)
                }
            }
        }
    }

    companion object {
        private val default = EventBus()

        @JvmStatic
        fun getDefault(): EventBus = default
    }
}
