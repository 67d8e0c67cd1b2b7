/*
 * Drives the local music screen end to end. Files are placed on external storage, the deep scan
 * asks for audio permission, and the grant is answered by hand. Media store rows are then
 * inserted, and each rescan is compared through its on-screen texts. The test ends by tapping a
 * row and checking that the player's current item points at that song's content URI. The h1000dp
 * qualifier gives a taller screen, so more rows fit at once.
 */
package cn.syretix.yinsou.data

import android.Manifest.permission.READ_MEDIA_AUDIO
import android.content.ContentValues
import android.os.Environment
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import cn.syretix.yinsou.YinsouApp
import cn.syretix.yinsou.stubs.MediaStoreStandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class LocalMusicTest {
    @Test fun deepScanRescanThenPlayLocalSong() {
        val app = ApplicationProvider.getApplicationContext<YinsouApp>()
        MediaStoreStandIn.install()
        // a.mp3: 3 s of valid silent MP3 frames (128 kbps, 44.1 kHz, each padded to 418 bytes); the rest only need to exist
        val silentMp3 = ByteArray(418 * 115).also { for (i in it.indices step 418) byteArrayOf(-1, -5, -110, 0x44).copyInto(it, i) }
        // Three audio files in different folders are expected to be found, while the .txt file is
        // not, as the count of 3 below shows.
        for (p in listOf("Music/a.mp3", "Download/b.flac", "netease/cloudmusic/Music/c.m4a", "Music/notes.txt"))
            File(Environment.getExternalStorageDirectory(), p).apply { parentFile!!.mkdirs(); writeBytes(if (p.endsWith("a.mp3")) silentMp3 else ByteArray(16)) }
        launchApp {
            click("我的")
            click("📁 本地音乐")
            click("找不到？深度扫描手机的音频文件")
            val asked = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(READ_MEDIA_AUDIO), asked.requestedPermissions.toList())
            shadowOf(app).grantPermissions(READ_MEDIA_AUDIO) // the user allows it
            // The permission result is delivered by hand with grant code 0, which is
            // PERMISSION_GRANTED, because Robolectric shows no dialog.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
            step { ShadowToast.getTextOfLatestToast() == "已找到 3 首本地歌曲" }
            await("共 3 首")
            // Song rows are the texts between the rescan button and the first tab label, each row
            // giving a title and then an artist line.
            fun rows() = texts().run { subList(indexOf("重新扫描") + 1, indexOf("发现")) }
            assertEquals(listOf("a", "未知歌手", "b", "未知歌手", "c", "未知歌手"), rows())

            // One inserted row has a blank title and one has the artist <UNKNOWN>. The expected
            // list shows them as 未知曲目 and 未知歌手, and the empty album is left out of the artist
            // line.
            for ((title, artist, album) in listOf(Triple(" ", "周杰伦", "叶惠美"), Triple("Bach", "<UNKNOWN>", "")))
                app.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    ContentValues().apply { put("title", title); put("artist", artist); put("album", album) })
            click("重新扫描")
            await("共 5 首")
            assertEquals(listOf("未知曲目", "周杰伦 · 叶惠美", "a", "未知歌手", "b", "未知歌手", "Bach", "未知歌手", "c", "未知歌手"), rows())

            // The row's media store id is looked up by title, so the expected content URI can be
            // built from it.
            val id = app.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrayOf("_id"), "title = ?", arrayOf("a"), null)!!
                .use { it.moveToFirst(); it.getLong(0) }
            // The player is taken from the service's first session before the tap; step then
            // advances the clock until playback starts.
            val player = playback.sessions.first().player
            click("a") // plays from the row's file through its MediaStore content URI
            step { player.isPlaying }
            assertEquals("content://media/external/audio/media/$id", player.currentMediaItem!!.localConfiguration!!.uri.toString())
            assertTrue(texts().none { it.startsWith("播放失败") })
        }
    }
}
