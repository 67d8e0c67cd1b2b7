/*
 * Backs the search and home screens: a search sends the keyword to every source the registry lists
 * in parallel, merges the results by key and tells total failure from partial failure, while the
 * home page loads recommended playlists and toplists from the server source only when one is
 * configured. Each state is published as an immutable snapshot through a StateFlow. Both loaders
 * call AppGraph.syncSettings first so the registry matches the saved settings. testServer briefly
 * points the shared registry at the tested address and then restores it.
 */
package cn.syretix.yinsou.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.syretix.yinsou.AppGraph
import cn.syretix.yinsou.data.ServerAddress
import cn.syretix.yinsou.data.model.Playlist
import cn.syretix.yinsou.data.model.Song
import cn.syretix.yinsou.data.source.SourceUnavailable
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Friendly error string for browse/playback surfaces.
 */
internal fun Throwable.friendly(): String = when (this) {
    is SourceUnavailable -> message ?: "不可用"
    else -> ServerAddress.friendlyError("", message)
}

data class SearchState(
    val keyword: String = "",
    val searching: Boolean = false,
    val songs: List<Song> = emptyList(),
    /** Set when every source failed and nothing was found. */
    val failures: String? = null,
    /** Set when some sources failed but others returned songs. */
    val partialFailures: String? = null,
)

data class HomeState(
    val loading: Boolean = false,
    val hasServer: Boolean = false,
    val recommended: List<Playlist> = emptyList(),
    val toplists: List<Playlist> = emptyList(),
    val error: String? = null,
)

class BrowseViewModel(app: Application) : AndroidViewModel(app) {

    private val registry = AppGraph.registry
    private val settings = AppGraph.settings

    private val _search = MutableStateFlow(SearchState())
    val search: StateFlow<SearchState> = _search.asStateFlow()
    private val _home = MutableStateFlow(HomeState())
    val home: StateFlow<HomeState> = _home.asStateFlow()

    private var searchJob: Job? = null

    fun search(keyword: String) {
        val kw = keyword.trim()
        // A blank keyword resets the whole search state and launches nothing.
        if (kw.isEmpty()) {
            _search.value = SearchState()
            return
        }
        // Cancelling the previous search stops an older, slower search from overwriting the state
        // of the newer one.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            AppGraph.syncSettings()
            _search.update { it.copy(keyword = kw, searching = true, failures = null, partialFailures = null) }
            val s = settings.current()
            val sources = registry.searchSources(s.preferServer)
            // 逐源收拢错误，一个源失败不会让整次搜索失败。
            val failures = mutableListOf<String>()
            // coroutineScope waits for every async; each one catches its own error and returns an
            // empty list, so one failing source does not cancel the others.
            val results = coroutineScope {
                sources.map { source ->
                    async {
                        try {
                            source.search(kw)
                        } catch (e: Throwable) {
                            failures.add("${source.label}：${e.friendly()}")
                            emptyList()
                        }
                    }
                }.awaitAll().flatten()
            }
            // distinctBy keeps the first copy in source order, so with sources [server, netease] a
            // key returned by both keeps the server's song.
            val all = results.distinctBy { it.key }
            // Example: with two sources, if one throws and the other returns 3 songs,
            // partialFailures is set and failures stays null; if neither source fails, both stay
            // null.
            _search.update {
                it.copy(
                    searching = false,
                    songs = all,
                    partialFailures = if (failures.isNotEmpty() && all.isNotEmpty()) failures.joinToString("；") else null,
                    failures = if (all.isEmpty() && failures.isNotEmpty()) failures.joinToString("；") else null,
                )
            }
        }
    }

    fun loadHome(force: Boolean = false) {
        // Without force, a call is skipped while loading or once toplists exist; recommended
        // playlists alone do not block a reload.
        if (!force && (_home.value.loading || _home.value.toplists.isNotEmpty())) return
        viewModelScope.launch {
            AppGraph.syncSettings()
            val hasServer = registry.hasServer
            _home.update { it.copy(loading = true, error = null, hasServer = hasServer) }
            // With no server, the flag is recorded and loading is cleared, but the old lists are
            // kept.
            if (!hasServer) {
                _home.update { it.copy(loading = false) }
                return@launch
            }
            val server = registry.serverSource()
            // The two calls run one after the other, and a failure in either becomes an empty
            // list; the error text appears only when both lists are empty.
            val rec = runCatching { server.recommendPlaylists() }.getOrDefault(emptyList())
            val tops = runCatching { server.toplists() }.getOrDefault(emptyList())
            _home.update {
                it.copy(
                    loading = false,
                    recommended = rec,
                    toplists = tops,
                    // 推荐和榜单都为空时给一句可读提示。
                    error = if (rec.isEmpty() && tops.isEmpty()) {
                        "连不上服务器或服务器上没有数据，检查设置里的地址"
                    } else null,
                )
            }
        }
    }

    /** 加载歌单全部歌曲；出错时返回失败的 Result。 */
    suspend fun loadPlaylistSongs(playlist: Playlist): Result<List<Song>> {
        // hasServer is not checked here; any exception from the call is returned inside the
        // Result.
        val server = registry.serverSource()
        return runCatching { server.playlistSongs(playlist) }
    }

    /** 设置页「测试连通」。 */
    suspend fun testServer(url: String): Result<String> {
        // 临时用给定地址探活
        registry.setServerUrl(url)
        // While the ping runs, anything else that reads the registry sees the tested address.
        val r = registry.serverSource().ping()
        // Back to the saved address (or none); the caller saves and syncs the tested one on success.
        AppGraph.syncSettings()
        return r
    }
}
