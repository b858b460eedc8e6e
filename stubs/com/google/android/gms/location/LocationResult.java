// Stand-in for Play services' LocationResult (served only as an AAR, which Maven puts on no class
// path): a Parcelable list of android.location.Location fixes, also read from the single fix that
// android.location.LocationManager puts under KEY_LOCATION_CHANGED.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationResult implements Parcelable {
    public static final String EXTRA_LOCATION_RESULT = "com.google.android.gms.location.EXTRA_LOCATION_RESULT";

    private final List<Location> mLocations;

    private LocationResult(List<Location> locations) {
        mLocations = locations;
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(new ArrayList<>(locations));
    }

    public List<Location> getLocations() {
        return mLocations;
    }

    public Location getLastLocation() {
        return mLocations.isEmpty() ? null : mLocations.get(mLocations.size() - 1);
    }

    /** The result in the intent, or one made from a LocationManager fix, or null. */
    @SuppressWarnings("deprecation")
    public static LocationResult extractResult(Intent intent) {
        if (intent.hasExtra(EXTRA_LOCATION_RESULT)) {
            return intent.getParcelableExtra(EXTRA_LOCATION_RESULT);
        }
        if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
            Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
            if (location != null) {
                return new LocationResult(new ArrayList<>(Collections.singletonList(location)));
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mLocations);
    }

    public static final Creator<LocationResult> CREATOR = new Creator<LocationResult>() {
        @Override
        public LocationResult createFromParcel(Parcel source) {
            return new LocationResult(source.createTypedArrayList(Location.CREATOR));
        }

        @Override
        public LocationResult[] newArray(int size) {
            return new LocationResult[size];
        }
    };
}
