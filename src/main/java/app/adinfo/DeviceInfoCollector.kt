/*
 * Collects device, locale, country and identifier values and assembles them into JSON event
 * payloads. initialize must run first: it sets appContext, fixes the install time and loads or
 * asynchronously fetches the advertising ID, and most other members read appContext. The country
 * codes, user ID, advertising ID and install time are cached in fields and mirrored to the
 * "UserPrefs" shared preferences, and the getters refill an empty cache from storage on demand.
 * Hardware and locale values are computed once through lazy delegates. Events are renamed through
 * a mapping loaded by loadEventMapping or loadEventConfig, and generateEventJson then adds the
 * time and the output of buildCommonParams.
 */
package app.adinfo

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.util.DisplayMetrics
import android.view.WindowManager

import com.google.android.gms.ads.identifier.AdvertisingIdClient

import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import kotlin.math.pow
import kotlin.math.sqrt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import utils.HashUtil
import utils.MapCipher
import utils.MapFileReader
import utils.CoroutineLauncher

/**
 * 设备信息采集器
 * 负责收集设备相关信息、国家代码、ID等
 */
object DeviceInfoCollector {

    /**
     * Only initialize assigns this, so reading it earlier throws
     * UninitializedPropertyAccessException; the preference helpers catch that and behave as if
     * nothing is stored.
     */
    @JvmStatic
    lateinit var appContext: Context
        private set
    /**
     * appId and appsflyerId are set only by initialize, so buildCommonParams emits 0 and "" if it
     * runs before initialize.
     */
    private var appId: Int = 0
    private var appsflyerId: String = ""

    fun getSdkVersion(): String = "android_1.1.8.2"

    // 国家和设备信息缓存
    private var ipCountryCache: String? = null
    /**
     * Each of these country caches counts as unset when null or empty, so its getter goes back to
     * its source on every call until it gets a non-empty value.
     */
    private var afCountryCache: String? = null
    private var countryCodeCache: String? = null
    private var localCountryCache: String? = null

    /**
     * The coroutine launched in initialize writes this field, so right after initialize it can
     * still be null, and buildCommonParams then leaves advertising_id out.
     */
    @JvmStatic
    var advertisingIdCache: String? = null
    /**
     * 0 means unset; initialize fills it only while it is still 0.
     */
    private var installTimeCache: Long = 0L

    // 事件映射表（从外部加载）
    private val eventNameMap = mutableMapOf<String, String>()
    /**
     * Maps a source event name to a map from source parameter keys to output keys; the
     * LinkedHashMap keeps the order of the config.
     */
    private val eventParamMap = mutableMapOf<String, MutableMap<String, String>>()

    // 设备属性（懒加载）
    private val cachedDeviceModel: String by lazy { Build.MODEL }
    private val cachedManufacturer: String by lazy { Build.MANUFACTURER }
    private val cachedOsVersion: String by lazy { Build.VERSION.RELEASE }
    /**
     * This value and the RAM, disk, screen and app version values read appContext, so they throw
     * before initialize; a lazy initializer that throws is not cached, and the next call retries
     * it.
     */
    private val cachedDeviceType: String by lazy { if (isTablet()) "tablet" else "phone" }
    private val cachedIsSimulator: Boolean by lazy { isEmulator() }
    private val cachedTotalRamGb: Float by lazy { computeTotalRamGb() }
    private val cachedDiskGb: Float by lazy { computeDiskSizeGb() }
    private val cachedScreenResolution: String by lazy { computeScreenResolution() }
    private val cachedTimeZoneOffset: Int by lazy { computeTimeZoneOffsetHours() }
    private val cachedLanguage: String by lazy { getDeviceLanguage() }
    /**
     * Before initialize, getCustomerUserId cannot read or save a stored ID and does not throw, so
     * a fresh random ID would be cached for the whole process without being saved.
     */
    private val cachedUserId: String by lazy { getCustomerUserId() }
    /**
     * This is null when the package lookup fails, and in that case buildCommonParams leaves
     * app_version out.
     */
    private val cachedAppVersion: String? by lazy { getPackageVersionName() }

