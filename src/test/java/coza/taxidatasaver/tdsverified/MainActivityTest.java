/*
 * Starts MainActivity under Robolectric and calls the TdsVerifiedLocation plugin through its
 * bridge the way the web page does, keeping each call's result or rejection message. Permission
 * prompts are answered by granting them in the shadow application and handing the results back to
 * the activity as Android would, so the plugin's permission callbacks run. The tests cover the
 * order of the permission requests, the extras and checks on the start call, and how stop clears
 * the saved session and sends the stop action. The static call and session helpers are also used
 * by the service test.
 */
package coza.taxidatasaver.tdsverified;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The app's start, and the plugin's calls as the web page makes them through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One message covers a blank password, a missing vehicle and vehicle 0, so each of those cases
     * is compared against this text.
     */
    static final String INCOMPLETE = "Clock-in location tracking could not start because the session details are incomplete.";

    private MainActivity activity;
    private ShadowActivity shadowActivity;
    /**
     * Exactly one of result and error is set once a call finishes; both stay null while the plugin
     * still waits for a permission answer.
     */
    private JSObject result;
    private String error;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowActivity = shadowOf(activity);
    }

    /** Calls a plugin method the way the web page does, keeping the outcome. */
    static void call(MainActivity activity, String method, JSObject data, PluginCall.Callback callback) {
        // The name must match the plugin's @CapacitorPlugin name, or the call is rejected with a
        // "not registered" message instead of reaching the plugin.
        activity.getBridge().callPluginMethod("TdsVerifiedLocation", method, new PluginCall(data, callback));
    }

    private void call(String method, JSObject data) {
        // Cleared first so that an outcome left from an earlier call cannot satisfy the next
        // assertion.
        result = null;
        error = null;
        call(activity, method, data, (value, message) -> {
            result = value;
            error = message;
        });
    }

    /**
     * vehicleId goes in through putOpt, so null leaves the key out and the plugin sees no vehicle
     * at all. The service test overwrites apiUrl with its own listener's address.
     */
    static JSObject session(String sessionType, Integer vehicleId) throws Exception {
        JSObject data = new JSObject();
        data.put("apiUrl", "http://127.0.0.1:1/api");
        data.put("email", "driver@example.com");
        data.put("password", "secret");
        data.put("sessionType", sessionType);
        data.putOpt("vehicleId", vehicleId);
        return data;
    }

    /** Answers the last permission request the way Android does, granting what is listed. */
    private void answer(String... granted) {
        shadowOf(activity.getApplication()).grantPermissions(granted);
        String[] asked = shadowActivity.getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            // Each asked permission is reported as it now stands, so any permission left out of
            // granted comes back denied; for example, answer() with nothing yields
            // {PERMISSION_DENIED} for {ACCESS_FINE_LOCATION}.
            results[i] = activity.checkSelfPermission(asked[i]);
        }
        // The activity turns this result into onRequestPermissionsResult, which the bridge uses to
        // run the plugin's permission callback.
        shadowActivity.receiveResult(shadowActivity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    @Test
    public void startRegistersThePluginBeforeTheBridgeIsMade() {
        // The plugin must be registered before super.onCreate, because BridgeActivity makes the
        // Bridge in onCreate from the plugins registered so far; a later registration would leave
        // getPlugin returning null.
        assertTrue(activity.getBridge().getPlugin("TdsVerifiedLocation") instanceof TdsVerifiedLocationPlugin);
    }

    @Test
    public void ensurePermissionsAsksLocationThenNotifications() throws Exception {
        call("ensurePermissions", new JSObject());
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION}, shadowActivity.getLastRequestedPermission().requestedPermissions);

        // Granting location makes the plugin ask for notifications next, and the call stays open,
        // so result is still null.
        answer(ACCESS_FINE_LOCATION);
        assertArrayEquals(new String[] {POST_NOTIFICATIONS}, shadowActivity.getLastRequestedPermission().requestedPermissions);
        assertNull(result);

        answer(POST_NOTIFICATIONS);
        assertTrue(result.getBoolean("granted"));
    }

    @Test
    public void ensurePermissionsRejectsEachDenialAndSkipsWhatIsGranted() {
        call("ensurePermissions", new JSObject());
        // Granting nothing rejects at once; the last request is still location-only, so no
        // notification request follows a denial.
        answer();
        assertEquals("Unable to clock in because precise location permission was not allowed.", error);
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION}, shadowActivity.getLastRequestedPermission().requestedPermissions);

        // With location already granted, the plugin skips straight to asking for notifications.
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        call("ensurePermissions", new JSObject());
        assertArrayEquals(new String[] {POST_NOTIFICATIONS}, shadowActivity.getLastRequestedPermission().requestedPermissions);
        answer();
        assertEquals("Unable to clock in because live tracking needs notification permission while you are clocked in.", error);

        shadowOf(activity.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        ShadowActivity.PermissionsRequest lastRequest = shadowActivity.getLastRequestedPermission();
        call("ensurePermissions", new JSObject());
        assertTrue(result.optBoolean("granted"));
        // With both granted, the call resolves without a new request, so the last request is still
        // the same object.
        assertSame(lastRequest, shadowActivity.getLastRequestedPermission());
    }

    @Test
    public void startRunsTheServiceWithTheSession() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        // Only fine location is granted here, and start still succeeds.
        call("start", session("Vehicle", 7));

        assertTrue(result.getBoolean("started"));
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(TdsVerifiedLocationService.class.getName(), intent.getComponent().getClassName());
        assertEquals(TdsVerifiedLocationService.ACTION_START, intent.getAction());
        assertEquals("http://127.0.0.1:1/api", intent.getStringExtra("apiUrl"));
        assertEquals("driver@example.com", intent.getStringExtra("email"));
        assertEquals("secret", intent.getStringExtra("password"));
        assertEquals("Vehicle", intent.getStringExtra("sessionType"));
        assertEquals(7, intent.getIntExtra("vehicleId", -1));
    }

    @Test
    public void startSendsAMarshalWithoutVehicleAsZero() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        call("start", session("marshal", null));

        Intent intent = shadowOf(activity).getNextStartedService();
        // The lowercase "marshal" is sent as "Marshal".
        assertEquals("Marshal", intent.getStringExtra("sessionType"));
        // The default -1 would show a missing extra, so 0 means the plugin wrote the missing
        // vehicle as 0.
        assertEquals(0, intent.getIntExtra("vehicleId", -1));
    }

    @Test
    public void startRejectsIncompleteDetailsAndMissingPermission() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        JSObject blankPassword = session("Vehicle", 7);
        blankPassword.put("password", "  ");
        // A password of only spaces counts as blank, and a Vehicle session with no vehicle or with
        // vehicle 0 is rejected.
        for (JSObject data : new JSObject[] {blankPassword, session("Vehicle", null), session("Vehicle", 0)}) {
            call("start", data);
            assertEquals(INCOMPLETE, error);
        }

        // The details are valid here, so this rejection comes from the permission check alone, and
        // no service is started.
        shadowOf(activity.getApplication()).denyPermissions(ACCESS_FINE_LOCATION);
        call("start", session("Vehicle", 7));
        assertEquals("Please allow precise location before clocking in.", error);
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void stopClearsTheSessionAndStopsTheService() {
        // commit writes synchronously, so the flag is stored before stop runs; the file name must
        // be the one the plugin and service use.
        activity.getSharedPreferences("tds_verified_location_session", Context.MODE_PRIVATE)
                .edit().putBoolean("active", true).commit();

        call("stop", new JSObject());

        assertTrue(result.optBoolean("stopped"));
        // Stop removes every key, not just the active flag.
        assertTrue(activity.getSharedPreferences("tds_verified_location_session", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(TdsVerifiedLocationService.ACTION_STOP, shadowOf(activity).getNextStartedService().getAction());
    }
}
