/*
 * Holds a permission name string as a constant in a nested class.
 */
package com.dorlevex.easydinner;

public final class Manifest {

    public final static class permission {
        public static final String MAPS_RECEIVE = "com.example.mapdemo.permission.MAPS_RECEIVE";
    }

}
