/*
 * Holds the app's custom permission names for map reception and cloud-to-device messaging as
 * string constants.
 */
package in.priberex.rider;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="in.priberex.rider.permission.MAPS_RECEIVE";
        public static final String C2D_MESSAGE="in.priberex.rider.permission.C2D_MESSAGE";
    }
}
