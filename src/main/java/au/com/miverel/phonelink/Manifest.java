/*
 * Holds the custom SETUP permission name as a string constant, in a nested permission class.
 */
package au.com.miverel.phonelink;

// Permission name constants.
public final class Manifest {
    public static final class permission {
        public static final String SETUP = "au.com.miverel.permission.SETUP";
    }
}
