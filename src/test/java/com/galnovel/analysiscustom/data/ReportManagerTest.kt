/*
 * Robolectric tests for the event reporter that post real HTTP to a local Collector and check the
 * JSON batches it receives. The Collector parses each body as a JSON array, keeps it with its
 * X-Batch-Id header, and answers with the status listed for that batch's position. Each test
 * builds managers through manager(), and tearDown releases them all and stops the server. Sending
 * happens off the test thread, so checks wait through await.
 */
package com.galnovel.analysiscustom.data

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/** A collector on 127.0.0.1 that keeps each batch it is sent and answers with the next status. */
class Collector(vararg val statuses: Int) : AutoCloseable {
    /**
     * One POST as received: its header id and its events in order.
     */
    class Batch(val id: String, val events: List<JSONObject>)

    /**
     * Written on the server's thread and read by the test, hence a thread-safe list.
     */
    val batches = CopyOnWriteArrayList<Batch>()
    /**
     * Port 0 lets the system choose a free port, which is read back into url.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}/collect"

    init {
        server.createContext("/collect") { exchange ->
            val array = JSONArray(String(exchange.requestBody.readBytes(), Charsets.UTF_8))
            // Chosen before this batch is added, so statuses[0] answers the first batch; past the
            // list every batch gets 200, so Collector(500) fails only the first.
            val status = statuses.getOrElse(batches.size) { 200 }
            batches += Batch(exchange.requestHeaders.getFirst("X-Batch-Id"),
                (0 until array.length()).map { array.getJSONObject(it) })
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        server.start()
    }

    val events get() = batches.flatMap { it.events }

    fun named(name: String) = events.filter { it.getString("event_name") == name }

    /**
     * Polls every 50 ms until done holds or millis pass, then asserts once more so a timeout fails
     * listing the names received.
     */
    fun await(millis: Long = 5000, done: Collector.() -> Boolean): Collector {
        val end = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue("collector got " + events.map { it.getString("event_name") }, done())
        return this
    }

    override fun close() = server.stop(0)
}

