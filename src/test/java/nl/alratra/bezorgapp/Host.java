package nl.alratra.bezorgapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Does the host's part for the tests and the example: the WebView package and the page's calls. */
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
    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
      shadowOf(Looper.getMainLooper()).idle();
      String script = webView.getLastEvaluatedJavascript();
      if (script != null && script.contains("\"callbackId\":\"" + callbackId + "\"")) {
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
      }
    }
    throw new AssertionError("no answer to " + method);
  }
}
