/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package io.summa.coligo.messenger;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "io.summa.coligo.messenger.permission.C2D_MESSAGE";
    }
}
