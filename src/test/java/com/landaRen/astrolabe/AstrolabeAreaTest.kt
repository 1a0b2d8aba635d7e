/*
 * Inits Astrolabe with areaSensitive set and area CN, then checks that setArea to OS reaches
 * Astrolabe.internalArea, the Monitor singleton, the plugin's key data and the native config. The
 * native setConfig call is read from what printedBy captured.
 */
package com.landaren.astrolabe

import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.monitor.monitor.Monitor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AstrolabeAreaTest {

    @Test
    fun setAreaMovesMonitorNativeConfigAndPluginsWhenAreaSensitive() {
        val plugin = RecordingPlugin("plugin", mutableListOf())
        Astrolabe.init(RuntimeEnvironment.getApplication(), Astrolabe.Builder(
            Astrolabe.ConfigParams(appId = "app-1", appSecret = "secret", compileType = Astrolabe.CompileType.DEBUG,
                area = Astrolabe.AREA.CN, areaSensitive = true)
        ).apply { addPlugin(plugin) })

        val printed = printedBy { Astrolabe.setArea(Astrolabe.AREA.OS) }
        assertEquals(Astrolabe.AREA.OS, Astrolabe.internalArea)
        assertEquals("os", Monitor.getInstance().area)
        assertEquals("os", plugin.keyData["Area"])
        // Only the changed key is passed to setConfig, as the lowercase area name.
        assertTrue(printed.contains("] setConfig {\"Area\":\"os\"}"))
    }
}
