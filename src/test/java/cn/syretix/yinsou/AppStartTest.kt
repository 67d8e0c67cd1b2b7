/*
 * Launches the real MainActivity under Robolectric and checks first-start behaviour end to end. It
 * verifies that the four tab labels render, that the notification permission is requested, and
 * that FloatingLyricService is started once the floating lyric setting is on and overlay drawing
 * is allowed. The setting changed in the shared AppGraph is switched off at the end, so tests that
 * run later start from the default.
 */
package cn.syretix.yinsou

import android.Manifest
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.syretix.yinsou.player.FloatingLyricService
import cn.syretix.yinsou.ui.startedService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** YinsouApp → MainActivity shows the tab bar, asks for notifications, starts the enabled floating lyric. */
    @Test
    fun launchShowsTabsAsksNotificationsAndStartsFloatingLyric() {
        // Robolectric made the Application from the manifest, and it ran AppGraph.init.
        assertTrue(ApplicationProvider.getApplicationContext<Context>() is YinsouApp)
        // The setting and the overlay permission are put in place before the activity launches,
        // because the wait below expects the service to start with no further input.
        runBlocking { AppGraph.settings.setFloatingLyric(true) }
        ShadowSettings.setCanDrawOverlays(true)
        // The playback service is bound before launch and destroyed only after the scenario
        // closes, so it exists for the whole time the activity runs.
        val service = bindPlaybackService()
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            listOf("发现", "搜索", "我的", "设置").forEach { compose.onNodeWithText(it).assertExists() }
            s.onActivity {
                assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    shadowOf(it).lastRequestedPermission.requestedPermissions)
            }
            // Uses the compose rule's wall-clock wait of up to 15 s, because the service may start
            // some time after the first frame.
            compose.waitUntil(15_000) { startedService(FloatingLyricService::class.java) }
        }
        service.onDestroy()
        runBlocking { AppGraph.settings.setFloatingLyric(false) }
    }
}
