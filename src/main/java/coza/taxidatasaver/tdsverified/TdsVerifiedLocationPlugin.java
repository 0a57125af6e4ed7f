/*
 * Bridges JavaScript to a location foreground service through a permission chain, a start request
 * and a stop request. The permission chain asks for precise location first and then, on Android 13
 * and later, for notifications. Each request hands the same open call to a callback, which either
 * rejects or carries on, so every success path ends in one granted:true result. start checks the
 * session options and the location grant itself, then sends a start action with the options as
 * intent extras. stop wipes the preferences file and sends a stop action to the same service
 * class.
 */
package coza.taxidatasaver.tdsverified;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Thin Capacitor bridge to the location foreground service.
 *
 * This plugin only:
 * - asks for permissions,
 * - starts the service with the current session settings,
 * - clears the saved session and stops the service.
 */
@CapacitorPlugin(
    name = "TdsVerifiedLocation",
    permissions = {
        @Permission(alias = "fineLocation", strings = { Manifest.permission.ACCESS_FINE_LOCATION }),
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class TdsVerifiedLocationPlugin extends Plugin {
    // stop clears every key in the preferences file with this name.
    private static final String PREFS_NAME = "tds_verified_location_session";

    @PluginMethod
    public void ensurePermissions(PluginCall call) {
        // When a prompt is issued, the call stays open and continues in locationPermissionResult,
        // so the method returns without resolving.
        if (getPermissionState("fineLocation") != PermissionState.GRANTED) {
            requestPermissionForAlias("fineLocation", call, "locationPermissionResult");
            return;
        }

        // Notifications are a runtime permission only from Android 13 (TIRAMISU), so older
        // versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "notificationPermissionResult");
            return;
        }

        resolvePermissionResult(call);
    }

    // Capacitor runs this with the original call after the location prompt. A denial rejects;
    // otherwise the notification step repeats exactly as in ensurePermissions.
    @PermissionCallback
    private void locationPermissionResult(PluginCall call) {
        if (getPermissionState("fineLocation") != PermissionState.GRANTED) {
            call.reject("Unable to clock in because precise location permission was not allowed.");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "notificationPermissionResult");
            return;
        }

        resolvePermissionResult(call);
    }

    @PermissionCallback
    private void notificationPermissionResult(PluginCall call) {
        // The version check keeps the rejection to Android 13 and later, where the prompt can
        // actually be refused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            getPermissionState("notifications") != PermissionState.GRANTED) {
            call.reject("Unable to clock in because live tracking needs notification permission while you are clocked in.");
            return;
        }

        resolvePermissionResult(call);
    }

    // Reached only after every needed permission is granted, so granted is always true; failures
    // go through reject instead.
    private void resolvePermissionResult(PluginCall call) {
        JSObject result = new JSObject();
        result.put("granted", true);
        call.resolve(result);
    }

    @PluginMethod
    public void start(PluginCall call) {
        // Absent options default to empty strings, which the completeness check rejects;
        // sessionType defaults to Vehicle.
        String apiUrl = call.getString("apiUrl", "");
        String email = call.getString("email", "");
        String password = call.getString("password", "");
        String sessionType = call.getString("sessionType", "Vehicle");
        Integer vehicleId = call.getInt("vehicleId");

        // Case-insensitive, so "marshal" also matches; any other value, such as "Driver", is
        // treated as a vehicle session and sent as "Vehicle".
        boolean isMarshal = "Marshal".equalsIgnoreCase(sessionType);

        // Marshal sessions do not need a vehicle.
        if (
            apiUrl.trim().isEmpty() ||
            email.trim().isEmpty() ||
            password.trim().isEmpty() ||
            (!isMarshal && (vehicleId == null || vehicleId <= 0))
        ) {
            // Whitespace-only values count as empty. For example, a Vehicle session with vehicleId
            // 0 or none lands here, while a Marshal session with no vehicleId passes.
            call.reject("Clock-in location tracking could not start because the session details are incomplete.");
            return;
        }

        // Checks the grant directly, so start refuses without precise location even if
        // ensurePermissions never ran; notification permission is not checked here.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            call.reject("Please allow precise location before clocking in.");
            return;
        }

        try {
            Intent serviceIntent = new Intent(getContext(), TdsVerifiedLocationService.class);
            serviceIntent.setAction("coza.taxidatasaver.tdsverified.START_LOCATION");
            serviceIntent.putExtra("apiUrl", apiUrl);
            serviceIntent.putExtra("email", email);
            serviceIntent.putExtra("password", password);
            serviceIntent.putExtra("sessionType", isMarshal ? "Marshal" : "Vehicle");
            // A null vehicleId, which only marshals can reach, is sent as 0, so the extra is
            // always an int.
            serviceIntent.putExtra("vehicleId", vehicleId == null ? 0 : vehicleId);

            // From Android 8 (O), the service must be started with startForegroundService, and it
            // then has to call startForeground promptly; earlier versions use plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().startForegroundService(serviceIntent);
            } else {
                getContext().startService(serviceIntent);
            }

            JSObject result = new JSObject();
            result.put("started", true);
            call.resolve(result);
        } catch (Exception ex) {
            // Any failure to start the service gets the same generic message, and the exception
            // detail is not passed on.
            call.reject("Unable to start live vehicle tracking. Please allow location permissions and try clocking in again.");
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        try {
            // The saved session is cleared before the stop request, so it is wiped even if sending
            // the intent fails; apply() writes asynchronously.
            getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();

            Intent serviceIntent = new Intent(getContext(), TdsVerifiedLocationService.class);
            serviceIntent.setAction("coza.taxidatasaver.tdsverified.STOP_LOCATION");
            // Stopping goes through an action intent so the service itself handles the stop.
            getContext().startService(serviceIntent);
        } catch (Exception ignored) {
            // Fallback when sending the stop intent throws; the service is stopped directly
            // instead.
            getContext().stopService(new Intent(getContext(), TdsVerifiedLocationService.class));
        }

        // Resolves stopped:true whether the stop intent or the stopService fallback was used.
        JSObject result = new JSObject();
        result.put("stopped", true);
        call.resolve(result);
    }
}
