/*
 * Dialog offering three connection types. Any of its buttons dismisses it and reports the choice
 * to the Listener as a number: 1 for Bluetooth, 2 for OTG, 3 for Wi-Fi.
 */
package com.renneria.kenjoycnc;

import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.Button;

public class ConnectDialog extends AppCompatDialog implements View.OnClickListener {
  private Listener listener;
  private Button wifiButton;

  public ConnectDialog(Context context, Listener listener) {
    super(context);
    this.listener = listener;
    setContentView(R.layout.layout_connect);
    this.setTitle(R.string.connect);
    wifiButton = (Button) findViewById(R.id.btnWifi);
    findViewById(R.id.btnBluetooth).setOnClickListener(this);
    findViewById(R.id.btnOtg).setOnClickListener(this);
    wifiButton.setOnClickListener(this);
  }

  @Override
  public void onClick(View view) {
    // The dialog is dismissed before the callback runs, so the listener starts from a closed
    // dialog.
    this.dismiss();
    switch (view.getId()) {
      case R.id.btnBluetooth:
        listener.onConnectionTypeSelected(1);
        break;
      case R.id.btnOtg:
        listener.onConnectionTypeSelected(2);
        break;
      case R.id.btnWifi:
        listener.onConnectionTypeSelected(3);
        break;
    }
  }

  /**
   * Receives the chosen type as one of the codes 1 to 3 sent by onClick.
   */
  public interface Listener {
    void onConnectionTypeSelected(int type);
  }
}
