// Stand-in for Play services' fused LocationCallback (see README: stubs/).
package com.google.android.gms.location;

import androidx.annotation.NonNull;

public abstract class LocationCallback {
    public void onLocationResult(@NonNull LocationResult locationResult) {}
}
