/*
 * Holds the C2D_MESSAGE permission name as a constant, qualified by the application package name.
 */
package com.zalrario.parradeveloper.frasesdeldia;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.zalrario.parradeveloper.frasesdeldia.permission.C2D_MESSAGE";
    }

}
