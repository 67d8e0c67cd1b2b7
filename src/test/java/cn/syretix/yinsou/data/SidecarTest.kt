/*
 * Takes the embedded music-dl service through its whole life. With no binary present it reports
 * one missing. A script symlinked as the packaged library is then started, diagnosed, used for
 * discovery and search, and stopped with the settings toggle. The child process is found by
 * matching the temporary library directory in process command lines, and @After stops the service
 * whatever the outcome.
 */
package cn.syretix.yinsou.data

import androidx.test.core.app.ApplicationProvider
import cn.syretix.yinsou.AppGraph
import cn.syretix.yinsou.YinsouApp
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SidecarTest {
    @After fun stop() = MusicDlSidecar.stop() // no child process outlives the test

    /**
     * A process whose command line cannot be read counts as not matching.
     */
    private fun running(dir: File) = ProcessHandle.allProcesses().anyMatch { dir.path in it.info().commandLine().orElse("") }

    @Test fun embeddedServiceLifecycle() {
        val libs = Files.createTempDirectory("nativeLibs").toFile()
        // Pointing nativeLibraryDir at an empty temporary folder is what makes the binary absent
        // at first.
        ApplicationProvider.getApplicationContext<YinsouApp>().applicationInfo.nativeLibraryDir = libs.path
        runBlocking { AppGraph.settings.setServerUrl(""); AppGraph.settings.setEmbeddedSidecar(true) }
        launchApp {
            await("还没有可用的 music-dl 服务\n到「设置」里填入服务器地址，或打开内置聚合服务")
            click("设置")
            await("未内置聚合服务（缺少二进制）")
            // The packaged binary appears: the music-dl stand-in.
            Files.createSymbolicLink(File(libs, "libmusicdl.so").toPath(), File("stubs/musicdl/musicdl.py").absoluteFile.toPath())
            click("重试 →")
            // A second retry during startup must not break it; the ready status line below is
            // still expected.
            MusicDlSidecar.retry(activity, true) // a second tap while the first start is under way
            await("运行中（端口 27183）· 聚合搜索/榜单/推荐已就绪")
            assertTrue(running(libs))

            click("运行诊断（起不来时点这个）")
            await("⑥ 本地代理：运行中（127.0.0.1:27191）")
            // Takes the first character of every text and checks that all six numbered steps
            // appear, in order of first appearance.
            assertEquals("①②③④⑤⑥", texts().mapNotNull { it.firstOrNull() }.filter { it in "①②③④⑤⑥" }.distinct().joinToString(""))
            assertTrue(texts().containsAll(listOf("② 当前状态：ready 端口 27183（运行中）", "④ /music/search 探测（端口 27183）：HTTP 200")))

            click("发现")
            click("刷新")
            await("周杰伦精选")
            click("搜索")
            type("后来")
            click("搜索")
            await("刘若英 · 我等你")

            click("设置")
            toggle("内置聚合服务（music-dl）")
            await("已关闭")
            // After the toggle the child process must exit; step keeps the looper running until it
            // has.
            step { !running(libs) }
        }
    }
}
