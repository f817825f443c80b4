/*
 * Checks the device collector under Robolectric: after initialize, it reports model, screen,
 * locale, memory, time zone and app version, tells tablets from screen size, and takes the
 * advertising id from shared preferences or from Play services. Each test builds its own state
 * through shadows, qualifiers or preferences before reading it back.
 */
package app.adinfo

import android.app.ActivityManager
import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class DeviceInfoCollectorTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The advertising id is cached in a static field, so without this an id from one test
        // would satisfy the next one's assertions.
        DeviceInfoCollector.advertisingIdCache = null
    }

    @Test
    fun deviceProfileDescribesThisDevice() {
        DeviceInfoCollector.initialize(context, 1, "af")
        // 4294967296 bytes is 4 × 1024³, so the 4.0 expected below shows the total is divided by
        // 1024³, not by a billion.
        val info = ActivityManager.MemoryInfo().apply { totalMem = 4294967296L }
        shadowOf(context.getSystemService(ActivityManager::class.java)).setMemoryInfo(info)
        // The default zone is process-wide; Kolkata is 5.5 hours ahead of UTC, and the 5 expected
        // below shows the half hour is dropped.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))

        val props = JSONObject()
        DeviceInfoCollector.addDeviceProps(props)
        DeviceInfoCollector.addLocaleProps(props)
        val metrics = context.resources.displayMetrics
        assertEquals(android.os.Build.MODEL, props.getString("device_model"))
        assertEquals(android.os.Build.MANUFACTURER, props.getString("manufacturer"))
        // The default screen is expected to count as a phone, and the Robolectric device not as a
        // simulator.
        assertEquals("phone", props.getString("device_category"))
        assertFalse(props.getBoolean("simulator"))
        // Screen size is width*height in pixels, taken from the display metrics.
        assertEquals("${metrics.widthPixels}*${metrics.heightPixels}", props.getString("screen_size"))
        assertEquals(Locale.getDefault().language, props.getString("language"))
        assertEquals(4.0, DeviceInfoCollector.computeTotalRamGb().toDouble(), 0.001)
        assertEquals(5, DeviceInfoCollector.computeTimeZoneOffsetHours())
        // Must match the version name of the build under test.
        assertEquals("1.1.3", DeviceInfoCollector.getAppVersion())
    }

    @Test
    fun largeScreenIsATablet() {
        DeviceInfoCollector.initialize(context, 1, "af")
        // The default qualifiers are not xlarge; setting xlarge afterwards flips the answer, so
        // isTablet reads the configuration on each call.
        assertFalse(DeviceInfoCollector.isTablet())
        RuntimeEnvironment.setQualifiers("xlarge")
        assertTrue(DeviceInfoCollector.isTablet())
    }

    @Test
    fun storedAdvertisingIdIsUsed() {
        // commit, unlike apply, writes at once, so the value is there before initialize reads it.
        context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit().putString("adIdKey", "stored-id").commit()
        DeviceInfoCollector.initialize(context, 1, "af")
        // Checked right after initialize, so the stored id must be loaded before it returns.
        assertEquals("stored-id", DeviceInfoCollector.advertisingIdCache)
        // buildCommonParams returns JSON text that carries the cached id.
        assertEquals("stored-id", JSONObject(DeviceInfoCollector.buildCommonParams()).getString("advertising_id"))
    }

    @Test
    fun advertisingIdIsFetchedInTheBackgroundAndStored() {
        DeviceInfoCollector.initialize(context, 1, "af")
        // Polls every 20 ms for up to 5 s, since the id may arrive after initialize returns; on
        // timeout the assertions below fail against null.
        val end = System.currentTimeMillis() + 5000
        while (DeviceInfoCollector.advertisingIdCache == null && System.currentTimeMillis() < end) Thread.sleep(20)

        // Play services is asked directly for the expected value, then the cache, the stored copy
        // and both fetch paths must all agree with it.
        val id = AdvertisingIdClient.getAdvertisingIdInfo(context).id
        assertEquals(id, DeviceInfoCollector.advertisingIdCache)
        assertEquals(id, DeviceInfoCollector.getStoredAdId())
        assertEquals(id, runBlocking { DeviceInfoCollector.fetchAdvertisingId(context) })
        assertEquals(id, runBlocking { DeviceInfoCollector.fetchSecondaryAdId() })
    }
}