    fun getDeviceModel(): String = cachedDeviceModel
    fun getManufacturer(): String = cachedManufacturer
    fun getOsVersion(): String = cachedOsVersion
    fun getDeviceType(): String = cachedDeviceType
    fun getIsSimulator(): Boolean = cachedIsSimulator
    fun getTotalRamGb(): Float = cachedTotalRamGb
    fun getInternalStorageGb(): Float = cachedDiskGb
    fun getTimeZoneOffsetHours(): Int = cachedTimeZoneOffset
    fun getScreenResolution(): String = cachedScreenResolution
    fun getLanguageCode(): String = cachedLanguage
    fun getUserId(): String = cachedUserId
    fun getAppVersion(): String? = cachedAppVersion

    fun getCurrentTime(): Long = System.currentTimeMillis()

    // 获取国家信息
    fun getIpCountry(): String {
        // Reads "ipCountryKey" only while the cache is empty, and returns "" when neither the
        // cache nor storage has a value.
        if (ipCountryCache.isNullOrEmpty()) {
            ipCountryCache = getStoredIpCountry()
        }
        return ipCountryCache ?: ""
    }

    fun getAfCountry(): String {
        if (afCountryCache.isNullOrEmpty()) {
            afCountryCache = getStoredAfCountry()
        }
        return afCountryCache ?: ""
    }

    fun getCountry(): String {
        if (localCountryCache.isNullOrEmpty()) {
            localCountryCache = getDeviceCountryCode()
        }
        return localCountryCache ?: ""
    }

    /**
     * Uses the stored "countryKey" first and the device locale second. With nothing stored and the
     * locale Locale.US, the result is "US".
     */
    fun getCountryCode(): String {
        if (countryCodeCache.isNullOrEmpty()) {
            countryCodeCache = getStoredCountryCode()
            if (countryCodeCache.isNullOrEmpty()) {
                // The locale fallback fills the cache but is not written to preferences, so a
                // later setCountryCode call replaces it.
                countryCodeCache = kotlin.runCatching { getDeviceCountryCode() }.getOrDefault("")
            }
        }
        return countryCodeCache ?: ""
    }

    /**
     * These setters ignore empty input, so they can never clear a cached or stored country.
     */
    fun setIpCountry(country: String) {
        if (country.isNotEmpty()) {
            ipCountryCache = country
            writeStoredIpCountryPref(country)
        }
    }

    fun setAfCountry(country: String) {
        if (country.isNotEmpty()) {
            afCountryCache = country
            writeStoredAfCountryPref(country)
        }
    }

    fun setCountryCode(country: String) {
        if (country.isNotEmpty()) {
            countryCodeCache = country
            setCountryCodeStored(country)
        }
    }

    /**
     * This updates only the in-memory cache. Because the cache is then non-zero, a later
     * initialize keeps this value and does not read or write the stored install time.
     */
    fun setInstallTime(flag: Boolean, installTime: Long) {
        installTimeCache = installTime
    }

    // 获取广告ID
    suspend fun fetchAdvertisingId(context: Context): String {
        // getAdvertisingIdInfo blocks, so it runs on the IO dispatcher. Any exception becomes
        // null, and the method then returns "" without saving anything.
        var adId: String? = null
        withContext(Dispatchers.IO) {
            adId = kotlin.runCatching { AdvertisingIdClient.getAdvertisingIdInfo(context).id }.getOrNull()
        }
        // The ID is saved under "adIdKey" but not put into advertisingIdCache; the caller in
        // initialize makes that assignment.
        adId?.let { setAdId(it) }
        return adId ?: ""
    }

    // 使用应用上下文获取广告ID
    suspend fun fetchSecondaryAdId(): String {
        // Works like fetchAdvertisingId but uses appContext. Before initialize, the read of
        // appContext fails inside runCatching, so the result is "".
        var adId: String? = null
        withContext(Dispatchers.IO) {
            adId = kotlin.runCatching { AdvertisingIdClient.getAdvertisingIdInfo(appContext).id }.getOrNull()
        }
        adId?.let { setAdId(it) }
        return adId ?: ""
    }

