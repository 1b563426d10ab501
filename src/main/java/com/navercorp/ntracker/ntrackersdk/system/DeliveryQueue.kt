/*
 * Keeps serialized events in an in-memory deque that is mirrored to a database table, so
 * undelivered events persist. The first offer loads the stored rows. Each offer appends an entry,
 * drops the oldest entries once the cap is reached, and writes every entry not yet inserted to the
 * table. consume hands a batch from the head to a Consumer. It deletes the batch's rows on success
 * and puts the batch back at the head on failure.
 */
package com.navercorp.ntracker.ntrackersdk.system

import android.content.Context

import com.navercorp.ntracker.ntrackersdk.model.Entry
import com.navercorp.ntracker.ntrackersdk.util.DatabaseHelper
import com.navercorp.ntracker.ntrackersdk.util.GLog

import java.util.ArrayDeque

class DeliveryQueue (context : Context) {
    private val entryDeque = ArrayDeque<Entry>()
    private val entryDB = DatabaseHelper(context, TABLE_NAME)
    @Volatile private var loaded = false

    init {
        entryDB.maxCount = MAX_CACHED_ENTRY_SIZE
        entryDB.truncateCount = MAX_TRUNCATE_ENTRY_SIZE
    }

    interface Consumer {
        @Throws(Exception::class)
        fun consume(entries: List<Entry>)
    }

    val isEmpty: Boolean
        get() = size() == 0

    @Synchronized
    private fun load() {
        if (loaded) {
            return
        }
        loaded = true

        // More than 8192 stored rows (2048 times 4) clears the whole table instead of trimming it,
        // so none of those rows are reloaded.
        if (entryDB.count() > (MAX_CACHED_ENTRY_SIZE * 4)) {
            entryDB.deleteAllEntries()      // to skip deleting each entry.
        } else {
            entryDB.truncate()
        }

        try {
            entryDeque.addAll(entryDB.entries)
            GLog.d(TAG, "load : " + entryDeque.size)
        } catch (ignore : Exception) {
        }
    }

    fun size() : Int {
        return entryDeque.size
    }

    @Synchronized
    fun offer(bytes : ByteArray) {
        if (!loaded) {
            load()
        }
        try {
            // This check runs before the new entry is added, so the deque never exceeds 2048
            // entries; at exactly 2048 the oldest 100 are dropped first.
            if (entryDeque.size >= MAX_CACHED_ENTRY_SIZE) {
                truncate()
            }

            val entry = Entry.create(bytes) ?: run {
                GLog.d(TAG, "failed to create entry.")
                return
            }
            entryDeque.offer(entry)
        } catch (ignore: Exception) {
            return
        }
        flush()
    }

    @Synchronized
    @Throws(Exception::class)
    private fun truncate() {
        // Pops from the head, where the oldest entries are: with 2048 in memory this is 2048 -
        // 2048 + 100 = 100 pops. Only popped entries that already have a row are deleted from the
        // table.
        val deleteCount = (entryDeque.size - MAX_CACHED_ENTRY_SIZE + MAX_TRUNCATE_ENTRY_SIZE)
        val entryIds = ArrayList<Long>(deleteCount)
        for (i in 0 until deleteCount) {
            val entry = entryDeque.pop()
            if (entry.isInserted) {
                entryIds.add(entry.entryId)
            }
        }
        if (entryIds.size > 0) {
            entryDB.deleteEntries(entryIds)
        }
    }

    @Synchronized
    fun flush() {
        if (entryDeque.isEmpty()) {
            return
        }
        try {
            for (entry in entryDeque) {
                if (entry.isInserted) {
                    continue
                }
                // An exception stops the pass and leaves that entry and the later ones for the
                // next flush. The returned id is what truncate and consume later pass to
                // deleteEntries.
                entry.entryId = entryDB.insertEntry(entry)
            }
        } catch (e : Exception) {
            GLog.e(TAG, "failed to flush entries", e)
        }
    }

    // The lock is held only while entries are taken and put back, not while the consumer sends
    // them, so offer does not wait for the network.
    @Throws(InterruptedException::class)
    fun consume(consumer: Consumer, maxEntries: Int) {
        val count = entryDeque.size.coerceAtMost(maxEntries)

        val currentEntries = ArrayList<Entry>(count)
        val failedEntries = ArrayList<Entry>(count)

        synchronized(this) {
            for (i in 0 until count) {
                try {
                    val entry = entryDeque.pop()
                    currentEntries.add(entry)
                } catch (ignore: Exception) {
                    return
                }
            }
        }

        try {
            consumer.consume(currentEntries)

            val entryIds = ArrayList<Long>(currentEntries.size)
            for (entry in currentEntries) {
                // Entries never written to the table have no row, so only inserted ones are
                // deleted; the others are simply dropped from memory.
                if (entry.isInserted) {
                    entryIds.add(entry.entryId)
                }
            }
            if (entryIds.isNotEmpty()) {
                entryDB.deleteEntries(entryIds)
            }
        } catch (e : Exception) {
            for (entry in currentEntries) {
                entry.failed = true
            }
            failedEntries.addAll(currentEntries)
            throw InterruptedException(e.message)
        } finally {
            synchronized(this) {
                // Walking backwards while pushing each entry to the front restores the original
                // order: for a batch a, b, c the head becomes a, b, c again. Entries whose isDirty
                // is true are not put back.
                for (i in failedEntries.size - 1 downTo 0) {
                    if (!failedEntries[i].isDirty) {
                        entryDeque.offerFirst(failedEntries[i])
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "DeliveryQueue"

        const val TABLE_NAME = "NTRACKER_EVENTS"
        const val MAX_CACHED_ENTRY_SIZE = 2048
        const val MAX_TRUNCATE_ENTRY_SIZE = 100
    }
}
