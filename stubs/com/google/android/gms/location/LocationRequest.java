// Stand-in for Play services' LocationRequest, under its minified member names: the update
// parameters that the r3.a_2 stand-in hands on to android.location.LocationManager.
package com.google.android.gms.location;

public class LocationRequest {
    private long mInterval;
    private long mFastestInterval;
    private int mPriority;
    private float mSmallestDisplacement;

    public static LocationRequest i() {
        return new LocationRequest();
    }

    public LocationRequest m(long intervalMs) {
        mInterval = intervalMs;
        return this;
    }

    public LocationRequest k(long fastestIntervalMs) {
        mFastestInterval = fastestIntervalMs;
        return this;
    }

    public LocationRequest n(int priority) {
        mPriority = priority;
        return this;
    }

    public LocationRequest q(float smallestDisplacementMetres) {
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
