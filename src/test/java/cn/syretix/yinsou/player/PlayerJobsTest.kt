package cn.syretix.yinsou.player

import android.app.Application
import android.content.Intent
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsActions.SetProgress
import androidx.compose.ui.semantics.SemanticsProperties.ProgressBarRangeInfo
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso.pressBack
import cn.syretix.yinsou.*
import cn.syretix.yinsou.data.model.Playlist
import cn.syretix.yinsou.data.model.Song
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Play, transport, full player, favorites, recent, floating lyric and its auto-start, from YinsouApp → MainActivity against the music-dl stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class PlayerJobsTest {
    @get:Rule val ui = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var svc: PlaybackService
    private lateinit var sc: ActivityScenario<MainActivity>
    private lateinit var vm: PlaybackViewModel
    private val player get() = svc.sessions.first().player
    private val s get() = vm.state.value
    private val lib get() = AppGraph.library

    @After fun close() {
        sc.close()
        svc.onDestroy() // releases the session: media3 allows one session per ID in the process
    }

    /** Compose's idling moves the clock too, so a 3 s song may end anywhere: tests start in 单曲循环 to keep their song. */
    private fun launch(lyric: Boolean = false) {
        StandIns.start()
        runBlocking { AppGraph.settings.run { setServerUrl(StandIns.SERVER); setPlayMode(1); setEmbeddedSidecar(false); setFloatingLyric(lyric) } }
        svc = bindPlaybackService()
        open()
    }

    private fun open() {
        sc = ActivityScenario.launch(MainActivity::class.java)
        sc.onActivity { vm = ViewModelProvider(it)[PlaybackViewModel::class.java] }
        waitUntil { svc.sessions.firstOrNull()?.run { connectedControllers.any { !isMediaNotificationController(it) } } == true }
        ui.waitForIdle()
    }

    /** 0: 周杰伦精选 [晴天 netease (no rights), 晴天 kuwo, 稻香, 七里香]; 1: 华语经典 [后来, 小幸运, 海阔天空 (unavailable)]. */
    private fun list(i: Int): List<Song> {
        val p = listOf(Playlist("7001001", "周杰伦精选", "netease"), Playlist("7001002", "华语经典 & 深夜循环", "kuwo"))[i]
        var songs = emptyList<Song>()
        sc.onActivity { a -> songs = runBlocking { ViewModelProvider(a)[BrowseViewModel::class.java].loadPlaylistSongs(p).getOrThrow() } }
        return songs
    }

    private fun playing(key: String) = waitUntil { player.currentMediaItem?.mediaId == key && player.isPlaying && s.song?.key == key }
    private fun tick(cond: () -> Boolean) = waitUntil(clockStepMs = 100, condition = cond)
    private fun favs() = runBlocking { lib.favorites.first() }
    private fun heart(desc: String, title: String) = ui.onNode(hasContentDescription(desc) and hasParent(hasText(title)))

    @Test fun playSendsStreamToServiceShowsMiniPlayerRecentAndLyric() {
        launch()
        val q = list(1)
        vm.play(q[0], q)
        waitUntil { player.playbackState == Player.STATE_READY && player.isPlaying && s.lyric.isNotEmpty() }
        val uri = player.currentMediaItem!!.localConfiguration!!.uri.toString()
        assertTrue(uri, uri.startsWith("${StandIns.SERVER}/music/download?id=40168402&source=kuwo&") && uri.endsWith("&stream=1"))
        ui.onNodeWithText("后来").assertExists()
        ui.onNodeWithContentDescription("暂停").assertExists()
        assertEquals("kuwo:40168402", runBlocking { lib.recent.first() }.first().key)
        assertEquals(listOf("后来 - 刘若英", "（音搜测试歌词）第一行"), s.lyric.take(2).map { it.text })
        tick { s.positionMs > 500 }
        assertEquals(0, s.lyricIndex)
        assertEquals("后来 - 刘若英", LyricBus.state.value.line)
        vm.seekTo(2100) // the current line follows the position
        tick { s.lyricIndex == 1 }
        assertEquals("（音搜测试歌词）第一行", LyricBus.state.value.line)
    }

    @Test fun transportPausesSeeksAndPersistsPlayMode() {
        launch()
        val q = list(0)
        vm.play(q[3], q)
        playing("qq:003YsQlx01")
        vm.togglePlay()
        waitUntil { !player.isPlaying && !s.isPlaying }
        ui.onNodeWithContentDescription("播放").assertExists()
        vm.seekTo(1500)
        waitUntil { player.currentPosition == 1500L }
        vm.cyclePlayMode()
        waitUntil { runBlocking { AppGraph.settings.current().playMode } == 2 }
        sc.close()
        open()
        waitUntil { s.playMode == 2 }
    }

    @Test fun queueWrapsBothWaysRepeatsOneAtEndAndShuffles() {
        launch()
        val q = list(0)
        vm.play(q[3], q)
        playing("qq:003YsQlx01")
        vm.next()
        playing("kuwo:40168401") // index 0, 晴天 replaced by its kuwo version
        assertEquals(0, s.index)
        vm.previous()
        playing("qq:003YsQlx01")
        assertEquals(3, s.index)
        var ended = 0
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_ENDED) ended++ }
        })
        tick { ended > 0 && player.isPlaying }
        assertEquals(3, s.index)
        assertEquals("qq:003YsQlx01", player.currentMediaItem?.mediaId)
        vm.cyclePlayMode()
        waitUntil { s.playMode == 2 }
        repeat(3) {
            val from = s.index
            vm.next()
            // the lyric is set last in a load: waiting for it keeps one load from overlapping the next
            waitUntil { s.index != from && s.lyric.isNotEmpty() && player.isPlaying && player.currentMediaItem?.mediaMetadata?.title == s.song?.title }
        }
        vm.cyclePlayMode()
        val from = s.index
        ended = 0
        tick { ended > 0 && s.index == (from + 1) % 4 && player.isPlaying }
    }

    @Test fun unavailableSongSwitchesOrReportsErrors() {
        launch()
        val q = list(0)
        vm.play(q[0], q) // its version search is still running when 七里香 is tapped: that load ends first
        vm.play(q[3], q)
        playing("qq:003YsQlx01")
        Thread.sleep(1500) // time for the earlier load to finish
        waitUntil { true }
        assertEquals("qq:003YsQlx01", player.currentMediaItem?.mediaId)
        assertEquals("qq:003YsQlx01", s.song?.key)
        vm.play(q[0], q)
        playing("kuwo:40168401")
        assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.toString().contains("?id=40168401&source=kuwo&"))
        val q1 = list(1)
        vm.play(q1[2], q1)
        waitUntil { s.error != null }
        val error = "「海阔天空」在源 [qq] 取不到音频，也没有找到可用的其他版本"
        assertEquals(error, s.error)
        ui.onNodeWithText("海阔天空").performClick()
        ui.onNodeWithText("关闭").performClick()
        ui.onNodeWithText(error).assertDoesNotExist()
        vm.retryCurrent()
        waitUntil { s.error != null }
        ui.onNodeWithText(error).assertExists()
        runBlocking { AppGraph.settings.setServerUrl("") }
        waitUntil { !AppGraph.registry.hasServer }
        vm.play(q1[0])
        waitUntil { s.error != null }
        assertEquals("这首歌来自「kuwo」，需要先在设置里配置服务器地址", s.error)
    }

    @Test fun fullPlayerShowsSongLyricModeHeartSeekAndCloses() {
        launch()
        val q = list(1)
        vm.play(q[0], q)
        waitUntil { player.isPlaying && s.lyric.isNotEmpty() && s.durationMs > 0 }
        ui.onNodeWithText("后来").performClick()
        ui.onAllNodesWithText("后来").assertCountEquals(2)
        ui.onAllNodesWithText("刘若英").assertCountEquals(2)
        s.lyric.take(2).forEach { ui.onNodeWithText(it.text).assertExists() }
        ui.onNodeWithContentDescription("收藏").assertExists()
        ui.onNode(SemanticsMatcher.keyIsDefined(ProgressBarRangeInfo)).performSemanticsAction(SetProgress) { it(2000f) }
        waitUntil { player.currentPosition in 2000..2300 }
        ui.onNodeWithContentDescription("收起").performClick()
        ui.onNodeWithContentDescription("收起").assertDoesNotExist()
        ui.onNodeWithText("后来").performClick()
        ui.onNodeWithText(PlayMode.label(1)).performClick()
        ui.onNodeWithText(PlayMode.label(2)).assertExists()
        pressBack()
        ui.onNodeWithContentDescription("收起").assertDoesNotExist()
    }

    @Test fun heartsFromPlayerAndRowFillFavoritesTab() {
        launch()
        val q = list(1)
        runBlocking { if (favs().any { it.key == q[1].key }) lib.toggleFavorite(q[1]) }
        vm.play(q[1], q)
        playing(q[1].key)
        ui.onNodeWithText("小幸运").performClick()
        ui.onNodeWithContentDescription("收藏").performClick()
        waitUntil { s.favorite && favs().firstOrNull()?.key == q[1].key }
        ui.onNodeWithContentDescription("收起").performClick()
        ui.onNodeWithText("我的").performClick()
        ui.onNodeWithText("❤️ 收藏（${favs().size}）").assertExists()
        heart("取消收藏", "小幸运").performClick()
        waitUntil { favs().none { it.key == q[1].key } }
        heart("取消收藏", "小幸运").assertDoesNotExist()
        ui.onNodeWithText("🕘 最近播放").performClick()
        heart("收藏", "小幸运").performClick()
        waitUntil { favs().firstOrNull()?.key == q[1].key }
        ui.onNodeWithText("❤️ 收藏（${favs().size}）").assertExists()
    }

    @Test fun recentListsNewestFirstOnceEachAtMost200() {
        launch()
        runBlocking { repeat(200) { lib.pushRecent(Song("f$it", "旧歌$it", source = "kuwo")) } }
        val q = list(1)
        vm.play(q[0], q)
        playing(q[0].key)
        vm.next()
        playing(q[1].key)
        vm.previous()
        playing(q[0].key)
        var r = emptyList<Song>()
        waitUntil { r = runBlocking { lib.recent.first() }; r[0].key == q[0].key } // pushed after play() is sent
        assertEquals(200, r.size)
        assertEquals(listOf(q[0].key, q[1].key, "kuwo:f199"), r.take(3).map { it.key })
        assertEquals(1, r.count { it.key == q[0].key })
        ui.onNodeWithText("我的").performClick()
        ui.onNodeWithText("🕘 最近播放").performClick()
        ui.onNodeWithText("小幸运").assertExists()
    }

    @Test fun floatingLyricAutoStartsShowsBusLineAndStops() {
        ShadowSettings.setCanDrawOverlays(false)
        assertFalse(FloatingLyric.start(app))
        ShadowSettings.setCanDrawOverlays(true)
        launch(lyric = true)
        var started: Intent? = null
        waitUntil {
            started = generateSequence { shadowOf(app).nextStartedService }
                .firstOrNull { it.component?.className == FloatingLyricService::class.java.name }
            started != null
        }
        val ctl = Robolectric.buildService(FloatingLyricService::class.java, started).create()
        val overlay = ctl.get()
        val wm = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        assertTrue(wm.views.contains(overlay.lyricView))
        val q = list(1)
        vm.play(q[0], q)
        waitUntil { overlay.lyricView?.text == "后来 - 刘若英" }
        FloatingLyric.stop(app)
        assertEquals(LyricBus.NowPlaying(), LyricBus.state.value)
        assertEquals(FloatingLyricService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        val view = overlay.lyricView
        ctl.destroy()
        assertFalse(wm.views.contains(view))
        runBlocking { AppGraph.settings.setFloatingLyric(false) }
    }
}
