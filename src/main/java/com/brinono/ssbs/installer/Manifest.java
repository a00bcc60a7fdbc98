/*
 * Holds one custom permission name as a string constant.
 */
package com.brinono.ssbs.installer;

public final class Manifest {

    public static final class permission {

        public static final String DEVICE_DATA = "com.solroren.swe.installer.DEVICE_DATA";
    }
}
