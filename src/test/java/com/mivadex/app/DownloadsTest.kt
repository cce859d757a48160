/*
 * Runs FetchyModule downloads against a local HttpServer and checks the events, retries, sent
 * headers and file bytes. The server offers a byte-range media file, an HTML page served as video,
 * a 404, a plain 503, a 503 challenge page and a slow stream. Each request bumps a per-path hit
 * counter and records its headers by lower-cased name. awaitEnd steps the phone until a completed
 * or error event names the download. It can also push the main looper's clock ahead so that retry
 * back-offs pass without real waiting.
 */
package com.mivadex.app

import android.os.Looper
import com.mivadex.host.Bridge
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class DownloadsTest : AppTest() {
  private lateinit var server: HttpServer
  /**
   * Request counts per path. The map is concurrent because the server answers on a pool of
   * threads.
   */
  private val hits = ConcurrentHashMap<String, AtomicInteger>()
  /**
   * Maps each lower-cased header name to its values joined together; a later request overwrites an
   * earlier one.
   */
  private val headers = ConcurrentHashMap<String, String>()
  /**
   * The MP4 header followed by 20,000 counting bytes, 20,024 in all. A shifted or cut range
   * therefore shows up in the byte comparison.
   */
  private val media = mp4Header + ByteArray(20_000) { it.toByte() }

  /**
   * For HEAD it only announces Content-Length and passes −1, which HttpExchange takes as no body.
   * Otherwise it declares the exact body length and writes the body.
   */
  private fun HttpExchange.reply(status: Int, type: String, body: ByteArray, vararg extra: Pair<String, String>) {
    responseHeaders.add("Content-Type", type)
    extra.forEach { responseHeaders.add(it.first, it.second) }
    if (requestMethod == "HEAD") {
      responseHeaders.add("Content-Length", body.size.toString())
      sendResponseHeaders(status, -1)
    } else {
      sendResponseHeaders(status, body.size.toLong())
      responseBody.use { it.write(body) }
    }
  }

  @Before
  fun serve() {
    // Port 0 lets the system choose a free port; url reads it back from server.address.
    server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
      val path = exchange.requestURI.path
      hits.computeIfAbsent(path) { AtomicInteger() }.incrementAndGet()
      exchange.requestHeaders.forEach { (key, value) -> headers[key.lowercase()] = value.joinToString() }
      // An HTML body shaped like a challenge page. It serves as the wrong-type body for /page.mp4
      // and as the error body for the 404 and challenge paths.
      val html = "<!doctype html><html><title>Just a moment...</title><div class=\"cf-chl-box\"></div></html>".toByteArray()
      when (path) {
        "/a.mp4" -> {
          // Parses "bytes=A-B" or "bytes=A-". For "bytes=100-" the end is empty, so 391 uses
          // lastIndex 20023 and the reply is Content-Range "bytes 100-20023/20024".
          val range = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split('-')
          if (range == null) exchange.reply(200, "video/mp4", media, "Accept-Ranges" to "bytes")
          else {
            // OkDownload's progress starts from the live breakpoint when the main looper delivers
            // infoReady; the pause lets the phone's looper deliver it before the body comes.
            Thread.sleep(100)
            val first = range[0].toInt()
            val last = range[1].toIntOrNull() ?: media.lastIndex
            // The range is inclusive, while copyOfRange's end is exclusive, hence last + 1.
            exchange.reply(206, "video/mp4", media.copyOfRange(first, last + 1), "Accept-Ranges" to "bytes", "Content-Range" to "bytes $first-$last/${media.size}")
          }
        }
        "/page.mp4" -> exchange.reply(200, "video/mp4", html)
        "/missing.mp4" -> exchange.reply(404, "text/html", html)
        "/busy.mp4" -> exchange.reply(503, "text/plain", "busy".toByteArray())
        "/challenge.mp4" -> exchange.reply(503, "text/html", html, "Server" to "cloudflare")
        "/slow.mp4" -> {
          exchange.responseHeaders.add("Content-Type", "video/mp4")
          // Declares 2,000,000 bytes but writes 1000 every 5 ms, so a full transfer takes at least
          // 10 seconds. Cancels therefore land while bytes are still flowing.
          exchange.sendResponseHeaders(200, 2_000_000)
          // When the client stops reading, the write throws; runCatching swallows that so the
          // handler still reaches close.
          runCatching { exchange.responseBody.use { out -> repeat(2000) { out.write(ByteArray(1000)); out.flush(); Thread.sleep(5) } } }
        }
      }
      exchange.close()
    }
    // A cached pool lets the slow stream run alongside other requests instead of blocking them.
    server.executor = java.util.concurrent.Executors.newCachedThreadPool()
    server.start()
  }

  /**
   * stop(0) closes the server without waiting for exchanges still open.
   */
  @After
  fun stopServing() = server.stop(0)

  private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

  /**
   * Each uid gets its own file d<uid>.bin in the cache and uses the same number as downloadUid and
   * id. extra is spliced in before the closing brace as further JSON fields.
   */
  private fun request(path: String, uid: Int, extra: String = "") =
    """{"url":"${url(path)}","filePath":"${File(cache, "d$uid.bin")}","downloadUid":"$uid","id":$uid$extra}"""

  /**
   * The trailing comma stops uid 1 from matching an event for uid 10.
   */
  private fun endOf(uid: Int): String? = (events("download-completed") + events("download-error")).firstOrNull { "\"downloadUid\":$uid," in it }

  /** Waits for a download to end, letting the main looper's clock run ahead for retry back-offs. */
  private fun awaitEnd(uid: Int, fastClock: Boolean = false): String {
    val deadline = System.currentTimeMillis() + 20_000
    while (endOf(uid) == null && System.currentTimeMillis() < deadline) {
      phone.step(20)
      // Each round moves the Robolectric main looper's clock 500 ms ahead, which runs retry tasks
      // posted with a delay.
      if (fastClock) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }
    return endOf(uid) ?: throw AssertionError("download $uid did not end: $shown")
  }

  @Test
  fun mediaIsDownloadedWithProgress() {
    // X-Bad holds a control character. The asserts below expect X-Good to reach the server and
    // X-Bad to be left out, while makeRequest itself resolves 1.
    assertEquals(1, resolve("FetchyModule", "makeRequest", request("/a.mp4", 1, ""","mediaPayloadMode":"plain","headers":{"X-Good":"yes","X-Bad":"a\u0001b"}""")))
    val end = awaitEnd(1)
    assertTrue(end, events("download-completed").contains(end) && "\"recognizedMedia\":true" in end)
    assertTrue(events("download-metadata").any { "\"totalBytes\":${media.size}" in it })
    // The last progress event must report 100, so progress ends at the full length.
    assertTrue(events("download-progress").last().contains("\"progress\":100"))
    assertArrayEquals(media, File(cache, "d1.bin").readBytes())
    assertEquals("yes", headers["x-good"])
    assertFalse(headers.containsKey("x-bad"))
    // The replace undoes url()'s prefix so the raw text "not a url" is sent. It must be rejected
    // up front with INVALID_URL, not reported later as an event.
    assertEquals("INVALID_URL", rejection("FetchyModule", "makeRequest", request("not a url", 2).replace(url("not a url"), "not a url")))
  }

  @Test
  fun webPagesClientErrorsAndChallengesAreNotRetried() {
    resolve("FetchyModule", "makeRequest", request("/page.mp4", 3, ""","mediaPayloadMode":"plain""""))
    // The body comes with status 200 and type video/mp4, yet the test expects INVALID_RESPONSE in
    // plain payload mode, so the HTML content decides the outcome.
    assertTrue(awaitEnd(3).contains("\"endCause\":\"INVALID_RESPONSE\""))
    resolve("FetchyModule", "makeRequest", request("/missing.mp4", 4))
    // The fast clock would let any retry back-off elapse, so the hit counts checked below would
    // catch a retry of a 404.
    assertTrue(awaitEnd(4, fastClock = true).contains("\"statusCode\":404"))
    resolve("FetchyModule", "makeRequest", request("/challenge.mp4", 5))
    // The error event must carry the response's Server header value.
    assertTrue(awaitEnd(5, fastClock = true).contains("\"server\":\"cloudflare\""))
    // The pause gives any retry that was scheduled anyway time to reach the server before the
    // counts are read.
    phone.waitFor(300)
    // One attempt each: the trial connection, and at most a HEAD request for the length.
    assertTrue(hits["/missing.mp4"]!!.get() <= 2)
    assertTrue(hits["/challenge.mp4"]!!.get() <= 2)
  }

  @Test
  fun serverErrorsAreRetriedThreeTimes() {
    // The attempt value of 2 passed in must come back unchanged in the error event.
    resolve("FetchyModule", "makeRequest", request("/busy.mp4", 6, ""","attempt":2"""))
    val end = awaitEnd(6, fastClock = true)
    // retryAttempts 3 means four attempts in all: a first try and three retries.
    assertTrue(end, "\"retryAttempts\":3" in end && "\"statusCode\":503" in end && "\"attempt\":2" in end)
    // Each attempt is a trial connection followed by the download itself, or the trial alone.
    assertTrue(hits["/busy.mp4"]!!.get() in 4..8)
  }

  @Test
  fun downloadsAreStoppedByIdByDownloadAndAll() {
    resolve("FetchyModule", "makeRequest", request("/slow.mp4", 7))
    // Waiting for the first bytes on disk makes the cancel hit a running transfer rather than a
    // queued one.
    phone.waitFor(5000) { File(cache, "d7.bin").length() > 0 }
    // This is a cancel by id through the generic action method; the result is not checked.
    call("FetchyModule", "action", "\"cancel\", 7")
    resolve("FetchyModule", "makeRequest", request("/slow.mp4", 8))
    phone.waitFor(5000) { File(cache, "d8.bin").length() > 0 }
    assertEquals(true, resolve("FetchyModule", "cancelByDownloadUid", "8"))
    // A request made while a cancel of its download still waits is not cancelled with it.
    Bridge.invoke(phone.module("FetchyModule"), "cancelByDownloadUid", "10")
    resolve("FetchyModule", "makeRequest", request("/a.mp4", 10))
    val end = awaitEnd(10)
    assertTrue(end, events("download-completed").contains(end))
    resolve("FetchyModule", "makeRequest", request("/slow.mp4", 9))
    phone.waitFor(5000) { File(cache, "d9.bin").length() > 0 }
    // cleanupDownloads stops every download still running, here uid 9. call is used, so its
    // settled kind is not asserted.
    call("FetchyModule", "cleanupDownloads", "")
    // Sizes are read right after cleanup and again 1.5 s later. Equal sizes mean nothing kept
    // writing, and sizes under 2,000,000 mean none finished.
    val sizes = (7..9).map { File(cache, "d$it.bin").length() }
    phone.waitFor(1500)
    assertEquals(sizes, (7..9).map { File(cache, "d$it.bin").length() })
    assertTrue(sizes.all { it < 2_000_000 })
    // Downloads stopped in any of the three ways must emit neither a completed nor an error event.
    assertEquals(null, endOf(7) ?: endOf(8) ?: endOf(9))
  }
}
