/*
 * Holds the name of the app's C2D_MESSAGE permission for code to reference.
 */
package com.garvivik.DarkestCastle;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.garvivik.DarkestCastle.permission.C2D_MESSAGE";
    }
}
