/*
 * Holds the name of the custom C2D message permission for this package.
 */
package sk.brisanor.android.debug;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="sk.brisanor.android.debug.permission.C2D_MESSAGE";
    }
}
