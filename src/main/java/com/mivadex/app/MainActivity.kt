/*
 * Hosts the React Native UI under the JS root component named Mivadex.
 */
package com.mivadex.app

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {
  override fun getMainComponentName(): String = "Mivadex"
}
