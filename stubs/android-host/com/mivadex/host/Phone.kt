/*
 * Stand-in for the phone around the app under Robolectric: it mounts the storage volumes, installs
 * the content providers (the manifest's and the system's media and documents providers), offers one
 * browser with a Custom Tabs service, starts MainApplication's React host and MainActivity, runs
 * started services as Android does, and reports what the phone shows. Its commands do the user's
 * part: taps on notifications, intents to MainActivity, the folder picker's answer, cookies.
 */
package com.mivadex.host

import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import androidx.core.content.pm.ShortcutManagerCompat
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReactApplicationContext
import com.mivadex.app.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File
import java.time.Duration

class Phone(private val print: (String) -> Unit) {
  val app = RuntimeEnvironment.getApplication()
  val host = (app as ReactApplication).reactNativeHost
  val context: ReactApplicationContext
  val activity: ActivityController<MainActivity>
  /** The primary volume's folder, where the media and documents providers keep their files. */
  val external: File = app.getExternalFilesDir(null)!!.parentFile!!.parentFile!!.parentFile!!
  private val services = mutableMapOf<String, ServiceController<out Service>>()
  private var shown = mapOf<Int, String>()
  private var picker: Intent? = null
  private var movedBack = false
  private var startId = 0
  private val background = mutableListOf<Pair<String, Bridge.Call>>()
  private lateinit var mediaStore: ContentProvider

  init {
    // Unclosed-resource reports of the framework's own wrappers are not the phone's to show.
    dalvik.system.CloseGuard.setEnabled(false)
    mountVolumes()
    installProviders()
    offerBrowser()
    context = host.reactApplicationContext
    context.setJavaScript { name, data -> print("event $name ${Bridge.json(data)}") }
    activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    step(0)
  }

  // The primary volume holds the app's external files folder, at <volume>/Android/data/<package>.
  // Robolectric gives the app no external files folder on a second volume, so there is none.
  private fun mountVolumes() {
    listOf(Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_PICTURES)
      .forEach { File(external, it).mkdirs() }
    ShadowEnvironment.setExternalStorageDirectory(external.toPath())
    ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir(null), Environment.MEDIA_MOUNTED)
    shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(
      StorageVolumeBuilder("emulated;0", external, "Internal storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
        .setIsPrimary(true).setIsEmulated(true).build()
    )
    // The volume's and the app's storage space is this machine's.
    for (folder in listOf(external, app.dataDir)) {
      ShadowStatFs.registerStats(folder, (folder.totalSpace / 4096).toInt(), (folder.freeSpace / 4096).toInt(), (folder.usableSpace / 4096).toInt())
    }
  }

  private fun installProviders() {
    app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach { info ->
      @Suppress("UNCHECKED_CAST")
      Robolectric.buildContentProvider(Class.forName(info.name) as Class<ContentProvider>).create(info)
    }
    mediaStore = Robolectric.buildContentProvider(MediaStoreProvider::class.java).create(system("media", MediaStoreProvider::class.java)).get()
    val documents = system(ExternalStorageProvider.AUTHORITY, ExternalStorageProvider::class.java).apply {
      grantUriPermissions = true
      readPermission = android.Manifest.permission.MANAGE_DOCUMENTS
      writePermission = android.Manifest.permission.MANAGE_DOCUMENTS
    }
    Robolectric.buildContentProvider(ExternalStorageProvider::class.java).create(documents)
    shadowOf(app.packageManager).addResolveInfoForIntent(
      Intent(DocumentsContract.PROVIDER_INTERFACE), ResolveInfo().apply { providerInfo = documents }
    )
  }

  private fun system(authority: String, type: Class<*>) = ProviderInfo().apply {
    this.authority = authority
    name = type.name
    packageName = "com.android.providers"
    exported = true
    applicationInfo = app.applicationInfo
  }