    // 生成事件JSON
    fun generateEventJson(eventName: String, params: String?): String {
        // Any failure, such as params that are not a JSON object or an error in buildCommonParams,
        // makes the whole method return "".
        return kotlin.runCatching {
            val root = JSONObject()

            // 事件名称映射
            val mappedName = eventNameMap[eventName] ?: eventName

            // 事件参数
            val paramMapping = eventParamMap[eventName]
            // Example: with a mapping {"price":"revenue"} for the event, params
            // {"price":9.99,"sku":"a"} become {"revenue":9.99}, and unmapped keys are dropped.
            // Events with no parameter mapping keep their params unchanged.
            val eventValue = when {
                params.isNullOrEmpty() -> JSONObject()
                !paramMapping.isNullOrEmpty() -> {
                    val source = JSONObject(params)
                    JSONObject().apply {
                        source.keys().forEach { k ->
                            paramMapping[k]?.let { newKey ->
                                put(newKey, source.get(k))
                            }
                        }
                    }
                }
                else -> JSONObject(params)
            }

            // 添加字段
            root.put("event_name", mappedName)
            root.put("event_time", getCurrentTime())
            // An empty value object, for example when no key matched the mapping, leaves
            // event_value out completely.
            if (eventValue.length() > 0) {
                root.put("event_value", eventValue)
            }
            // buildCommonParams returns a string, so it is parsed back into an object here so that
            // it nests as JSON and not as a quoted string.
            root.put("common", JSONObject(buildCommonParams()))

            root.toString()
        }.getOrNull() ?: ""
    }

    // 构建公共参数
    @Throws(JSONException::class)
    fun buildCommonParams(): String {
        // JSONObject.put with a null value removes the key, so a null advertisingIdCache or app
        // version is left out and does not appear as null. platform is always 1.
        val data = JSONObject().apply {
            put("customer_user_id", getUserId())
            put("advertising_id", advertisingIdCache)
            put("appsflyer_id", appsflyerId)
            put("country_code", getCountryCode())
            put("ip_country_code", getIpCountry())
            put("af_country_code", getAfCountry())
            put("local_country_code", getCountry())
            put("install_time", installTimeCache)
            put("app_version", getAppVersion())
            put("app_id", appId)
            put("platform", 1)
        }
        return data.toString()
    }

    // 获取或生成用户ID
    fun getCustomerUserId(): String {
        // A missing or empty stored ID is replaced by HashUtil.hash of a random UUID, which is
        // saved so that later processes reuse it.
        return getStoredUserId().let {
            if (it.isNullOrEmpty()) {
                val randomId = HashUtil.hash(UUID.randomUUID().toString())
                writeStoredUserId(randomId)
                randomId
            } else it
        }
    }

    // 辅助方法
    @Throws(JSONException::class)
    fun addDeviceProps(jsonObject: JSONObject) {
        // Writes into the caller's object and overwrites any keys with the same names. Every value
        // comes from the cached getters, so repeated calls do not query the system again.
        jsonObject.put("device_model", getDeviceModel())
        jsonObject.put("device_category", getDeviceType())
        jsonObject.put("os_version", getOsVersion())
        jsonObject.put("manufacturer", getManufacturer())
        jsonObject.put("simulator", getIsSimulator())
        jsonObject.put("ram", getTotalRamGb())
        jsonObject.put("disk", getInternalStorageGb())
        jsonObject.put("screen_size", getScreenResolution())
    }

    @Throws(JSONException::class)
    fun addLocaleProps(jsonObject: JSONObject) {
        jsonObject.put("zone_offset", getTimeZoneOffsetHours())
        jsonObject.put("language", getLanguageCode())
        jsonObject.put("sdk_version", getSdkVersion())
    }

