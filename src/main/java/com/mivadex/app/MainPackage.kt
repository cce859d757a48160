/*
 * Lists the native modules the React host registers. Each call to createNativeModules builds new
 * instances, so ConversionNoticeModule's constructor points its static emit target at the newest
 * module whenever React builds a context.
 */
package com.mivadex.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class MainPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = listOf(
    CookieModule(reactContext),
    DevTierModule(reactContext),
    DownloadServiceModule(reactContext),
    ConversionNoticeModule(reactContext),
    ExternalBrowserModule(reactContext),
    FetchyModule(reactContext),
    FFmpegModule(reactContext),
    FileOpsModule(reactContext),
    FolderAccessModule(reactContext),
    ImageDecoderModule(reactContext),
    PdfRendererModule(reactContext),
    ShareMenuModule(reactContext),
    ShareShortcutsModule(reactContext),
    StorageDestinationModule(reactContext),
  )
}
