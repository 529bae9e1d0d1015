/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package io.pov;

public final class Manifest { 
    public final static class permission { 
        public final static String C2D_MESSAGE="io.pov.permission.C2D_MESSAGE"; 
    } 
}
