/*
 * Stand-in for the query path of Android's content resolver into a DocumentsProvider: Robolectric's
 * resolver calls the pre-Android-O query form, which DocumentsProvider refuses, so it is handed on
 * to the form that Android's resolver uses.
 */
package com.mivadex.host;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.DocumentsProvider;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = DocumentsProvider.class, isInAndroidSdk = false)
public class ShadowDocumentsProvider {
  @RealObject private DocumentsProvider realProvider;

  @Implementation
  protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return realProvider.query(uri, projection, (Bundle) null, null);
  }

  @Implementation
  protected Cursor query(
      Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal signal) {
    return realProvider.query(uri, projection, (Bundle) null, signal);
  }
}
