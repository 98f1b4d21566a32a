/*
 * Runs a foreground location service for one route: it takes high-accuracy fixes from the fused
 * location provider, thins them into a bounded trail, and posts the latest fix plus the trail as
 * JSON to the stored server URL. The route details come from the preferences file written by
 * RitLocatiePlugin, and a stored routeId keeps the service going; finish clears that file and
 * stops everything. Location callbacks and send results run on the main looper while HTTP runs on
 * one background thread, so trail, fix and the timing fields are only changed on the main thread.
 */
package nl.alratra.bezorgapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

// Stuurt de locatie en het spoor van de rit naar de server. Loopt door als de app
// weggeveegd wordt, tot de rit gestopt wordt.
public class RitLocatieService extends Service {

  /**
   * Preferences file shared with RitLocatiePlugin; both sides use the keys url, key, routeId,
   * routeDate, title and text.
   */
  static final String PREFS = "ritlocatie";
  static final String ACTION_START = "nl.alratra.bezorgapp.RIT_START";
  static final String ACTION_NOW = "nl.alratra.bezorgapp.RIT_NU";
  static final String ACTION_STOP = "nl.alratra.bezorgapp.RIT_STOP";

  private static final String CHANNEL = "rit-onderweg";
  private static final int NOTIFICATION_ID = 28352;
  // Een mobiel geeft vaker een meting dan de planner nodig heeft.
  private static final long SEND_MS = 45_000;
  private static final long RETRY_MS = 10_000;
  // Het kaartspoor mag niet ongemerkt vol schieten als de mobiel hangt of heen en weer slingert.
  private static final int TRAIL_KEEP = 1000;
  /**
   * A fix joins the trail only if its reported accuracy is 65 m or better and it comes at least 25
   * m and 4 s after the previous kept point; see keep.
   */
  private static final float TRAIL_MIN_METRES = 25;
  private static final float TRAIL_MAX_ACCURACY = 65;
  private static final long TRAIL_MIN_MS = 4000;

  /**
   * Brings send results back to the main thread, where location callbacks also run.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * A single thread, and the sending flag keeps a second upload from being queued while one runs.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  /**
   * Each point is {lat, lon, time in ms, accuracy in m}; points leave the list once the server
   * accepts a send that contained them.
   */
  private final List<double[]> trail = new ArrayList<>();

  private FusedLocationProviderClient client;
  private LocationCallback callback;
  /**
   * Newest fix of any accuracy; send reports it as the current position even when keep rejected it
   * for the trail.
   */
  private Location fix;
  /**
   * Set by ACTION_NOW so the next fix sends regardless of SEND_MS; cleared when a send starts.
   */
  private boolean soon;
  private boolean sending;
  /**
   * Zero until the first send, so the first fix triggers a send at once.
   */
  private long sentAt;
  /**
   * Last point added; it outlives removal of sent points, so thinning still compares against it.
   */
  private double[] trailLast;

  static boolean running(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains("routeId");
  }

  @Override
  public IBinder onBind(Intent intent) {
    // The service is only started, never bound.
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent comes from a sticky restart by the system and is treated as a start, so
    // tracking resumes if a routeId is still stored.
    String action = intent == null ? ACTION_START : String.valueOf(intent.getAction());
    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

    // Without a stored routeId there is no route to report, so the service ends even on a start.
    if (ACTION_STOP.equals(action) || !prefs.contains("routeId")) {
      finish();
      return START_NOT_STICKY;
    }

    try {
      // From API 29 the location foreground service type is passed along with the notification.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(NOTIFICATION_ID, notification(prefs), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      } else {
        startForeground(NOTIFICATION_ID, notification(prefs));
      }
    } catch (Exception error) {
      // Voorgrond starten mislukt: dienst stoppen.
      stopSelf();
      return START_NOT_STICKY;
    }

