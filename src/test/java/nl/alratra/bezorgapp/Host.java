package nl.alratra.bezorgapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.location.Location;
import android.os.Looper;

import com.getcapacitor.MessageHandler;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/**
 * Does the host's part for the tests and the example: the WebView package, the page's calls and the
 * GPS.
 */
final class Host {
  private static int calls;

  private Host() {}

  static MainActivity start() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  /** Calls the plugin as the page does, through "androidBridge", and returns the answer. */
  static JSONObject call(MainActivity activity, String method, JSONObject options) throws Exception {
    String callbackId = String.valueOf(++calls);
    ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
      .put("type", "message")
      .put("callbackId", callbackId)
      .put("pluginId", "RitLocatie")
      .put("methodName", method)
      .put("options", options)
      .toString());
    // The plugin answers on Capacitor's own thread, and the answer reaches the page on the main one.
    idleUntil("no answer to " + method, () -> {
      String script = webView.getLastEvaluatedJavascript();
      return script != null && script.contains("\"callbackId\":\"" + callbackId + "\"");
    });
    String script = webView.getLastEvaluatedJavascript();
    return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
  }

  /** Runs the main looper until done holds, for 5 s at most, as work from other threads reaches it. */
  static void idleUntil(String failure, BooleanSupplier done) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(5)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
    }
    throw new AssertionError(failure);
  }

  /** The GPS: hands the service a fix through the callback it registered. */
  static void fix(RitLocatieService service, double lat, double lon, long time, float accuracy) throws Exception {
    Location location = new Location("gps");
    location.setLatitude(lat);
    location.setLongitude(lon);
    location.setTime(time);
    location.setAccuracy(accuracy);
    ((LocationCallback) field("callback").get(service)).onLocationResult(LocationResult.create(List.of(location)));
  }

  /** A private field of RitLocatieService, made readable. */
  static Field field(String name) throws Exception {
    Field field = RitLocatieService.class.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }
}
