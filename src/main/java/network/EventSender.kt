/*
 * Posts one batch as a UTF-8 JSON body over HttpURLConnection and turns the outcome into a
 * boolean, with the batch id in a header. The target comes from setUrl and may be pointed at a
 * fixed ip; each send reads both once, so they can change between sends.
 */
package network

import java.net.HttpURLConnection
import java.net.URL

/**
 * Posts event batches to the collector.
 */
class EventSender private constructor() {

    companion object {
        val instance = EventSender()
    }

    @Volatile private var url: String? = null
    @Volatile private var ip: String? = null

    fun setUrl(url: String) {
        this.url = url
    }

    /**
     * When set, the ip takes the place of the url's host; port and path stay.
     */
    fun setIp(ip: String) {
        this.ip = ip
    }

    /**
     * True on a 2xx answer; false with no url or on any failure.
     */
    fun send(id: Long, data: String): Boolean {
        val target = url ?: return false
        var connection: HttpURLConnection? = null
        return try {
            var address = URL(target)
            // Protocol, port and file are kept, where file is path plus query; an empty ip is
            // ignored, and a port of -1, meaning none was given, stays the default.
            ip?.takeIf { it.isNotEmpty() }?.let { address = URL(address.protocol, it, address.port, address.file) }
            connection = address.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            // Ten seconds each for connect and read, so one send can block its caller for about 20
            // s plus the write.
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("X-Batch-Id", id.toString())
            connection.outputStream.use { it.write(data.toByteArray(Charsets.UTF_8)) }
            // Reading the status sends the request; 3xx and every other status count as failure,
            // and no body is read.
            connection.responseCode in 200..299
        } catch (_: Exception) {
            false
        } finally {
            connection?.disconnect()
        }
    }
}
