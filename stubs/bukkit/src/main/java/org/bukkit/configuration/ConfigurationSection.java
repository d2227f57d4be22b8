package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Bukkit's configuration section: a YAML mapping read by dotted paths, with nested
 * mappings held as sections and keys kept in file order.
 */
public class ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public ConfigurationSection(Map<?, ?> map) {
        // YAML may read a key such as "on" as a boolean; Bukkit keys are always strings.
        map.forEach((key, value) -> values.put(String.valueOf(key),
                value instanceof Map<?, ?> nested ? new ConfigurationSection(nested) : value));
    }

    private Object get(String path) {
        Object value = this;
        for (String part : path.split("\\.")) {
            if (!(value instanceof ConfigurationSection section)) return null;
            value = section.values.get(part);
        }
        return value;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    /** False when the value is missing or not a boolean. */
    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean bool && bool;
    }

    /** Empty when the value is missing or not a list. */
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> items) {
            items.forEach(item -> list.add(String.valueOf(item)));
        }
        return list;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    /** The keys directly under this section, in file order. */
    public Set<String> getKeys(boolean deep) {
        return values.keySet();
    }
}
