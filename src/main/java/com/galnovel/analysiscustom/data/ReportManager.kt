/*
 * Collects analytics events and hands them as UTF-8 JSON bytes to a DataReporter, which calls back
 * through upload to send each batch with EventSender and report success or failure by id. init
 * must run first to supply the context. Each setter stores its value and also forwards it to a
 * live reporter, and start copies the stored values onto a new reporter. Before start, ordinary
 * events wait in pendingQueue and conversion data is saved in shared preferences. Start then sends
 * the saved install event, an open_app event and the queued events, in that order.
 */
package com.galnovel.analysiscustom.data

import android.content.Context
import app.adinfo.DeviceInfoCollector
import network.EventSender
import utils.CoroutineLauncher
import java.io.File
import org.json.JSONObject

class ReportManager : IReport {

    companion object {
        private val FIRST_ATTRIBUTION_FLAG_KEY = "firstAttributionFlag"
        private val ATTRIBUTION_DATA_KEY = "attributionData"
        private val PREF_NAME = "SDKDataPrefs"
    }

    /**
     * Null before start and after releaseReporter; every use goes through ?., so calls made then
     * only update the stored fields or are dropped.
     */
    private var reporter: DataReporter? = null
    private var context: Context? = null

    private var sendEnabled = false
    private var sendDelay: Long = 0
    /**
     * Set on entry to start and cleared only by releaseReporter, so a second start returns early
     * even when the first one failed.
     */
    @Volatile private var starting = false
    /**
     * Chooses between queuing or saving and pushing at once in reportEvent, reportInstall and
     * reportConversion.
     */
    @Volatile private var started = false
    // Events reported before the reporter is started
    private val pendingQueue = EventQueue(200)

    private var mode: Int = 0
    private var appsFlyerId: String = ""

    /**
     * Defaults that start copies onto each new reporter.
     */
    private var reportCount = 5
    private var reportingInterval: Long = 3
    private var retryInterval: Long = 5
    private var fileMaxSize = 10240
    private var expiredTime: Long = 0
    private var logEnabled = false

    fun init(context: Context, mode: Int, appsFlyerId: String) {
        this.context = context
        this.mode = mode
        this.appsFlyerId = appsFlyerId
        DeviceInfoCollector.initialize(context, mode, appsFlyerId)
    }

    fun setIp(ip: String) {
        EventSender.instance.setIp(ip)
    }

    fun setFileMaxSize(size: Int) {
        fileMaxSize = size
        reporter?.setFileMaxSize(size)
    }

    fun setReportCount(count: Int) {
        reportCount = count
        reporter?.setReportCount(count)
    }

    fun setReportingInterval(interval: Long) {
        reportingInterval = interval
        reporter?.setReportingInterval(interval)
    }

    fun setRetryInterval(interval: Long) {
        retryInterval = interval
        reporter?.setRetryInterval(interval)
    }

    fun setUrl(url: String) {
        EventSender.instance.setUrl(url)
    }

    fun setExpiredTime(time: Long) {
        expiredTime = time
        reporter?.setExpiredTime(time)
    }

    fun setLogEnabled(enabled: Boolean) {
        logEnabled = enabled
        reporter?.enableLog(enabled)
    }

    /**
     * Null or empty data is acknowledged as a success at once, without a send; otherwise the send
     * runs in a coroutine and its result is reported back under the same id.
     */
    override fun upload(id: Long, data: String?) {
        if (data.isNullOrEmpty()) {
            reporter?.uploadSuccess(id)
            return
        }
        CoroutineLauncher.launch {
            val ok = EventSender.instance.send(id, data)
            if (ok) reporter?.uploadSuccess(id)
            else reporter?.uploadFailed(id)
        }
    }

    fun releaseReporter() {
        // Clearing both flags lets a later start build a new reporter, and makes reportEvent queue
        // events again until then.
        started = false
        starting = false
        reporter?.release()
        reporter = null
    }

    fun getUid(): String {
        return DeviceInfoCollector.getUserId()
    }

    /**
     * Only the DeviceInfoCollector call uses these values; the two fields are just stored here.
     */
    fun setSendState(enable: Boolean, delay: Long) {
        sendEnabled = enable
        sendDelay = delay
        DeviceInfoCollector.setInstallTime(enable, delay)
    }

    fun configureEncryption(mapPath: String, encryptKey: String) {
        DeviceInfoCollector.loadEventMapping(mapPath, encryptKey)
    }

    fun setRegion(country: String) {
        DeviceInfoCollector.setIpCountry(country)
    }

    fun setCountryCode(country: String) {
        DeviceInfoCollector.setCountryCode(country)
    }

    fun setCountry(country: String) {
        DeviceInfoCollector.setAfCountry(country)
    }

    fun reportOpenApp() {
        try {
            val data = JSONObject()
            DeviceInfoCollector.addDeviceProps(data)
            val msg = DeviceInfoCollector.generateEventJson("open_app", data.toString())
            reporter?.push(msg.toByteArray(Charsets.UTF_8))
        } catch (_: Exception) {}
    }

