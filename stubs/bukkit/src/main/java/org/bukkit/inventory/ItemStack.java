package org.bukkit.inventory;

import org.bukkit.Material;

/** Stand-in for Bukkit's item stack: a type and an amount. */
public record ItemStack(Material type, int amount) {

    public ItemStack(Material type) {
        this(type, 1);
    }

    @Override
    public String toString() {
        return amount + " " + type;
    }
}