    // 加载事件映射配置（JSON数组）
    fun loadEventConfig(config: String?) {
        // Expects an array of objects, each with an "event" object holding one pair of source name
        // and output name, plus an optional "parameter" object of source key and output key pairs.
        // The maps are cleared first, so if parsing fails partway, the items before the failing
        // one stay loaded and the rest are missing.
        try {
            eventNameMap.clear()
            eventParamMap.clear()
            val array = JSONArray(config)
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                val event = item.getJSONObject("event")
                // Only the first key of "event" is used. Any other pairs in that object are
                // ignored.
                val eventKey = event.keys().next()
                eventNameMap[eventKey] = event.getString(eventKey)
                if (item.has("parameter")) {
                    // getOrPut merges the parameter pairs of repeated entries for the same event,
                    // and a later item overwrites the output name.
                    val paramMap = eventParamMap.getOrPut(eventKey) { LinkedHashMap() }
                    val parameters = item.getJSONObject("parameter")
                    parameters.keys().forEach { paramKey ->
                        paramMap[paramKey] = parameters.getString(paramKey)
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    // 读取并解密事件映射文件后加载
    fun loadEventMapping(mapPath: String, encryptKey: String) {
        // The current mapping stays in place unless both the file content and the result of
        // MapCipher.decrypt are non-empty, because the maps are cleared only inside
        // loadEventConfig.
        val content = MapFileReader.read(mapPath)
        if (!content.isNullOrEmpty()) {
            val decrypted = MapCipher.decrypt(content, encryptKey)
            if (!decrypted.isNullOrEmpty()) {
                loadEventConfig(decrypted)
            }
        }
    }

    // 获取存储的值
    @Synchronized
    fun getStoredIpCountry(): String? {
        // The readers and writers are @Synchronized on this object, so preference access is
        // serialized. runCatching turns any failure, including an uninitialized appContext, into
        // null.
        return kotlin.runCatching {
            appContext.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                .getString("ipCountryKey", null)
        }.getOrNull()
    }

    @Synchronized
    fun getStoredAfCountry(): String? {
        return kotlin.runCatching {
            appContext.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                .getString("afCountryKey", null)
        }.getOrNull()
    }

    @Synchronized
    fun getStoredCountryCode(): String? {
        return kotlin.runCatching {
            appContext.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                .getString("countryKey", null)
        }.getOrNull()
    }

    @Synchronized
    fun getStoredUserId(): String? {
        return kotlin.runCatching {
            appContext.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                .getString("UserId", null)
        }.getOrNull()
    }

    @Synchronized
    fun getStoredAdId(): String? {
        return kotlin.runCatching {
            appContext.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                .getString("adIdKey", null)
        }.getOrNull()
    }

    @Synchronized
    fun getStoredInstallTime(): Long {
        // 0 stands for "never stored" both here and in initialize.
        return kotlin.runCatching {
            appContext.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                .getLong("installTimeKey", 0L)
        }.getOrDefault(0L)
    }

    // 写入存储的值
    @Synchronized
    fun writeStoredIpCountryPref(value: String?) {
        // apply() saves the edit asynchronously, and any exception, for example before initialize,
        // is silently dropped.
        try {
            appContext.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                .edit().putString("ipCountryKey", value).apply()
        } catch (e: Exception) {
        }
    }

    @Synchronized
    fun writeStoredAfCountryPref(value: String?) {
        try {
            appContext.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                .edit().putString("afCountryKey", value).apply()
        } catch (e: Exception) {
        }
    }

    @Synchronized
    fun setCountryCodeStored(value: String?) {
        try {
            appContext.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                .edit().putString("countryKey", value).apply()
        } catch (e: Exception) {
        }
    }

    @Synchronized
    fun setAdId(value: String?) {
        try {
            appContext.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                .edit().putString("adIdKey", value).apply()
        } catch (e: Exception) {
        }
    }

    @Synchronized
    fun writeStoredUserId(value: String?) {
        try {
            appContext.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                .edit().putString("UserId", value).apply()
        } catch (e: Exception) {
        }
    }

    @Synchronized
    fun writeStoredInstallTime(value: Long) {
        try {
            appContext.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                .edit().putLong("installTimeKey", value).apply()
        } catch (e: Exception) {
        }
    }

    /**
     * Run this before any getter that needs a Context. Calling it again replaces the context and
     * ids, but it keeps an install time or advertising ID that is already cached.
     */
    fun initialize(context: Context, appId: Int, appsflyerId: String) {
        this.appContext = context
        this.appId = appId
        this.appsflyerId = appsflyerId

        // 初始化缓存
        if (installTimeCache == 0L) {
            // On the first launch nothing is stored, so the current time is saved. Every later
            // launch reads that saved time, which keeps install_time stable.
            installTimeCache = getStoredInstallTime().takeIf { it != 0L } ?: run {
                val current = System.currentTimeMillis()
                writeStoredInstallTime(current)
                current
            }
        }

        // 初始化广告ID
        if (advertisingIdCache.isNullOrEmpty()) {
            advertisingIdCache = getStoredAdId()
        }

        // 异步获取广告ID
        if (advertisingIdCache.isNullOrEmpty()) {
            // This runs only when neither the cache nor storage has an ID. The field is filled
            // when the fetch finishes, and a failed fetch sets it to "".
            CoroutineLauncher.launch { advertisingIdCache = fetchAdvertisingId(context) }
        }
    }

    // ============ 设备状态检测方法 ============

    fun isEmulator(): Boolean {
        // A fingerprint or model that matches a common emulator pattern returns true early;
        // otherwise the hardware and product names are checked.
        val fingerprint = Build.FINGERPRINT
        // 快速检测常见特征
        if (fingerprint.startsWith("generic") ||
            fingerprint.startsWith("unknown") ||
            Build.MODEL.contains("google_sdk") ||
            Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for x86") ||
            Build.MANUFACTURER.contains("Genymotion")
        ) {
            return true
        }

        // A substring match is enough, so any product name that contains "sdk" counts as an
        // emulator.
        return Build.HARDWARE.contains("goldfish") ||
                Build.HARDWARE.contains("ranchu") ||
                Build.PRODUCT.contains("sdk") ||
                Build.PRODUCT.contains("google_sdk") ||
                Build.PRODUCT.contains("sdk_x86") ||
                Build.PRODUCT.contains("vbox86") ||
                Build.PRODUCT.contains("vbox86p")
    }

    fun isTablet(): Boolean {
        // A screenLayout size of LARGE or above counts as a tablet. Otherwise the physical
        // diagonal decides: 1080x2400 pixels at 400 dpi gives 2.7 and 6.0 inches, a diagonal of
        // about 6.58, which makes it a phone.
        val isLargeScreen = (appContext.resources.configuration.screenLayout and
                Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
        if (isLargeScreen) {
            return true
        }

        val displayMetrics = appContext.resources.displayMetrics
        val diagonalInches = sqrt(
            (displayMetrics.widthPixels / displayMetrics.xdpi).toDouble().pow(2.0) +
                    (displayMetrics.heightPixels / displayMetrics.ydpi).toDouble().pow(2.0)
        )

        return diagonalInches >= 7.0
    }

    // 总内存（GB）
    fun computeTotalRamGb(): Float {
        val info = ActivityManager.MemoryInfo()
        (appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
        // The value is totalMem divided by 1.0737418E9f; for example, 4294967296 bytes gives about
        // 4.0.
        return info.totalMem / 1.0737418E9f
    }

    // 存储容量（GB）：外部存储已挂载时取外部存储，否则取数据分区
    fun computeDiskSizeGb(): Float {
        // Only the mount state of external storage decides which volume is measured.
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            return getExternalStorageGb()
        }
        return getDataStorageGb()
    }

    fun getExternalStorageGb(): Float {
        val fs = StatFs(Environment.getExternalStorageDirectory().absolutePath)
        val blockSize = fs.blockSizeLong
        // Measures total capacity, not free space: 30,000,000 blocks of 4096 bytes is
        // 122,880,000,000 bytes, about 114.4 after the division. The multiplication is done in
        // Long before the conversion to Float.
        return fs.blockCountLong * blockSize / 1.0737418E9f
    }

    fun getDataStorageGb(): Float {
        val fs = StatFs(Environment.getDataDirectory().absolutePath)
        val blockSize = fs.blockSizeLong
        return fs.blockCountLong * blockSize / 1.0737418E9f
    }

    // 屏幕分辨率，格式为 宽*高
    fun computeScreenResolution(): String {
        // The result looks like "1080*2400", or "" when no WindowManager is available.
        val manager = appContext.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        if (manager != null) {
            val metrics = DisplayMetrics()
            manager.defaultDisplay.getMetrics(metrics)
            return "${metrics.widthPixels}*${metrics.heightPixels}"
        }
        return ""
    }

    // 时区偏移（小时）
    fun computeTimeZoneOffsetHours(): Int {
        // Integer division truncates toward zero: +5:30 is 19800000 ms, which gives 5, and -9:30
        // gives -9. The offset includes daylight saving time for the current moment.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000
    }

    fun getDeviceLanguage(): String {
        // Read once through cachedLanguage, so a locale change while the process runs is not
        // picked up.
        return Locale.getDefault().language
    }

    fun getPackageVersionName(): String? {
        return try {
            // A missing package gives null and not an exception.
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    // 辅助方法
    fun getDeviceCountryCode(): String {
        // The result can be empty when the default locale has no country, and in that case
        // getCountryCode keeps retrying.
        return Locale.getDefault().country
    }
}
