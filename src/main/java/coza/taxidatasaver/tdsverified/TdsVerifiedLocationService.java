/*
 * Runs a foreground service that keeps a clock-in session alive by sending the device's position
 * to a web API while the user is clocked in. A start intent supplies the API address, credentials,
 * session type and vehicle ID; these are checked, saved to private preferences with the password
 * encrypted by a Keystore key, and then used for high-accuracy location updates plus a 30-second
 * heartbeat. Each fix passes a 45-second freshness check and is then posted as JSON on its own
 * thread. A sticky restart with no intent rebuilds the session from preferences, and a stop intent
 * clears it and shows a clocked-out notice.
 */
package coza.taxidatasaver.tdsverified;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public class TdsVerifiedLocationService extends Service {
    /**
     * These actions are matched in onStartCommand; an intent with any other action, or a null
     * intent, falls through to restoring the saved session.
     */
    public static final String ACTION_START = "coza.taxidatasaver.tdsverified.START_LOCATION";
    public static final String ACTION_STOP = "coza.taxidatasaver.tdsverified.STOP_LOCATION";

    public static final String EXTRA_API_URL = "apiUrl";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_PASSWORD = "password";
    public static final String EXTRA_SESSION_TYPE = "sessionType";
    public static final String EXTRA_VEHICLE_ID = "vehicleId";

    private static final String TAG = "TdsVerifiedLocation";
    private static final String CHANNEL_ID = "tds_verified_live_location";
    /**
     * The ongoing notification and the clocked-out notice use separate IDs, so removing the
     * foreground notification on stop does not remove the notice posted just after it.
     */
    private static final int NOTIFICATION_ID = 7401;
    private static final int CLOCKED_OUT_NOTIFICATION_ID = 7402;
    private static final long LOCATION_INTERVAL_MS = 10000;
    private static final long LOCATION_FASTEST_INTERVAL_MS = 5000;
    private static final long HEARTBEAT_INTERVAL_MS = 30000;
    /**
     * A stored fix up to 45 s old can still be resent. Because this is longer than the 30 s
     * heartbeat, a fix kept from just before one heartbeat can still go out on the next one.
     */
    private static final long MAX_LOCATION_AGE_MS = 45000;

    private static final String PREFS_NAME = "tds_verified_location_session";
    private static final String PREF_API_URL = "apiUrl";
    private static final String PREF_EMAIL = "email";
    private static final String PREF_PASSWORD = "password";
    private static final String PREF_SESSION_TYPE = "sessionType";
    private static final String PREF_VEHICLE_ID = "vehicleId";
    private static final String PREF_ACTIVE = "active";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String PASSWORD_KEY_ALIAS = "tds_verified_session_password";
    /**
     * GCM with no padding must match the block mode and padding set on the Keystore key in
     * getPasswordKey, or cipher init fails.
     */
    private static final String PASSWORD_CIPHER = "AES/GCM/NoPadding";

    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    private Handler heartbeatHandler;
    private Runnable heartbeatRunnable;
    private String apiUrl;
    private String email;
    private String password;
    private String sessionType;
    private PowerManager.WakeLock wakeLock;
    /**
     * A vehicleId of 0 means no vehicle. It passes validation only for Marshal sessions.
     */
    private int vehicleId;
    /**
     * Set when a stop request arrives, so that location callbacks or heartbeat results already
     * queued on the main looper stop uploading once sendLocation sees the flag.
     */
    private boolean stopping;
    /**
     * The last fix that passed the freshness check. The heartbeat resends it when a
     * current-location request gives nothing.
     */
    private Location lastLocation;

    @Override
    public void onCreate() {
        // The notification channel has to exist before startForeground posts into it, so the order
        // here matters. The location client and handler are created only after entering the
        // foreground; if startup throws before then, they stay null and startTracking stops the
        // service.
        super.onCreate();

        try {
            createNotificationChannel();
            startForegroundLocationTracking();
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            heartbeatHandler = new Handler(Looper.getMainLooper());
            Log.d(TAG, "Foreground location service started successfully");
        } catch (Exception error) {
            Log.e(TAG, "Foreground service startup failed", error);
            stopForeground(true);
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand action: " + (intent == null ? "null" : intent.getAction()));

        // Stopping wipes both the saved preferences and the in-memory fields, then posts the
        // auto-cancel clocked-out notice before the service ends. NOT_STICKY keeps the system from
        // restarting the service.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            Log.d(TAG, "Stopping live location tracking");
            stopping = true;
            clearSession();
            clearSessionDetails();
            stopTracking();
            stopForeground(true);
            showClockedOutNotification();
            stopSelf();
            return START_NOT_STICKY;
        }

        if (intent != null && ACTION_START.equals(intent.getAction())) {
            apiUrl = intent.getStringExtra(EXTRA_API_URL);
            email = intent.getStringExtra(EXTRA_EMAIL);
            password = intent.getStringExtra(EXTRA_PASSWORD);
            sessionType = intent.getStringExtra(EXTRA_SESSION_TYPE);

            // A missing or blank session type defaults to "Vehicle", which then requires a
            // positive vehicle ID.
            if (sessionType == null || sessionType.trim().isEmpty()) {
                sessionType = "Vehicle";
            }

            vehicleId = intent.getIntExtra(EXTRA_VEHICLE_ID, 0);
            stopping = false;

            // A rejected start clears any earlier saved session, so a later sticky restart cannot
            // quietly resume old credentials.
            if (!hasValidSessionDetails()) {
                Log.e(TAG, "Invalid tracking details. Session type: " + sessionType + ", vehicle ID: " + vehicleId);
                clearSession();
                stopTracking();
                stopForeground(true);
                stopSelf();
                return START_NOT_STICKY;
            }

            try {
                // The session is saved before tracking starts. START_STICKY lets the system
                // recreate the service with a null intent, which then reaches restoreSession
                // below.
                saveSession();
                startTracking();
                Log.d(TAG, "Tracking started for session type: " + sessionType + ", vehicle ID: " + vehicleId);
                return START_STICKY;
            } catch (Exception error) {
                Log.e(TAG, "Unable to start location tracking", error);
                clearSession();
                stopTracking();
                stopForeground(true);
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        // Reached for a null intent after a sticky restart, or for any unknown action. It resumes
        // only if the saved flag is set and the restored details still validate.
        if (restoreSession()) {
            try {
                stopping = false;
                startTracking();
                Log.d(TAG, "Restored tracking for session type: " + sessionType + ", vehicle ID: " + vehicleId);
                return START_STICKY;
            } catch (Exception error) {
                Log.e(TAG, "Unable to restore location tracking", error);
                stopTracking();
                stopForeground(true);
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        // With neither a start request nor a saved session, the service leaves the foreground and
        // stops.
        Log.w(TAG, "No valid location session was available");
        stopTracking();
        stopForeground(true);
        stopSelf();
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // This releases the location callback, the heartbeat and the wake lock. Saved preferences
        // are kept, so a later restart can restore the session.
        stopTracking();
        super.onDestroy();
    }

    private boolean hasValidSessionDetails() {
        // The comparison ignores case and is false for a null type. For example, "marshal" with
        // vehicleId 0 is valid, while "Vehicle" with vehicleId 0 is not. A value made only of
        // spaces counts as empty.
        boolean isMarshal = "Marshal".equalsIgnoreCase(sessionType);

        // Marshal sessions are not tied to a vehicle
        return apiUrl != null
                && !apiUrl.trim().isEmpty()
                && email != null
                && !email.trim().isEmpty()
                && password != null
                && !password.trim().isEmpty()
                && (isMarshal || vehicleId > 0);
    }

    private void startTracking() {
        // The permission is checked first because requestLocationUpdates needs it. Without fine
        // location, the service stops instead of tracking.
        int permissionState = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
        );

        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "ACCESS_FINE_LOCATION permission is missing");
            stopForeground(true);
            stopSelf();
            return;
        }

        if (fusedLocationClient == null) {
            Log.e(TAG, "FusedLocationProviderClient is unavailable");
            stopForeground(true);
            stopSelf();
            return;
        }

        // Clearing any earlier callback, heartbeat and wake lock first means a repeated start
        // request replaces the running tracking rather than adding a second copy.
        stopTracking();
        acquireWakeLock();

        // Asks for a fix about every 10 s, no more often than every 5 s, with no batching delay,
        // and only after at least 5 m of movement.
        LocationRequest locationRequest = new LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY,
                LOCATION_INTERVAL_MS
        )
                .setMinUpdateIntervalMillis(LOCATION_FASTEST_INTERVAL_MS)
                .setMaxUpdateDelayMillis(0)
                .setMinUpdateDistanceMeters(5)
                .build();

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }

                // Every location in a batch is sent, each through the freshness check.
                // getLastLocation is used only when the batch list is null or empty.
                if (locationResult.getLocations() != null
                        && !locationResult.getLocations().isEmpty()) {
                    for (Location location : locationResult.getLocations()) {
                        if (location != null) {
                            Log.d(TAG, "GPS received: " + location.getLatitude() + ", " + location.getLongitude());
                            sendFreshLocation(location);
                        }
                    }

                    return;
                }

                Location location = locationResult.getLastLocation();

                if (location != null) {
                    sendFreshLocation(location);
                }
            }
        };

        try {
            // Registration may fail asynchronously after this call returns. The failure listener
            // then tears down tracking, while a synchronous throw is handled by the catch below.
            fusedLocationClient
                    .requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
                    .addOnSuccessListener(unused -> Log.d(TAG, "Location update request registered successfully"))
                    .addOnFailureListener(error -> {
                        Log.e(TAG, "Location update registration failed", error);
                        stopTracking();
                        stopForeground(true);
                        stopSelf();
                    });
            startHeartbeat();
        } catch (Exception error) {
            Log.e(TAG, "Unable to request location updates", error);
            stopTracking();
            stopForeground(true);
            stopSelf();
        }
    }

    private void stopTracking() {
        stopHeartbeat();

        if (fusedLocationClient != null && locationCallback != null) {
            try {
                fusedLocationClient.removeLocationUpdates(locationCallback);
            } catch (Exception error) {
                Log.e(TAG, "Unable to remove location updates", error);
            }

            locationCallback = null;
        }

        releaseWakeLock();
    }

    /**
     * The heartbeat runs on the main-looper handler. It is posted once immediately and then
     * reposts itself every 30 s. Each run starts a current-location request without waiting for
     * its result, so the interval does not depend on how long the fix takes.
     */
    private void startHeartbeat() {
        stopHeartbeat();

        heartbeatRunnable = () -> {
            // Permission can be revoked while the service runs, so each heartbeat checks it again
            // and shuts tracking down if it is gone.
            int permissionState = ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
            );

            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "Location permission was removed while tracking");
                stopTracking();
                stopForeground(true);
                stopSelf();
                return;
            }

            try {
                CancellationTokenSource tokenSource = new CancellationTokenSource();

                fusedLocationClient
                        .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, tokenSource.getToken())
                        .addOnSuccessListener(location -> {
                            if (location != null) {
                                sendFreshLocation(location);
                            } else {
                                // Falling back to the last fresh fix keeps updates going while the
                                // device is still, since the 5 m distance filter then gives no
                                // callbacks. A fix older than 45 s is not resent.
                                sendRecentLastLocation();
                            }
                        })
                        .addOnFailureListener(error -> {
                            Log.e(TAG, "Unable to get current location", error);
                            sendRecentLastLocation();
                        });
            } catch (Exception error) {
                Log.e(TAG, "Heartbeat location request failed", error);
                sendRecentLastLocation();
            }

            // Reschedule itself until stopHeartbeat clears the runnable
            if (heartbeatHandler != null && heartbeatRunnable != null) {
                heartbeatHandler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL_MS);
            }
        };

        if (heartbeatHandler != null) {
            heartbeatHandler.post(heartbeatRunnable);
        }
    }

    /**
     * Setting the field to null also stops a run that is already in progress, because the
     * reschedule check at the end of the runnable sees null and does not repost.
     */
    private void stopHeartbeat() {
        if (heartbeatHandler != null && heartbeatRunnable != null) {
            heartbeatHandler.removeCallbacks(heartbeatRunnable);
        }

        heartbeatRunnable = null;
    }

    /**
     * This is the only place lastLocation is updated, so a stale fix can never become the
     * heartbeat fallback.
     */
    private void sendFreshLocation(@Nullable Location location) {
        if (location == null || !isLocationFresh(location)) {
            return;
        }

        lastLocation = location;
        sendLocation(location);
    }

    private void sendRecentLastLocation() {
        if (lastLocation == null || !isLocationFresh(lastLocation)) {
            return;
        }

        sendLocation(lastLocation);
    }

    /**
     * Age is measured on the elapsed-realtime clock, which is not affected by wall-clock changes.
     * Example: a fix stamped 100,000,000,000 ns gives 100,000 ms. If now is 130,000 ms, the age is
     * 30,000 ms and the fix is fresh; at 150,000 ms the age is 50,000 ms and the fix is dropped. A
     * negative age counts as zero.
     */
    private boolean isLocationFresh(@Nullable Location location) {
        if (location == null) {
            return false;
        }

        long locationTimeMs = 0L;

        if (location.getElapsedRealtimeNanos() > 0) {
            locationTimeMs = location.getElapsedRealtimeNanos() / 1000000L;
        }

        // Locations without an elapsed-realtime timestamp are treated as fresh
        if (locationTimeMs <= 0L) {
            return true;
        }

        long ageMs = SystemClock.elapsedRealtime() - locationTimeMs;

        if (ageMs < 0L) {
            ageMs = 0L;
        }

        return ageMs <= MAX_LOCATION_AGE_MS;
    }

    private void sendLocation(@Nullable Location location) {
        // Validation and the stopping flag are checked on the calling thread before anything is
        // uploaded, so nothing is posted after a stop or with incomplete details.
        if (!hasValidSessionDetails() || stopping || location == null) {
            return;
        }

        // The upload thread works on this fix's own copy of the session
        String apiUrl = this.apiUrl;
        String email = this.email;
        String password = this.password;
        String sessionType = this.sessionType;
        int vehicleId = this.vehicleId;

        // Each fix gets its own thread with no queue or ordering, so two uploads close together
        // may reach the server in either order.
        new Thread(() -> {
            HttpURLConnection connection = null;

            try {
                boolean isMarshal = "Marshal".equalsIgnoreCase(sessionType);
                String endpoint = isMarshal
                        ? "TDSVerify/UpdateMarshalClockLocation"
                        : "TDSVerify/UpdateClockInLocation";

                // A separator is added only when the base does not already end with "/". For
                // example, "base" and "base/" both give "base/TDSVerify/UpdateClockInLocation" for
                // a vehicle session.
                String requestUrl = apiUrl.endsWith("/")
                        ? apiUrl + endpoint
                        : apiUrl + "/" + endpoint;

                Log.d(TAG, "Sending location to: " + requestUrl);

                JSONObject payload = new JSONObject();
                payload.put("Email", email);
                payload.put("Password", password);

                if (!isMarshal) {
                    payload.put("VehicleID", vehicleId);
                }

                payload.put("Latitude", location.getLatitude());
                payload.put("Longitude", location.getLongitude());
                // Heading and accuracy are sent as JSON null when the fix lacks them, rather than
                // being left out.
                payload.put("Heading", location.hasBearing() ? location.getBearing() : JSONObject.NULL);
                payload.put("AccuracyMetres", location.hasAccuracy() ? location.getAccuracy() : JSONObject.NULL);

                // Speed is reported in m/s; convert to km/h
                payload.put(
                        "SpeedKmh",
                        location.hasSpeed() ? location.getSpeed() * 3.6 : JSONObject.NULL
                );

                // This is the wall-clock time of sending, in epoch milliseconds, not the time the
                // fix was recorded.
                payload.put("RecordedAt", System.currentTimeMillis());

                byte[] requestBytes = payload.toString().getBytes(StandardCharsets.UTF_8);

                connection = (HttpURLConnection) new URL(requestUrl).openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("Accept", "application/json");
                // Fixed-length mode needs the exact byte count. It uses the UTF-8 byte array
                // length, not the string length, so non-ASCII credentials are counted correctly.
                connection.setFixedLengthStreamingMode(requestBytes.length);

                try (OutputStream output = connection.getOutputStream()) {
                    output.write(requestBytes);
                }

                // Reading the response code completes the request. The code is only logged, and
                // failed or non-success responses are not retried.
                int responseCode = connection.getResponseCode();
                Log.d(TAG, "Location update response code: " + responseCode);
            } catch (Exception error) {
                Log.e(TAG, "Unable to send location update", error);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    private void startForegroundLocationTracking() {
        Notification notification = buildNotification();

        // From Android Q on, the location service type is passed so the foreground service is
        // allowed location access. Older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                    NOTIFICATION_ID,
                    notification,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            );
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private void acquireWakeLock() {
        try {
            // If a lock is already held, the method returns early, so repeated starts do not
            // create extra locks.
            if (wakeLock != null && wakeLock.isHeld()) {
                return;
            }

            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

            if (powerManager == null) {
                return;
            }

            wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "TDSVerified:LiveLocation"
            );

            // Without reference counting, one release frees the lock however many times acquire
            // ran. The lock is held with no timeout until releaseWakeLock runs.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        } catch (Exception error) {
            Log.e(TAG, "Unable to acquire wake lock", error);
        }
    }

    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception error) {
            Log.e(TAG, "Unable to release wake lock", error);
        } finally {
            // The field is cleared even if release throws, so the next acquire always creates a
            // fresh lock.
            wakeLock = null;
        }
    }

    private void saveSession() {
        SharedPreferences preferences = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
        );

        // apply writes in the background. The active flag is what restoreSession checks before
        // reading the other keys.
        preferences.edit()
                .putBoolean(PREF_ACTIVE, true)
                .putString(PREF_API_URL, apiUrl)
                .putString(PREF_EMAIL, email)
                .putString(PREF_PASSWORD, encryptPassword(password))
                .putString(PREF_SESSION_TYPE, sessionType == null ? "Vehicle" : sessionType)
                .putInt(PREF_VEHICLE_ID, vehicleId)
                .apply();
    }

    private boolean restoreSession() {
        SharedPreferences preferences = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
        );

        if (!preferences.getBoolean(PREF_ACTIVE, false)) {
            return false;
        }

        apiUrl = preferences.getString(PREF_API_URL, "");
        email = preferences.getString(PREF_EMAIL, "");
        // A missing or undecryptable password becomes an empty string, which makes
        // hasValidSessionDetails false, so restoring fails instead of sending empty credentials.
        password = decryptPassword(preferences.getString(PREF_PASSWORD, ""));
        sessionType = preferences.getString(PREF_SESSION_TYPE, "Vehicle");
        vehicleId = preferences.getInt(PREF_VEHICLE_ID, 0);

        return hasValidSessionDetails();
    }

    // The password is kept encrypted with a key that stays in the Android Keystore
    @Nullable
    private String encryptPassword(String value) {
        try {
            Cipher cipher = Cipher.getInstance(PASSWORD_CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, getPasswordKey());
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));

            // Stored as Base64 IV, a colon, then Base64 ciphertext with its tag. No IV is passed
            // to init, so the provider generates a new one for each encryption, and getIV
            // retrieves it for storage.
            return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                    + ":" + Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception error) {
            Log.e(TAG, "Unable to encrypt the session password", error);
            return null;
        }
    }

    private String decryptPassword(String value) {
        try {
            // The limit of 2 splits only at the first colon. Input with no colon, such as the
            // empty default, throws on the second part and is caught, returning "".
            String[] parts = value.split(":", 2);
            Cipher cipher = Cipher.getInstance(PASSWORD_CIPHER);
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    getPasswordKey(),
                    new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP))
            );

            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception error) {
            Log.e(TAG, "Unable to decrypt the session password", error);
            return "";
        }
    }

    /**
     * load(null) opens the Android Keystore. The first call generates an AES key under the alias,
     * and later calls reuse it, so passwords saved earlier can still be decrypted.
     */
    private SecretKey getPasswordKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        keyStore.load(null);

        if (keyStore.containsAlias(PASSWORD_KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(PASSWORD_KEY_ALIAS, null);
        }

        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
        keyGenerator.init(new KeyGenParameterSpec.Builder(
                PASSWORD_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());

        return keyGenerator.generateKey();
    }

    /**
     * This removes every key in this preferences file, including the active flag, so no later
     * restart can restore the session.
     */
    private void clearSession() {
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply();
    }

    /**
     * This is separate from clearSession: it clears the in-memory copy, including the fallback
     * fix. It runs only on stop, after which sendLocation rejects the null details.
     */
    private void clearSessionDetails() {
        apiUrl = null;
        email = null;
        password = null;
        sessionType = null;
        vehicleId = 0;
        lastLocation = null;
    }

    private Notification buildNotification() {
        // Ongoing, so the user cannot swipe it away while the foreground service runs.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("TDS Verified")
                .setContentText("Clocked in")
                .setSmallIcon(R.drawable.ic_location_notification)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    /**
     * Auto-cancel, so the notice disappears when tapped. It is not tied to the service's lifetime.
     */
    private Notification buildClockedOutNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("TDS Verified")
                .setContentText("Clocked Out")
                .setSmallIcon(R.drawable.ic_location_notification)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    private void showClockedOutNotification() {
        try {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager == null) {
                return;
            }

            notificationManager.notify(
                    CLOCKED_OUT_NOTIFICATION_ID,
                    buildClockedOutNotification()
            );
        } catch (Exception error) {
            Log.e(TAG, "Unable to show clocked-out notification", error);
        }
    }

    private void createNotificationChannel() {
        // Channels exist only from Android O on. Low importance matches the low priority set on
        // both notifications for older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "TDS Verified live tracking",
                    NotificationManager.IMPORTANCE_LOW
            );

            channel.setDescription("Shows TDS Verified clock-in status.");

            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
