// Stand-in for authlib's PropertyMap: properties of a profile by name.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertyMap {
    private final Map<String, List<Property>> map = new LinkedHashMap<>();

    /** All properties with this name (empty when none). */
    public synchronized Collection<Property> get(String name) {
        return new ArrayList<>(map.getOrDefault(name, List.of()));
    }

    public synchronized boolean put(String name, Property value) {
        return map.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }
}