@RunWith(RobolectricTestRunner::class)
class ReportManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val managers = mutableListOf<ReportManager>()
    private lateinit var collector: Collector

    @Before
    fun setUp() {
        collector = Collector()
    }

    @After
    fun tearDown() {
        managers.forEach { it.releaseReporter() }
        collector.close()
    }

    /**
     * Defaults keep most tests from sending early: 50 events per batch and an interval of 60,
     * which is in seconds going by the interval test.
     */
    private fun manager(count: Int = 50, interval: Long = 60, url: String = collector.url) = ReportManager().apply {
        init(context, 7, "af-id")
        setUrl(url)
        setReportCount(count)
        setReportingInterval(interval)
        setRetryInterval(1)
        managers += this
    }

    @Test
    fun eventBeforeStartReachesTheCollectorWithItsCommonBlock() {
        // level_up queued before start and the open_app sent at start make the two events that
        // fill the batch.
        val manager = manager(count = 2)
        // Three setters feed three separate common fields, matched by the DE, FR and IT asserts.
        manager.setRegion("DE")
        manager.setCountryCode("FR")
        manager.setCountry("IT")
        manager.setSendState(true, 1234L)
        manager.reportEvent("level_up", "{\"level\":3}")
        manager.start()
        collector.await { named("level_up").isNotEmpty() }

        val event = collector.named("level_up").single()
        assertEquals(3, event.getJSONObject("event_value").getInt("level"))
        val common = event.getJSONObject("common")
        assertEquals(manager.getUid(), common.getString("customer_user_id"))
        // The uid must be 32 lowercase hex digits.
        assertTrue(manager.getUid().matches(Regex("[0-9a-f]{32}")))
        assertEquals("DE", common.getString("ip_country_code"))
        assertEquals("FR", common.getString("country_code"))
        assertEquals("IT", common.getString("af_country_code"))
        assertEquals(1234L, common.getLong("install_time"))
        assertEquals("1.1.3", common.getString("app_version"))
        assertEquals(7, common.getInt("app_id"))
        assertEquals("1", collector.batches[0].id)
    }

    @Test
    fun eventAfterStartAndOpenAppAreSent() {
        val manager = manager(count = 2)
        manager.start()
        manager.reportEvent("tap", null)
        // open_app and tap fill the count-2 batch.
        collector.await { events.size == 2 }

        val open = collector.named("open_app").single().getJSONObject("event_value")
        assertEquals(android.os.Build.MODEL, open.getString("device_model"))
        assertEquals("phone", open.getString("device_category"))
        assertTrue(open.has("screen_size") && open.has("ram") && open.has("disk"))
        // A null value leaves event_value out entirely.
        assertFalse(collector.named("tap").single().has("event_value"))
    }

    @Test
    fun conversionBeforeStartIsSentOnceAtStart() {
        // A conversion before start is held and sent as install_app at start.
        val manager = manager()
        manager.reportConversion("Non-organic", "spring", "network", "group", "ad", "{\"k\":1}")
        manager.start()
        collector.await { named("install_app").isNotEmpty() }
        // Once delivered, the marker shows that this second conversion and awaken added no
        // install_app before it.
        manager.reportConversion("Non-organic", "again", "network", "group", "ad", "{}")
        manager.reportEvent("marker", null)
        manager.reportConversionAwaken()
        collector.await { named("marker").isNotEmpty() }

        val install = collector.named("install_app").single().getJSONObject("event_value")
        assertEquals("spring", install.getString("campaign"))
        assertEquals(1, install.getJSONObject("other").getInt("k"))
        assertTrue(install.has("zone_offset") && install.has("sdk_version"))
    }

    @Test
    fun conversionAfterStartIsSent() {
        val manager = manager(count = 2)
        manager.start()
        // A value that is not JSON is left out, not sent raw.
        manager.reportConversion("Organic", "none", "organic", "", "", "not json")
        collector.await { named("install_app").isNotEmpty() }

        val install = collector.named("install_app").single().getJSONObject("event_value")
        assertEquals("organic", install.getString("media_source"))
        assertFalse(install.has("other"))
    }

    @Test
    fun awakenSendsWhatWaitsAtOnce() {
        val manager = manager()
        manager.start()
        manager.reportEvent("waiting", null)
        // With count 50 and interval 60 nothing is sent yet, so the batch that follows comes from
        // awaken.
        Thread.sleep(300)
        assertTrue(collector.batches.isEmpty())
        manager.reportConversionAwaken()
        collector.await(2000) { named("waiting").isNotEmpty() }
    }

    /**
     * Writes the map in the form the reporter must read: AES/ECB/PKCS5 under the raw key bytes,
     * then MIME Base64 text in files/event_map; a 16-character key gives AES-128.
     */
    private fun mapFile(key: String, json: String): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"))
        val file = File(context.filesDir, "event_map")
        file.writeText(Base64.getMimeEncoder().encodeToString(cipher.doFinal(json.toByteArray())))
        return file.path
    }

    @Test
    fun eventMapRenamesEventsAndKeepsOnlyListedParameters() {
        val manager = manager(count = 2)
        // The map renames events and parameters, and parameters not listed are dropped.
        val map = "[{\"event\":{\"purchase\":\"af_purchase\"},\"parameter\":{\"price\":\"af_revenue\"}}]"
        manager.configureEncryption(mapFile("0123456789abcdef", map), "0123456789abcdef")
        manager.start()
        manager.reportEvent("purchase", "{\"price\":2.5,\"junk\":1}")
        collector.await { named("af_purchase").isNotEmpty() }

        val value = collector.named("af_purchase").single().getJSONObject("event_value")
        assertEquals(2.5, value.getDouble("af_revenue"), 0.0)
        // price became af_revenue and junk is gone, leaving one key.
        assertEquals(1, value.length())
    }

    @Test
    fun wrongMapKeyLeavesNamesAsTheyAre() {
        val manager = manager(count = 2)
        val map = "[{\"event\":{\"tutorial\":\"af_tutorial\"}}]"
        // With the wrong key the map cannot be read, yet events still go out under their own
        // names.
        manager.configureEncryption(mapFile("0123456789abcdef", map), "fedcba9876543210")
        manager.start()
        manager.reportEvent("tutorial", null)
        collector.await { named("tutorial").isNotEmpty() }
        assertTrue(collector.named("af_tutorial").isEmpty())
    }

    @Test
    fun releasedReporterSendsNothingUntilStartedAgain() {
        // Count 1 and interval 1 would send anything queued at once, so silence after release
        // shows that sending stopped.
        val manager = manager(count = 1, interval = 1)
        manager.start()
        collector.await { named("open_app").isNotEmpty() }
        manager.releaseReporter()
        manager.reportEvent("after_release", null)
        manager.reportConversionAwaken()
        // 1.5 s spans more than one interval; only the first open_app may have arrived.
        Thread.sleep(1500)
        assertEquals(1, collector.events.size)

        manager.start()
        collector.await { named("after_release").isNotEmpty() }
    }

    @Test
    fun batchGoesByCountAndHoldsAtMostThatMany() {
        val manager = manager(count = 2)
        // Three events plus open_app at start make four, sent as two batches of two with ids 1 and
        // 2.
        repeat(3) { manager.reportEvent("e$it", null) }
        manager.start()
        collector.await { batches.size == 2 }
        assertEquals(listOf(2, 2), collector.batches.map { it.events.size })
        assertEquals(listOf("1", "2"), collector.batches.map { it.id })
    }

    @Test
    fun batchGoesByIntervalWhenFewerWait() {
        val started = System.currentTimeMillis()
        // open_app alone stays under the count of 50, so only the interval of 1 can send it, no
        // sooner than a second.
        manager(interval = 1).start()
        collector.await { batches.isNotEmpty() }
        assertTrue(System.currentTimeMillis() - started >= 1000)
        assertEquals("open_app", collector.events.single().getString("event_name"))
    }

    @Test
    fun failedBatchIsRetriedUnderItsId() {
        // Status 500 fails the first post; the retry gets 200 and must repeat the same id and
        // events.
        Collector(500).use { failing ->
            manager(count = 1, url = failing.url).start()
            failing.await { batches.size == 2 }
            assertEquals(failing.batches[0].id, failing.batches[1].id)
            assertEquals(failing.batches[0].events.toString(), failing.batches[1].events.toString())
        }
    }

    @Test
    fun expiredEventsAreDroppedInsteadOfSent() {
        val manager = manager()
        // The 2.1 s sleep outlasts the expiry of 1, so the open_app queued at start is dropped and
        // only fresh is sent.
        manager.setExpiredTime(1)
        manager.start()
        Thread.sleep(2100)
        manager.reportEvent("fresh", null)
        manager.reportConversionAwaken()
        collector.await { batches.isNotEmpty() }
        assertEquals(listOf("fresh"), collector.events.map { it.getString("event_name") })
    }

    @Test
    fun eventsAreDroppedWhileTheFileIsAtItsCap() {
        val manager = manager()
        // A cap of 1 must stop the file between 1024 and 2047 bytes; later events are dropped, so
        // 2 to 4 arrive, starting with open_app and e0.
        manager.setFileMaxSize(1)
        manager.start()
        repeat(5) { manager.reportEvent("e$it", null) }
        assertTrue(File(context.filesDir, "event/event").length() in 1024..2047)
        manager.reportConversionAwaken()
        collector.await { batches.isNotEmpty() }
        val names = collector.events.map { it.getString("event_name") }
        assertTrue(names.toString(), names.size in 2..4 && names.take(2) == listOf("open_app", "e0"))
    }

    @Test
    fun unsentEventsSurviveARestart() {
        // kept is queued without a flush and the manager is released; a second manager on the same
        // files must send it.
        val first = manager()
        first.start()
        first.reportEvent("kept", null)
        first.releaseReporter()
        assertTrue(collector.batches.isEmpty())

        val second = manager()
        second.start()
        second.reportConversionAwaken()
        collector.await { named("kept").isNotEmpty() }
        // The stored open_app and kept go out before the second start's open_app.
        assertEquals(listOf("open_app", "kept", "open_app"), collector.events.map { it.getString("event_name") })
    }

    @Test
    fun pendingQueueDropsItsOldest() {
        val manager = manager(count = 300)
        // The pending queue keeps 200 of 201, dropping e0; with open_app that makes 201 in one
        // count-300 batch, open_app first.
        repeat(201) { manager.reportEvent("e$it", null) }
        manager.start()
        manager.reportConversionAwaken()
        collector.await { batches.isNotEmpty() }
        val names = collector.events.map { it.getString("event_name") }
        assertEquals(201, names.size)
        assertEquals(listOf("open_app", "e1"), names.take(2))
        assertEquals("e200", names.last())
    }
}
