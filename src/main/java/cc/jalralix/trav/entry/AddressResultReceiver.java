/*
 * Forwards results sent through an Android ResultReceiver to a Callback, after merging in a Bundle
 * stored earlier with setData.
 */
package cc.jalralix.trav.entry;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class AddressResultReceiver extends ResultReceiver {

  private Callback callback;

  private Bundle data;

  public interface Callback {
    void onReceiveAddressResult(int resultCode, Bundle resultData);
  }

  public AddressResultReceiver(Context context, Handler handler) {
    super(handler);
    // The context must implement Callback, or this cast throws ClassCastException.
    callback = (Callback) context;
  }

  public AddressResultReceiver(Handler handler) {
    super(handler);
  }

  public void setData(Bundle data) {
    this.data = data;
  }

  @Override
  protected void onReceiveResult(int resultCode, Bundle resultData) {
    // With the handler-only constructor the callback stays null, so every result is dropped.
    if (callback == null) return;
    // Keys in data replace same-named keys already in resultData.
    resultData.putAll(data);
    callback.onReceiveAddressResult(resultCode, resultData);
  }
}
