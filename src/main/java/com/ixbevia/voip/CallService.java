/*
 * Foreground service that keeps this phone registered with the Orbitline server while the app is
 * in the background, and plays the native ringtone for incoming calls. Its connection thread holds
 * one open GET <server>wake request and redials a few seconds after it drops; the static fields
 * below are its state, which the bridge reports to the page through wakeState and connDiag.
 */
package com.ixbevia.voip;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class CallService extends Service {

  static final int NOTIF_READY = 2003;
  // Pause between a dropped or refused connection and the next attempt.
  static final long RETRY_MS = 3000;

  // Connection state, written by the connection thread and read by the bridge.
  static volatile boolean connected = false;
  static volatile String lastError;
  static volatile long lastEventAt, connectedSince, lastAttemptAt;

  private static MediaPlayer ringer;
  // The running connection thread and its open request; reconnect and onDestroy drop both.
  private volatile Thread conn;
  private volatile HttpURLConnection http;

  /**
   * The app's one preferences file: code, ext and name from setIdentity, fsPromptAt, and server,
   * the base URL to register with (empty means MainActivity.HOME).
   */
  static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences("orbitline", Context.MODE_PRIVATE);
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    MainActivity.createChannels(this);
    Intent open = new Intent(this, MainActivity.class);
    open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pi = PendingIntent.getActivity(this, 4, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification n = new Notification.Builder(this, "ready_for_calls")
        .setSmallIcon(android.R.drawable.sym_call_incoming)
        .setContentTitle("Orbitline")
        .setContentText("Ready for calls")
        .setOngoing(true)
        .setContentIntent(pi)
        .build();
    startForeground(NOTIF_READY, n);
    // reconnect drops the current connection, so the new thread dials at once.
    if (intent != null && "reconnect".equals(intent.getAction())) stopConnection();
    if (conn == null) {
      conn = new Thread(this::connectLoop, "orbitline-wake");
      conn.start();
    }
    return START_STICKY;
  }

  @Override public void onDestroy() {
    stopConnection();
    stopRinging();
    super.onDestroy();
  }

  private void stopConnection() {
    Thread t = conn;
    conn = null;
    HttpURLConnection c = http;
    if (c != null) c.disconnect();
    if (t != null) t.interrupt();
    connected = false;
  }

  private void connectLoop() {
    Thread me = Thread.currentThread();
    while (conn == me) {
      connectOnce(me);
      try { Thread.sleep(RETRY_MS); } catch (InterruptedException e) { return; }
    }
  }

  // One registration: opens GET <server>wake?code=&ext=&name= and reads it until it ends. A thread
  // that has been dropped writes no state, so it cannot undo its successor's.
  private void connectOnce(Thread me) {
    SharedPreferences p = prefs(this);
    String ext = p.getString("ext", "");
    if (ext.isEmpty()) { lastError = "No extension saved yet, nothing to register"; return; }
    lastAttemptAt = System.currentTimeMillis();
    String error;
    HttpURLConnection c = null;
    try {
      String server = p.getString("server", "");
      if (server.isEmpty()) server = MainActivity.HOME;
      URL url = new URL(server + "wake?code=" + URLEncoder.encode(p.getString("code", ""), "UTF-8")
          + "&ext=" + URLEncoder.encode(ext, "UTF-8")
          + "&name=" + URLEncoder.encode(p.getString("name", ""), "UTF-8"));
      c = (HttpURLConnection) url.openConnection();
      http = c;
      c.setConnectTimeout(10000);
      c.setReadTimeout(60000);
      int status = c.getResponseCode();
      if (status != 200) {
        error = "Server answered HTTP " + status;
      } else {
        if (conn != me) return;
        connectedSince = System.currentTimeMillis();
        lastError = null;
        connected = true;
        BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
        while (in.readLine() != null) lastEventAt = System.currentTimeMillis();
        error = "Server closed the connection";
      }
    } catch (Exception e) {
      error = "Connection failed: " + e;
    } finally {
      if (c != null) c.disconnect();
    }
    if (conn != me) return;
    connected = false;
    lastError = error;
  }

  /**
   * Loops the ringtone at uri, or the phone's default ringtone when uri is empty, on ringtone
   * audio attributes. A call while it already rings changes nothing.
   */
  static synchronized void startRinging(Context ctx, String uri) {
    if (ringer != null) return;
    MediaPlayer mp = new MediaPlayer();
    try {
      mp.setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
      mp.setDataSource(ctx, uri == null || uri.isEmpty() ? Settings.System.DEFAULT_RINGTONE_URI : Uri.parse(uri));
      mp.setLooping(true);
      mp.prepare();
      mp.start();
      ringer = mp;
    } catch (Exception e) {
      mp.release();
    }
  }

  static synchronized void stopRinging() {
    if (ringer == null) return;
    try { ringer.stop(); } catch (Exception ignored) {}
    ringer.release();
    ringer = null;
  }
}
