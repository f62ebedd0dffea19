/* Stand-in for the Play services Task that Firebase returns (see FirebaseApp): a finished result. */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<T> {
  private final T result;
  private final Exception exception;

  public Task(T result, Exception exception) {
    this.result = result;
    this.exception = exception;
  }

  public boolean isSuccessful() { return exception == null; }

  public T getResult() {
    if (exception != null) throw new IllegalStateException(exception);
    return result;
  }

  /** As in the real SDK, the listener runs on the main looper, after this call returns. */
  public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
    new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
    return this;
  }
}
