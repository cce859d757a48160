/*
 * Publishes a React Native module named DevTier whose constants give JS a debug flag of false and
 * a tier taken from current, which here returns null, so JS sees a null tier.
 */
package com.mivadex.app

import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class DevTierModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "DevTier"

  /**
   * Both values are gathered into one map when the bridge asks for constants, so tier reflects
   * current at that call.
   */
  override fun getConstants(): Map<String, Any?> = mutableMapOf(
    "debug" to false,
    "tier" to current(reactApplicationContext)
  )

  companion object {
    const val EXTRA_TIER = "convert_tier"
    private const val PREFS = "9xconvert_dev"
    private const val KEY_TIER = "convert_tier"
    private val TIERS = setOf("free", "trial", "paid", "lifetime", "expired")

    @Suppress("UNUSED_PARAMETER")
    fun remember(context: Context, intent: Intent?) = Unit

    @Suppress("UNUSED_PARAMETER")
    fun current(context: Context): String? = null
  }
}
