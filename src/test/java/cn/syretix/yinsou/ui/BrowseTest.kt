package cn.syretix.yinsou.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.syretix.yinsou.AppGraph
import cn.syretix.yinsou.MainActivity
import cn.syretix.yinsou.StandIns
import cn.syretix.yinsou.bindPlaybackService
import cn.syretix.yinsou.player.PlaybackService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Nothing listens on this port: the server is down. */
private const val DEAD = "http://music-dl.lan:27199"

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class BrowseTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun see(t: String, sub: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(t, substring = sub).fetchSemanticsNodes().isNotEmpty()
    }
    private fun gone(t: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(t).fetchSemanticsNodes().isEmpty() }
    private fun server(url: String) = runBlocking { AppGraph.settings.setServerUrl(url) }
    private fun search(kw: String) = compose.onNode(hasSetTextAction()).run { performTextReplacement(kw); performImeAction() }

    private lateinit var service: PlaybackService

    @After
    fun tearDown() = service.onDestroy() // media3 keeps session ids process-wide

    @Before
    fun setUp() {
        StandIns.start()
        service = bindPlaybackService()
        runBlocking { AppGraph.settings.setEmbeddedSidecar(false); AppGraph.settings.setPreferServer(true) }
    }

    /** no address → the hint; the server's playlists and toplists; server down → the message. */
    @Test
    fun homeShowsServerListsOrSaysWhyNot() {
        server("")
        ActivityScenario.launch(MainActivity::class.java).use {
            see("到「设置」里填入服务器地址", true)
            server(StandIns.SERVER)
            compose.onNodeWithText("刷新").performClick()
            listOf("推荐歌单", "周杰伦精选", "4 首 · 音搜小编", "排行榜", "酷我热歌榜", "2 首 · 每周四更新").forEach { see(it) }
            server(DEAD)
            compose.onNodeWithText("刷新").performClick()
            see("连不上服务器或服务器上没有数据", true)
        }
    }

    /** a toplist and a playlist open their songs under the header; back closes; no songs → the hint. */
    @Test
    fun playlistDetailListsSongsAndBackCloses() {
        server(StandIns.SERVER)
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            see("酷我热歌榜")
            compose.onNodeWithText("酷我热歌榜").performClick()
            listOf("2 首", "播放全部", "下载全部", "后来").forEach { see(it) }
            compose.onNodeWithContentDescription("返回").performClick()
            gone("播放全部")
            compose.onNodeWithText("华语经典 & 深夜循环").performClick()
            listOf("3 首", "小幸运", "海阔天空").forEach { see(it) }
            s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            gone("播放全部")
            server(DEAD)
            AppGraph.registry.setServerUrl(DEAD) // the detail page reads the registry as it is
            compose.onNodeWithText("周杰伦精选").performClick()
            see("这个歌单没有取到曲目", true)
        }
    }

    /** both sources merged, server first, one row per key; one source down → results + its message; all → message. */
    @Test
    fun searchMergesSourcesAndReportsFailures() {
        server(StandIns.SERVER)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("搜索").performClick()
            search("周杰伦")
            see("说好不哭")
            assertEquals(listOf("晴天", "晴天", "稻香", "七里香", "七里香", "说好不哭"), titles())
            server(DEAD)
            search("周杰伦")
            see("聚合（自建服务）：", true)
            assertEquals(listOf("晴天", "稻香", "七里香", "说好不哭"), titles())
            search("后来")
            compose.waitUntil(15_000) { titles().isEmpty() }
            see("聚合（自建服务）：", true)
            search(" ")
            see("输入歌名或歌手，回车搜索")
        }
    }

    private fun titles() = songTitles(compose)
}

/** Song rows in list order: each row merges its title and its「artist · album」line. */
internal fun songTitles(compose: androidx.compose.ui.test.junit4.ComposeTestRule) =
    compose.onAllNodes(hasText(" · ", substring = true)).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text][0].text }

/** Whether [cls] is among the services started (or stopped) since last asked; the player's own service comes too. */
internal fun startedService(cls: Class<*>, stopped: Boolean = false): Boolean {
    val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
    return generateSequence { if (stopped) app.nextStoppedService else app.nextStartedService }
        .any { it.component?.className == cls.name }
}
