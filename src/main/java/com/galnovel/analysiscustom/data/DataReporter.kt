/*
 * Persists analytics events and drives their upload from one scheduled thread. push appends each
 * event to the file and to the in-memory list; tick, run every TICK_MS or on reawaken, forms at
 * most one batch and hands it to report; the report's callbacks either remove the sent events and
 * rewrite the file, or schedule a retry. All shared state is guarded by lock, and nothing is sent
 * before start.
 */
package com.galnovel.analysiscustom.data

import android.util.Log
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * The event store and its sender. Each event is a line "<push time ms>\t<event>" in File(path, name).
 * Batches of at most reportCount events go out oldest first, one at a time, as a JSON array through
 * report.upload; a batch keeps its id until uploadSuccess removes its events.
 */
class DataReporter private constructor(
    private val name: String,
    path: String,
    // Kept for the caller; the store is not encrypted.
    @Suppress("unused") private val key: String,
    private val report: IReport
) {

    companion object {
        /**
         * Every 100 ms the sender thread checks whether a batch is due.
         */
        private const val TICK_MS = 100L

        fun create(name: String, path: String, key: String, report: IReport): DataReporter =
            DataReporter(name, path, key, report)
    }

    /**
     * The push time is kept with the text so that expiry and the stored line both use it.
     */
    private class Event(val time: Long, val text: String)

    private class Batch(val id: Long, val events: List<Event>) {
        /**
         * A new batch starts as in flight; uploadFailed clears this so tick may send it again.
         */
        var sending = true
        /**
         * Earliest resend time in ms; 0 until a failure sets it.
         */
        var retryAt = 0L
    }

    private val file = File(path, name)
    private val lock = Any()
    private val events = ArrayList<Event>()
    /**
     * At most one batch exists, and while it does no new one is formed.
     */
    private var batch: Batch? = null
    /**
     * Ids grow from 1 within this instance, so a callback carrying an older id is ignored.
     */
    private var nextId = 1L
    /**
     * Set at construction, so the first partial batch waits a full interval from then.
     */
    private var lastSend = System.currentTimeMillis()
    // Set by reawaken: what waits goes without waiting for a full batch or the interval.
    private var wake = false
    /**
     * Non-null between start and release; start also uses it to refuse a second run.
     */
    @Volatile private var executor: ScheduledExecutorService? = null

    /**
     * 10240 KiB, that is 10 MiB.
     */
    @Volatile private var fileMaxSize = 10240
    /**
     * Other defaults: batches of 5, a partial send after 3 s, a retry after 5 s, and expiry off.
     */
    @Volatile private var reportCount = 5
    @Volatile private var reportingInterval = 3L
    @Volatile private var retryInterval = 5L
    @Volatile private var expiredTime = 0L
    @Volatile private var logEnabled = false

    /** In KiB: while the file is this large, new events are dropped. */
    fun setFileMaxSize(size: Int) {
        fileMaxSize = size
    }

    fun setReportCount(count: Int) {
        reportCount = count
    }

    /** Seconds after the last send before waiting events go without a full batch. */
    fun setReportingInterval(interval: Long) {
        reportingInterval = interval
    }

    /** Seconds before a failed batch is sent again. */
    fun setRetryInterval(interval: Long) {
        retryInterval = interval
    }

    /** Seconds after which an unsent event is dropped; 0 keeps events for ever. */
    fun setExpiredTime(time: Long) {
        expiredTime = time
    }

    fun enableLog(enabled: Boolean) {
        logEnabled = enabled
    }

    /**
     * Loads the events an earlier run left in the file, then starts the one scheduled thread.
     */
    fun start() {
        synchronized(lock) {
            // A second start returns here, so stored events are not loaded twice.
            if (executor != null) return
            try {
                if (file.exists()) file.forEachLine { line ->
                    val time = line.substringBefore('\t', "").toLongOrNull()
                    if (time != null) events.add(Event(time, line.substringAfter('\t')))
                }
            } catch (e: Exception) {
                // A read error keeps the lines loaded before it and still starts the sender.
                log("load failed: $e")
            }
            log("start with ${events.size} stored events")
            executor = Executors.newSingleThreadScheduledExecutor().also {
                // A fixed delay means a slow upload call delays the next tick rather than letting
                // ticks pile up, since upload runs on this thread.
                it.scheduleWithFixedDelay(::tick, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS)
            }
        }
    }

    fun release() {
        // shutdownNow interrupts a tick in progress; unsent events remain in the file.
        executor?.shutdownNow()
        executor = null
        log("released")
    }

    fun push(bytes: ByteArray) {
        // Decoded before taking the lock; invalid UTF-8 bytes become replacement characters.
        val text = String(bytes, Charsets.UTF_8)
        synchronized(lock) {
            // The limit is checked before writing, so the file can pass it by one event: with
            // 10240 KiB the limit is 10485760 bytes, and a push at 10485759 is still stored.
            if (text.isEmpty() || file.length() >= fileMaxSize * 1024L) {
                log("event dropped")
                return
            }
            val event = Event(System.currentTimeMillis(), text)
            try {
                // Written before the event joins the list; if writing fails it is still sent from
                // memory, but is kept only there until a later rewrite stores it.
                file.appendText("${event.time}\t$text\n")
            } catch (e: Exception) {
                log("store failed: $e")
            }
            events.add(event)
            log("event stored, ${events.size} waiting")
        }
    }

    fun pushNow(bytes: ByteArray) {
        push(bytes)
        // push may drop the event, yet reawaken still sends whatever else waits.
        reawaken()
    }

    /**
     * Sends what waits at once, without waiting for a full batch or the interval; a failed batch
     * is retried at once. With a batch in flight, the rest goes as soon as it is through.
     */
    fun reawaken() {
        synchronized(lock) { wake = true }
        // Runs a tick at once on the sender thread instead of waiting up to TICK_MS; before start
        // there is no executor and only the flag is set.
        executor?.execute(::tick)
    }

    fun uploadSuccess(id: Long) {
        synchronized(lock) {
            // A late or repeated callback for another id is ignored, leaving the current batch
            // untouched.
            val done = batch?.takeIf { it.id == id } ?: return
            // Removal goes by identity, since Event does not override equals, so two pushes with
            // equal text stay distinct.
            events.removeAll(done.events.toSet())
            batch = null
            // The file is rebuilt from the list, so sent events leave it and events pushed
            // meanwhile stay.
            rewrite()
        }
        log("batch $id sent")
    }

    fun uploadFailed(id: Long) {
        synchronized(lock) {
            val failed = batch?.takeIf { it.id == id } ?: return
            // The batch keeps its id and events; tick sends the same content again once retryAt
            // passes or reawaken is called.
            failed.sending = false
            // A failure at 1000 ms with the default 5 s gives retryAt 6000.
            failed.retryAt = System.currentTimeMillis() + retryInterval * 1000
        }
        log("batch $id failed, retry in $retryInterval s")
    }

    private fun tick() {
        val next: Batch
        synchronized(lock) {
            val now = System.currentTimeMillis()
            val current = batch
            if (current != null) {
                // Only one upload runs at a time: a batch in flight blocks the tick, and a failed
                // one waits for retryAt unless woken.
                if (current.sending || (!wake && now < current.retryAt)) return
                current.sending = true
                wake = false
                next = current
            } else {
                // Expiry runs only between batches, so events in a batch being sent or retried are
                // never dropped by it; with expiredTime 60, an event pushed at 0 is dropped at the
                // first tick after 60000 ms.
                if (expiredTime > 0 && events.removeAll { now - it.time > expiredTime * 1000 }) {
                    log("expired events dropped")
                    rewrite()
                }
                if (events.isEmpty()) {
                    wake = false
                    return
                }
                // Waits unless woken, a full batch is ready or the interval has passed since the
                // last send: 3 events with count 5 and interval 3 s go 3 s after the previous
                // send.
                if (!wake && events.size < reportCount && now - lastSend < reportingInterval * 1000) return
                // maxOf keeps a count of 0 or less from making an empty batch; take copies the
                // first events, so later pushes do not change the batch.
                next = Batch(nextId++, events.take(maxOf(reportCount, 1)))
                batch = next
                // If more events wait than fit, wake stays set so the next batch goes as soon as
                // this one succeeds: 12 waiting with count 5 go as 5, 5, then 2.
                wake = events.size > next.events.size
            }
            // Also set on a retry, so the interval counts from the latest attempt.
            lastSend = now
        }
        log("upload batch ${next.id} of ${next.events.size} events")
        // Called outside the lock, so callbacks from other threads are not blocked while upload
        // runs. Texts are joined unquoted, so each must itself be JSON: {"a":1} and {"b":2} give
        // [{"a":1},{"b":2}].
        report.upload(next.id, next.events.joinToString(",", "[", "]") { it.text })
    }

    private fun rewrite() {
        try {
            // Writes the whole list in push order, replacing the file's earlier content.
            file.writeText(events.joinToString("") { "${it.time}\t${it.text}\n" })
        } catch (e: Exception) {
            log("store failed: $e")
        }
    }

    private fun log(message: String) {
        // The reporter's name is the log tag.
        if (logEnabled) Log.d(name, message)
    }
}
