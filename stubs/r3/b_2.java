// Stand-in for Play services' Geofence, under its minified name: a circular region kept by the
// r3.c_2 stand-in. Transition types, expiration and responsiveness are accepted but not kept, as
// nothing here monitors the region.
package r3;

public class b_2 {
    private final String mRequestId;
    private final double mLatitude;
    private final double mLongitude;
    private final float mRadius;

    private b_2(String requestId, double latitude, double longitude, float radius) {
        mRequestId = requestId;
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
    }

    public String g() {
        return mRequestId;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public float getRadius() {
        return mRadius;
    }

    public static class a_2 {
        private String mRequestId;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;

        public a_2 b(double latitude, double longitude, float radius) {
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            return this;
        }

        public a_2 e(String requestId) {
            mRequestId = requestId;
            return this;
        }

        public a_2 f(int transitionTypes) {
            return this;
        }

        public a_2 c(long expirationMs) {
            return this;
        }

        public a_2 d(int responsivenessMs) {
            return this;
        }

        public b_2 a() {
            return new b_2(mRequestId, mLatitude, mLongitude, mRadius);
        }
    }
}
