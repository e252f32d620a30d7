/*
 * Holds the generated permission name that the app uses for cloud-to-device messages.
 */
package be.cymetix.mymoment;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="be.cymetix.mymoment.permission.C2D_MESSAGE";
    }
}
