/*
 * Callback interface that hands a listener a Boolean favourite flag together with the Phrase it
 * concerns.
 */
package com.zalrario.parradeveloper.frasesdeldia.Interface;

import com.zalrario.parradeveloper.frasesdeldia.DTO.Phrase;

public interface OnItemClick {
    void onClickFav(Boolean favorito, Phrase phrase);
}
