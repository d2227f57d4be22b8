package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

/** Stand-in for Bukkit's recipe: what a server registers under a key. */
public interface Recipe {

    NamespacedKey getKey();
}
