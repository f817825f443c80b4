/*
 * Bounded FIFO of name and message pairs: at capacity, add first removes the head, so capacity 3
 * holding a, b, c becomes b, c, d.
 */
package com.galnovel.analysiscustom.data

import java.util.ArrayDeque

/**
 * Events as (name, message), oldest first; when full, adding drops the oldest.
 */
class EventQueue(private val capacity: Int) : ArrayDeque<Pair<String, String?>>() {
    override fun add(element: Pair<String, String?>): Boolean {
        if (size >= capacity) poll()
        return super.add(element)
    }
}
