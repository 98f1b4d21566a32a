/*
 * Capacitor host activity that registers the route-location plugin before the bridge starts in
 * super.onCreate.
 */
package nl.alratra.bezorgapp;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(RitLocatiePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
