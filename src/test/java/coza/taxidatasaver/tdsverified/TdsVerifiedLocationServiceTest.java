/*
 * Runs TdsVerifiedLocationService under Robolectric with the intent produced by the plugin's start
 * call, while a JDK HttpServer on loopback records the path and body of each request it receives.
 * Simulated GPS fixes and main-looper time drive the service, and the tests read the recorded
 * posts to check the endpoint, the JSON body, which fixes get dropped, the heartbeat, loss of
 * permission, clock-out and restart from the saved session. The server thread writes the posts
 * queue and the test thread reads it, waiting up to a timeout.
 */
package coza.taxidatasaver.tdsverified;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import devicekeystore.AndroidKeyStoreStandIn;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

/** The location service, started as Android starts it; the app's web API is a listener on loopback. */
@RunWith(RobolectricTestRunner.class)
public class TdsVerifiedLocationServiceTest {
    /**
     * Each entry is {path, body}, added on the server's thread; the blocking queue lets nextPost
     * wait for it on the test thread.
     */
    private final BlockingQueue<String[]> posts = new LinkedBlockingQueue<>();
    private HttpServer api;
    private MainActivity activity;
    private ShadowLocationManager locations;
    private SharedPreferences session;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStandIn.install();
        // Port 0 lets the system pick a free port, which clockIn reads back to build apiUrl.
        api = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        api.createContext("/", exchange -> {
            posts.add(new String[] {exchange.getRequestURI().getPath(), new String(exchange.getRequestBody().readAllBytes(), UTF_8)});
            // A length of -1 sends 200 with no body, and closing the exchange completes the
            // service's request.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        api.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Granted before any clock-in, because the plugin's start rejects a call without fine
        // location.
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        locations = shadowOf(activity.getSystemService(LocationManager.class));
        session = activity.getSharedPreferences("tds_verified_location_session", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // stop(0) closes the listener at once, without waiting for open exchanges.
        api.stop(0);
    }

    /** Clocks in through the plugin, then starts the service with the intent that Android gets. */
    private ServiceController<TdsVerifiedLocationService> clockIn(String path, String sessionType, Integer vehicleId) throws Exception {
        JSObject data = MainActivityTest.session(sessionType, vehicleId);
        // The path decides the prefix: "/api" leads to posts at "/api/TDSVerify/...", while "/"
        // leads to "/TDSVerify/..." with no doubled slash.
        data.put("apiUrl", "http://127.0.0.1:" + api.getAddress().getPort() + path);
        MainActivityTest.call(activity, "start", data, (result, error) -> assertNull(error));
        // Robolectric only records startService, so the service is built here from the intent the
        // plugin sent.
        return start(shadowOf(activity).getNextStartedService());
    }

    private ServiceController<TdsVerifiedLocationService> start(Intent intent) {
        ServiceController<TdsVerifiedLocationService> controller =
                Robolectric.buildService(TdsVerifiedLocationService.class, intent).create().startCommand(0, 1);
        // Runs the main-looper work that create and onStartCommand queued before the test feeds in
        // fixes.
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Location fix(double latitude, long ageMs) {
        Location location = new Location(GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(28.04);
        location.setSpeed(10f);
        location.setBearing(90f);
        location.setAccuracy(4f);
        location.setTime(System.currentTimeMillis());
        // The fix is dated ageMs before now on the elapsed clock; for example, 46_000 makes it 46
        // seconds old.
        location.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() - ageMs) * 1_000_000L);
        return location;
    }

    private void simulate(Location location) {
        locations.simulateLocation(location);
        idle();
    }

    private String[] nextPost() throws InterruptedException {
        // Posts are sent off the main thread, so the wait allows up to 10 seconds; null means
        // nothing arrived.
        String[] post = posts.poll(10, TimeUnit.SECONDS);
        assertTrue("no location update was sent", post != null);
        return post;
    }

    @Test
    public void clockedInServiceSendsEachFreshFix() throws Exception {
        ServiceController<TdsVerifiedLocationService> controller = clockIn("/api", "Vehicle", 7);

        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Clocked in", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_location_notification, notification.getSmallIcon().getResId());
        assertEquals("tds_verified_live_location", notification.getChannelId());
        assertTrue(session.getBoolean("active", false));
        assertEquals(7, session.getInt("vehicleId", 0));
        // The saved password never contains the plain text, yet the posts and the restart test
        // still get "secret" back.
        assertFalse(session.getString("password", "").contains("secret"));

        simulate(fix(-26.2, 0));
        String[] post = nextPost();
        assertEquals("/api/TDSVerify/UpdateClockInLocation", post[0]);
        JSONObject body = new JSONObject(post[1]);
        assertEquals("driver@example.com", body.getString("Email"));
        assertEquals("secret", body.getString("Password"));
        assertEquals(7, body.getInt("VehicleID"));
        assertEquals(-26.2, body.getDouble("Latitude"), 1e-9);
        assertEquals(28.04, body.getDouble("Longitude"), 1e-9);
        assertEquals(90.0, body.getDouble("Heading"), 1e-6);
        assertEquals(4.0, body.getDouble("AccuracyMetres"), 1e-6);
        // The fix's 10 m/s times 3.6 gives 36 km/h.
        assertEquals(36.0, body.getDouble("SpeedKmh"), 1e-4);
        assertTrue(body.getLong("RecordedAt") > 0);
    }

    @Test
    public void marshalFixesGoToTheMarshalEndpointWithoutVehicle() throws Exception {
        clockIn("/", "Marshal", null);

        simulate(fix(-26.3, 0));
        String[] post = nextPost();
        assertEquals("/TDSVerify/UpdateMarshalClockLocation", post[0]);
        // Marshal bodies leave out the VehicleID key entirely rather than sending 0.
        assertFalse(new JSONObject(post[1]).has("VehicleID"));
    }

    @Test
    public void staleFixesAndInvalidDetailsAreNotSent() throws Exception {
        // Advancing the clock by one minute keeps elapsedRealtime above 46 seconds, so the stale
        // fix's time stays positive.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        clockIn("/api", "Vehicle", 7);
        simulate(fix(-1, 46_000));
        simulate(fix(-2, 0));
        // The first post must carry -2, which shows the 46-second-old fix at -1 was never sent.
        assertEquals(-2, new JSONObject(nextPost()[1]).getDouble("Latitude"), 1e-9);

        // With no saved session, the start intent below, which lacks sessionType and vehicleId, is
        // the only source of details.
        session.edit().clear().commit();
        Intent noVehicle = new Intent(activity, TdsVerifiedLocationService.class)
                .setAction(TdsVerifiedLocationService.ACTION_START)
                .putExtra("apiUrl", "http://127.0.0.1:1/api")
                .putExtra("email", "driver@example.com")
                .putExtra("password", "secret");
        ServiceController<TdsVerifiedLocationService> invalid = start(noVehicle);
        // Invalid details make the service stop itself without marking the session active.
        assertTrue(shadowOf(invalid.get()).isStoppedBySelf());
        assertFalse(session.contains("active"));
    }

    @Test
    public void heartbeatSendsTheCurrentFixElseTheLastFreshOne() throws Exception {
        // A last known fix is set before clock-in, so a post arrives right after start with no
        // simulated fix.
        locations.setLastKnownLocation(GPS_PROVIDER, fix(-26.4, 0));
        clockIn("/api", "Vehicle", 7);
        assertEquals(-26.4, new JSONObject(nextPost()[1]).getDouble("Latitude"), 1e-9);

        // With GPS off no current fix comes, so after 30 seconds of looper time the heartbeat
        // resends the last fresh fix, -26.4.
        locations.setProviderEnabled(GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(-26.4, new JSONObject(nextPost()[1]).getDouble("Latitude"), 1e-9);
    }

    @Test
    public void heartbeatStopsTrackingOnceLocationPermissionIsWithdrawn() throws Exception {
        ServiceController<TdsVerifiedLocationService> controller = clockIn("/api", "Vehicle", 7);

        shadowOf(activity.getApplication()).denyPermissions(ACCESS_FINE_LOCATION);
        // The next heartbeat finds the permission gone, stops the service and removes its location
        // listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void stopActionClocksOut() throws Exception {
        ServiceController<TdsVerifiedLocationService> controller = clockIn("/api", "Vehicle", 7);
        simulate(fix(-26.5, 0));
        MainActivityTest.call(activity, "stop", new JSObject(), (result, error) -> {});
        Intent stop = shadowOf(activity).getNextStartedService();

        // The stop intent is delivered by hand to the running service as start 2; START_NOT_STICKY
        // keeps Android from restarting it.
        assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(stop, 0, 2));

        assertTrue(session.getAll().isEmpty());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        // Duration.ZERO means no task is left on the main looper, so the heartbeat is no longer
        // scheduled.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // A separate "Clocked Out" notification remains after the foreground notification is
        // removed.
        Notification clockedOut = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(7402);
        assertEquals("Clocked Out", clockedOut.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void restartTracksTheSavedSessionAgain() throws Exception {
        // The first service is destroyed, and the restart gets a null intent, as Android gives a
        // sticky service it restarts; the saved vehicle and password must be enough to post again.
        clockIn("/api", "Vehicle", 7).destroy();
        ServiceController<TdsVerifiedLocationService> restarted = Robolectric.buildService(TdsVerifiedLocationService.class).create();

        assertEquals(Service.START_STICKY, restarted.get().onStartCommand(null, 0, 1));
        simulate(fix(-26.6, 0));
        String[] post = nextPost();
        assertEquals("/api/TDSVerify/UpdateClockInLocation", post[0]);
        assertEquals(7, new JSONObject(post[1]).getInt("VehicleID"));
        assertEquals("secret", new JSONObject(post[1]).getString("Password"));
    }

    @Test
    public void restartWithoutSavedSessionStops() {
        ServiceController<TdsVerifiedLocationService> restarted = Robolectric.buildService(TdsVerifiedLocationService.class).create();

        // With nothing saved, a null-intent restart returns START_NOT_STICKY and stops the
        // service.
        assertEquals(Service.START_NOT_STICKY, restarted.get().onStartCommand(null, 0, 1));
        assertTrue(shadowOf(restarted.get()).isStoppedBySelf());
    }
}
