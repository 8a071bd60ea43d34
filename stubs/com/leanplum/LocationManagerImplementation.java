// Stand-in for Leanplum's location module (leanplum-location, not served): leanplum-core's
// ActionManager finds it through instance(); it logs the geofence transitions it is handed.
// Registering geofences with Google Play services is not rebuilt.
package com.leanplum;

import android.util.Log;

import com.google.android.gms.location.Geofence;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocationManagerImplementation implements LocationManager {
    private static final LocationManagerImplementation instance = new LocationManagerImplementation();

    public static LocationManager instance() {
        return instance;
    }

    public void updateStatusForGeofences(List<Geofence> geofences, int transitionType) {
        String transition = transitionType == Geofence.GEOFENCE_TRANSITION_ENTER ? "enter" : "exit";
        for (Geofence geofence : geofences) {
            Log.i("Leanplum", "Geofence " + geofence.getRequestId() + " " + transition);
        }
    }

    @Override
    public void updateGeofencing() {
    }

    @Override
    public void updateUserLocation() {
    }

    @Override
    public void setRegionsData(Map<String, Object> regionData, Set<String> foregroundRegionNames,
            Set<String> backgroundRegionNames) {
    }
}
