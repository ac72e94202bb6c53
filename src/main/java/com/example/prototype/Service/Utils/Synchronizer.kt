/*
 * Runs the callback once, after every event index has been reported since prepare, then ignores
 * reports until prepare re-arms it.
 */
package com.example.prototype.Service.Utils

class Synchronizer(private var enabled: Boolean, private val numOfEvents: Int, private val callback: Runnable) {

    var flags: BooleanArray = BooleanArray(numOfEvents)

    fun tryProceed(eventId: Int) {
        if (!enabled) return

        // eventId must lie in 0 until numOfEvents.
        flags[eventId] = true

        if (flags.all { it }) {
            enabled = false
            callback.run()
        }
    }

    fun prepare() {
        enabled = true
        flags = BooleanArray(numOfEvents)
    }
}
