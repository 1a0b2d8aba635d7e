/*
 * Logcat counts as open only for a DEBUG compile type, and is false before Params.init.
 */
package com.landaren.astrolabe.monitor

import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.core.common.Params

object APMRuntimeInfo {
    fun isLogcatOpen(): Boolean = Params.configParams?.compileType == Astrolabe.CompileType.DEBUG
}
