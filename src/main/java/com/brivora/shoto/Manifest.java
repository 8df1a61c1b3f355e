/*
 * Exposes two custom permission names as string constants, reachable as Manifest.permission plus
 * the constant name.
 */
package com.brivora.shoto;

// MANIFEST PERMISSIONS FOR EXTERNAL LIBS
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.brivora.shoto.permission.C2D_MESSAGE";
        public static final String UA_DATA = "com.brivora.shoto.permission.UA_DATA";
    }
}
