/*
 * Holds the OOM plugin's loop interval, built through Builder, which starts from
 * DEFAULT_LOOP_INTERVAL, so build() with no setter calls still yields a value.
 */
package com.landaren.astrolabe.oom_plugin

class OOMConfig private constructor(builder: Builder) {

    val loopInterval: Long = builder.loopInterval

    class Builder {

        private var mLoopInterval: Long = DEFAULT_LOOP_INTERVAL

        val loopInterval: Long
            get() = mLoopInterval

        fun setLoopInterval(loopInterval: Long): Builder {
            // No range check here: zero or negative values are kept as given.
            mLoopInterval = loopInterval
            return this
        }

        fun build(): OOMConfig {
            return OOMConfig(this)
        }
    }

    companion object {

        const val DEFAULT_LOOP_INTERVAL = 10000L

    }

}
