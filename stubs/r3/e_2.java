// Stand-in for Play services' GeofencingRequest, under its minified name: carries geofences
// (r3.b_2) to the r3.c_2 stand-in. The initial trigger is accepted but not kept.
package r3;

import java.util.ArrayList;
import java.util.List;

public class e_2 {
    private final List<b_2> mGeofences;

    private e_2(List<b_2> geofences) {
        mGeofences = geofences;
    }

    public List<b_2> getGeofences() {
        return mGeofences;
    }

    public static class a_2 {
        private final List<b_2> mGeofences = new ArrayList<>();

        public a_2 b(List<b_2> geofences) {
            mGeofences.addAll(geofences);
            return this;
        }

        public a_2 d(int initialTrigger) {
            return this;
        }

        public e_2 c() {
            return new e_2(new ArrayList<>(mGeofences));
        }
    }
}
