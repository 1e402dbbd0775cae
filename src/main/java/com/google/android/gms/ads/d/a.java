/*
 * Groups seven int constants inside a nested class; the outer class declares nothing of its own.
 */
package com.google.android.gms.ads.d;

/**
 * IDs de recursos de la aplicación.
 */

public final class a {
    public static final class a_2 {

        /**
         * Values are consecutive: each constant is one more than the one before, from s1 through
         * s7.
         */
        public static final int s1 = 2131427346;
        public static final int s2 = 2131427347;
        public static final int s3 = 2131427348;
        public static final int s4 = 2131427349;
        public static final int s5 = 2131427350;
        public static final int s6 = 2131427351;
        public static final int s7 = 2131427352;

    }
}