    fun reportConversionAwaken() {
        reporter?.reawaken()
    }

    fun reportInstall() {
        try {
            // Sends only while the preference flag is set, the reporter is started and saved
            // attribution data exists. The flag is cleared after the push, so an exception before
            // that point leaves it set for the next start.
            if (!isFirstAttribution()) return
            if (!started) return
            val data = getAttributionData() ?: return
            val json = JSONObject(data)
            DeviceInfoCollector.addLocaleProps(json)
            val msg = DeviceInfoCollector.generateEventJson("install_app", json.toString())
            reporter?.pushNow(msg.toByteArray(Charsets.UTF_8))
            clearFirstAttributionFlag()
        } catch (_: Exception) {}
    }

    fun reportEvent(eventName: String, message: String?) {
        // Events before start are held in pendingQueue and replayed by flushPending in the order
        // they were added.
        // The check is made under the queue's lock, so an event is not queued after the drain.
        synchronized(pendingQueue) {
            if (!started) {
                pendingQueue.add(Pair(eventName, message))
                return
            }
        }
        val data = DeviceInfoCollector.generateEventJson(eventName, message)
        reporter?.push(data.toByteArray(Charsets.UTF_8))
    }

    fun flushPending() {
        synchronized(pendingQueue) {
            while (pendingQueue.isNotEmpty()) {
                // A null poll ends the loop even if isNotEmpty said otherwise.
                val (name, msg) = pendingQueue.poll() ?: break
                val data = DeviceInfoCollector.generateEventJson(name, msg)
                reporter?.push(data.toByteArray(Charsets.UTF_8))
            }
        }
    }

    fun reportConversion(
        conversion: String,
        campaign: String,
        mediaSource: String,
        adGroup: String,
        adName: String,
        other: String
    ) {
        try {
            if (!isFirstAttribution()) return
            val json = JSONObject()
            json.put("conversion", conversion)
            json.put("campaign", campaign)
            json.put("media_source", mediaSource)
            json.put("ad_group_name", adGroup)
            json.put("ad_name", adName)
            // other is nested only when it parses as a JSON object; for example "{}" adds "other":
            // {}, while "abc" adds no other key.
            try {
                val f = JSONObject(other)
                json.put("other", f)
            } catch (_: Exception) {}

            // Before start, the JSON is saved without clearing the flag, so reportInstall can send
            // it once the reporter is running.
            if (started) {
                DeviceInfoCollector.addLocaleProps(json)
                val msg = DeviceInfoCollector.generateEventJson("install_app", json.toString())
                reporter?.push(msg.toByteArray(Charsets.UTF_8))
                clearFirstAttributionFlag()
            } else {
                saveAttributionData(json.toString())
            }
        } catch (_: Exception) {}
    }

    fun start() {
        // Returns early while a start is in progress, once a reporter exists, or before init has
        // supplied a context; releaseReporter sets starting back to false.
        if (starting || reporter != null || context == null) return
        starting = true

        // Here context is non-null, because the guard above returned otherwise.
        val path = PathResolver.instance.getPath(context!!, "event")
        try {
            val dir = File(path)
            // A failure to create the directory is ignored, and the reporter is created with the
            // path anyway.
            if (!dir.exists()) dir.mkdirs()
        } catch (_: Exception) {}

        reporter = DataReporter.create("event", path, "", this)
        reporter?.setFileMaxSize(fileMaxSize)
        reporter?.setReportCount(reportCount)
        reporter?.setExpiredTime(expiredTime)
        reporter?.setReportingInterval(reportingInterval)
        reporter?.setRetryInterval(retryInterval)
        reporter?.enableLog(logEnabled)
        reporter?.start()
        // Must be set before reportInstall, which returns early while started is false.
        started = true

        reportInstall()
        reportOpenApp()
        flushPending()
    }

    @Synchronized
    fun isFirstAttribution(): Boolean {
        return try {
            // A missing context or a failed read counts as a first attribution, so the install
            // event is not lost.
            val sp = context?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE) ?: return true
            sp.getBoolean(FIRST_ATTRIBUTION_FLAG_KEY, true)
        } catch (_: Throwable) {
            true
        }
    }

    @Synchronized
    fun clearFirstAttributionFlag() {
        try {
            val sp = context?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE) ?: return
            val editor = sp.edit()
            editor.putBoolean(FIRST_ATTRIBUTION_FLAG_KEY, false)
            editor.apply()
        } catch (_: Exception) {}
    }

    @Synchronized
    fun saveAttributionData(data: String?) {
        try {
            val sp = context?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE) ?: return
            val editor = sp.edit()
            editor.putString(ATTRIBUTION_DATA_KEY, data)
            editor.apply()
        } catch (_: Exception) {}
    }

    @Synchronized
    fun getAttributionData(): String? {
        return try {
            // Null when there is no context, nothing has been saved, or the read fails;
            // reportInstall then sends nothing.
            val sp = context?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE) ?: return null
            sp.getString(ATTRIBUTION_DATA_KEY, null)
        } catch (_: Throwable) {
            null
        }
    }

}
