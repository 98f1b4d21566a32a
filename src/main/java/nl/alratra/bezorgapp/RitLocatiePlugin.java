/*
 * Exposes start, now, stop and status calls to the web layer for route location tracking. Start
 * stores the route details in the shared preferences file that RitLocatieService reads, then
 * starts that service in the foreground. Now asks an already tracking service for an immediate
 * send, and stop clears the file and stops the service. Every call resolves with the same status
 * object, where a stored routeId means a route is running.
 */
package nl.alratra.bezorgapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "RitLocatie")
public class RitLocatiePlugin extends Plugin {

  // Bewaart de ritgegevens (key = de operator-sleutel) en start de locatiedienst.
  @PluginMethod
  public void start(PluginCall call) {
    String url = call.getString("url", "");
    String key = call.getString("key", "");
    String routeId = call.getString("routeId", "");
    String routeDate = call.getString("routeDate", "");
    // Missing values default to empty strings, so one empty check covers both absent and empty
    // inputs.
    if (url.isEmpty() || key.isEmpty() || routeId.isEmpty() || routeDate.isEmpty()) {
      call.reject("url, key, routeId en routeDate zijn nodig");
      return;
    }

    // The preferences object updates in memory before apply writes to disk, so the service started
    // just below already sees these values.
    getContext()
      .getSharedPreferences(RitLocatieService.PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString("url", url)
      .putString("key", key)
      .putString("routeId", routeId)
      .putString("routeDate", routeDate)
      .putString("title", call.getString("title", "Rit onderweg"))
      .putString("text", call.getString("text", ""))
      .apply();

    try {
      ContextCompat.startForegroundService(
        getContext(),
        new Intent(getContext(), RitLocatieService.class).setAction(RitLocatieService.ACTION_START)
      );
    } catch (Exception error) {
      call.reject("De locatiedienst kon niet starten: " + error.getMessage());
      return;
    }
    // Resolves only after the service intent was accepted, so running in the result reflects the
    // routeId just stored.
    call.resolve(status());
  }

  // Laatste meting direct versturen als er een rit loopt.
  @PluginMethod
  public void now(PluginCall call) {
    // Without a stored routeId no intent is sent, so now never starts tracking by itself; a start
    // failure here is ignored and the call still resolves.
    if (RitLocatieService.running(getContext())) {
      try {
        ContextCompat.startForegroundService(
          getContext(),
          new Intent(getContext(), RitLocatieService.class).setAction(RitLocatieService.ACTION_NOW)
        );
      } catch (Exception ignored) {}
    }
    call.resolve(status());
  }

  // De rit is klaar: gegevens wissen en de dienst stoppen.
  @PluginMethod
  public void stop(PluginCall call) {
    // Clearing first means the service, and any sticky restart of it, finds no routeId and
    // finishes.
    getContext().getSharedPreferences(RitLocatieService.PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    getContext().stopService(new Intent(getContext(), RitLocatieService.class));
    call.resolve(status());
  }

  // Loopt er een rit?
  @PluginMethod
  public void status(PluginCall call) {
    call.resolve(status());
  }

  private JSObject status() {
    SharedPreferences prefs = getContext().getSharedPreferences(RitLocatieService.PREFS, Context.MODE_PRIVATE);
    JSObject result = new JSObject();
    // Running comes only from the stored routeId, not from whether the service is alive; routeId
    // is empty when nothing runs.
    result.put("running", prefs.contains("routeId"));
    result.put("routeId", prefs.getString("routeId", ""));
    return result;
  }
}
