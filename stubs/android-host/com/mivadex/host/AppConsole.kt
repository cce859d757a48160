/*
 * The start command's console: runs the app under Robolectric with the phone of Phone and plays
 * the JS side. It prints each module's name and constants and the JS network client's connect
 * timeout, then reads one bridge call a line from standard input, such as
 * FileOpsModule.concatFiles("/tmp/ab.bin", ["/tmp/a.bin", "/tmp/b.bin"]), calls it as React Native
 * would, and prints how it settled with every event and every change the phone shows. Lines starting
 * with host. are the phone's or the user's part; a call ending in & is not waited for, and prints
 * how it settled, after its name, when it does. ${files}, ${cache} and ${external} in a line stand
 * for the app's files and cache folders and the primary volume's folder.
 */
package com.mivadex.host

import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.modules.network.OkHttpClientProvider
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class AppConsole {
  private fun print(line: String) = synchronized(System.out) { println(line) }

  @Test
  fun run() {
    val phone = Phone(::print)
    phone.host.nativeModules.forEach { print("module ${it.name} ${Bridge.json((it as ReactContextBaseJavaModule).constants ?: emptyMap<String, Any>())}") }
    print("network connectTimeout ${OkHttpClientProvider.createClient(phone.context).connectTimeoutMillis} ms")
    val call = Regex("""^(\w+)\.(\w+)\((.*)\)$""")
    System.`in`.bufferedReader().lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { raw ->
      val line = raw.replace("\${files}", phone.app.filesDir.path).replace("\${cache}", phone.app.cacheDir.path)
        .replace("\${external}", phone.external.path)
      print("> $line")
      try {
        if (line.startsWith("host.")) return@forEach phone.command(line)
        val (module, method, arguments) = call.matchEntire(line.removeSuffix("&").trim())?.destructured
          ?: throw IllegalArgumentException("Not a bridge call")
        if (line.endsWith("&")) {
          Bridge.invoke(phone.module(module), method, arguments)?.let { phone.background("$module.$method", it) }
        } else {
          phone.call(module, method, arguments)?.let { print(it.settled?.toString() ?: "pending after 30 s") }
        }
      } catch (error: Exception) {
        val cause = (error as? java.lang.reflect.InvocationTargetException)?.targetException ?: error
        print("error ${cause.javaClass.simpleName}: ${cause.message}")
      }
    }
    phone.close()
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      val result = JUnitCore().run(AppConsole::class.java)
      result.failures.forEach { System.err.println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
