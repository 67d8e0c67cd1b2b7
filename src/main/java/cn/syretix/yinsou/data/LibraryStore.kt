/*
 * Keeps three JSON-encoded lists (favorites, recently played songs and user playlists) under
 * string keys in one preferences DataStore for the whole app. Each exposed Flow decodes its key
 * again whenever the store changes. Each write runs inside a single edit transaction that decodes,
 * changes and re-encodes the whole list, so writes to the same key are serialized and none are
 * lost. Songs are matched by their key property and playlists by id. Missing or damaged JSON reads
 * as an empty list, and the next write then replaces it.
 */
package cn.syretix.yinsou.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import cn.syretix.yinsou.data.model.Song
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The delegate creates one DataStore per process for this file name; a second active DataStore
 * over the same file would throw, so every read and write goes through this extension.
 */
private val Context.libraryStore: DataStore<Preferences> by preferencesDataStore(name = "yinsou_library")

/** Persists favorites, recently played songs and user playlists as JSON in a preferences DataStore. */
class LibraryStore(private val context: Context) {

    // ignoreUnknownKeys lets stored JSON with fields that Song or UserPlaylist no longer have
    // still decode; encodeDefaults writes fields that hold default values as well.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val songListSerializer: KSerializer<List<Song>> = ListSerializer(Song.serializer())
    private val playlistListSerializer: KSerializer<List<UserPlaylist>> =
        ListSerializer(UserPlaylist.serializer())

    private object Keys {
        val FAVORITES = stringPreferencesKey("favorites_json")
        val RECENT = stringPreferencesKey("recent_json")
        val PLAYLISTS = stringPreferencesKey("playlists_json")
    }

    val favorites: Flow<List<Song>> =
        context.libraryStore.data.map { decodeSongs(it[Keys.FAVORITES]) }

    val recent: Flow<List<Song>> =
        context.libraryStore.data.map { decodeSongs(it[Keys.RECENT]) }

    val playlists: Flow<List<UserPlaylist>> =
        context.libraryStore.data.map { prefs ->
            runCatching {
                // An absent key gives the decoder an empty string, which throws, so runCatching
                // turns it into the empty default.
                json.decodeFromString(playlistListSerializer, prefs[Keys.PLAYLISTS] ?: "")
            }.getOrDefault(emptyList())
        }

    // Returns true when the song was added at the front, and false when an entry with the same key
    // was removed instead.
    suspend fun toggleFavorite(song: Song): Boolean {
        // This is set inside the edit lambda and read only after edit has returned, once the
        // transaction has finished.
        var nowFavorite = false
        context.libraryStore.edit { prefs ->
            val list = decodeSongs(prefs[Keys.FAVORITES]).toMutableList()
            val index = list.indexOfFirst { it.key == song.key }
            if (index >= 0) {
                list.removeAt(index)
            } else {
                list.add(0, song)
                nowFavorite = true
            }
            prefs[Keys.FAVORITES] = json.encodeToString(songListSerializer, list)
        }
        return nowFavorite
    }

    suspend fun pushRecent(song: Song) {
        context.libraryStore.edit { prefs ->
            val list = decodeSongs(prefs[Keys.RECENT]).toMutableList()
            // Removing by key before inserting at the front moves a replayed song to the top
            // instead of duplicating it; only the 200 newest entries are kept.
            list.removeAll { it.key == song.key }
            list.add(0, song)
            prefs[Keys.RECENT] = json.encodeToString(songListSerializer, list.take(200))
        }
    }

    suspend fun createPlaylist(name: String): UserPlaylist {
        // The id is the current epoch time in milliseconds, as text; new playlists go to the
        // front.
        val created = UserPlaylist(System.currentTimeMillis().toString(), name)
        context.libraryStore.edit { prefs ->
            val list = decodePlaylists(prefs[Keys.PLAYLISTS]).toMutableList()
            list.add(0, created)
            prefs[Keys.PLAYLISTS] = json.encodeToString(playlistListSerializer, list)
        }
        return created
    }

    suspend fun addToPlaylist(playlistId: String, song: Song) {
        context.libraryStore.edit { prefs ->
            val list = decodePlaylists(prefs[Keys.PLAYLISTS]).toMutableList()
            val i = list.indexOfFirst { it.id == playlistId }
            // An unknown playlist id, or a song with the same key already in that playlist, leaves
            // the stored JSON untouched; otherwise the song is appended at the end.
            if (i >= 0 && list[i].songs.none { it.key == song.key }) {
                list[i] = list[i].copy(songs = list[i].songs + song)
                prefs[Keys.PLAYLISTS] = json.encodeToString(playlistListSerializer, list)
            }
        }
    }

    suspend fun removePlaylist(playlistId: String) {
        context.libraryStore.edit { prefs ->
            val list = decodePlaylists(prefs[Keys.PLAYLISTS])
                .filterNot { it.id == playlistId }
            // Every playlist with a matching id is dropped; if none matches, the list is
            // re-encoded unchanged.
            prefs[Keys.PLAYLISTS] = json.encodeToString(playlistListSerializer, list)
        }
    }

    private fun decodeSongs(raw: String?): List<Song> {
        // Null, blank and undecodable text all give an empty list.
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching { json.decodeFromString(songListSerializer, raw) }.getOrDefault(emptyList())
    }

    private fun decodePlaylists(raw: String?): List<UserPlaylist> {
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching { json.decodeFromString(playlistListSerializer, raw) }.getOrDefault(emptyList())
    }

    companion object {
        @Volatile private var instance: LibraryStore? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside synchronized stops two threads from each building one. Only the
         * application context is kept, so the singleton holds no Activity.
         */
        fun from(context: Context): LibraryStore =
            instance ?: synchronized(this) {
                instance ?: LibraryStore(context.applicationContext).also { instance = it }
            }
    }
}
