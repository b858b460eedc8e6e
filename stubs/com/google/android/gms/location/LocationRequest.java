// Stand-in for Play services' LocationRequest (served only as an AAR, which Maven puts on no class
// path): the update parameters that the FusedLocationProviderClient stand-in hands on to
// android.location.LocationManager.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long mInterval;
    private long mFastestInterval;
    private int mPriority;
    private float mSmallestDisplacement;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long intervalMs) {
        mInterval = intervalMs;
        return this;
    }

    public LocationRequest setFastestInterval(long fastestIntervalMs) {
        mFastestInterval = fastestIntervalMs;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float smallestDisplacementMetres) {
        mSmallestDisplacement = smallestDisplacementMetres;
        return this;
    }

    public long getInterval() {
        return mInterval;
    }

    public long getFastestInterval() {
        return mFastestInterval;
    }

    public int getPriority() {
        return mPriority;
    }

    public float getSmallestDisplacement() {
        return mSmallestDisplacement;
    }
}
