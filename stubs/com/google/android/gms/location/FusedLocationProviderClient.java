// Stand-in for Play services' FusedLocationProviderClient (see README: stubs/): the device's
// fused location service is not here, so each call is handed on to Android's own LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.CancellationSignal;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final Context context;
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context;
        this.locationManager = context.getSystemService(LocationManager.class);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener listener = location ->
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        try {
            locationManager.requestLocationUpdates(
                    provider(request.priority),
                    request.minUpdateIntervalMillis,
                    request.minUpdateDistanceMeters,
                    listener,
                    looper
            );
        } catch (SecurityException error) {
            return Tasks.forException(error);
        }
        listeners.put(callback, listener);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    /** Answers with a current fix, or null when none comes. */
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>(token);
        CancellationSignal signal = new CancellationSignal();
        token.onCanceledRequested(signal::cancel);
        try {
            locationManager.getCurrentLocation(provider(priority), signal, context.getMainExecutor(), source::trySetResult);
        } catch (SecurityException error) {
            return Tasks.forException(error);
        }
        return source.getTask();
    }

    private static String provider(int priority) {
        // This stub maps the priority to a single LocationManager provider, GPS only for high
        // accuracy, unlike Play services, whose fused provider combines location sources.
        return priority == Priority.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER
                : LocationManager.NETWORK_PROVIDER;
    }
}
