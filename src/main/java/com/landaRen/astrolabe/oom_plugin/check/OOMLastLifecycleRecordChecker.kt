/*
 * Rewrites a previous lifecycle's record in place. It reads "<OOMDir><lastLifecycleId>.oom",
 * parses it into an OOMRecord and sets the accurate-OOM flag and the stage. It then serialises the
 * record and writes it back to the same path.
 */
package com.landaren.astrolabe.oom_plugin.check

import android.util.Log
import com.landaren.astrolabe.oom_plugin.record.OOMRecord
import com.landaren.astrolabe.oom_plugin.util.OOMUtil

/**
 * Description: 更新上个生命周期OOM记录的stage及是否是精准OOM标记
 */
class OOMLastLifecycleRecordChecker(private val OOMDir: String) {

    /**
     * Returns null only when an exception is caught; a missing file, a record that does not parse
     * or null content skips the write quietly. Example: OOMDir "/d/astrolabeOOM/" with id "abc"
     * gives "/d/astrolabeOOM/abc.oom".
     */
    fun updateLastLifecycleOOMRecord(lastLifecycleId: String, isAccurateOOM: Boolean, lastStage: Boolean): Unit? =
        try {
            val oomFileName = OOMDir + lastLifecycleId + ".oom"
            OOMUtil.readFile(oomFileName)?.let {
                OOMRecord.get(it)?.let { oomRecord ->
                    oomRecord.setAccurateOOM(isAccurateOOM)
                    // stage : true 前台，false 后台
                    oomRecord.setStage(lastStage)
                    oomRecord.toContent()?.let { record ->
                        OOMUtil.writeFile(oomFileName, record)
                    }
                }
            }
        } catch (e: Throwable) {
            Log.e("BaseUtils", "Throwable:$e")
            null
        }

}
