/*
 * Bounded FIFO over an ArrayDeque; both methods hold the instance lock.
 */
package com.landaren.astrolabe.utils

import java.util.ArrayDeque

/**
 * Keeps the newest [limit] entries, oldest first.
 */
class LimitQueue<T>(private val limit: Int) {
    private val queue = ArrayDeque<T>()

    @Synchronized
    fun offer(item: T) {
        // With limit 3 and a, b, c held, offering d drops a.
        if (queue.size >= limit) {
            queue.poll()
        }
        queue.offer(item)
    }

    /**
     * The newest [count] entries, oldest first.
     */
    @Synchronized
    fun fillData(count: Int): MutableList<T> = queue.toList().takeLast(count).toMutableList()
}
