// Stand-in for Cobblemon's ElementalTypes (Kotlin object, reached by reflection: INSTANCE.get(String)).
package com.cobblemon.mod.common.api.types;

import com.cobblemon.mod.common.StandInData;
import java.util.Locale;

public final class ElementalTypes {
    public static final ElementalTypes INSTANCE = new ElementalTypes();

    private ElementalTypes() {}

    /**
     * A null name gives null here; Cobblemon's Kotlin get takes a non-null name and throws on
     * null.
     */
    public ElementalType get(String name) { return name == null ? null : StandInData.TYPES.get(name.toLowerCase(Locale.ROOT)); }
}
