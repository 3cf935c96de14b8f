/*
 * Holds the custom permission name as a compile-time constant that other code can reference.
 */
package site.galmetra.app;

public final class Manifest {
    /** AndroidManifest's <permission> block. */
    public static final class permission {
        public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION =
                "site.galmetra.app.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
