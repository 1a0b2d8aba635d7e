/*
 * Keeps one shared, mutable Lrsag value, starting as DEFAULT, which resetLrsag restores.
 */
package com.landaren.platform.utilities

/**
 * 日志持留工具类
 **/
object LogRetentionHelper {
    var lrsag: Lrsag = Lrsag.DEFAULT

    fun resetLrsag() {
        lrsag = Lrsag.DEFAULT
    }

    enum class Lrsag(val code: Int) {
        DEFAULT(0),
        MINOR(1)
    }

}
