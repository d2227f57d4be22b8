package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for Bukkit's recipe key: the plugin's name in lower case, a colon, and a key made only of
 * lower-case letters, digits, '/', '.', '_' and '-'.
 */
public record NamespacedKey(String namespace, String key) {

    public NamespacedKey(JavaPlugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
        if (!key.matches("[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Invalid key. Must be [a-z0-9/._-]: " + key);
        }
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
