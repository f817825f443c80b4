/*
 * Checks the device utilities under Robolectric by setting shadow state, settings or qualifiers
 * first and reading them back: battery level and bucket, storage, IP address by network type,
 * audio, radios, brightness, dark mode and names. Robolectric resets that state between tests, so
 * each test starts from defaults.
 */
package com.dravavo.mraid

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Environment
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class DeviceInfoUtilTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun batteryLevelBucketAndCharging() {
        val battery = shadowOf(context.getSystemService(BatteryManager::class.java))
        // 72 percent lands in bucket 7, whose range starts at 70.
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 72)
        battery.setIsCharging(true)
        assertEquals(72, DeviceInfoUtil.getBatteryLevel(context))
        assertEquals(7, DeviceInfoUtil.getLevelBucket(DeviceInfoUtil.getBatteryLevel(context)))
        assertTrue(DeviceInfoUtil.isCharging(context))
        // A null context gives 0 instead of throwing.
        assertEquals(0, DeviceInfoUtil.getBatteryLevel(null))
    }

    @Test
    fun levelBucketsStartAtTheirThresholds() {
        // Each pair is a level and its expected bucket at both ends of every range: bucket 1 lies
        // below 5, then 5, 10, 25, 40, 55, 70 and 85 each start the next bucket up to 8, and the
        // out-of-range levels -1 and 101 fall into the end buckets.
        val edges = mapOf(-1 to 1, 4 to 1, 5 to 2, 9 to 2, 10 to 3, 24 to 3, 25 to 4, 39 to 4,
            40 to 5, 54 to 5, 55 to 6, 69 to 6, 70 to 7, 84 to 7, 85 to 8, 101 to 8)
        // The message names the level, so a failure shows which edge broke.
        edges.forEach { (level, bucket) -> assertEquals("level $level", bucket, DeviceInfoUtil.getLevelBucket(level)) }
    }

    @Test
    fun storageInWholeMegabytes() {
        // 4096-byte blocks: 512 blocks are 2 MiB, 384 available are 1.5 MiB, rounded down to 1.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 512, 400, 384)
        assertEquals(2L, DeviceInfoUtil.getTotalStorageMb())
        assertEquals(1L, DeviceInfoUtil.getAvailableStorageMb())
    }

    private fun connect(type: Int) {
        // Builds a connected network of the given type and makes it the active one, replacing any
        // earlier one.
        val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(info)
    }

    @Test
    fun ipAddressOverWifiAndMobile() {
        val wifi: WifiInfo = ShadowWifiInfo.newInstance()
        // On Wi-Fi the expected address is the one set on the Wi-Fi connection info.
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.20"))
        shadowOf(context.getSystemService(WifiManager::class.java)).setConnectionInfo(wifi)
        connect(ConnectivityManager.TYPE_WIFI)
        assertEquals("192.168.1.20", DeviceInfoUtil.getIpAddress(context))

        connect(ConnectivityManager.TYPE_MOBILE)
        val mobile = DeviceInfoUtil.getIpAddress(context)
        // On mobile only the form is checked, four dotted numbers and not loopback, since no
        // mobile address is set up here.
        assertTrue(mobile, mobile.matches(Regex("\\d+\\.\\d+\\.\\d+\\.\\d+")) && mobile != "127.0.0.1")

        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // With no active network the all-zero address is expected.
        assertEquals("0.0.0.0", DeviceInfoUtil.getIpAddress(context))
    }

    @Test
    fun soundAndRadios() {
        // Audio output is a package-manager feature, so it is switched on in the shadow first.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT, true)
        assertTrue(DeviceInfoUtil.hasAudioOutput(context))
        val audio = context.getSystemService(AudioManager::class.java)!!
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        assertFalse(DeviceInfoUtil.isRingerNotNormal(context))
        // Vibrate counts as not normal; silent is not checked here.
        audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        assertTrue(DeviceInfoUtil.isRingerNotNormal(context))
        // Bluetooth state comes from the default adapter, so isBluetoothEnabled takes no context.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        assertTrue(DeviceInfoUtil.isBluetoothEnabled())
        assertFalse(DeviceInfoUtil.isAirplaneModeOn(context))
        // Airplane mode is read from Settings.System, where 1 turns it on.
        Settings.System.putInt(context.contentResolver, Settings.System.AIRPLANE_MODE_ON, 1)
        assertTrue(DeviceInfoUtil.isAirplaneModeOn(context))
    }

    @Test
    fun screenAndNames() {
        // 125 is expected before any brightness is stored; once 200 is stored, that value is read
        // back.
        assertEquals(125, DeviceInfoUtil.getScreenBrightness(context))
        Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 200)
        assertEquals(200, DeviceInfoUtil.getScreenBrightness(context))
        assertFalse(DeviceInfoUtil.isDarkMode(context))
        // +night adds the night qualifier to the current configuration, which isDarkMode reads.
        RuntimeEnvironment.setQualifiers("+night")
        assertTrue(DeviceInfoUtil.isDarkMode(context))
        // The device name comes from Settings.Global.
        Settings.Global.putString(context.contentResolver, Settings.Global.DEVICE_NAME, "Living room tablet")
        assertEquals("Living room tablet", DeviceInfoUtil.getDeviceName(context))
        // Expected to be the label of the test application.
        assertEquals("Paint by Numbers", DeviceInfoUtil.getAppName(context))
        val agent = DeviceInfoUtil.getUserAgent(context)
        // The agent must be non-empty and hold only printable ASCII from space to tilde, with no
        // control or non-ASCII characters.
        assertTrue(agent.isNotEmpty() && agent.none { it < ' ' || it > '~' })
    }
}
