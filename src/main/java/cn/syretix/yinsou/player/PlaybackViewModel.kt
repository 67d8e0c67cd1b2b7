package cn.syretix.yinsou.player

import android.app.Application
import android.content.ComponentName
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import cn.syretix.yinsou.AppGraph
import cn.syretix.yinsou.data.Lyrics
import cn.syretix.yinsou.data.model.Song
import cn.syretix.yinsou.data.source.AlternativeFinder
import cn.syretix.yinsou.data.source.MusicSource
import cn.syretix.yinsou.data.source.PlaybackUnavailable
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * UI side of playback. Real decoding/background playback is owned by
 * [PlaybackService]; this ViewModel only connects as a [MediaController] and
 * mirrors the player's state into a Compose-friendly state flow.
 *
 * Beyond basic transport it also owns:
 * - resolving a song's streaming URL right before playback,
 * - auto-switching on playback errors to another source's version of the song,
 * - applying the user's chosen play mode when an item ends.
 */
class PlaybackViewModel(app: Application) : AndroidViewModel(app) {

    private val context = app.applicationContext
    private val settingsStore = AppGraph.settings
    private val libraryStore = AppGraph.library
    val registry = AppGraph.registry

    private val _state = MutableStateFlow(PlaybackUiState())
    val state = _state.asStateFlow()

    /** Favorited songs, always in sync with the Library store. */
    val favorites = libraryStore.favorites
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Keys of songs that failed to play; cleared after a successful play. */
    private val failedKeys = mutableSetOf<String>()
    private val alternativeFinder = AlternativeFinder(registry, failedKeys)

    private var controller: MediaController? = null
    private var positionJob: Job? = null
    /** The song load under way; see [launchLoad]. */
    private var loadJob: Job? = null

    init {
        // Sync settings first, then follow changes to the play mode.
        viewModelScope.launch {
            // Settings are synced once before collecting, then again on every emission.
            AppGraph.syncSettings()
            settingsStore.flow.collect { settings ->
                AppGraph.syncSettings()
                applyPlayMode(settings.playMode, persist = false)
            }
        }

        // Keep the isFavorite flag in UI state in sync with DB changes so the
        // heart icon updates instantly.
        viewModelScope.launch {
            favorites.collect { favs ->
                val cur = _state.value.song ?: return@collect
                val isFav = favs.any { it.key == cur.key }
                // The state is only written when the flag actually changes.
                if (_state.value.favorite != isFav) {
                    _state.update { it.copy(favorite = isFav) }
                }
            }
        }

        connect()
    }

