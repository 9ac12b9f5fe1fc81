package com.velbetec.speechtrainer.unit.builders;

import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UnitProgress;

import java.util.Queue;

/**
 * A builder that reads the files its menu queue names from the unit's folder, then builds the
 * unit from them.
 */
public abstract class UnitLoader implements UnitBuilder {

    protected final Unit unit;

    public UnitLoader(Unit unit) {
        this.unit = unit;
    }

    @Override
    public UnitProgress build() throws Exception {
        for (UnitSource source : createMenuQueue()) {
            source.setData(unit.getBasePath() + source.getName());
            applyConfig(source);
        }
        return (UnitProgress) buildUnit();
    }

    public abstract Object buildUnit() throws Exception;

    protected abstract void applyConfig(UnitSource unitSource);

    protected abstract Queue<UnitSource> createMenuQueue();
}
