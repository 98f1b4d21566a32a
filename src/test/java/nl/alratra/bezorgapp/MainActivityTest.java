/*
 * Drives the real MainActivity under Robolectric and checks the "RitLocatie" plugin as the page
 * sees it. Each test calls a plugin method through Host.call, which posts to the "androidBridge"
 * interface and waits for the answer. It then checks the JSON answer, the shared preferences the
 * service reads, and the service intents the shadow application recorded. The service itself is
 * not run here; only the requests to start or stop it are inspected.
 */
package nl.alratra.bezorgapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private MainActivity activity;
  private ShadowApplication system;
  private SharedPreferences prefs;

  @Before
  public void setUp() {
    activity = Host.start();
    system = shadowOf(activity.getApplication());
    // The service's own preferences file, so tests can see what start and stop leave behind and
    // can store a route directly.
    prefs = activity.getSharedPreferences(RitLocatieService.PREFS, Context.MODE_PRIVATE);
  }

  private static JSONObject route() throws Exception {
    // The four fields start insists on; startRefusesAMissingOrEmptyField removes each in turn.
    return new JSONObject().put("url", "http://127.0.0.1:9").put("key", "geheim")
      .put("routeId", "rit-7").put("routeDate", "2026-12-16");
  }

  @Test
  public void startsWithThePluginAndServesThePage() throws Exception {
    assertNotNull(activity.getBridge().getPlugin("RitLocatie"));
    WebView webView = activity.getBridge().getWebView();
    assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());

    // Asks the WebViewClient for the page as the WebView would, so the answer holds the script the
    // bridge injects as well as the page.
    WebResourceResponse page = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, get("https://localhost/"));
    ByteArrayOutputStream html = new ByteArrayOutputStream();
    page.getData().transferTo(html);
    String text = html.toString(StandardCharsets.UTF_8);
    assertTrue(text.contains("Capacitor.nativePromise('RitLocatie'"));
    assertTrue(text.contains("androidBridge")); // native-bridge.js, put in by the bridge
  }

  @Test
  public void startStoresTheRouteAndStartsTheService() throws Exception {
    JSONObject answer = Host.call(activity, "start", route().put("title", "Rit 7"));

    assertTrue(answer.getBoolean("success"));
    assertTrue(answer.getJSONObject("data").getBoolean("running"));
    assertEquals("rit-7", answer.getJSONObject("data").getString("routeId"));
    assertEquals("geheim", prefs.getString("key", null));
    assertEquals("Rit 7", prefs.getString("title", null));
    // No text was given, so start stores an empty string rather than leaving the key out.
    assertEquals("", prefs.getString("text", null));
    // The shadow only records the intent; the service is not created by it.
    Intent started = system.getNextStartedService();
    assertEquals(RitLocatieService.class.getName(), started.getComponent().getClassName());
    assertEquals(RitLocatieService.ACTION_START, started.getAction());
  }

  @Test
  public void startRefusesAMissingOrEmptyField() throws Exception {
    for (String field : new String[] {"url", "key", "routeId", "routeDate"}) {
      JSONObject missing = route();
      missing.remove(field);
      // The field name is the failure message, so a failure names the field whose absence was
      // accepted.
      assertFalse(field, Host.call(activity, "start", missing).getBoolean("success"));
    }
    JSONObject answer = Host.call(activity, "start", route().put("routeId", ""));
    assertFalse(answer.getBoolean("success"));
    assertEquals("url, key, routeId en routeDate zijn nodig", answer.getJSONObject("error").getString("message"));
    // A null from getNextStartedService means the queue is empty, so none of the refused calls
    // above, not just the last, started the service.
    assertFalse(prefs.contains("routeId"));
    assertNull(system.getNextStartedService());
  }

  @Test
  public void nowAsksTheRunningServiceToSend() throws Exception {
    Host.call(activity, "now", new JSONObject());
    assertNull("no route, nothing to send", system.getNextStartedService());

    // commit writes at once; running is judged from the stored routeId, so this alone makes now
    // see a route.
    prefs.edit().putString("routeId", "rit-7").commit();
    JSONObject answer = Host.call(activity, "now", new JSONObject());
    assertTrue(answer.getJSONObject("data").getBoolean("running"));
    assertEquals(RitLocatieService.ACTION_NOW, system.getNextStartedService().getAction());
  }

  @Test
  public void stopClearsTheRouteAndStopsTheService() throws Exception {
    Host.call(activity, "start", route());
    JSONObject answer = Host.call(activity, "stop", new JSONObject());

    assertFalse(answer.getJSONObject("data").getBoolean("running"));
    assertEquals("", answer.getJSONObject("data").getString("routeId"));
    // stop clears every stored value, not only the route id.
    assertTrue(prefs.getAll().isEmpty());
    assertEquals(RitLocatieService.class.getName(), system.getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void statusAnswersWhetherARouteRuns() throws Exception {
    assertFalse(Host.call(activity, "status", new JSONObject()).getJSONObject("data").getBoolean("running"));
    prefs.edit().putString("routeId", "rit-7").commit();
    JSONObject data = Host.call(activity, "status", new JSONObject()).getJSONObject("data");
    assertTrue(data.getBoolean("running"));
    assertEquals("rit-7", data.getString("routeId"));
  }

  /**
   * A bare main-frame GET with no headers, just enough for shouldInterceptRequest to serve the
   * page.
   */
  private static WebResourceRequest get(String url) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
}
