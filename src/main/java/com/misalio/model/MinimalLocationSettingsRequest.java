package com.misalio.model;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;

/**
 * This class helps setting up {@link LocationSettingsRequest} to more lenient accuracy constraints.
 */
public class MinimalLocationSettingsRequest {
    /**
     * Low power priority with 30000 ms intervals (30 s), so the settings check asks only for
     * minimal location accuracy.
     */
    public static LocationSettingsRequest getRequest(){
        // Create the location request to start receiving updates
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(30000);
        mLocationRequest.setFastestInterval(30000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);

        // Create LocationSettingsRequest object using location request
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        return builder.build();
    }
}
