package com.mivadex.app

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.mivadex.host.Bridge
import com.mivadex.host.Phone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** The start of an ISO BMFF (MP4) file: an ftyp box of brand isom. */
val mp4Header = byteArrayOf(0, 0, 0, 24) + "ftypisom".toByteArray() + ByteArray(4) + "isomiso2".toByteArray()

/** Starts the app as the start command does and calls its modules as the JS side would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
  lateinit var phone: Phone
  /** Every line the phone and the JS side saw: events, notifications, activities, services. */
  val shown = CopyOnWriteArrayList<String>()

  @Before
  fun startApp() {
    phone = Phone { shown += it }
  }

  @After
  fun stopApp() = phone.close()

  val files: File get() = phone.app.filesDir
  val cache: File get() = phone.app.cacheDir

  fun call(module: String, method: String, arguments: String): Bridge.Settled? = phone.call(module, method, arguments, 20_000)?.settled

  fun resolve(module: String, method: String, arguments: String = ""): Any? =
    call(module, method, arguments).let { assertEquals("resolve ${it?.value}", "resolve", it?.kind); it!!.value }

  fun rejection(module: String, method: String, arguments: String = ""): String? =
    call(module, method, arguments).let { assertEquals("reject", it?.kind); it!!.code }

  fun map(value: Any?) = (value as JavaOnlyMap).entries()
  fun list(value: Any?) = (value as JavaOnlyArray).entries()

  fun events(name: String) = shown.filter { it.startsWith("event $name ") }.map { it.removePrefix("event $name ") }

  fun waitForLine(prefix: String, ms: Long = 10_000) = phone.waitFor(ms) { shown.any { it.startsWith(prefix) } }

  fun q(path: Any) = Bridge.json(path.toString())

  companion object {
    fun run(vararg command: String) {
      val process = ProcessBuilder(*command).redirectErrorStream(true).start()
      val output = process.inputStream.readBytes().decodeToString()
      check(process.waitFor() == 0) { output }
    }
  }
}
