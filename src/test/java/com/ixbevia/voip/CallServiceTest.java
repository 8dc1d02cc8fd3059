/*
 * Drives CallService through the bridge the page calls and through Robolectric: setIdentity saves
 * the identity, runStartedService runs by hand the service the activity asked to start, and the
 * tests poll CallService's static connection fields until its wake thread reaches the state under
 * test. The saved server preference points the service at a local HTTP server on a free port, or
 * at a port with nothing listening. The last test checks the ringtone player through Robolectric's
 * MediaPlayer shadow.
 */
package com.ixbevia.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.WakeServer;

/** Job 13 (identity and background connection) and the ringtone of job 8. */
@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {

  private MainActivity activity;
  private MainActivity.Bridge bridge;
  /**
   * Every service built by runStartedService, so stop can destroy each one; destroying runs
   * onDestroy, which drops that service's wake connection before the next test.
   */
  private final List<ServiceController<CallService>> services = new ArrayList<>();
  private HttpServer server;

  /**
   * The connection fields are static, so building a new activity or service does not reset them;
   * without zeroing them here, a previous test's lastEventAt or lastError could satisfy an await
   * at once.
   */
  @Before public void start() {
    CallService.connected = false;
    CallService.lastError = null;
    CallService.lastAttemptAt = CallService.lastEventAt = CallService.connectedSince = 0;
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    bridge = ShellTest.bridge(activity);
  }

  @After public void stop() {
    for (ServiceController<CallService> s : services) s.destroy();
    if (server != null) server.stop(0);
  }

  // Runs the service the way Android would for the last startForegroundService of the activity.
  private CallService runStartedService() {
    Intent last = null;
    // Drains the activity's queue of started services and keeps only the newest intent, so after
    // forceReconnect the service is run with that call's intent rather than the launch one.
    for (Intent i; (i = shadowOf(activity).getNextStartedService()) != null; ) last = i;
    // create then startCommand(0, 1) runs onStartCommand with flags 0 and start id 1, which posts
    // the foreground notification and starts the wake thread.
    ServiceController<CallService> s = Robolectric.buildService(CallService.class, last).create().startCommand(0, 1);
    services.add(s);
    return s.get();
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    // Polls up to 100 times at 100 ms, so a condition has about 10 s to become true before the
    // final assert fails.
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
    assertTrue(condition.getAsBoolean());
  }

  @Test public void setIdentityRegistersWithTheServer() throws Exception {
    // Port 0 lets the system pick a free port, read back below; the trailing slash matters because
    // CallService appends "wake?..." straight onto the saved server.
    server = WakeServer.start(0);
    CallService.prefs(activity).edit()
        .putString("server", "http://127.0.0.1:" + server.getAddress().getPort() + "/").apply();
    bridge.setIdentity("acme", "204", "Ana Díaz");
    assertEquals("204", CallService.prefs(activity).getString("ext", ""));
    CallService svc = runStartedService();
    Notification n = shadowOf(svc).getLastForegroundNotification();
    assertEquals("ready_for_calls", n.getChannelId());
    assertEquals("Ready for calls", n.extras.getString(Notification.EXTRA_TEXT));

    // lastEventAt is only set after a line is read from a 200 response, so this proves the
    // registration was accepted and data arrived, not merely that a socket opened.
    await(() -> CallService.lastEventAt > 0);
    assertEquals("connected", bridge.wakeState());
    JSONObject diag = new JSONObject(bridge.connDiag());
    assertTrue(diag.getBoolean("nativeConnected"));
    assertTrue(diag.getLong("connectedSince") > 0);
    assertEquals("", diag.getString("lastError"));

    // forceReconnect drops the connection and registers again.
    long since = CallService.connectedSince;
    bridge.forceReconnect();
    runStartedService();
    // connectedSince is stamped each time a connection thread gets a 200 answer, so a later value
    // shows a fresh registration after the forced reconnect.
    await(() -> CallService.connectedSince > since);
  }

  @Test public void withoutAnExtensionNothingIsDialled() throws Exception {
    bridge.setIdentity("acme", "", "Ana");
    runStartedService();
    await(() -> CallService.lastError != null);
    // With an empty ext, connectOnce sets lastError and returns before stamping lastAttemptAt, so
    // it keeps the 0 set in start and no request is made.
    assertEquals(0, CallService.lastAttemptAt);
    assertEquals("connecting", bridge.wakeState());
  }

  @Test public void aRefusingServerLeavesItDisconnectedWithTheReason() throws Exception {
    int port;
    // The socket closes when the try block ends, leaving a port that was just free with nothing
    // listening on it, so the dial is refused.
    try (ServerSocket closed = new ServerSocket(0)) { port = closed.getLocalPort(); }
    CallService.prefs(activity).edit().putString("server", "http://127.0.0.1:" + port + "/").apply();
    bridge.setIdentity("acme", "204", "Ana");
    runStartedService();
    await(() -> CallService.lastError != null);
    assertTrue(CallService.lastAttemptAt > 0);
    assertFalse(CallService.connected);
    // The caught exception's text follows "Connection failed: ", and a refused connect names the
    // refusal there; the message also serves as the assert's failure text.
    assertTrue(CallService.lastError, CallService.lastError.contains("refused"));
  }

  @Test public void anIncomingCallRingsUntilItIsDeclined() {
    // Gives the shadow a 3000 ms duration for the default ringtone source; a null uri makes
    // startRinging choose that default, so its data source matches this entry.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Settings.System.DEFAULT_RINGTONE_URI),
        new ShadowMediaPlayer.MediaInfo(3000, 0));
    List<MediaPlayer> players = new ArrayList<>();
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    bridge.onIncomingCall("Ana", false, null);
    // The second call reaches startRinging while ringer is still set and returns early, so only
    // one player is ever created.
    bridge.onIncomingCall("Ana", false, null);
    assertEquals(1, players.size());
    assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
    assertTrue(players.get(0).isLooping());

    activity.onNewIntent(new Intent(activity, MainActivity.class).putExtra("call_action", "decline"));
    // Declining ends in stopRinging, which stops and releases the player; the shadow reports a
    // released player as END.
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
  }
}
