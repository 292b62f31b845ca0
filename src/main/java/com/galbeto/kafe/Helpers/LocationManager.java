/*
 * Gets one location fix. requestLocation first checks the device's location settings; on success
 * it starts high-accuracy updates through the fused provider, and the callback passes the first
 * non-null result to the listener and then stops the updates. If the settings need a change, a
 * system dialog is launched on the last Activity given, and nothing here restarts the request
 * afterwards. The lazy singleton holds one listener, which has to be set before a result arrives,
 * or the updates keep running.
 */
package com.galbeto.kafe.Helpers;

import android.app.Activity;
import android.content.IntentSender;
import android.location.Location;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.galbeto.kafe.Listeners.OnLocationReceivedListener;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

/**
 * The Activity passed in last is kept statically, so settings dialogs and toasts use the screen
 * that asked for the location.
 */
public class LocationManager {
    public static LocationManager ourInstance;
    public static final int REQUEST_CHECK_SETTINGS = 1;
    private static Activity mContext;
    private FusedLocationProviderClient fusedLocationClient;
    private OnLocationReceivedListener onLocationReceivedListener;

    public static LocationManager getInstance(Activity context) {
        // The Activity is replaced on every call, even when the instance already exists. The
        // constructor reads it only on the first call, taking its application context for the
        // fused client.
        mContext = context;
        if (ourInstance == null) {
            ourInstance = new LocationManager();
        }
        return ourInstance;
    }

    private LocationManager() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext.getApplicationContext());
    }

    public void requestLocation() {
        fetchLocationSettings();
    }

    protected LocationRequest createLocationRequest() {
        LocationRequest mLocationRequest = LocationRequest.create();
        // Sets updates every 10 seconds and no faster than every 5 seconds; the callback stops
        // updates after delivering the first fix.
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        return mLocationRequest;
    }

    private void fetchLocationSettings() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();

        SettingsClient client = LocationServices.getSettingsClient(mContext);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // A null Looper makes callbacks arrive on the calling thread, which is the main
                // thread, where the success listener runs.
                fusedLocationClient.requestLocationUpdates(createLocationRequest(), locationCallback, null);
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // The status code picks the handling. RESOLUTION_REQUIRED opens the system dialog,
                // SETTINGS_CHANGE_UNAVAILABLE shows a toast, and any other code does nothing.
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            ResolvableApiException resolvable = (ResolvableApiException) e;
                            // The outcome is sent to that Activity's onActivityResult with request
                            // code REQUEST_CHECK_SETTINGS (1).
                            resolvable.startResolutionForResult(mContext, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException sendEx) {

                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Toast.makeText(mContext, "Can't get location", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });
    }

    /**
     * The field is created with the instance and passed to both requestLocationUpdates and
     * removeLocationUpdates, so the same object is used to start and to stop updates.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // A null result returns early and leaves the updates active for the next result.
            if (locationResult == null) {
                return;
            }

            Location location = locationResult.getLastLocation();

            if (onLocationReceivedListener != null) {
                onLocationReceivedListener.onReceived(location);

                // Updates stop only after a listener has received a fix; with no listener set they
                // keep arriving.
                fusedLocationClient.removeLocationUpdates(locationCallback);
            }
        }
    };

    public void setLocationListener(OnLocationReceivedListener locationListener) {
        onLocationReceivedListener = locationListener;
    }
}
