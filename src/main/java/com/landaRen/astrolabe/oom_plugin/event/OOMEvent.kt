/*
 * Report value tables: accuracy as 1 or 0, and the final stage as a lowercase string.
 */
package com.landaren.astrolabe.oom_plugin.event

class OOMEvent {
    companion object {
        enum class OOMMarkType(val value: Int) {
            ACCURATE(1),
            INACCURATE(0)
        }

        /**
         * The stage of the app when the run ended.
         */
        enum class StageType(val value: String) {
            FOREGROUND("foreground"),
            BACKGROUND("background")
        }
    }
}
