/*
 * Tests MainActivity's permission prompts, lock-screen and battery settings, contact import and
 * pick, and text sharing, each driven through the bridge. A ContentProvider registered under the
 * contacts authority answers the activity's queries from two fixed tables, and a WebView shadow
 * records every evaluated script, so a hook sent before the last one can still be checked. Results
 * reach the page as calls to window hooks such as __contactPicked and __contactNone, which the
 * tests compare as full script strings.
 */
package com.ixbevia.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Permissions and lock screen, contacts and sharing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneTest.RecordingWebView.class)
public class PhoneTest {

  /** Keeps every script the WebView was asked to run: the hooks run after a permission result hide the one before. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    /**
     * One entry per evaluateJavascript call, in call order.
     */
    final List<String> scripts = new ArrayList<>();
    @Override @Implementation protected void evaluateJavascript(String js, ValueCallback<String> cb) {
      scripts.add(js);
      // Delegating keeps the base shadow's last-script and last-callback tracking, which the tests
      // read through shadowOf.
      super.evaluateJavascript(js, cb);
    }
  }

  /** The phone's contacts: a phone-number table and an email table, keyed by contact_id. */
  public static class Contacts extends ContentProvider {
    /**
     * The second contact's number is only spaces, so the import test shows such contacts are left
     * out.
     */
    static final List<Map<String, String>> PHONES = List.of(
        Map.of("display_name", "Ana", "data1", "+1 555 0100", "contact_id", "1"),
        Map.of("display_name", "Bo", "data1", "  ", "contact_id", "2"),
        Map.of("display_name", "Cy", "data1", "+1 555 0102", "contact_id", "3"));
    static final List<Map<String, String>> EMAILS = List.of(Map.of("data1", "ana@example.com", "contact_id", "1"));

    /**
     * Serves both tables from one method: the second path segment picks emails or phones, and the
     * contact id comes from the first selection argument, else a third path segment, else there is
     * no filter and every row is returned.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
      List<String> path = uri.getPathSegments();
      // For the phone table URI with "1" appended, the segments are data, phones and 1, so the id
      // is "1" and only the first contact's row is returned.
      String id = args != null ? args[0] : path.size() > 2 ? path.get(2) : null;
      MatrixCursor c = new MatrixCursor(projection);
      for (Map<String, String> row : path.get(1).equals("emails") ? EMAILS : PHONES) {
        // Each requested column is looked up in the row map, so a column the map lacks comes back
        // as null.
        if (id == null || id.equals(row.get("contact_id"))) c.addRow(Arrays.stream(projection).map(row::get).toArray());
      }
      return c;
    }
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  private MainActivity activity;
  private WebView web;
  private MainActivity.Bridge bridge;

  @Before public void launch() {
    // Registering under ContactsContract.AUTHORITY routes the activity's contacts queries to this
    // provider.
    Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = ShellTest.web(activity);
    bridge = ShellTest.bridge(activity);
    // Launch may start activities of its own; clearing them lets getNextStartedActivity return
    // only what each test causes.
    shadowOf(activity).clearNextStartedActivities();
  }

  private String lastJs() { return shadowOf(web).getLastEvaluatedJavascript(); }

  @Test public void permissionsAndLockScreenCalls() {
    bridge.requestCallPermissions();
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    // The call permissions are asked in this order: microphone, camera, Bluetooth connect, then
    // notifications.
    assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(asked.requestedPermissions));
    shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
    bridge.requestCallPermissions();
    // With all four granted, a second request asks for nothing, so the last recorded request is
    // still the first object.
    assertSame("nothing left to ask", asked, shadowOf(activity).getLastRequestedPermission());

    // Robolectric's notification service never grants full-screen intents.
    assertEquals("off", bridge.lockScreenState());
    bridge.enableLockScreenCalls();
    // Turning lock-screen calls on sends the user to the full-screen intent settings page and
    // shows a toast saying what to do there.
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(activity).getNextStartedActivity().getAction());
    assertEquals("Allow full-screen notifications for Orbitline, then come back.", ShadowToast.getTextOfLatestToast());

    bridge.requestBatteryExemption();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());
    shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
    bridge.requestBatteryExemption();
    // Once the app ignores battery optimizations, the exemption request starts no activity.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test public void importContactsSendsNumberedContactsOrNoneOnRefusal() throws Exception {
    bridge.importContacts();
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
    // The denial is fed back through onRequestPermissionsResult with the request's own code, and
    // the page then gets its contactNone hook.
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
    assertTrue(((RecordingWebView) Shadow.extract(web)).scripts.contains("window.__contactNone&&window.__contactNone()"));

    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    bridge.importContacts();
    // Polls up to 100 times, sleeping 50 ms and running the main looper each time, about 5 s in
    // all, until the import hook shows up as the last script.
    for (int i = 0; i < 100 && !lastJs().contains("__hbImportedContacts("); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Only contacts with a non-blank number are sent, as a JSON array of name and tel list that is
    // itself quoted as a JavaScript string; the blank-number contact is skipped.
    assertEquals("window.__hbImportedContacts&&window.__hbImportedContacts(" + JSONObject.quote(
        "[{\"name\":\"Ana\",\"tel\":[\"+1 555 0100\"]},{\"name\":\"Cy\",\"tel\":[\"+1 555 0102\"]}]") + ")", lastJs());
  }

  @Test public void pickContactSendsNamePhoneAndEmailOrNone() throws Exception {
    bridge.pickContact();
    ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
    assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.intent.getData());
    Uri ana = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1");
    // The picked URI is the phone table with id 1 appended, which the provider resolves through
    // its third path segment unless a selection argument is given.
    shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(ana));
    // Name and phone come from the phone table and the email from the email table, matched by
    // contact id.
    String json = new JSONObject().put("name", "Ana").put("phone", "+1 555 0100").put("email", "ana@example.com").toString();
    assertEquals("window.__contactPicked&&window.__contactPicked(" + JSONObject.quote(json) + ")", lastJs());

    bridge.pickContact();
    // A canceled pick with no data sends contactNone.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertEquals("window.__contactNone&&window.__contactNone()", lastJs());
  }

  @Test public void shareTextOpensTheShareSheetOrToasts() {
    bridge.shareText("Invite", "Join me on Orbitline");
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser wraps the send intent, which carries the shared text.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals("Join me on Orbitline", send.getStringExtra(Intent.EXTRA_TEXT));

    // checkActivities(true) makes starting an activity that nothing resolves throw
    // ActivityNotFoundException, and the app answers that with a toast.
    shadowOf(activity.getApplication()).checkActivities(true);
    bridge.shareText("Invite", "Join me on Orbitline");
    assertEquals("Nothing on the phone can share that.", ShadowToast.getTextOfLatestToast());
  }
}
