// Stand-in for Android's MediaStore audio provider (rows and their files) and media scanner, which Robolectric lacks:
// used by the app's tests and runs here. Registered under MediaStore.AUTHORITY by install().
package cn.syretix.yinsou.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowMediaScannerConnection

/** Audio rows in an in-memory SQLite table; files handed to the media scanner are indexed on the next query. */
class MediaStoreStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, artist TEXT, " +
                "album TEXT, duration INTEGER NOT NULL DEFAULT 0, is_music INTEGER NOT NULL DEFAULT 1, _data TEXT UNIQUE)",
        )
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        indexScannedFiles()
        return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insert("audio", null, values))

    /** The file of the row that the URI's id names, read-only, as MediaStore serves it to a player. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = db.rawQuery("SELECT _data FROM audio WHERE _id = ?", arrayOf(ContentUris.parseId(uri).toString())).use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: throw FileNotFoundException("no audio row for $uri")
        // The mode argument is ignored and the file always opens read-only, unlike MediaStore,
        // which honours the write modes it permits.
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /** The scanner's part: an audio file it was given becomes a row titled by its name, artist unknown. */
    private fun indexScannedFiles() {
        for (path in ShadowMediaScannerConnection.getSavedPaths()) {
            val file = File(path)
            if (!file.isFile) continue
            val row = ContentValues().apply {
                put("_data", file.absolutePath)
                put("title", file.nameWithoutExtension)
                put("artist", "<unknown>")
                put("album", "<unknown>")
            }
            db.insertWithOnConflict("audio", null, row, SQLiteDatabase.CONFLICT_IGNORE)
        }
    }

    override fun getType(uri: Uri): String? = null
    /**
     * Deletes nothing and returns 0, unlike MediaStore, which removes the matching rows and
     * returns their count.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    /**
     * Likewise changes no row, where MediaStore updates the matching rows and returns their count.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        fun install(): MediaStoreStandIn =
            Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
    }
}
