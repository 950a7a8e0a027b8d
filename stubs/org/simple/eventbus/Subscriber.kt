// Stand-in for AndroidEventBus's annotation (not served here): marks a method that takes posted events.
package org.simple.eventbus

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Subscriber
