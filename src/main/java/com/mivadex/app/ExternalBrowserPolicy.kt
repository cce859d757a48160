package com.mivadex.app

import java.net.URI
import java.util.Locale

/**
 * URL and error-handling policy of the bridge, as plain functions so it is
 * testable without Android.
 */
object ExternalBrowserPolicy {

  /**
   * True for https URLs without userinfo whose host is the site's domain or
   * one of its subdomains.
   */
  fun trusted(url: String): Boolean = try {
    val u = URI(url)
    // A URI with no host yields an empty string, which matches neither accepted form.
    val host = u.host?.lowercase(Locale.ROOT).orEmpty()
    u.scheme == "https" && u.userInfo == null &&
      (host == "appsite.example" || host.endsWith(".appsite.example"))
  } catch (e: Exception) {
    false
  }

  /**
   * True only for trusted URLs that may be passed to mayLaunchUrl: no
   * fragment, a known surface page, and a query made only of utm_ parameters.
   */
  fun prefetchable(url: String): Boolean = try {
    val u = URI(url)
    if (!trusted(url) || u.rawFragment != null) {
      false
    } else {
      // Host is compared exactly here, so mixed-case hosts pass trusted() but are not prefetched.
      val surfaceOk = when (u.host) {
        "docs.appsite.example" -> true
        "appsite.example" -> Regex("/(mobile|desktop)/9x(buddy|convert|lyrics|chat)/?")
          .matches(u.path ?: "")
        else -> false
      }
      // Every parameter must start with utm_, e.g. "utm_source=a&utm_medium=b" passes but
      // "utm_source=a&x=1" does not.
      surfaceOk && (u.rawQuery == null || u.rawQuery.split("&").all { it.startsWith("utm_") })
    }
  } catch (e: Exception) {
    false
  }

  /**
   * Runs start with the provider package and reports whether it completed
   * without throwing; false when there is no provider.
   */
  fun launch(provider: String?, start: (String) -> Unit): Boolean {
    if (provider == null) return false
    return try {
      start(provider)
      true
    } catch (e: Exception) {
      false
    }
  }

  /**
   * Runs a non-essential operation, ignoring any exception it throws.
   */
  fun opportunistic(action: () -> Unit) {
    // Only Exception is caught; Errors still propagate to the caller.
    try {
      action()
    } catch (e: Exception) {
    }
  }
}
