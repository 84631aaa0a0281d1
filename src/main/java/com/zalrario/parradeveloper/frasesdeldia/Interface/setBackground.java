/*
 * Callback interface whose onClick passes one int background value to the implementing listener.
 */
package com.zalrario.parradeveloper.frasesdeldia.Interface;

public interface setBackground {
    void onClick(int background);
}
