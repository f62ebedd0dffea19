/*
 * Stand-in for Firebase's app registry. The real SDK is served only as AARs whose token needs
 * Google's servers, which no machine here reaches. getInstance throws until initializeApp.
 */
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
  private static FirebaseApp instance;
  private final Context context;
  private final FirebaseOptions options;

  private FirebaseApp(Context context, FirebaseOptions options) {
    this.context = context;
    this.options = options;
  }

  public static synchronized FirebaseApp getInstance() {
    if (instance == null) throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
    return instance;
  }

  /** The first default app keeps its options, as the real registry does. */
  public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
    if (instance == null) instance = new FirebaseApp(context, options);
    return instance;
  }

  public Context getApplicationContext() { return context; }

  public FirebaseOptions getOptions() { return options; }
}