    private fun connect() {
        val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
        val future = MediaController.Builder(context, token).buildAsync()
        future.addListener({
            // If the connection fails, controller stays null and loadAndPlay later reports that
            // the player is not ready.
            val c = runCatching { future.get() }.getOrNull() ?: return@addListener
            controller = c

            c.addListener(object : Player.Listener {
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    _state.update { it.copy(isPlaying = isPlaying) }
                    publishNowPlaying()
                }
                override fun onPlaybackStateChanged(state: Int) {
                    _state.update {
                        // Duration is clamped because the player reports a negative value while it
                        // is unknown.
                        it.copy(durationMs = c.duration.coerceAtLeast(0), loading = state == Player.STATE_BUFFERING)
                    }
                    if (state == Player.STATE_ENDED) advance(auto = true)
                }
                override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                    syncCurrentFromController()
                }
                override fun onPlayerError(error: PlaybackException) {
                    handlePlayerError(error)
                }
            })
            syncCurrentFromController()
            startPositionLoop()
        }, { Handler(Looper.getMainLooper()).post(it) })
    }

    private fun startPositionLoop() {
        // Cancelling any earlier loop keeps only one position loop running.
        positionJob?.cancel()
        positionJob = viewModelScope.launch {
            while (true) {
                val c = controller
                if (c != null) {
                    val pos = c.currentPosition.coerceAtLeast(0L)
                    _state.update { st ->
                        st.copy(
                            positionMs = pos,
                            durationMs = c.duration.coerceAtLeast(0),
                            lyricIndex = if (st.lyric.isEmpty()) -1 else Lyrics.indexAt(st.lyric, pos),
                        )
                    }
                    publishNowPlaying()
                }
                // At 250 ms, position, lyric line and lock-screen info refresh four times a
                // second.
                delay(250)
            }
        }
    }

    private fun syncCurrentFromController() {
        val c = controller ?: return
        _state.update {
            it.copy(
                isPlaying = c.isPlaying,
                durationMs = c.duration.coerceAtLeast(0),
            )
        }
    }

    /** Mirror current track info to the process-wide bus for the lock screen. */
    private fun publishNowPlaying() {
        val s = _state.value
        LyricBus.publish(
            title = s.song?.title.orEmpty(),
            artist = s.song?.displayArtist.orEmpty(),
            line = s.lyric.getOrNull(s.lyricIndex)?.text.orEmpty(),
            hasLyric = s.lyric.isNotEmpty(),
            isPlaying = s.isPlaying,
        )
    }

    /** Play [song] in the context of [queue]. */
    fun play(song: Song, queue: List<Song> = emptyList()) {
        // An empty queue becomes a one-song queue.
        val src = queue.ifEmpty { listOf(song) }
        // indexOfFirst gives -1 when the song is not in the queue, so playback then starts at
        // index 0 of that queue.
        val startIndex = src.indexOfFirst { it.key == song.key }
        playQueue(src, startIndex.coerceAtLeast(0))
    }

    /** Replace the queue and start playing the item at [startIndex]. */
    fun playQueue(list: List<Song>, startIndex: Int) {
        if (list.isEmpty()) return
        // An out-of-range startIndex is clamped, so 9 in a 3-song queue plays index 2.
        val index = startIndex.coerceIn(0, list.lastIndex)

        val requested = list[index]
        val isFav = favorites.value.any { it.key == requested.key }
        _state.update {
            it.copy(
                song = requested, queue = list, index = index,
                positionMs = 0, lyric = emptyList(), lyricIndex = -1,
                error = null, loading = true, favorite = isFav,
            )
        }
        publishNowPlaying()

        launchLoad { loadAndPlay(list, index, autoPlay = true) }
    }

    /** Starts a song load in place of the one under way, so a stale load never reaches the controller or the state. */
    private fun launchLoad(block: suspend CoroutineScope.() -> Unit) {
        loadJob?.cancel()
        loadJob = viewModelScope.launch(block = block)
    }

    /**
     * Resolve the source for the song and push it to the controller.
     *
     * A cheap availability check runs first; if the source can't stream the
     * track, or resolving its URL fails, another version is looked up and
     * used instead.
     */
    private suspend fun loadAndPlay(
        sourceList: List<Song>,
        selected: Int,
        autoPlay: Boolean,
        requested: Song? = null,
        requestedSource: MusicSource? = null,
    ) {
        var song = requested ?: sourceList[selected]
        // With no source for the song, an error is shown and nothing is sent to the controller.
        var source = requestedSource ?: registry.forSong(song) ?: run {
            _state.update { it.copy(error = "这首歌来自「${song.source}」，需要先在设置里配置服务器地址", loading = false) }
            return
        }

        // Pre-flight: ask the source whether it can stream the track before
        // resolving the URL; if not, switch to another version.
        val available = runCatching { source.inspectAvailable(song) }.getOrDefault(false)
        // The sources turn a cancelled request into a failure: a replaced load stops here.
        currentCoroutineContext().ensureActive()
        if (!available) {
            // The key goes into failedKeys, the set given to alternativeFinder, before searching
            // for an alternative.
            failedKeys.add(song.key)
            val switched = switchSource(song, sourceList)
            if (switched != null) {
                song = switched.first
                source = switched.second
                val isFav = favorites.value.any { it.key == song.key }
                // Favorite is recomputed because the song has changed.
                _state.update { it.copy(song = song, loading = true, favorite = isFav) }
                publishNowPlaying()
            } else {
                _state.update {
                    it.copy(
                        error = "「${song.title}」在源 [${song.source}] 取不到音频，也没有找到可用的其他版本",
                        loading = false,
                    )
                }
                return
            }
        }

        // Resolve the URL; if that fails, switch source once more.
        var url = takePlayUrl(source, song)
        if (url == null) {
            failedKeys.add(song.key)
            val switched = switchSource(song, sourceList)
            if (switched != null) {
                song = switched.first
                source = switched.second
                val isFav = favorites.value.any { it.key == song.key }
                _state.update { it.copy(song = song, loading = true, favorite = isFav) }
                publishNowPlaying()
                // The URL is resolved once more, for the alternative only; if that also fails, the
                // error stays.
                url = takePlayUrl(source, song)
            }
        }
        // takePlayUrl has already set the error text, so only loading is cleared here.
        if (url == null) {
            _state.update { it.copy(loading = false) }
            return
        }

        // controller is null until the connection in connect() completes.
        val c = controller ?: run {
            _state.update { it.copy(error = "播放器尚未就绪，请稍后重试", loading = false) }
            return
        }
        val item = MediaItem.Builder()
            .setUri(url)
            .setMediaId(song.key)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(song.title)
                    .setArtist(song.displayArtist)
                    .setAlbumTitle(song.album)
                    .setArtworkUri(song.cover.takeIf { it.isNotBlank() }?.let(Uri::parse))
                    .build(),
            )
            .build()
        c.setMediaItem(item)
        c.prepare()
        if (autoPlay) c.play()
        _state.update { it.copy(loading = false) }
        failedKeys.clear()            // clear failures after a successful play
        runCatching { libraryStore.pushRecent(song) }
        loadLyric(song, source)
    }

    /** Resolve the stream URL; on failure show the reason and return null. */
    private suspend fun takePlayUrl(source: MusicSource, song: Song): String? =
        runCatching { source.playUrl(song) }
            .also { currentCoroutineContext().ensureActive() }
            .onFailure { cause ->
                val msg = if (cause is PlaybackUnavailable) cause.message
                else "获取播放地址失败：${cause.message ?: "未知错误"}"
                _state.update { it.copy(error = msg, loading = false) }
            }
            .getOrNull()

    /** Look for a playable version of [failed]; null when none is found. */
    private suspend fun switchSource(
        failed: Song,
        pool: List<Song>,
    ): Pair<Song, MusicSource>? {
        val alternative = alternativeFinder.findPlayable(failed, pool) ?: return null
        // The alternative is always paired with registry.serverSource(), whatever its own source
        // field says.
        return alternative to registry.serverSource()
    }

    /**
     * Called when the player reports an error. Try another version of the
     * song, otherwise show the error.
     */
    private fun handlePlayerError(error: PlaybackException) {
        // This snapshot fixes the song, queue and index at the moment of the error, before the
        // coroutine runs.
        val snapshot = _state.value
        val broken = snapshot.song ?: run {
            _state.update { it.copy(error = "播放失败：${describeError(error)}", loading = false) }
            return
        }
        failedKeys.add(broken.key)

        launchLoad {
            val switched = switchSource(broken, snapshot.queue)
            if (switched != null) {
                val (alt, source) = switched
                _state.update { it.copy(error = "源 [${broken.source}] 播放失败，已自动换用 [${alt.source}] 版本", loading = true) }
                // Passing requested and requestedSource makes loadAndPlay start from the
                // alternative instead of queue[index].
                loadAndPlay(snapshot.queue, snapshot.index.coerceAtLeast(0), autoPlay = true, requested = alt, requestedSource = source)
            } else {
                _state.update { it.copy(error = "播放失败：${describeError(error)}", loading = false) }
            }
        }
    }

    private fun describeError(error: PlaybackException): String = when (error.errorCode) {
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> "网络连接失败，请检查网络"
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "网络连接超时，请检查网络"
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> "音源返回了无效响应（该版本可能已下架或失效）"
        PlaybackException.ERROR_CODE_UNSPECIFIED,
        PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE -> "播放中断，请重试"
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED -> "音频数据异常（该版本文件可能已损坏）"
        else -> error.errorCodeName
    }

    private suspend fun loadLyric(song: Song, source: MusicSource) {
        val raw = runCatching { source.lyric(song) }.getOrDefault("")
        currentCoroutineContext().ensureActive()
        val lines = Lyrics.parse(raw)
        // The index starts at 0 until the position loop computes the real line.
        _state.update { it.copy(lyric = lines, lyricIndex = if (lines.isEmpty()) -1 else 0) }
        publishNowPlaying()
    }

    fun togglePlay() {
        val c = controller ?: return
        if (c.isPlaying) c.pause() else c.play()
    }

    fun next() = advance(auto = false)
    fun previous() {
        val s = _state.value
        if (s.queue.isEmpty()) return
        val target = when {
            s.queue.size == 1 -> 0
            s.playMode == 2 -> randomOtherIndex(s) // shuffle
            // Stepping back from index 0 wraps to the last item, so in 5 songs 0 goes to 4.
            s.index - 1 < 0 -> s.queue.lastIndex
            else -> s.index - 1
        }
        switchTo(s.queue, target)
    }

    private fun advance(auto: Boolean) {
        val s = _state.value
        val q = s.queue.takeIf { it.isNotEmpty() } ?: return
        s.song ?: return
        // Natural end of a song with "repeat one" keeps playing the same track.
        if (auto && s.playMode == 1) {
            val i = s.index.coerceAtLeast(0)
            _state.update { it.copy(positionMs = 0, lyricIndex = if (it.lyric.isEmpty()) -1 else 0) }
            launchLoad { loadAndPlay(q, i, autoPlay = true) }
            return
        }
        val next = when {
            q.size == 1 -> 0
            s.playMode == 2 -> randomOtherIndex(s) // shuffle
            else -> (s.index + 1) % q.size
        }
        switchTo(q, next)
    }

    private fun randomOtherIndex(s: PlaybackUiState): Int {
        if (s.queue.size <= 1) return 0
        val current = s.index
        // With 2 songs, all 16 draws hit the current index only with odds of 1 in 65536.
        repeat(16) {
            val rnd = Random.nextInt(s.queue.size)
            if (rnd != current) return rnd
        }
        // Extremely unlikely to reach here; any non-current index is acceptable.
        return (current + 1) % s.queue.size
    }

    /** Move the cursor + resolve/play by loading that song directly. */
    private fun switchTo(list: List<Song>, index: Int) {
        // index must be within list; callers pass wrapped or random indexes.
        val song = list[index]
        val isFav = favorites.value.any { it.key == song.key }
        _state.update {
            it.copy(
                song = song, queue = list, index = index,
                positionMs = 0, lyric = emptyList(), lyricIndex = -1,
                loading = true, favorite = isFav,
            )
        }
        publishNowPlaying()
        launchLoad { loadAndPlay(list, index, autoPlay = true) }
    }

    fun seekTo(positionMs: Long) {
        controller?.seekTo(positionMs.coerceAtLeast(0))
        _state.update { it.copy(positionMs = positionMs) }
    }

    /** Mark an error as handled so it isn't shown again. */
    fun consumeMessage() = _state.update { it.copy(error = null) }

    /** Cycle the active play mode and persist it for the next launch. */
    fun cyclePlayMode() = applyPlayMode(PlayMode.next(_state.value.playMode), persist = true)

    private fun applyPlayMode(mode: Int, persist: Boolean) {
        // Modes outside 0..2 are clamped, so a stored 5 becomes 2.
        val safe = mode.coerceIn(0, 2)
        // This early return stops a loop: cyclePlayMode persists the mode, the settings flow emits
        // it back to applyPlayMode, and the equal value returns here without another write.
        if (_state.value.playMode == safe) return
        _state.update { it.copy(playMode = safe) }
        if (persist) viewModelScope.launch { settingsStore.setPlayMode(safe) }
    }

    /**
     * Toggle favorite for [song] (defaults to the current one). Persists to the
     * Library store and updates the [PlaybackUiState.favorite] flag when the
     * song is the one currently shown.
     */
    fun toggleFavorite(song: Song? = _state.value.song) {
        val target = song ?: return
        viewModelScope.launch {
            // The store returns the new favorite state after toggling.
            val nowFav = libraryStore.toggleFavorite(target)
            // If we just toggled the current song, reflect at once.
            if (_state.value.song?.key == target.key) {
                _state.update { it.copy(favorite = nowFav) }
            }
        }
    }

    /** One-tap retry of the current song (re-resolve + re-prepare). */
    fun retryCurrent() {
        val s = _state.value
        val song = s.song ?: return
        launchLoad { loadAndPlay(s.queue.ifEmpty { listOf(song) }, s.index.coerceAtLeast(0), autoPlay = true) }
    }

    override fun onCleared() {
        positionJob?.cancel()
        // Releasing the controller disconnects it from PlaybackService; nulling it makes later
        // calls return early.
        controller?.release()
        controller = null
        super.onCleared()
    }
}
