/*
 * Exercises batch downloading against the running music server and a documents provider installed
 * for the test. The first test drives the UI: a download with no folder chosen is refused with a
 * toast, the folder picker result is fed back, and a second attempt saves the files. Progress is
 * captured by collecting AppGraph.downloads.state. The second test calls the download manager
 * directly with a registry that has no server and one that has it, and compares the one-line
 * summaries left in lastResult.
 */
package cn.syretix.yinsou.data

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import cn.syretix.yinsou.AppGraph
import cn.syretix.yinsou.StandIns
import cn.syretix.yinsou.data.model.Song
import cn.syretix.yinsou.data.source.SourceRegistry
import cn.syretix.yinsou.stubs.DocumentsStandIn
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BatchDownloadTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * dir and tree name the same folder: tree is the document-tree URI handed to the app, and dir
     * is where the written files are checked on disk.
     */
    private val dir = File(Environment.getExternalStorageDirectory(), "Music/YinSou")
    private val tree = DocumentsStandIn.treeUri("Music/YinSou")

    @Before fun setUp() {
        StandIns.start()
        DocumentsStandIn.install()
        dir.mkdirs()
    }

    @Test fun downloadAllFromPlaylist() {
        // The tree URI is cleared first, so the app treats the folder as not chosen and shows the
        // toast asserted below.
        runBlocking { AppGraph.settings.setServerUrl(StandIns.SERVER); AppGraph.settings.setDownloadTreeUri("") }
        val progress = mutableListOf<String>()
        // The unconfined scope runs the collector on the thread that emits, so running states are
        // recorded as they appear and not only the final one.
        val watch = CoroutineScope(Dispatchers.Unconfined)
        AppGraph.downloads.state.onEach { if (it.running) progress += "${it.done}/${it.total} ${it.current}" }.launchIn(watch)
        launchApp {
            await("周杰伦精选")
            click("周杰伦精选")
            await("下载全部")
            click("下载全部")
            assertEquals("先到「设置 → 下载」里选一个保存目录", ShadowToast.getTextOfLatestToast())
            activity.onBackPressedDispatcher.onBackPressed()
            click("设置")
            click("选择文件夹") // the user picks Music/YinSou in the system folder picker
            // Answers the pending folder picker request with RESULT_OK and the tree URI, as if the
            // user had chosen that folder.
            shadowOf(activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(tree)) }
            await("primary:Music/YinSou")
            click("发现")
            click("周杰伦精选")
            await("下载全部")
            click("下载全部")
            await("已下载 4 首到所选目录")
        }
        watch.cancel()
        // netease 晴天 (no rights) was replaced by kuwo 晴天.
        assertTrue("$progress", progress.containsAll(listOf("0/4 晴天", "1/4 晴天", "2/4 稻香", "3/4 七里香")))
        assertEquals(setOf("周杰伦 - 晴天.mp3", "周杰伦 - 稻香.mp3", "周杰伦 - 七里香.mp3"), dir.list()!!.toSet())
        // Each saved file must be larger than 1000 bytes and must start with the same first byte
        // as an MP3 frame header.
        dir.listFiles()!!.forEach { assertTrue("$it", it.length() > 1000 && it.readBytes()[0] == 0xFF.toByte()) }
    }

    @Test fun summaryLines() {
        val none = SourceRegistry().apply { attach(app) }
        val server = SourceRegistry().apply { attach(app); setServerUrl(StandIns.SERVER) }
        fun summary(folder: Uri, registry: SourceRegistry, vararg songs: Song): String? {
            // Starts a batch, steps the looper until running clears, then returns the summary the
            // batch left behind.
            AppGraph.downloads.start(songs.toList(), folder.toString(), registry)
            step { !AppGraph.downloads.state.value.running }
            return AppGraph.downloads.state.value.lastResult
        }
        val daoxiang = Song("185809", "稻香", "周杰伦", source = "netease")
        val qingtian = Song("186016", "晴天", "周杰伦", source = "netease")
        val houlai = Song("40168402", "后来", "刘若英", source = "kuwo")
        val needsServer = "后来：这首歌来自「kuwo」，需要先配置服务器地址"
        // With the server, one song has no playable version anywhere and is skipped. Without a
        // server, a song from a source that needs one fails with the stated reason. A folder URI
        // the provider does not know makes the whole batch report an unwritable folder.
        assertEquals("已下载 1 首，跳过 1 首（当前源取不到音频，也没有其他可用版本）",
            summary(tree, server, houlai, Song("003YsQlx03", "海阔天空", "Beyond", source = "qq")))
        assertEquals("下载失败：$needsServer", summary(tree, none, qingtian, houlai))
        assertEquals("完成 1 首，失败 1 首，跳过 1 首（$needsServer）", summary(tree, none, daoxiang, qingtian, houlai))
        assertEquals("下载目录不可写，请重新选择（授权可能已失效）", summary(DocumentsStandIn.treeUri("Gone"), none, daoxiang))
    }
}
