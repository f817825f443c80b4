/*
 * Robolectric tests that drive the ad web view through its JavaScript bridge and web client,
 * checking the scripts pushed into the page and what the host app does in return. Each test builds
 * a fresh activity holding a RecordingWebView in a 400 by 300 px frame, and compares the view's
 * kept scripts in order. Page load is signalled by calling the client's onPageFinished directly.
 */
package com.dravavo.mraid

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.widget.FrameLayout
import com.rixengine.widget.DravaVoWebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Keeps each statement the controller runs in the page, and takes its size as a real web view would. */
class RecordingWebView(activity: Activity, adType: Int) : DravaVoWebView(activity, adType) {
    /**
     * Kept in call order; tests compare its tail, so push order matters.
     */
    val scripts = mutableListOf<String>()

    // Robolectric's web view has no engine to measure and place it.
    override fun onMeasure(widthSpec: Int, heightSpec: Int) =
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec))

    /**
     * Keeps the bounds layout assigns, so width and height match the 400 by 300 frame.
     */
    override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean {
        left = l; top = t; right = r; bottom = b
        return true
    }

    /**
     * Never calls resultCallback, so no check may rely on a script's result.
     */
    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        scripts += script
    }
}

@RunWith(RobolectricTestRunner::class)
class MraidTest {
    private val application = RuntimeEnvironment.getApplication()
    /**
     * Set by adView, so a test must build a view before reading it.
     */
    private lateinit var activity: Activity

