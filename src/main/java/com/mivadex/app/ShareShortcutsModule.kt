package com.mivadex.app

import android.content.Intent
import android.util.Log
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray

/**
 * Publishes preset shortcuts as dynamic share-target shortcuts and reads the
 * preset a launch intent was started with.
 */
class ShareShortcutsModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "ShareShortcuts"

    /**
     * Replaces this app's dynamic share-target shortcuts with the given
     * presets. Entries without an `id` are skipped; a missing `label`
     * falls back to the id.
     */
    @ReactMethod
    fun publish(presets: ReadableArray) {
        val ctx = reactApplicationContext
        try {
            val infos = ArrayList<ShortcutInfoCompat>()
            // The index is also the rank, so skipped entries leave gaps in rank but keep input
            // order.
            for (i in 0 until presets.size()) {
                val map = presets.getMap(i) ?: continue
                val id = map.getString("id") ?: continue
                val label = map.getString("label") ?: id
                infos.add(
                    ShortcutInfoCompat.Builder(ctx, PREFIX + id)
                        .setShortLabel(label)
                        .setLongLabel(label)
                        .setIcon(IconCompat.createWithResource(ctx, R.mipmap.ic_launcher))
                        .setIntent(
                            Intent(ctx, MainActivity::class.java)
                                .setAction(Intent.ACTION_VIEW)
                                .putExtra(EXTRA_PRESET, id)
                        )
                        .setCategories(setOf(SHARE_CATEGORY))
                        .setLongLived(true)
                        .setRank(i)
                        .build()
                )
            }
            // Publish at most four shortcuts, within the per-activity limit.
            val capped = infos.take(
                ShortcutManagerCompat.getMaxShortcutCountPerActivity(ctx).coerceAtMost(4)
            )
            // setDynamicShortcuts replaces every existing dynamic shortcut, so presets left out of
            // this call disappear.
            ShortcutManagerCompat.setDynamicShortcuts(ctx, capped)
        } catch (e: Exception) {
            // Failures are only logged; the JS side gets no signal that publishing failed.
            Log.w("ShareShortcuts", "publish failed", e)
        }
    }

    /**
     * Returns and clears the preset id the current intent was launched with:
     * for `via == "share"` from the share-target shortcut id (with the
     * `preset:` prefix removed), otherwise from the preset extra.
     */
    @ReactMethod
    fun consumeLaunchPreset(via: String, promise: Promise) {
        val intent = reactApplicationContext.currentActivity?.intent
        if (intent == null) {
            promise.resolve(null)
            return
        }
        val presetId = if (via == "share") {
            // The system puts the chosen share shortcut's id in this extra; removing PREFIX turns
            // "preset:abc" back into "abc".
            intent.getStringExtra(ShortcutManagerCompat.EXTRA_SHORTCUT_ID)
                ?.removePrefix(PREFIX)
                .also { intent.removeExtra(ShortcutManagerCompat.EXTRA_SHORTCUT_ID) }
        } else {
            intent.getStringExtra(EXTRA_PRESET).also { intent.removeExtra(EXTRA_PRESET) }
        }
        promise.resolve(presetId)
    }

    /**
     * Sends the whole task to the background.
     */
    @ReactMethod
    fun moveTaskToBack() {
        reactApplicationContext.currentActivity?.moveTaskToBack(true)
    }

    companion object {
        /**
         * Must match the category declared in the share-target configuration, or the shortcuts are
         * not offered in the share sheet.
         */
        const val SHARE_CATEGORY = "com.mivadex.category.SHARE_PRESET"

        /**
         * Prefixing ids keeps preset shortcuts apart from any other shortcut ids the app
         * publishes.
         */
        private const val PREFIX = "preset:"

        private const val EXTRA_PRESET = "ninexPreset"
    }
}
