// Stand-in for Play services' LocationServices, under its minified name: hands out the fused
// location client (r3.a_2) and the geofencing client (r3.c_2) stand-ins.
package r3;

import android.content.Context;

public class f_2 {
    public static a_2 a(Context context) {
        return new a_2(context);
    }

    public static c_2 b(Context context) {
        return new c_2();
    }
}
