package com.velbetec.speechtrainer.unit.builders;

import com.velbetec.speechtrainer.unit.UnitProgress;

/**
 * Builds a unit from its folder.
 */
public interface UnitBuilder {

    UnitProgress build() throws Exception;
}
