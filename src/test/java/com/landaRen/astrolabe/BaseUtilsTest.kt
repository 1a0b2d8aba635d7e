/*
 * Follows the BaseUtils helpers from before Astrolabe is initialised through a run of Robolectric
 * activity lifecycles. Before init they return null, an empty string or false; after it they back
 * shared preferences and track the current activity, whether the app is in the foreground and a
 * capped, newest-first activity path log.
 */
package com.landaren.astrolabe

import android.app.Activity
import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.utils.BaseUtils
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BaseUtilsTest {
    class FirstActivity : Activity()
    class SecondActivity : Activity()

    @Test
    fun helpersFollowTheActivityLifecycleOnceInitialized() {
        /**
         * Uninitialised helpers return null, an empty path and false rather than throwing.
         */
        assertNull(BaseUtils.getSPImpl())
        assertNull(BaseUtils.getActivityManager())
        assertEquals("", BaseUtils.getSharedLibraryPath())
        assertFalse(BaseUtils.isMainProcess())

        val app = RuntimeEnvironment.getApplication()
        Astrolabe.init(app, Astrolabe.Builder(
            Astrolabe.ConfigParams(appId = "app-1", appSecret = "secret", compileType = Astrolabe.CompileType.RELEASE,
                area = Astrolabe.AREA.CN)
        ))
        assertTrue(BaseUtils.isMainProcess())
        /**
         * getSPImpl is backed by the preferences file named astrolabe, and getCustomSPImpl by the
         * file named after its argument.
         */
        BaseUtils.getSPImpl()!!.edit().putString("k", "shared").commit()
        assertEquals("shared", app.getSharedPreferences("astrolabe", 0).getString("k", null))
        BaseUtils.getCustomSPImpl("custom")!!.edit().putString("k", "custom").commit()
        assertEquals("custom", app.getSharedPreferences("custom", 0).getString("k", null))

        val first = Robolectric.buildActivity(FirstActivity::class.java).setup()
        assertTrue(BaseUtils.isApplicationForeground())
        val second = Robolectric.buildActivity(SecondActivity::class.java).setup()
        assertEquals(SecondActivity::class.java.name, BaseUtils.getCurrentActivityName())
        second.pause().stop().destroy()
        /**
         * Destroying the top activity makes the one below it current again.
         */
        assertEquals(FirstActivity::class.java.name, BaseUtils.getCurrentActivityName())
        assertTrue(BaseUtils.isApplicationForeground())
        first.pause().stop()
        /**
         * Once the last started activity is stopped, the app counts as background.
         */
        assertFalse(BaseUtils.isApplicationForeground())

        val path = JSONArray(BaseUtils.getCurrentActivityPathInfo())
        /**
         * The path is newest first: the first entry is the latest pause and the last entry is from
         * FirstActivity's start.
         */
        assertTrue(path.getJSONObject(0).getString("content").endsWith("onPaused"))
        assertTrue(path.getJSONObject(path.length() - 1).getString("content").startsWith(FirstActivity::class.java.name))
        repeat(30) { Robolectric.buildActivity(FirstActivity::class.java).setup().pause().stop().destroy() }
        /**
         * Thirty more full lifecycles would add far more than 50 entries, so the path keeps only
         * the newest 50.
         */
        assertEquals(50, JSONArray(BaseUtils.getCurrentActivityPathInfo()).length())

        // the older screen goes first, then the one on top of it
        val third = Robolectric.buildActivity(SecondActivity::class.java).setup()
        first.destroy()
        third.pause().stop().destroy()
        /**
         * With no activity left, the current activity name is the empty string.
         */
        assertEquals("", BaseUtils.getCurrentActivityName())
    }
}
