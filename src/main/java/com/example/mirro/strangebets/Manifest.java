/*
 * Declares a custom permission name as a nested string constant.
 */
package com.example.mirro.strangebets;

public final class Manifest {
    public static final class permission {
        public static final String PRIVATE = "com.example.strangebets.PRIVATE";
    }
}
