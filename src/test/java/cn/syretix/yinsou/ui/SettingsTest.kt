package cn.syretix.yinsou.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.syretix.yinsou.AppGraph
import cn.syretix.yinsou.MainActivity
import cn.syretix.yinsou.StandIns
import cn.syretix.yinsou.bindPlaybackService
import cn.syretix.yinsou.data.AppSettings
import cn.syretix.yinsou.player.FloatingLyricService
import cn.syretix.yinsou.player.PlaybackService
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var service: PlaybackService
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun see(t: String, sub: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(t, substring = sub).fetchSemanticsNodes().isNotEmpty()
    }
    private fun saved() = runBlocking { AppGraph.settings.current() }
    private fun saved(check: (AppSettings) -> Boolean) = compose.waitUntil(15_000) { check(saved()) }
    private fun click(t: String) = compose.onNodeWithText(t).performSemanticsAction(SemanticsActions.OnClick)
    private fun enter(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    /** The switch on the row labelled [label]. */
    private fun toggle(label: String) {
        val mid = { n: SemanticsNode -> n.positionInRoot.y + n.size.height / 2 } // unclipped: works off screen
        val y = mid(compose.onNodeWithText(label).fetchSemanticsNode())
        val id = compose.onAllNodes(isToggleable()).fetchSemanticsNodes().minBy { abs(mid(it) - y) }.id
        compose.onNode(SemanticsMatcher("switch") { it.id == id }).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Before
    fun setUp() {
        StandIns.start()
        service = bindPlaybackService()
        runBlocking {
            AppGraph.settings.run {
                setServerUrl(""); setEmbeddedSidecar(false); setPreferServer(true); setFloatingLyric(false)
                setThemeMode("light"); setDownloadTreeUri("")
            }
        }
    }

    @After
    fun tearDown() = service.onDestroy()

    /** a loopback address is refused; a good one is pinged, saved, synced; a failing one changes neither; 清空 clears. */
    @Test
    fun serverAddressIsTestedSavedAndCleared() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("设置").performClick()
            enter("127.0.0.1:27180")
            click("测试并保存")
            see("127.0.0.1 / localhost 指的是手机自己", true)
            assertEquals("", saved().serverUrl)
            enter(" music-dl.lan:27180/ ")
            click("测试并保存")
            see("连接成功：读到 2 个榜单")
            assertEquals(StandIns.SERVER, saved().serverUrl)
            assertEquals(2, runBlocking { AppGraph.registry.serverSource().toplists() }.size)
            enter("music-dl.lan:27199") // nothing listens there
            click("测试并保存")
            see("连接失败", true)
            assertEquals(StandIns.SERVER, saved().serverUrl)
            assertEquals(2, runBlocking { AppGraph.registry.serverSource().toplists() }.size)
            click("清空")
            see("已清空，只使用内置网易源")
            assertEquals("", saved().serverUrl)
            assertFalse(AppGraph.registry.hasServer)
        }
    }

    /** folder, floating lyric, prefer server, lyric size and theme are saved and take effect. */
    @Test
    fun otherSettingsAreSavedAndTakeEffect() {
        runBlocking { AppGraph.settings.setServerUrl(StandIns.SERVER) }
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            compose.onNodeWithText("设置").performClick()
            see("未选择")
            click("选择文件夹")
            val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic")
            s.onActivity {
                val pick = shadowOf(it).nextStartedActivityForResult.intent
                assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.action)
                shadowOf(it).receiveResult(pick, Activity.RESULT_OK, Intent().setData(tree))
            }
            saved { it.downloadTreeUri == tree.toString() }
            see("primary:Music")

            toggle("桌面悬浮歌词") // no overlay permission: its settings page, switch stays off
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
            assertFalse(saved().floatingLyric)
            ShadowSettings.setCanDrawOverlays(true)
            toggle("桌面悬浮歌词")
            saved { it.floatingLyric }
            assertTrue(startedService(FloatingLyricService::class.java))
            toggle("桌面悬浮歌词")
            saved { !it.floatingLyric }
            assertTrue(startedService(FloatingLyricService::class.java, stopped = true))

            compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
                .performSemanticsAction(SemanticsActions.SetProgress) { it(40f) }
            saved { it.lyricFontSize == 40 }
            see("歌词字号 40")

            assertTrue(background(s) > 0xC0)
            click("深色")
            saved { it.themeMode == "dark" }
            compose.waitForIdle()
            assertTrue(background(s) < 0x40)

            toggle("优先自建服务")
            saved { !it.preferServer }
            compose.onNodeWithText("搜索").performClick()
            compose.onNode(hasSetTextAction()).run { performTextReplacement("周杰伦"); performImeAction() }
            see("说好不哭")
            assertEquals(listOf("晴天", "稻香", "七里香", "说好不哭", "晴天", "七里香"), songTitles(compose))
        }
    }

    /** Red channel of the page background near the right edge, where the settings page draws nothing. */
    private fun background(s: ActivityScenario<MainActivity>): Int {
        var red = 0
        s.onActivity {
            val v = it.window.decorView
            val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(b))
            red = Color.red(b.getPixel(v.width - 4, v.height / 3))
        }
        return red
    }
}
