/*
 * Creates, fills and removes user playlists through AppGraph.library. It then reads them back with
 * a fresh LibraryStore, to show that the changes reached the DataStore and did not stay only in
 * memory.
 */
package cn.syretix.yinsou.data

import androidx.test.core.app.ApplicationProvider
import cn.syretix.yinsou.AppGraph
import cn.syretix.yinsou.data.model.Song
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaylistsTest {
    @Test fun createAddRemove() = runBlocking {
        val lib = AppGraph.library
        val run = lib.createPlaylist("跑步")
        // Without this pause, both playlists could be created in the same millisecond and get the
        // same id.
        delay(2) // ids are creation milliseconds
        val night = lib.createPlaylist("睡前")
        val daoxiang = Song("185809", "稻香", "周杰伦", source = "netease")
        val houlai = Song("40168402", "后来", "刘若英", source = "kuwo")
        lib.addToPlaylist(run.id, daoxiang)
        lib.addToPlaylist(run.id, houlai)
        // A song with the same key is not added again, even with a changed title, and adding to an
        // unknown playlist id changes nothing.
        lib.addToPlaylist(run.id, daoxiang.copy(title = "稻香 (Live)")) // same key
        lib.addToPlaylist("no-such-id", houlai)
        // Read back by another store, through the DataStore.
        suspend fun mine() = LibraryStore(ApplicationProvider.getApplicationContext()).playlists.first().filter { it.id in listOf(run.id, night.id) }
        // Filtering to the two new ids ignores playlists left in the shared store by other tests;
        // the newer playlist is expected first.
        assertEquals(listOf(UserPlaylist(night.id, "睡前"), UserPlaylist(run.id, "跑步", listOf(daoxiang, houlai))), mine())
        lib.removePlaylist(night.id)
        assertEquals(listOf(run.id), mine().map { it.id })
    }
}
