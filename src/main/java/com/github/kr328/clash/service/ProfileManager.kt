package com.github.kr328.clash.service

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.service.remote.IProfileManager
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * The app's own profile store: one row per profile in SQLite (profiles.db), a profile's downloaded
 * subscription in files/profiles/<uuid>.yaml. One profile is active at a time. Blocking: callers
 * reach it through withProfile, off the main thread.
 */
class ProfileManager(private val context: Context) : IProfileManager {
    /**
     * The schema is version 1 and onUpgrade does nothing, so raising the version leaves the table
     * as it is.
     */
    private val helper = object : SQLiteOpenHelper(context, "profiles.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE profiles (uuid TEXT PRIMARY KEY, name TEXT NOT NULL, type TEXT NOT NULL, " +
                    "source TEXT NOT NULL, interval_ms INTEGER NOT NULL DEFAULT 0, " +
                    "imported INTEGER NOT NULL DEFAULT 0, active INTEGER NOT NULL DEFAULT 0)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    /**
     * This is the same path that commit writes to and delete removes.
     */
    fun fileOf(uuid: UUID) = File(context.filesDir, "profiles/$uuid.yaml")

    override suspend fun create(type: Profile.Type, name: String, source: String): UUID {
        val uuid = UUID.randomUUID()
        // insertOrThrow throws on failure. A new row starts with interval 0, not imported and not
        // active.
        helper.writableDatabase.insertOrThrow("profiles", null, ContentValues().apply {
            put("uuid", uuid.toString())
            put("name", name)
            put("type", type.name)
            put("source", source)
        })
        return uuid
    }

    override suspend fun patch(uuid: UUID, name: String, source: String, interval: Long) {
        set(uuid, ContentValues().apply {
            put("name", name)
            put("source", source)
            put("interval_ms", interval)
        })
    }

    /** Downloads the profile's source into its file and marks it imported; throws on failure. */
    override suspend fun commit(uuid: UUID, callback: ((Int) -> Unit)?) {
        // A missing row throws before any network access.
        val profile = queryByUUID(uuid) ?: throw FileNotFoundException("profile $uuid")
        val file = fileOf(uuid)
        file.parentFile!!.mkdirs()
        // The download goes to a .tmp file first, so a failed copy never overwrites the previous
        // file.
        val temp = File(file.path + ".tmp")
        val conn = (URL(profile.source).openConnection() as HttpURLConnection).apply {
            // Connecting and reading each time out after 10,000 ms.
            connectTimeout = 10_000
            readTimeout = 10_000
        }
        try {
            conn.inputStream.use { input -> temp.outputStream().use { input.copyTo(it) } }
        } finally {
            conn.disconnect()
        }
        // imported is set only after the file is in place. A failed rename throws and leaves the
        // flag unchanged.
        if (!temp.renameTo(file)) throw IOException("cannot write $file")
        set(uuid, ContentValues().apply { put("imported", 1) })
    }

    override suspend fun update(uuid: UUID) = commit(uuid, null)

    override suspend fun queryByUUID(uuid: UUID): Profile? =
        query("WHERE uuid = ?", uuid.toString()).firstOrNull()

    override suspend fun queryAll(): List<Profile> = query("")

    /**
     * If several rows were active, the lowest rowid wins. setActive leaves at most one row active.
     */
    override suspend fun queryActive(): Profile? = query("WHERE active = 1").firstOrNull()

    override suspend fun setActive(profile: Profile) {
        val db = helper.writableDatabase
        // Both updates commit together or not at all. An unknown uuid leaves no profile active.
        db.beginTransaction()
        try {
            db.execSQL("UPDATE profiles SET active = 0")
            db.execSQL("UPDATE profiles SET active = 1 WHERE uuid = ?", arrayOf(profile.uuid.toString()))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    override suspend fun delete(uuid: UUID) {
        helper.writableDatabase.delete("profiles", "uuid = ?", arrayOf(uuid.toString()))
        // The row goes first, then the file. A missing file is not an error.
        fileOf(uuid).delete()
    }

    private fun set(uuid: UUID, values: ContentValues) {
        // An unknown uuid updates zero rows and raises no error.
        helper.writableDatabase.update("profiles", values, "uuid = ?", arrayOf(uuid.toString()))
    }

    /**
     * where is pasted into the SQL, while values go through args. ORDER BY rowid returns rows in
     * insertion order.
     */
    private fun query(where: String, vararg args: String): List<Profile> =
        helper.readableDatabase.rawQuery("SELECT * FROM profiles $where ORDER BY rowid", args).use { c ->
            generateSequence { if (c.moveToNext()) c.toProfile() else null }.toList()
        }

    private fun Cursor.toProfile() = Profile(
        uuid = UUID.fromString(getString(getColumnIndexOrThrow("uuid"))),
        name = getString(getColumnIndexOrThrow("name")),
        type = Profile.Type.valueOf(getString(getColumnIndexOrThrow("type"))),
        source = getString(getColumnIndexOrThrow("source")),
        interval = getLong(getColumnIndexOrThrow("interval_ms")),
        imported = getInt(getColumnIndexOrThrow("imported")) != 0,
        active = getInt(getColumnIndexOrThrow("active")) != 0,
    )
}
