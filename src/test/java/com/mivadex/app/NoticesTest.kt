/*
 * Drives the app's native modules through the AppTest harness and checks what they return to
 * JavaScript and what the simulated host records. Covered here are WebView cookies and user agent,
 * the dev-tier constants, the network client's connect timeout, the download and conversion
 * notifications, and the external browser. Each test calls a module method and, where taps matter,
 * sends a phone.command to the host. It then reads the host log in shown or the events emitted
 * under a given name.
 */
package com.mivadex.app

import android.webkit.CookieManager
import com.facebook.react.modules.network.OkHttpClientProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NoticesTest : AppTest() {
  @Test
  fun cookiesAndUserAgentComeFromTheWebView() {
    // The cookie is set for the first host only, so a path under that host gets it, and a
    // different host gets an empty string rather than null.
    CookieManager.getInstance().setCookie("https://a.example/", "sid=42")
    assertEquals("sid=42", resolve("CookieModule", "getCookie", q("https://a.example/x")))
    assertEquals("", resolve("CookieModule", "getCookie", q("https://b.example/")))
    // Only the prefix of the user agent is checked.
    assertTrue((resolve("CookieModule", "getUserAgent") as String).startsWith("Mozilla/"))
  }

  @Test
  fun devTierConstantsReachJs() {
    val module = phone.module("DevTier") as DevTierModule
    // The constants map is compared whole, so the tier key must be present even though its value
    // is null, and any extra constant would fail the test.
    assertEquals(mapOf("debug" to false, "tier" to null), module.constants)
  }

  @Test
  fun jsNetworkClientGivesUpConnectingAfterThreeSeconds() {
    // 3000 is the connect timeout in milliseconds on the client built for React Native's
    // networking layer.
    assertEquals(3000, OkHttpClientProvider.createClient(phone.context).connectTimeoutMillis)
  }

  @Test
  fun downloadNotificationShowsUpdatesTapsAndStops() {
    // One template serves both show and update: %s fills the body text and %d fills the progress,
    // which is shown out of 100.
    val options = """{"title":"Downloading","body":"%s","progress":%d,"pauseLabel":"Pause all","cancelLabel":"Cancel all"}"""
    assertEquals(true, resolve("DownloadServiceModule", "show", options.format("2 files", 40)))
    // The first show posts id 1001, with both action labels taken from the options in the order
    // given.
    assertTrue(shown.contains("notification posted 1001 title=\"Downloading\" text=\"2 files\" progress=40/100 actions=[\"Pause all\",\"Cancel all\"]"))
    call("DownloadServiceModule", "update", options.format("1 file", 70))
    // update keeps id 1001. startsWith is used because only the leading fields are checked here.
    assertTrue(shown.any { it.startsWith("notification updated 1001 title=\"Downloading\" text=\"1 file\" progress=70/100") })
    // Each tap names notification 1001 and an action label, and it must emit one
    // DownloadServiceAction event, in tap order.
    phone.command("host.tap 1001 Pause all")
    phone.command("host.tap 1001 Cancel all")
    assertEquals(listOf("""{"action":"pauseAll"}""", """{"action":"cancelAll"}"""), events("DownloadServiceAction"))
    // stop must both stop the service and remove notification 1001; containsAll ignores the order
    // of the two log entries.
    call("DownloadServiceModule", "stop", "")
    assertTrue(shown.containsAll(listOf("service stopped DownloadService", "notification removed 1001")))
  }

  @Test
  fun downloadOutcomeIsPostedAndCancelled() {
    // Outcome notices use their own id, 1003, and post no actions.
    call("DownloadServiceModule", "postOutcome", """{"title":"Done","body":"a.mp4 saved"}""")
    assertTrue(shown.contains("notification posted 1003 title=\"Done\" text=\"a.mp4 saved\" actions=[]"))
    call("DownloadServiceModule", "cancelOutcome", "")
    assertTrue(shown.contains("notification removed 1003"))
  }

  @Test
  fun conversionNotificationStartsOnceAndReportsTapsWithTheBatch() {
    // paused chooses the label: false gives Pause and true gives Resume. No cancelLabel is passed,
    // and the posted actions still show Cancel.
    val options = """{"batchId":"b1","title":"Converting","progress":%d,"paused":%b,"pauseLabel":"Pause","resumeLabel":"Resume"}"""
    assertEquals(true, resolve("ConversionNoticeModule", "show", options.format(10, false)))
    assertEquals(true, resolve("ConversionNoticeModule", "show", options.format(50, true)))
    assertTrue(shown.contains("notification posted 1002 title=\"Converting\" text=\"\" progress=10/100 actions=[\"Pause\",\"Cancel\"]"))
    assertTrue(shown.contains("notification updated 1002 title=\"Converting\" text=\"\" progress=50/100 actions=[\"Resume\",\"Cancel\"]"))
    // The first show starts the service in the foreground; the repeat is an update.
    assertEquals(2, shown.count { it == "service start ConversionService SHOW" })
    // Two taps name an action and the third taps the notification body with no label. Each one
    // emits an event carrying batchId b1, and the bare tap maps to open.
    phone.command("host.tap 1002 Resume")
    phone.command("host.tap 1002 Cancel")
    phone.command("host.tap 1002")
    assertEquals(
      listOf("resume", "cancel", "open").map { """{"action":"$it","batchId":"b1"}""" },
      events("ConversionNoticeAction"),
    )
    call("ConversionNoticeModule", "stop", "")
    assertTrue(shown.containsAll(listOf("service stopped ConversionService", "notification removed 1002")))
  }

  @Test
  fun customTabOpensOnlyTrustedSitePages() {
    // prepare answers true for a page on the site and false for another host.
    assertEquals(true, resolve("ExternalBrowser", "prepare", q("https://appsite.example/mobile/9xconvert")))
    assertEquals(false, resolve("ExternalBrowser", "prepare", q("https://other.example/")))
    assertEquals(true, resolve("ExternalBrowser", "open", q("https://docs.appsite.example/help")))
    // A successful open starts an activity whose intent names a browser package. A plain-http URL
    // returns false, and no activity is started for it.
    assertTrue(shown.any { it.startsWith("activity started https://docs.appsite.example/help#Intent;package=org.example.browser;") })
    assertEquals(false, resolve("ExternalBrowser", "open", q("http://appsite.example/")))
    assertFalse(shown.any { it.startsWith("activity started http://appsite.example/") })
  }
}
