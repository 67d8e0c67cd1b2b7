/*
 * Plain JUnit checks of three pure helpers: server address normalisation and classification, the
 * mapping of document ids to file paths, and download file naming. Each assertion pins one rule
 * with a concrete example, so a changed expectation here marks a behaviour change that the
 * settings and download code depend on.
 */
package cn.syretix.yinsou.data

import cn.syretix.yinsou.data.model.Song
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AddressAndNamesTest {
    @Test
    fun serverAddressNormalisesAndExplainsFailures() {
        assertEquals("http://pc.lan:27183", ServerAddress.normalize("  pc.lan:27183/ "))
        assertEquals("https://pc.lan", ServerAddress.normalize("HTTPS://pc.lan"))
        assertEquals("", ServerAddress.normalize(" "))
        assertEquals("::1", ServerAddress.hostOf("http://[::1]:27183/x"))
        // Any 127.x address counts as loopback, and so does localhost in any case.
        assertTrue(ServerAddress.isLoopback("http://127.0.0.2:1"))
        assertTrue(ServerAddress.isLoopback("http://LOCALHOST"))
        assertFalse(ServerAddress.isLoopback("http://192.168.1.10:27183"))
        // Loopback addresses get their own message whatever the failure text. Other failures are
        // classified by their text, and a null text falls back to the unknown-error line.
        assertTrue(ServerAddress.friendlyError("http://localhost", "timeout").startsWith("127.0.0.1 / localhost"))
        assertTrue(ServerAddress.friendlyError("http://pc", "Failed to connect to pc").startsWith("连不上"))
        assertTrue(ServerAddress.friendlyError("http://pc", "Read timeout").startsWith("连接超时"))
        assertTrue(ServerAddress.friendlyError("http://pc", "java.net.UnknownHostException: pc").startsWith("地址无效"))
        assertEquals("连接失败：未知错误", ServerAddress.friendlyError("http://pc", null))
    }

    @Test
    fun safPathsMapOnlyPrimaryDocuments() {
        // Only the primary volume maps, under /storage/emulated/0, with the doubled slash
        // collapsed. Another volume id, an empty path or an empty volume all give null.
        assertEquals("/storage/emulated/0/Music/x.mp3", SafPaths.absolutePath("primary:/Music//x.mp3"))
        assertNull(SafPaths.absolutePath("1234-5678:Music/x.mp3"))
        assertNull(SafPaths.absolutePath("primary:"))
        assertNull(SafPaths.absolutePath(":x"))
    }

    @Test
    fun downloadFileNamesAreSanitisedAndNeverBlank() {
        assertEquals("周杰伦 - 晴天.mp3", DownloadFileNames.of(Song("1", "晴天", "周杰伦")))
        // A slash becomes an underscore and a tab becomes a space. A missing artist drops the
        // "artist - " prefix, a title of only dots falls back to "yinsou-" plus the id, and long
        // names are cut to 100 characters.
        assertEquals("AC_DC - Back_In Black.mp3", DownloadFileNames.of(Song("2", "Back/In\tBlack", "AC/DC")))
        assertEquals("无歌手.mp3", DownloadFileNames.of(Song("3", "无歌手")))
        assertEquals("yinsou-4.mp3", DownloadFileNames.of(Song("4", "..", "")))
        assertEquals(100, DownloadFileNames.of(Song("5", "x".repeat(200))).length)
    }
}
