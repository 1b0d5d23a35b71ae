/*
 * Listens for location fixes from the network and GPS providers. A fix reaches the listener only
 * when it beats the last one passed on, judged by age, accuracy and provider. start registers with
 * LocationManager and stop removes the registration, while lastLocation keeps the best fix so far
 * across both providers.
 */
package pl.sollatix.camera2.controller;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.format.DateUtils;

public class LocationTracker implements LocationListener {
    LocationManager locationManager;
    LocationUpdateListener listener;
    Context context;
    Location lastLocation;

    public LocationTracker(Context context, LocationUpdateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    private boolean equalsNullSafe(String s1, String s2) {
        // Two null providers count as equal.
        return (s1 == null)? (s2 == null) : s1.equals(s2);
    }

    public void start() {
        try {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Updates come every 10 s or after 1 m of movement from both network and GPS;
            // failures, such as missing permission, are only logged. A missing network provider
            // still leaves GPS.
            try {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 1, this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 1, this);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * A fix more than a minute newer always wins, and one more than a minute older always loses.
     * Within that minute, a more accurate fix wins, and so does a newer one that is no less
     * accurate. A newer fix from the same provider also wins if it is at most 200 m less accurate:
     * 30 s newer and 150 m worse from the same provider is taken, but from the other provider it
     * is not.
     */
    protected boolean isBetterLocation(Location newLocation, Location currentBestLocation) {
        boolean isBetter = false;

        if (currentBestLocation == null) {
            isBetter = true;
        } else {
            long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > DateUtils.MINUTE_IN_MILLIS;
            boolean isSignificantlyOlder = timeDelta < -DateUtils.MINUTE_IN_MILLIS;
            boolean isNewer = timeDelta > 0;

            if (isSignificantlyNewer) {
                isBetter = true;
            } else if (isSignificantlyOlder) {
                isBetter = false;
            } else {
                // Larger accuracy values are worse. The cast drops fractions, so fixes within a
                // metre of each other count as equally accurate.
                int accuracyDelta = (int) (newLocation.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                boolean isFromSameProvider = equalsNullSafe(newLocation.getProvider(), currentBestLocation.getProvider());

                if (isMoreAccurate) {
                    isBetter = true;
                } else if (isNewer && !isLessAccurate) {
                    isBetter = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    isBetter = true;
                }
            }
        }
        return isBetter;
    }

    public void stop() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager = null;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (isBetterLocation(location, lastLocation)) {
            // The accepted fix becomes the standard for the next one, whichever provider sent it.
            lastLocation = location;
            listener.onLocationFound(location);
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    public interface LocationUpdateListener {
        void onLocationFound(Location currentBestLocation);
    }
}
