/*
 * Stores queued log entries in a SQLite table, in a database file named after the table, with an
 * autoincrement id, a timestamp, the entry's JSON text and a failed flag. Rows are added one at a
 * time and come back in id order through entries. They are removed by id, all at once, or by
 * truncate, which trims the lowest ids once the table holds more than maxCount rows.
 */
package com.navercorp.ntracker.ntrackersdk.util

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.navercorp.ntracker.ntrackersdk.model.Entry

/**
 * Keeps the entries of one table, so that queued events survive a restart.
 */
class DatabaseHelper(context: Context, private val tableName: String) :
    SQLiteOpenHelper(context, "$tableName.db", null, DB_VERSION) {

    /**
     * With the default Int.MAX_VALUE, truncate deletes nothing until a caller lowers this.
     */
    var maxCount = Int.MAX_VALUE
    /**
     * Extra rows deleted beyond the excess, so the table ends this many rows below maxCount.
     */
    var truncateCount = 0

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $tableName ($COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "$COLUMN_TIMESTAMP INTEGER NOT NULL, $COLUMN_DATA TEXT NOT NULL, $COLUMN_FAILED INTEGER NOT NULL DEFAULT 0)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun count(): Long = DatabaseUtils.queryNumEntries(readableDatabase, tableName)

    /**
     * Oldest first.
     */
    val entries: List<Entry>
        get() = readableDatabase.query(tableName, null, null, null, null, null, "$COLUMN_ID ASC").use { c ->
            val list = ArrayList<Entry>(c.count)
            // Rows for which Entry.create returns null are skipped, so the list can be shorter
            // than the row count.
            while (c.moveToNext()) {
                Entry.create(c.getLong(c.getColumnIndexOrThrow(COLUMN_TIMESTAMP)),
                    c.getString(c.getColumnIndexOrThrow(COLUMN_DATA)),
                    c.getLong(c.getColumnIndexOrThrow(COLUMN_ID)),
                    c.getInt(c.getColumnIndexOrThrow(COLUMN_FAILED)) != 0)?.let { list.add(it) }
            }
            list
        }

    fun insertEntry(entry: Entry): Long {
        val values = ContentValues()
        values.put(COLUMN_TIMESTAMP, entry.timestamp)
        values.put(COLUMN_DATA, entry.jsonString())
        values.put(COLUMN_FAILED, if (entry.failed) 1 else 0)
        // insertOrThrow throws on failure instead of returning -1; the result is the new row id.
        return writableDatabase.insertOrThrow(tableName, null, values)
    }

    fun deleteEntries(ids: List<Long>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Each id gets its own delete inside one transaction, so either every delete commits
            // or, if one throws, none do.
            ids.forEach { db.delete(tableName, "$COLUMN_ID = ?", arrayOf(it.toString())) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun deleteAllEntries() {
        writableDatabase.delete(tableName, null, null)
    }

    /**
     * Above maxCount the oldest (count - maxCount + truncateCount) rows are deleted.
     */
    fun truncate() {
        val count = count()
        if (count <= maxCount) return
        // For example, with maxCount 100, truncateCount 10 and 105 rows, the 15 lowest ids are
        // deleted, leaving 90. The ids are autoincrement, so the lowest ids are the oldest rows.
        writableDatabase.execSQL("DELETE FROM $tableName WHERE $COLUMN_ID IN " +
                "(SELECT $COLUMN_ID FROM $tableName ORDER BY $COLUMN_ID ASC LIMIT ?)",
            arrayOf<Any>(count - maxCount + truncateCount))
    }

    companion object {
        private const val DB_VERSION = 1
        private const val COLUMN_ID = "_id"
        private const val COLUMN_TIMESTAMP = "timestamp"
        private const val COLUMN_DATA = "data"
        private const val COLUMN_FAILED = "failed"
    }
}