  private fun offerBrowser() {
    val pm = shadowOf(app.packageManager)
    pm.addResolveInfoForIntent(
      Intent(Intent.ACTION_VIEW, Uri.parse("https://appsite.example")),
      ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = BROWSER; name = "$BROWSER.Browser" } },
    )
    pm.addResolveInfoForIntent(
      Intent("android.support.customtabs.action.CustomTabsService").setPackage(BROWSER),
      ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = BROWSER; name = "$BROWSER.CustomTabs" } },
    )
    // The service binds; it answers no calls (the app's warm-up and prefetch hints are optional).
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(BROWSER, "$BROWSER.CustomTabs"), null)
  }

  /** Lets ms of time pass (the main looper's clock with it), runs started services, reports changes. */
  fun step(ms: Long) {
    if (ms > 0) Thread.sleep(ms)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    runServices()
    report()
    background.removeAll { (name, call) -> call.settled?.also { print("$name: $it") } != null }
  }

  /** A call that JS does not wait on; how it settles is printed when it does. */
  fun background(name: String, call: Bridge.Call) {
    background += name to call
    step(0)
  }

  fun module(name: String) = host.nativeModules.firstOrNull { it.name == name } ?: throw IllegalArgumentException("No module $name")

  /** Calls a @ReactMethod as the bridge does and waits for its Promise or Callback, if it takes one, to settle. */
  fun call(module: String, method: String, arguments: String, timeoutMs: Long = 30_000): Bridge.Call? {
    val pending = Bridge.invoke(module(module), method, arguments)
    if (pending == null) return null.also { waitFor(200) }
    waitFor(timeoutMs) { pending.settled != null }
    step(0)
    return pending
  }

  /** The user leaves: the activity ends, the React host invalidates its modules, the providers shut down. */
  fun close() {
    activity.pause().stop().destroy()
    host.clear()
    mediaStore.shutdown()
  }

  fun waitFor(ms: Long, done: () -> Boolean = { false }) {
    val deadline = System.currentTimeMillis() + ms
    while (!done() && System.currentTimeMillis() < deadline) step(10)
  }

  private fun runServices() {
    val shadowApp = shadowOf(app)
    while (true) {
      val started = shadowApp.nextStartedService ?: break
      // Services of other packages (the browser's, bound by intent) are not the app's to run.
      val name = started.component?.className ?: continue
      print("service start ${name.substringAfterLast('.')} ${started.action}")
      @Suppress("UNCHECKED_CAST")
      val controller = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, started).create() }
      controller.withIntent(started).startCommand(0, ++startId)
    }
    while (true) stop(shadowApp.nextStoppedService?.component?.className ?: break)
    services.filterValues { shadowOf(it.get()).isStoppedBySelf }.keys.forEach(::stop)
  }

  private fun stop(name: String) {
    services.remove(name)?.destroy() ?: return
    print("service stopped ${name.substringAfterLast('.')}")
  }

  private fun report() {
    val manager = app.getSystemService(NotificationManager::class.java)
    val now = manager.activeNotifications.associate { it.id to describe(it.notification) }
    now.forEach { (id, text) -> if (shown[id] != text) print("notification ${if (id in shown) "updated" else "posted"} $id $text") }
    (shown.keys - now.keys).forEach { print("notification removed $it") }
    shown = now
    while (true) {
      val intent = shadowOf(app).nextStartedActivity ?: break
      print("activity started ${intent.toUri(0)}")
      when {
        intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE -> picker = intent
        intent.component?.className == MainActivity::class.java.name -> activity.newIntent(intent)
      }
    }
    val back = shadowOf(activity.get()).isTaskMovedToBack
    if (back && !movedBack) print("task moved to back")
    movedBack = back
  }

  private fun describe(notification: android.app.Notification): String {
    val extras = notification.extras
    val parts = mutableListOf(
      "title=${Bridge.json(extras.getCharSequence(NotificationCompat.EXTRA_TITLE)?.toString())}",
      "text=${Bridge.json(extras.getCharSequence(NotificationCompat.EXTRA_TEXT)?.toString())}",
    )
    if (extras.getBoolean(NotificationCompat.EXTRA_PROGRESS_INDETERMINATE)) parts += "progress=indeterminate"
    else if (extras.getInt(NotificationCompat.EXTRA_PROGRESS_MAX) > 0) {
      parts += "progress=${extras.getInt(NotificationCompat.EXTRA_PROGRESS)}/${extras.getInt(NotificationCompat.EXTRA_PROGRESS_MAX)}"
    }
    extras.getCharSequenceArray(NotificationCompat.EXTRA_TEXT_LINES)?.let { lines -> parts += "lines=${Bridge.json(lines.map { it.toString() })}" }
    parts += "actions=${Bridge.json(notification.actions.orEmpty().map { it.title.toString() })}"
    return parts.joinToString(" ")
  }

  /** Runs a `host.` line: the phone's or the user's part. */
  fun command(line: String) {
    val words = line.removePrefix("host.").split(' ', limit = 2)
    val argument = words.getOrElse(1) { "" }.trim()
    when (words[0]) {
      "wait" -> waitFor(argument.toLong())
      "tap" -> tap(argument)
      "intent" -> activity.newIntent(intent(Bridge.parse(argument) as com.facebook.react.bridge.JavaOnlyMap))
      "pick" -> pick(argument)
      "cookie" -> argument.split(' ', limit = 2).let { (url, cookie) -> CookieManager.getInstance().setCookie(url, cookie) }
      "shortcuts" -> ShortcutManagerCompat.getDynamicShortcuts(app).forEach {
        print("shortcut ${it.id} ${Bridge.json(it.shortLabel.toString())} categories=${Bridge.json(it.categories.orEmpty().toList())} " +
          "intent=${it.intent.toUri(0)}")
      }
      else -> throw IllegalArgumentException("Unknown host command $line")
    }
    step(0)
  }

  // host.tap <notification id> [action title]: sends the notification's content intent, or its action's.
  private fun tap(argument: String) {
    val (id, action) = argument.split(' ', limit = 2).let { it[0].toInt() to it.getOrNull(1) }
    val notification = app.getSystemService(NotificationManager::class.java).activeNotifications.first { it.id == id }.notification
    val pending = if (action == null) notification.contentIntent else notification.actions.first { it.title.toString() == action }.actionIntent
    pending.send()
  }

  // host.intent {"action":…, "type":…, "data":…, "extras":{…}}: a new intent for MainActivity; the
  // stream extra holds URIs.
  private fun intent(spec: com.facebook.react.bridge.JavaOnlyMap) = Intent(app, MainActivity::class.java).apply {
    spec.getString("action")?.let { action = it }
    spec.getString("data")?.let { data = Uri.parse(it) }
    spec.getString("type")?.let { if (data != null) setDataAndType(data, it) else type = it }
    (spec.getMap("extras") as? com.facebook.react.bridge.JavaOnlyMap)?.entries()?.forEach { (key, value) ->
      when {
        key == Intent.EXTRA_STREAM && value is com.facebook.react.bridge.JavaOnlyArray ->
          putParcelableArrayListExtra(key, ArrayList(value.entries().map { Uri.parse(it as String) }))
        key == Intent.EXTRA_STREAM -> putExtra(key, Uri.parse(value as String))
        else -> putExtra(key, value as String)
      }
    }
  }

  // host.pick <document id such as primary:Movies, or a tree URI> | cancel: answers the folder picker.
  private fun pick(argument: String) {
    val request = picker ?: throw IllegalStateException("No folder picker is open")
    picker = null
    val result = if (argument == "cancel") null else Intent().apply {
      data = if (argument.startsWith("content://")) Uri.parse(argument)
      else DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, argument)
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
    }
    shadowOf(activity.get()).receiveResult(request, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
  }

  companion object {
    const val BROWSER = "org.example.browser"
  }
}
