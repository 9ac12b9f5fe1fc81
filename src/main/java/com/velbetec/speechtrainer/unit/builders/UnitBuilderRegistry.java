package com.velbetec.speechtrainer.unit.builders;

import com.velbetec.speechtrainer.unit.Unit;

import java.util.HashMap;
import java.util.Map;

/**
 * The builder of each unit type, by the type's name. The speech-practice types are registered
 * here; a program adds its own.
 */
public class UnitBuilderRegistry {

    public interface UnitBuilderFactory {
        UnitBuilder create(Unit unit);
    }

    private static final Map<String, UnitBuilderFactory> FACTORIES = new HashMap<>();

    static {
        UnitBuilderFactory dialog = new UnitBuilderFactory() {
            @Override
            public UnitBuilder create(Unit unit) {
                return new DialogUnitLoader(unit);
            }
        };
        register("SpeakV3", dialog);
        register("VocabHsp", dialog);
        register("Pronounciation", dialog);
    }

    public static synchronized void register(String unitTypeName, UnitBuilderFactory factory) {
        FACTORIES.put(unitTypeName, factory);
    }

    /** Whether the program has registered a builder for the unit type. */
    public static synchronized boolean has(String unitTypeName) {
        return FACTORIES.containsKey(unitTypeName);
    }

    /** The builder for the unit, or null when its type has none. */
    public static synchronized UnitBuilder create(Unit unit) {
        UnitBuilderFactory factory = FACTORIES.get(unit.type);
        return factory == null ? null : factory.create(unit);
    }
}