    // Forces the last fix onto the trail past the time and distance thresholds and sends at once;
    // with no fix yet, soon makes the first incoming fix send.
    if (ACTION_NOW.equals(action)) {
      soon = true;
      if (fix != null) {
        keep(fix, true);
        send();
      }
    }
    // Watch returns early while callback is set, so repeated start commands register no duplicate
    // location updates.
    watch();
    // Sticky, so a service killed by the system is restarted and resumes through the null-intent
    // branch above.
    return START_STICKY;
  }

  private Notification notification(SharedPreferences prefs) {
    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // The channel is created once, so its name is the title at first creation and later titles do
    // not rename it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL) == null) {
      NotificationChannel channel = new NotificationChannel(
        CHANNEL,
        prefs.getString("title", "Rit onderweg"),
        NotificationManager.IMPORTANCE_LOW
      );
      manager.createNotificationChannel(channel);
    }

    // Tapping the notification brings MainActivity forward without stacking a second copy on top
    // of an existing one.
    PendingIntent open = PendingIntent.getActivity(
      this,
      0,
      new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    // The content text falls back to a default sentence, while the expanded big text falls back to
    // an empty string.
    return new NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(R.drawable.ic_melding)
      .setContentTitle(prefs.getString("title", "Rit onderweg"))
      .setContentText(prefs.getString("text", "De planner ziet waar je bent tot je de rit afrondt."))
      .setStyle(new NotificationCompat.BigTextStyle().bigText(prefs.getString("text", "")))
      .setOngoing(true)
      .setContentIntent(open)
      .build();
  }

  private void watch() {
    // Callback doubles as the watching flag; finish resets it to null.
    if (callback != null) return;
    client = LocationServices.getFusedLocationProviderClient(this);
    // Asks for high-accuracy fixes about every 2 s, accepting them as often as every 1 s.
    LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 2000)
      .setMinUpdateIntervalMillis(1000)
      .build();
    callback = new LocationCallback() {
      @Override
      public void onLocationResult(LocationResult result) {
        Location located = result.getLastLocation();
        if (located == null) return;
        fix = located;
        keep(located, false);
        // Sends at most every 45 s unless soon is set; send also skips while an upload is in
        // flight.
        if (soon || System.currentTimeMillis() - sentAt >= SEND_MS) send();
      }
    };
    try {
      client.requestLocationUpdates(request, callback, Looper.getMainLooper());
    } catch (SecurityException error) {
      // Without location permission the route cannot be tracked, so the stored route is cleared
      // and the service stops.
      finish();
    }
  }

  // Een meting op het spoor zetten als ze nauwkeurig genoeg is en lang en ver genoeg na
  // de vorige komt; forced slaat die laatste drempels over.
  private void keep(Location located, boolean forced) {
    // Fixes without an accuracy value are accepted; those worse than 65 m are dropped.
    if (located.hasAccuracy() && located.getAccuracy() > TRAIL_MAX_ACCURACY) return;
    long when = located.getTime() > 0 ? located.getTime() : System.currentTimeMillis();
    if (trailLast != null) {
      // Times must strictly increase even when forced, because sent points are later removed by
      // comparing times.
      if (when <= (long) trailLast[2]) return;
      float[] gap = new float[1];
      Location.distanceBetween(trailLast[0], trailLast[1], located.getLatitude(), located.getLongitude(), gap);
      // Example: a fix 3 s after the last point is skipped, and so is one 10 s later but only 20 m
      // away; forced skips both tests.
      if (!forced && (when - (long) trailLast[2] < TRAIL_MIN_MS || gap[0] < TRAIL_MIN_METRES)) return;
    }
    double[] point = new double[] {
      round5(located.getLatitude()),
      round5(located.getLongitude()),
      when,
      Math.round(located.hasAccuracy() ? located.getAccuracy() : 0f)
    };
    // After adding, the oldest points are dropped so no more than 1000 remain.
    trail.add(point);
    trailLast = point;
    while (trail.size() > TRAIL_KEEP) trail.remove(0);
  }

  private static double round5(double value) {
    // Example: 52.3702157 becomes 5237021.57, rounds to 5237022, and comes back as 52.37022.
    return Math.round(value * 100000.0) / 100000.0;
  }

  private void send() {
    if (sending || fix == null) return;
    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    String url = prefs.getString("url", "");
    String key = prefs.getString("key", "");
    // No request and no sentAt update without url or key, so the next fix tries again.
    if (url.isEmpty() || key.isEmpty()) return;

    sending = true;
    soon = false;
    // Set when the send starts, not when it ends, so a slow request still spaces sends by 45 s.
    sentAt = System.currentTimeMillis();
    // Snapshots are taken on the main thread, because the live list keeps changing while the
    // background task builds the body.
    List<double[]> trailCopy = new ArrayList<>(trail);
    Location located = fix;
    String routeId = prefs.getString("routeId", "");
    String routeDate = prefs.getString("routeDate", "");

    network.execute(() -> {
      int status = 0;
      HttpURLConnection connection = null;
      try {
        JSONArray points = new JSONArray();
        for (double[] point : trailCopy) {
          // Each point is sent as [lat, lon, time, accuracy] with time and accuracy as whole
          // numbers.
          points.put(new JSONArray().put(point[0]).put(point[1]).put((long) point[2]).put((long) point[3]));
        }
        // Accuracy becomes JSON null when the fix has none.
        JSONObject body = new JSONObject()
          .put("lat", located.getLatitude())
          .put("lon", located.getLongitude())
          .put("accuracy", located.hasAccuracy() ? located.getAccuracy() : JSONObject.NULL)
          .put("routeId", routeId)
          .put("routeDate", routeDate)
          .put("trail", points)
          .put("now", System.currentTimeMillis());

        connection = (HttpURLConnection) new URL(url + "/driver/location").openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("content-type", "application/json");
        // The operator key from the plugin's start call goes in this header.
        connection.setRequestProperty("x-operator-key", key);
        try (OutputStream stream = connection.getOutputStream()) {
          stream.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Any exception before this leaves status at 0, which falls into the retry branch below.
        status = connection.getResponseCode();
      } catch (Exception ignored) {
        // Netwerk weg: het kaartspoor blijft bewaard en wordt opnieuw geprobeerd.
      } finally {
        if (connection != null) connection.disconnect();
      }
      int finalStatus = status;
      // Handled on the main thread, so sending, trail and sentAt are only changed there.
      handler.post(() -> {
        Log.i("RitLocatie", "verstuurd: " + finalStatus + ", " + trailCopy.size() + " punten");
        sending = false;
        if (finalStatus >= 200 && finalStatus < 300) {
          // Points up to the last sent time are removed, while points added during the request
          // have later times and stay; an empty snapshot gives Long.MIN_VALUE and removes nothing.
          long lastSent = trailCopy.isEmpty() ? Long.MIN_VALUE : (long) trailCopy.get(trailCopy.size() - 1)[2];
          trail.removeIf((point) -> (long) point[2] <= lastSent);
        } else if (finalStatus == 409 || finalStatus == 401 || finalStatus == 403) {
          // Deze antwoorden beëindigen de rit.
          finish();
        } else {
          // Any other result, including status 0, backdates sentAt so the next send is due in 10
          // s: sentAt = now − 45000 + 10000 = now − 35000.
          sentAt = System.currentTimeMillis() - SEND_MS + RETRY_MS;
        }
      });
    });
  }

  private void finish() {
    // Clearing the route ends it for the plugin's status and makes any sticky restart finish at
    // once.
    getSharedPreferences(PREFS, MODE_PRIVATE).edit().clear().apply();
    if (client != null && callback != null) client.removeLocationUpdates(callback);
    callback = null;
    trail.clear();
    trailLast = null;
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  /**
   * Nothing is stopped here, so the service keeps reporting after the app's task is swiped away.
   */
  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // De rit loopt door als de app weggeveegd wordt.
    Log.i("RitLocatie", "app weggeveegd, dienst loopt door");
  }

  @Override
  public void onDestroy() {
    // Unlike finish, this leaves the stored route in place, so a sticky restart can resume it.
    if (client != null && callback != null) client.removeLocationUpdates(callback);
    // No new uploads are accepted once the service is destroyed.
    network.shutdown();
    super.onDestroy();
  }
}
