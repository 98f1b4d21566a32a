package nl.alratra.bezorgapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start, outside the normal test run: the real MainActivity under Robolectric, with
 * the host's part done here and no more. The device: a WebView package and location permission.
 * The page: its calls through "androidBridge", each answer printed. The system: the intents the app
 * sends to RitLocatieService. The GPS: the fixes in -Drit.fixes ("lat,lon;lat,lon;..."), 5 s apart.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteExample {
  private MainActivity activity;
  private ServiceController<RitLocatieService> service;
  private int starts;

  @Test
  public void run() throws Exception {
    ShadowLog.stream = System.out;
    activity = Host.start();
    shadowOf(activity.getApplication())
      .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

    page("status", new JSONObject());
    JSONObject route = new JSONObject();
    for (String name : new String[] {"url", "key", "routeId", "routeDate"}) {
      route.put(name, System.getProperty("rit." + name));
    }
    page("start", route);
    for (String fix : System.getProperty("rit.fixes").split(";")) {
      if (service == null) break;
      String[] latLon = fix.split(",");
      Host.fix(service.get(), Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]), System.currentTimeMillis(), 5);
      settle(5000);
    }
    page("now", new JSONObject());
    settle(2000);
    page("stop", new JSONObject());
    page("status", new JSONObject());
  }

  private void page(String method, JSONObject options) throws Exception {
    System.out.println(method + " -> " + Host.call(activity, method, options));
    ShadowApplication system = shadowOf(activity.getApplication());
    for (Intent intent; (intent = system.getNextStartedService()) != null; ) {
      if (service == null) service = Robolectric.buildService(RitLocatieService.class, intent).create();
      service.withIntent(intent).startCommand(0, ++starts);
    }
    if (system.getNextStoppedService() != null && service != null) stopped();
    settle(0);
  }

  /** Lets the service's reports and their answers through, and ends a service that stopped itself. */
  private void settle(long millis) throws Exception {
    Thread.sleep(millis);
    shadowOf(Looper.getMainLooper()).idle();
    if (service != null && shadowOf(service.get()).isStoppedBySelf()) stopped();
  }

  private void stopped() {
    service.destroy();
    service = null;
  }
}
