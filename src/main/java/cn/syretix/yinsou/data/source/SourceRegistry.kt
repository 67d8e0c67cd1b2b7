package cn.syretix.yinsou.data.source

import android.content.Context
import cn.syretix.yinsou.data.model.Song

/**
 * Routes a [Song] to the [MusicSource] that plays it.
 *
 * The server source is constructed with a lambda that always reads the
 * *current* base URL, so changing the address at runtime needs no re-wiring.
 */
class SourceRegistry {
    @Volatile
    private var appContext: Context? = null
    private val netease = NeteaseSource()
    // read by ServerSource through its URL provider
    @Volatile
    private var serverUrlSnapshot: String = ""

    /**
     * The lambda reads the volatile field on every call, so setServerUrl takes effect without
     * rebuilding ServerSource.
     */
    private val server = ServerSource { serverUrlSnapshot }
    private val local = LocalSource { appContext }

    /** Gives LocalSource access to the application context. */
    fun attach(context: Context) {
        // Only the application context is kept, so holding it never pins an Activity.
        appContext = context.applicationContext
    }

    /** Call whenever the server address is set/changed or cleared. */
    fun setServerUrl(url: String) {
        // Trimming makes a whitespace-only address count as no server in hasServer.
        serverUrlSnapshot = url.trim()
    }

    val hasServer: Boolean get() = serverUrlSnapshot.isNotBlank()

    fun serverSource(): ServerSource = server
    fun neteaseSource(): NeteaseSource = netease
    fun localSource(): LocalSource = local

    /** Sources to search, in order; the server (if configured) goes first
     *  or last depending on [preferServer]. */
    fun searchSources(preferServer: Boolean): List<MusicSource> = buildList {
        if (hasServer && preferServer) add(server)
        add(netease)
        if (hasServer && !preferServer) add(server)
    }

    /** The source instance for a given song's provenance tag. */
    fun forSong(song: Song): MusicSource? = when {
        song.source == LocalSource.ID -> local
        song.source == netease.id -> netease
        // Any tag other than "local" or "netease" goes to the server when one is configured.
        // Otherwise null means the song has no source.
        hasServer -> server
        else -> null
    }
}
