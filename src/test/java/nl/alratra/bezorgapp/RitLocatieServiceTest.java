/*
 * Runs RitLocatieService under Robolectric against a local HTTP server that plays the planner,
 * recording each request in reports and answering with the next status in answers, or 204. Tests
 * store a route, start the service with an action, hand it fixes through its location callback
 * with Host.fix, and read the requests it sends. Because a request reaches the server before the
 * service has handled the response, report also waits for the service's "verstuurd" log line
 * before a test goes on.
 */
package nl.alratra.bezorgapp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RitLocatieServiceTest {
  /** What the planner got: "METHOD path", the key and content-type headers, the body. */
  private final BlockingQueue<String[]> reports = new LinkedBlockingQueue<>();
  /** The planner's next answers; 204 when empty. */
  private final Queue<Integer> answers = new ConcurrentLinkedQueue<>();
  private HttpServer planner;
  private SharedPreferences prefs;
  /**
   * How many reports report has handed out, compared with the count of "verstuurd" log lines.
   */
  private int taken;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port; storeRoute reads it back for the url.
    planner = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    planner.createContext("/", exchange -> {
      reports.add(new String[] {
        exchange.getRequestMethod() + " " + exchange.getRequestURI(),
        exchange.getRequestHeaders().getFirst("x-operator-key"),
        exchange.getRequestHeaders().getFirst("content-type"),
        new String(exchange.getRequestBody().readAllBytes(), UTF_8)
      });
      Integer status = answers.poll();
      exchange.sendResponseHeaders(status == null ? 204 : status, -1);
      exchange.close();
    });
    planner.start();
    prefs = RuntimeEnvironment.getApplication().getSharedPreferences(RitLocatieService.PREFS, Context.MODE_PRIVATE);
    storeRoute();
  }

  @After
  public void tearDown() {
    planner.stop(0);
  }

  private void storeRoute() {
    // commit writes synchronously, so the service finds the route when it is created;
    // refusalsEndTheRoute calls this again because each refusal clears it.
    prefs.edit()
      .putString("url", "http://127.0.0.1:" + planner.getAddress().getPort())
      .putString("key", "geheim")
      .putString("routeId", "rit-7")
      .putString("routeDate", "2026-12-16")
      .putString("title", "Rit 7")
      .putString("text", "De planner volgt je")
      .commit();
  }

  private static ServiceController<RitLocatieService> start(String action) {
    // A null action gives a null intent, as when the system restarts the service.
    return Robolectric.buildService(RitLocatieService.class, action == null ? null : new Intent(action))
      .create()
      .startCommand(0, 1);
  }

  private static void now(ServiceController<RitLocatieService> controller) {
    controller.withIntent(new Intent(RitLocatieService.ACTION_NOW)).startCommand(0, 2);
  }

  /** The next report, returned once the service has taken the planner's answer. */
  private String[] report() throws Exception {
    String[] report = reports.poll(5, SECONDS);
    assertNotNull("no report", report);
    taken++;
    // Without this wait a test could check the trail or preferences before the answer was handled;
    // the count must reach taken, e.g. 2 for the second report.
    Host.idleUntil("answer not taken", () ->
      ShadowLog.getLogsForTag("RitLocatie").stream().filter(log -> log.msg.startsWith("verstuurd")).count() >= taken);
    return report;
  }

  private JSONArray trail() throws Exception {
    return new JSONObject(report()[3]).getJSONArray("trail");
  }

  @Test
  public void runsInTheForegroundWithItsNotification() throws Exception {
    RitLocatieService service = start(RitLocatieService.ACTION_START).get();

    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("Rit 7", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("De planner volgt je", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(R.drawable.ic_melding, notification.getSmallIcon().getResId());
    assertNotNull(service.getDrawable(R.drawable.ic_melding));
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertNotNull("asks for fixes", Host.field("callback").get(service));
  }

  @Test
  public void keepsTrailPointsByTheRules() throws Exception {
    // Every report here gets 500, so no sent point is dropped and each trail shows everything kept
    // so far.
    for (int i = 0; i < 4; i++) answers.add(500); // nothing is dropped
    ServiceController<RitLocatieService> controller = start(RitLocatieService.ACTION_START);
    RitLocatieService service = controller.get();

    Host.fix(service, 52.3676543, 4.9041234, 1000, 5.4f);
    // The first fix is sent at once: lat and lon rounded to five decimals, accuracy 5.4 to 5.
    assertEquals("[[52.36765,4.90412,1000,5]]", trail().toString());
    Host.fix(service, 52.3686, 4.9041, 10_000, 70); // too inaccurate
    // About 6 m from the kept point at 52.36765.
    Host.fix(service, 52.3677, 4.9041, 20_000, 5); // too near
    // 3 s after the kept point at 1000; the fix at 9000 is 8 s after and about 105 m away, so it
    // is kept.
    Host.fix(service, 52.3686, 4.9041, 4000, 5); // too soon
    Host.fix(service, 52.3686, 4.9041, 9000, 5);
    // About 11 m from the point at 9000.
    Host.fix(service, 52.3687, 4.9041, 15_000, 5); // too near, but kept when forced
    now(controller);
    assertEquals("[[52.36765,4.90412,1000,5],[52.3686,4.9041,9000,5],[52.3687,4.9041,15000,5]]", trail().toString());
    now(controller); // the same time again
    assertEquals(3, trail().length());
    Host.fix(service, 52.3787, 4.9041, 30_000, 70);
    now(controller); // forced, still too inaccurate
    assertEquals(3, trail().length());
  }

  @Test
  public void keepsTheNewest1000Points() throws Exception {
    answers.add(500);
    ServiceController<RitLocatieService> controller = start(RitLocatieService.ACTION_START);
    // Each fix is 0.001 degree, about 111 m, and 5 s after the last, so all 1005 pass the rules;
    // the first is sent at once and answered 500, so it stays.
    for (int i = 0; i < 1005; i++) Host.fix(controller.get(), 50 + i * 0.001, 5, 1000 + i * 5000L, 5);
    report();
    now(controller);
    JSONArray trail = trail();
    assertEquals(1000, trail.length());
    // The five oldest, at 1000 to 21000, were dropped, so the oldest left is at 1000 + 5 × 5000 =
    // 26000.
    assertEquals(1000 + 5 * 5000L, trail.getJSONArray(0).getLong(2));
  }

  @Test
  public void reportsAtOnceThenEvery45Seconds() throws Exception {
    RitLocatieService service = start(RitLocatieService.ACTION_START).get();
    long before = System.currentTimeMillis();
    Host.fix(service, 52.1, 5.1, 1000, 8);

    String[] report = report();
    assertEquals("POST /driver/location", report[0]);
    assertEquals("geheim", report[1]);
    assertEquals("application/json", report[2]);
    JSONObject body = new JSONObject(report[3]);
    assertEquals(52.1, body.getDouble("lat"), 0);
    assertEquals(5.1, body.getDouble("lon"), 0);
    assertEquals(8, body.getDouble("accuracy"), 0);
    assertEquals("rit-7", body.getString("routeId"));
    assertEquals("2026-12-16", body.getString("routeDate"));
    assertEquals(1, body.getJSONArray("trail").length());
    assertTrue(body.getLong("now") >= before && body.getLong("now") <= System.currentTimeMillis());

    Host.fix(service, 52.2, 5.1, 60_000, 8);
    // The fix at 60000 arrives within 45 s of the first send by the wall clock, so nothing is
    // sent.
    assertNull("not before 45 s", reports.poll(300, MILLISECONDS));
    // Moving the last send 45 s back makes the next fix due, and that report carries the newest
    // fix.
    Host.field("sentAt").setLong(service, Host.field("sentAt").getLong(service) - 45_000);
    Host.fix(service, 52.3, 5.1, 70_000, 8);
    assertEquals(52.3, new JSONObject(report()[3]).getDouble("lat"), 0);
  }

  @Test
  public void aSuccessDropsWhatWasSentAndOtherAnswersKeepItForARetry() throws Exception {
    answers.add(500);
    ServiceController<RitLocatieService> controller = start(RitLocatieService.ACTION_START);
    RitLocatieService service = controller.get();
    Host.fix(service, 52.1, 5.1, 1000, 8);
    assertEquals(1, trail().length());
    // After a failure sentAt ends up about 35 s before now, so with the 45 s interval the retry
    // comes some 10 s later.
    long wait = 45_000 - (System.currentTimeMillis() - Host.field("sentAt").getLong(service));
    assertTrue("retry after 10 s, not " + wait, wait > 9000 && wait <= 10_000);

    Host.fix(service, 52.2, 5.1, 60_000, 8);
    now(controller);
    // The failed point and the new one both go out; the 204 counts as success and drops them.
    assertEquals(2, trail().length()); // answered 204
    Host.fix(service, 52.3, 5.1, 70_000, 8);
    now(controller);
    assertEquals("[[52.3,5.1,70000,8]]", trail().toString());
  }

  @Test
  public void refusalsEndTheRoute() throws Exception {
    for (int status : new int[] {401, 403, 409}) {
      // Each refusal clears the preferences, so the route is stored again for each status.
      storeRoute();
      answers.add(status);
      RitLocatieService service = start(RitLocatieService.ACTION_START).get();
      Host.fix(service, 52.1, 5.1, 1000, 8);
      report();
      assertTrue(status + " clears the route", prefs.getAll().isEmpty());
      assertTrue(shadowOf(service).isStoppedBySelf());
      // A null callback shows the location updates ended with the service.
      assertNull(Host.field("callback").get(service));
    }
  }

  @Test
  public void resumesAStoredRouteAndEndsWithoutOne() throws Exception {
    // No intent, as on a restart by the system, yet the stored route makes the service run again.
    ServiceController<RitLocatieService> restarted = start(null);
    RitLocatieService service = restarted.get();
    assertNotNull(shadowOf(service).getLastForegroundNotification());
    assertNotNull(Host.field("callback").get(service));
    service.onTaskRemoved(new Intent());
    assertFalse(shadowOf(service).isStoppedBySelf());

    restarted.withIntent(new Intent(RitLocatieService.ACTION_STOP)).startCommand(0, 2);
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertTrue(prefs.getAll().isEmpty());
    assertNull(Host.field("callback").get(service));

    // With the preferences emptied by the stop, even ACTION_START ends the service before it goes
    // to the foreground.
    RitLocatieService withoutRoute = start(RitLocatieService.ACTION_START).get();
    assertTrue(shadowOf(withoutRoute).isStoppedBySelf());
    assertNull(shadowOf(withoutRoute).getLastForegroundNotification());
  }
}
