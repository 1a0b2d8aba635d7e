/*
 * Passes a Message on at once, or after a delay in milliseconds.
 */
package com.landaren.astrolabe.oom_plugin.core

import android.os.Message

interface IMessageCallback {
    fun deliverMessage(msg: Message)

    fun deliverMessageDelayed(msg: Message, delayMillis: Long)
}