    /**
     * Each call makes a new activity and view, replacing the activity field, and runs the looper
     * so layout settles.
     */
    private fun adView(adType: Int = 1): RecordingWebView {
        val controller = Robolectric.buildActivity(Activity::class.java).create()
        activity = controller.get()
        val view = RecordingWebView(activity, adType)
        val parent = FrameLayout(activity)
        parent.addView(view, FrameLayout.LayoutParams(400, 300))
        activity.setContentView(parent)
        controller.start().resume().visible()
        idle()
        return view
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))

    /**
     * Fetches the object registered under the name the page script uses.
     */
    private fun bridge(view: DravaVoWebView) = shadowOf(view).getJavascriptInterface("mraidBridge") as MraidJsInterface

    private fun pageFinished(view: DravaVoWebView) = shadowOf(view).webViewClient.onPageFinished(view, "https://ads.example/ad.html")

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun grantLocation() =
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    @Test
    fun supportsScriptFollowsTheMaskAndTheDevice() {
        val view = adView()
        // With telephony on and location granted, mask 1 must give exactly this script, with only
        // sms and vpaid false.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        grantLocation()
        MraidUtils.buildSupportsScript(1)
        assertEquals("mraid.allSupports = {sms:false,tel:true,calendar:true,storePicture:true,inlineVideo:true,location:true,vpaid:false};",
            MraidUtils.getSupportsScript())
        assertTrue(bridge(view).supports("tel"))
        assertFalse(bridge(view).supports("vpaid"))

        // Mask 127 must leave every feature false even with telephony and location available.
        MraidUtils.buildSupportsScript(127)
        assertFalse(MraidUtils.getSupportsScript().contains("true"))
        // A null context or an empty name must give false rather than throw.
        assertFalse(MraidUtils.isFeatureSupported(null, "sms"))
        assertFalse(MraidUtils.isFeatureSupported(activity, ""))
    }

    @Test
    fun mraidJsRequestIsAnsweredWithTheAsset() {
        val view = adView()
        val client = shadowOf(view).webViewClient
        // Matching ignores case and query: MRAID.JS?v=2 gets exactly the mraid.js asset bytes,
        // while other scripts get null so the web view loads them itself.
        val answer = client.shouldInterceptRequest(view, request("https://ads.example/MRAID.JS?v=2"))!!
        val asset = activity.assets.open("mraid.js").readBytes()
        assertTrue(answer.data.readBytes().contentEquals(asset))
        assertNull(client.shouldInterceptRequest(view, request("https://ads.example/ad.js")))
        assertFalse(MraidUtils.isMraidJs(null))
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun queriesAnswerWithTheAdsGeometryAndPlace() {
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.5; longitude = 13.4; time = 1 }
        grantLocation()
        // The location query must return this fix's latitude.
        shadowOf(application.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
        val view = adView()
        val bridge = bridge(view)
        pageFinished(view)

        // Positions are in dp (density 2), sizes in raw pixels.
        val current = JSONObject(bridge.currentPosition)
        // 400 by 300 px divided by density 2 gives 200 by 150.
        assertEquals(200, current.getInt("width"))
        assertEquals(150, current.getInt("height"))
        // With no resize yet, the default position equals the current one.
        assertEquals(current.toString(), JSONObject(bridge.defaultPosition).toString())
        // maxSize is the parent's full 400 by 300, not scaled.
        assertEquals(400, JSONObject(bridge.maxSize).getInt("width"))
        assertEquals(300, JSONObject(bridge.maxSize).getInt("height"))
        val metrics = activity.resources.displayMetrics
        assertEquals(metrics.widthPixels, JSONObject(bridge.screenSize).getInt("width"))
        // Locked until accelerometer rotation is turned on, so the setting is read on each call.
        assertEquals("portrait", JSONObject(bridge.currentAppOrientation).getString("orientation"))
        assertTrue(JSONObject(bridge.currentAppOrientation).getBoolean("locked"))
        Settings.System.putInt(activity.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
        assertFalse(JSONObject(bridge.currentAppOrientation).getBoolean("locked"))
        assertEquals(52.5, JSONObject(bridge.location).getDouble("lat"), 0.0)
        assertEquals("inline", bridge.placementType)
        // Type 3 must report interstitial.
        assertEquals("interstitial", bridge(adView(3)).placementType)
        assertTrue(view.scripts.contains("mraid.setMaxSize({\"width\":400,\"height\":300});"))
        assertTrue(view.scripts.any { it.startsWith("mraid.setCurrentPosition(") && it.contains("\"width\":200") })
    }

    @Test
    fun pageLoadVisibilityAndDestroyReachThePage() {
        val view = adView()
        // Mask 0 fixes the supports script that page finish must push first.
        MraidUtils.buildSupportsScript(0)
        view.scripts.clear()
        pageFinished(view)
        val ready = listOf(MraidUtils.getSupportsScript(), "mraid.setState(\"default\");",
            "mraid.setViewable(true);", "mraid.fireReadyEvent();")
        // Order is fixed: supports, default state, viewable, then ready.
        assertEquals(ready, view.scripts.takeLast(4))

        // A second page finish must not fire ready again.
        pageFinished(view)
        assertEquals(1, view.scripts.count { it == "mraid.fireReadyEvent();" })

        // Hiding the window pushes not viewable, then a null volume.
        view.dispatchWindowVisibilityChanged(View.GONE)
        assertEquals(listOf("mraid.setViewable(false);", "mraid.setVolume(null);"), view.scripts.takeLast(2))

        view.destroy()
        // After destroy the queries answer an empty JSON object rather than fail.
        assertEquals("{}", bridge(view).screenSize)
        assertEquals("{}", bridge(view).currentAppOrientation)
    }

    @Test
    fun actionsFromTheAd() {
        val view = adView()
        val bridge = bridge(view)
        // Started intents are taken one per read, null once none remain.
        val app = shadowOf(activity.application)

        bridge.open("https://advertiser.example/")
        val opened = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://advertiser.example/", opened.dataString)
        // Neither a javascript: URL nor a description-only calendar event may start anything; one
        // assertNull covers both.
        bridge.open("javascript:alert(1)")
        bridge.createCalendarEvent("{\"description\":\"sale\"}")
        assertNull(app.nextStartedActivity)

        bridge.storePicture("https://cdn.example/p.png")
        assertEquals("https://cdn.example/p.png", app.nextStartedActivity.dataString)
        bridge.playVideo("https://cdn.example/v.mp4")
        // The video activity is only checked after the looper runs.
        idle()
        assertEquals("https://cdn.example/v.mp4", app.nextStartedActivity.dataString)

        // Properties set before expand make it force landscape; expand also widens the view and
        // pushes expanded last.
        bridge.onOrientationPropertiesChanged("{\"allowOrientationChange\":false,\"forceOrientation\":\"landscape\"}")
        bridge.expand()
        idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.layoutParams.width)
        assertEquals("mraid.setState(\"expanded\");", view.scripts.last())

        // Close after expand detaches the view and pushes hidden.
        bridge.close()
        idle()
        assertNull(view.parent)
        assertEquals("mraid.setState(\"hidden\");", view.scripts.last())
    }
}
