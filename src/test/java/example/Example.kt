package example

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import com.dravavo.mraid.MraidJsInterface
import com.dravavo.mraid.MraidUtils
import com.galnovel.analysiscustom.data.ReportManager
import com.rixengine.widget.DravaVoWebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The host's part, as an app runs these parts: `mvn -q test -Dtest=Example -Dcollector=URL`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        // setup() creates, starts, resumes and shows the activity.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        val reporter = ReportManager()
        reporter.init(activity.applicationContext, 1, "example-af-id")
        reporter.setUrl(System.getProperty("collector", "http://127.0.0.1:8080/collect"))
        // Count 2 and interval 1 make delivery quick.
        reporter.setReportCount(2)
        reporter.setReportingInterval(1)
        reporter.setRegion("DE")
        reporter.reportEvent("level_start", "{\"level\":1}")
        reporter.reportConversion("Non-organic", "spring_sale", "example_network", "group_a", "ad_1", "{}")
        reporter.start()
        reporter.reportEvent("level_complete", "{\"level\":1,\"stars\":3}")
        reporter.reportConversionAwaken()
        println("user id: " + reporter.getUid())

        // The ad: a web view whose page script calls the bridge.
        val webView = object : DravaVoWebView(activity, 1) {
            // Prints instead of running, since Robolectric has no JavaScript engine.
            override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) =
                println("pushed into the page: $script")
        }
        activity.setContentView(webView)
        // Built before page finish, which pushes the supports script.
        MraidUtils.buildSupportsScript(0)
        webView.loadDataWithBaseURL("https://ads.example/", "<script src=\"mraid.js\"></script><a>Ad</a>",
            "text/html", "UTF-8", null)
        val client = shadowOf(webView).webViewClient
        // Robolectric fetches nothing, so the mraid.js request is made by hand.
        val mraidJs = client.shouldInterceptRequest(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://ads.example/mraid.js")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        println("mraid.js served: ${mraidJs?.data?.readBytes()?.size} bytes")
        client.onPageFinished(webView, "https://ads.example/")

        val bridge = shadowOf(webView).getJavascriptInterface("mraidBridge") as MraidJsInterface
        println("placement type: " + bridge.placementType)
        println("supports sms: " + bridge.supports("sms") + ", calendar: " + bridge.supports("calendar"))
        println("screen size: " + bridge.screenSize)
        println("max size: " + bridge.maxSize)
        println("orientation: " + bridge.currentAppOrientation)
        bridge.open("https://advertiser.example/")
        // Null when open started nothing.
        println("opened: " + shadowOf(activity.application).nextStartedActivity?.dataString)
        bridge.close()
        // close takes effect only once the main looper is drained.
        shadowOf(Looper.getMainLooper()).idle()
        println("ad left its parent: " + (webView.parent == null))

        // 2.5 s covers two intervals of 1, so queued events post before release.
        Thread.sleep(2500)
        reporter.releaseReporter()
    }
}
