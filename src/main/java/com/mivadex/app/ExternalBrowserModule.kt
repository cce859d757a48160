package com.mivadex.app

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.concurrent.Executors

/**
 * Native Custom Tabs bridge, exposed to JS as NativeModules.ExternalBrowser.
 * Every method reports failure instead of throwing, and policy decisions are
 * delegated to ExternalBrowserPolicy.
 */
@Suppress("DEPRECATION")
class ExternalBrowserModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context), LifecycleEventListener {

  override fun getName() = "ExternalBrowser"

  // Connection state is written from runOnUiQueueThread blocks and from
  // CustomTabs service callbacks; the @Volatile fields are also read from
  // bridge calls and the hints executor.
  @Volatile private var alive = true
  private var bound = false
  @Volatile private var session: CustomTabsSession? = null
  @Volatile private var provider: String? = null
  private var connection: CustomTabsServiceConnection? = null
  // Latest prefetch target, replayed onto each new session.
  @Volatile private var hintUrl: String? = null
  // Bumped on disconnect and release; tasks captured for an older connection
  // check it before touching the session they were given.
  @Volatile private var generation = 0
  // All session IPC (warmup, newSession, mayLaunchUrl) runs here, off the main
  // thread.
  private val hints = Executors.newSingleThreadExecutor()

  override fun initialize() {
    super.initialize()
    context.addLifecycleEventListener(this)
    context.runOnUiQueueThread { connect() }
  }

  private fun discover(): String? = try {
    val probe = Intent(Intent.ACTION_VIEW, Uri.parse("https://appsite.example"))
    val browsers = context.packageManager.queryIntentActivities(probe, 0)
      .map { it.activityInfo.packageName }
      .distinct()
    CustomTabsClient.getPackageName(context, browsers)
  } catch (e: Exception) {
    null
  }

  /**
   * Runs only on the UI queue, so bound and connection need no locking; a second call while
   * already bound does nothing.
   */
  private fun connect() {
    if (!alive || bound) return
    val pkg = discover()
    // Recorded even when null, so open() falls back to discover() at launch time instead of a
    // stale package.
    provider = pkg
    if (pkg == null) return
    val conn = object : CustomTabsServiceConnection() {
      override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
        // Captured before the task is queued; a disconnect or release in between makes the task
        // skip the stale client.
        val gen = generation
        ExternalBrowserPolicy.opportunistic {
          hints.execute {
            if (!alive || gen != generation) return@execute
            ExternalBrowserPolicy.opportunistic { client.warmup(0) }
            ExternalBrowserPolicy.opportunistic {
              val s = client.newSession(CustomTabsCallback())
              // Checked again after newSession, because a disconnect can arrive while that IPC
              // call is blocking.
              if (!alive || gen != generation) return@opportunistic
              session = s
              // A disconnect or release between that check and this store has already cleared
              // the session, so the dead one is dropped again.
              if (!alive || gen != generation) session = null
              // Replays the latest prepare() target, which may have arrived before any session
              // existed.
              hintUrl?.let { url ->
                if (alive && gen == generation) s?.mayLaunchUrl(Uri.parse(url), null, null)
              }
            }
          }
        }
      }

      override fun onServiceDisconnected(name: ComponentName) {
        generation++ // stop queued warmups from re-arming a dead session
        session = null
      }
    }
    connection = conn
    // A failed or throwing bind leaves bound false, so the next onHostResume retries the
    // connection.
    bound = try {
      CustomTabsClient.bindCustomTabsService(context, pkg, conn)
    } catch (e: Exception) {
      false
    }
  }

  @ReactMethod
  fun prepare(url: String, promise: Promise) {
    if (!alive || !ExternalBrowserPolicy.prefetchable(url)) {
      promise.resolve(false)
      return
    }
    // Remembered so a session created later can still be hinted.
    hintUrl = url
    // Hints queued before a reconnect are dropped rather than sent to a newer session.
    val gen = generation
    // Session IPC runs on the hints executor, not the calling thread.
    ExternalBrowserPolicy.opportunistic {
      hints.execute {
        ExternalBrowserPolicy.opportunistic {
          if (!alive || gen != generation) return@opportunistic
          session?.mayLaunchUrl(Uri.parse(url), null, null)
        }
      }
    }
    // True means the hint was accepted for queuing, not that the browser prefetched anything.
    promise.resolve(true)
  }

  @ReactMethod
  fun open(url: String, promise: Promise) {
    if (!alive || !ExternalBrowserPolicy.trusted(url)) {
      promise.resolve(false)
      return
    }
    context.runOnUiQueueThread {
      if (!alive) {
        promise.resolve(false)
        return@runOnUiQueueThread
      }
      val activity = context.currentActivity
      if (activity == null) {
        // No foreground activity to launch the Custom Tab from.
        promise.resolve(false)
        return@runOnUiQueueThread
      }
      // Resolves false when no Custom Tabs provider exists or the launch throws, so JS can fall
      // back.
      promise.resolve(ExternalBrowserPolicy.launch(provider ?: discover()) { pkg ->
        // Uses the warmed-up session when there is one.
        val intent = CustomTabsIntent.Builder(session).setShowTitle(true).build()
        // Pinned to the discovered provider so the intent does not open a chooser or another
        // handler.
        intent.intent.setPackage(pkg)
        intent.launchUrl(activity, Uri.parse(url))
      })
    }
  }

  // Called on the UI queue, like connect().
  private fun release() {
    // Must happen before session is cleared, so an executor task already past its check cannot see
    // a matching generation.
    generation++ // stop queued warmups from re-arming a session we just dropped
    session = null
    hintUrl = null
    connection?.let { conn ->
      if (bound) ExternalBrowserPolicy.opportunistic { context.unbindService(conn) }
    }
    bound = false
    connection = null
    provider = null
  }

  override fun onHostResume() {
    context.runOnUiQueueThread { connect() }
  }
  override fun onHostPause() {}
  override fun onHostDestroy() {
    context.runOnUiQueueThread { release() }
  }

  override fun invalidate() {
    // Set first so tasks already on the UI queue or executor bail out before release runs.
    alive = false
    context.removeLifecycleEventListener(this)
    context.runOnUiQueueThread { release() }
    // Interrupts any running IPC and discards queued hints; release still runs later on the UI
    // queue.
    hints.shutdownNow()
    super.invalidate()
  }
}
