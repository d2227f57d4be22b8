/*
 * Builds the plugin's crafting additions when the server enables it. It makes sure custom.yml
 * exists in the plugin's data folder, loads it into customConfig, registers a fixed set of shaped
 * recipes, then registers each of up to three config-defined recipes whose allowed flag is true.
 * Every recipe is a ShapedRecipe keyed by a NamespacedKey in this plugin's namespace and handed to
 * the server with addRecipe. The custom-recipe loaders read customConfig, so it must be assigned
 * before they run, which onEnable guarantees by loading it first. Last, a ModrinthUpdateChecker
 * starts an update lookup on a background thread and logs what it finds.
 */
package com.garvinor.craftable;

import java.io.File;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.java.JavaPlugin;

public class Craftable extends JavaPlugin {

    /**
     * Location of custom.yml inside the plugin's data folder; assigned once in onEnable.
     */
    private File customFile;
    /**
     * Parsed contents of custom.yml. The loadCustomRecipe methods read it without a null check, so
     * they are only valid after onEnable has assigned it.
     */
    private FileConfiguration customConfig;

    @Override
    public void onEnable() {
        getLogger().info("Craftable plugin enabled!");
        
        // Create custom.yml if it doesn't exist
        customFile = new File(getDataFolder(), "custom.yml");
        // The bundled custom.yml is copied out of the plugin jar only when no file exists yet, so
        // a server owner's edited copy is kept across restarts.
        if (!customFile.exists()) {
            saveResource("custom.yml", false);
        }
        // YamlConfiguration.loadConfiguration gives back an empty configuration when the file
        // can't be read or parsed. In that case every allowed flag below reads false and no custom
        // recipes are added.
        customConfig = YamlConfiguration.loadConfiguration(customFile);

        // Register default recipes
        registerRecipes();

        // Register custom recipes
        if (customConfig.getBoolean("custom_recipes.custom_recipe_1.allowed")) {
            loadCustomRecipe1("custom_recipes.custom_recipe_1");
        }
        if (customConfig.getBoolean("custom_recipes.custom_recipe_2.allowed")) {
            loadCustomRecipe2("custom_recipes.custom_recipe_2");
        }
        if (customConfig.getBoolean("custom_recipes.custom_recipe_3.allowed")) {
            loadCustomRecipe3("custom_recipes.custom_recipe_3");
        }

        // check() hands the network call to CompletableFuture.supplyAsync, so onEnable returns
        // without waiting. The result is logged later from another thread. The strings after the
        // slug are the loader names a release must list to count as compatible.
        new ModrinthUpdateChecker(this, "craftable-spm", "bukkit", "spigot", "paper", "purpur", "folia").check();

    }

    /**
     * Each helper registers recipes under its own distinct key, so the order of these calls
     * doesn't affect the result.
     */
    private void registerRecipes() {
        // Horse armor
        addHorseArmorRecipes();

        // Chainmail
        addChainmailRecipes();

        // Elytra
        addElytraRecipe();

        // Trident
        addTridentRecipe();

        // Totem of Undying
        addTotemRecipe();

        // Notch Apple
        addNotchAppleRecipe();

        // Bottle o' Exp
        addBottleExpRecipe();

        // Reinforced Deepslate
        addReinforcedDeepslateRecipe();

        // Heart of the Sea
        addHeartOfTheSeaRecipe();

        // Bell
        addBellRecipe();
    }

    /**
     * All four armor recipes share one layout and swap only the metal symbol, each costing 5 of
     * that metal plus 1 leather.
     */
    private void addHorseArmorRecipes() {
        // Iron Horse Armor
        ItemStack ironHorseArmor = new ItemStack(Material.IRON_HORSE_ARMOR);
        ShapedRecipe ironHorseRecipe = new ShapedRecipe(new NamespacedKey(this, "iron_horse_armor"), ironHorseArmor);
        // Each string is one grid row and a space is an empty slot. Every non-space symbol must
        // get a material through setIngredient. This shape takes 5 ingots and 1 leather.
        ironHorseRecipe.shape("  I", "ILI", "I I");
        ironHorseRecipe.setIngredient('I', Material.IRON_INGOT);
        ironHorseRecipe.setIngredient('L', Material.LEATHER);
        getServer().addRecipe(ironHorseRecipe);

        // Gold Horse Armor
        ItemStack goldHorseArmor = new ItemStack(Material.GOLDEN_HORSE_ARMOR);
        ShapedRecipe goldHorseRecipe = new ShapedRecipe(new NamespacedKey(this, "gold_horse_armor"), goldHorseArmor);
        goldHorseRecipe.shape("  G", "GLG", "G G");
        goldHorseRecipe.setIngredient('G', Material.GOLD_INGOT);
        goldHorseRecipe.setIngredient('L', Material.LEATHER);
        getServer().addRecipe(goldHorseRecipe);

        // Diamond Horse Armor
        ItemStack diamondHorseArmor = new ItemStack(Material.DIAMOND_HORSE_ARMOR);
        ShapedRecipe diamondHorseRecipe = new ShapedRecipe(new NamespacedKey(this, "diamond_horse_armor"), diamondHorseArmor);
        diamondHorseRecipe.shape("  D", "DLD", "D D");
        diamondHorseRecipe.setIngredient('D', Material.DIAMOND);
        diamondHorseRecipe.setIngredient('L', Material.LEATHER);
        getServer().addRecipe(diamondHorseRecipe);

        // Copper Horse Armor
        ItemStack copperHorseArmor = new ItemStack(Material.COPPER_HORSE_ARMOR);
        ShapedRecipe copperHorseRecipe = new ShapedRecipe(new NamespacedKey(this, "copper_horse_armor"), copperHorseArmor);
        copperHorseRecipe.shape("  C", "CLC", "C C");
        copperHorseRecipe.setIngredient('C', Material.COPPER_INGOT);
        copperHorseRecipe.setIngredient('L', Material.LEATHER);
        getServer().addRecipe(copperHorseRecipe);
    }

    /**
     * Uses iron nuggets in the usual armor outlines: helmet 5, chestplate 8, leggings 7, boots 4.
     * The helmet and boots use two-row shapes, so they can be placed in either the top two or
     * bottom two rows of the grid.
     */
    private void addChainmailRecipes() {
        // Chainmail Helmet
        ItemStack chainHelmet = new ItemStack(Material.CHAINMAIL_HELMET);
        ShapedRecipe chainHelmetRecipe = new ShapedRecipe(new NamespacedKey(this, "chainmail_helmet"), chainHelmet);
        chainHelmetRecipe.shape("NNN", "N N");
        chainHelmetRecipe.setIngredient('N', Material.IRON_NUGGET);
        getServer().addRecipe(chainHelmetRecipe);

        // Chainmail Chestplate
        ItemStack chainChestplate = new ItemStack(Material.CHAINMAIL_CHESTPLATE);
        ShapedRecipe chainChestplateRecipe = new ShapedRecipe(new NamespacedKey(this, "chainmail_chestplate"), chainChestplate);
        chainChestplateRecipe.shape("N N", "NNN", "NNN");
        chainChestplateRecipe.setIngredient('N', Material.IRON_NUGGET);
        getServer().addRecipe(chainChestplateRecipe);

        // Chainmail Leggings
        ItemStack chainLeggings = new ItemStack(Material.CHAINMAIL_LEGGINGS);
        ShapedRecipe chainLeggingsRecipe = new ShapedRecipe(new NamespacedKey(this, "chainmail_leggings"), chainLeggings);
        chainLeggingsRecipe.shape("NNN", "N N", "N N");
        chainLeggingsRecipe.setIngredient('N', Material.IRON_NUGGET);
        getServer().addRecipe(chainLeggingsRecipe);

        // Chainmail Boots
        ItemStack chainBoots = new ItemStack(Material.CHAINMAIL_BOOTS);
        ShapedRecipe chainBootsRecipe = new ShapedRecipe(new NamespacedKey(this, "chainmail_boots"), chainBoots);
        chainBootsRecipe.shape("N N", "N N");
        chainBootsRecipe.setIngredient('N', Material.IRON_NUGGET);
        getServer().addRecipe(chainBootsRecipe);
    }

    private void addElytraRecipe() {
        ItemStack elytra = new ItemStack(Material.ELYTRA);
        ShapedRecipe elytraRecipe = new ShapedRecipe(new NamespacedKey(this, "elytra"), elytra);
        // Costs 7 phantom membranes, 1 dragon's breath and 1 ender pearl, and the bottom-middle
        // slot must stay empty.
        elytraRecipe.shape("PDP", "PEP", "P P");
        elytraRecipe.setIngredient('P', Material.PHANTOM_MEMBRANE);
        elytraRecipe.setIngredient('D', Material.DRAGON_BREATH);
        elytraRecipe.setIngredient('E', Material.ENDER_PEARL);
        getServer().addRecipe(elytraRecipe);
    }

    private void addTridentRecipe() {
        ItemStack trident = new ItemStack(Material.TRIDENT);
        ShapedRecipe tridentRecipe = new ShapedRecipe(new NamespacedKey(this, "trident"), trident);
        // Costs 4 prismarine shards, 1 diamond and 1 stick. The leading spaces fix the diagonal
        // layout, with the stick in the bottom centre.
        tridentRecipe.shape("PPP", " DP", " S ");
        tridentRecipe.setIngredient('P', Material.PRISMARINE_SHARD);
        tridentRecipe.setIngredient('S', Material.STICK);
        tridentRecipe.setIngredient('D', Material.DIAMOND);
        getServer().addRecipe(tridentRecipe);
    }

    private void addTotemRecipe() {
        ItemStack totem = new ItemStack(Material.TOTEM_OF_UNDYING);
        ShapedRecipe totemRecipe = new ShapedRecipe(new NamespacedKey(this, "totem"), totem);
        // Costs 5 gold blocks (2 + 2 + 1 across the rows), 1 emerald and 1 blaze rod.
        totemRecipe.shape("GEG", "GSG", " G ");
        totemRecipe.setIngredient('G', Material.GOLD_BLOCK);
        totemRecipe.setIngredient('E', Material.EMERALD);
        totemRecipe.setIngredient('S', Material.BLAZE_ROD);
        getServer().addRecipe(totemRecipe);
    }

    private void addNotchAppleRecipe() {
        ItemStack notchApple = new ItemStack(Material.ENCHANTED_GOLDEN_APPLE);
        ShapedRecipe notchAppleRecipe = new ShapedRecipe(new NamespacedKey(this, "notch_apple"), notchApple);
        // A plain apple ringed by 8 gold blocks.
        notchAppleRecipe.shape("GGG", "GAG", "GGG");
        notchAppleRecipe.setIngredient('G', Material.GOLD_BLOCK);
        notchAppleRecipe.setIngredient('A', Material.APPLE);
        getServer().addRecipe(notchAppleRecipe);
    }

    private void addBottleExpRecipe() {
        // The amount 3 on the result makes one craft, which uses 8 glass bottles and 1 lapis
        // block, yield three bottles.
        ItemStack bottleExp = new ItemStack(Material.EXPERIENCE_BOTTLE, 3);
        ShapedRecipe bottleExpRecipe = new ShapedRecipe(new NamespacedKey(this, "exp_bottle"), bottleExp);
        bottleExpRecipe.shape("GGG", "GLG", "GGG");
        bottleExpRecipe.setIngredient('G', Material.GLASS_BOTTLE);
        bottleExpRecipe.setIngredient('L', Material.LAPIS_BLOCK);
        getServer().addRecipe(bottleExpRecipe);
    }


    private void addReinforcedDeepslateRecipe() {
        ItemStack reinforcedDeepslate = new ItemStack(Material.REINFORCED_DEEPSLATE);
        ShapedRecipe deepslateRecipe = new ShapedRecipe(new NamespacedKey(this, "reinforced_deepslate"), reinforcedDeepslate);
        // 8 obsidian surrounding a single deepslate in the centre.
        deepslateRecipe.shape("OOO", "ODO", "OOO");
        deepslateRecipe.setIngredient('D', Material.DEEPSLATE);
        deepslateRecipe.setIngredient('O', Material.OBSIDIAN);
        getServer().addRecipe(deepslateRecipe);
    }

    private void addHeartOfTheSeaRecipe() {
        ItemStack heartOfTheSea = new ItemStack(Material.HEART_OF_THE_SEA);
        ShapedRecipe heartRecipe = new ShapedRecipe(new NamespacedKey(this, "heart_of_the_sea"), heartOfTheSea);
        // 8 turtle scutes surrounding a diamond.
        heartRecipe.shape("TTT", "TDT", "TTT");
        heartRecipe.setIngredient('T', Material.TURTLE_SCUTE);
        heartRecipe.setIngredient('D', Material.DIAMOND);
        getServer().addRecipe(heartRecipe);
    }

    private void addBellRecipe() {
        ItemStack bell = new ItemStack(Material.BELL);
        ShapedRecipe bellRecipe = new ShapedRecipe(new NamespacedKey(this, "bell"), bell);
        // Costs 3 sticks, 4 stone (2 in each of the lower rows), 1 gold block and 1 gold nugget.
        bellRecipe.shape("SSS", "OGO", "ONO");
        bellRecipe.setIngredient('S', Material.STICK);
        bellRecipe.setIngredient('O', Material.STONE);
        bellRecipe.setIngredient('G', Material.GOLD_BLOCK);
        bellRecipe.setIngredient('N', Material.GOLD_NUGGET);
        getServer().addRecipe(bellRecipe);
    }

    /**
     * Turns one config section into a shaped recipe. The section needs name, result.type, optional
     * result.amount, a shape list and an ingredients map whose keys are the shape symbols.
     */
    private void loadCustomRecipe1(String path) {
        ConfigurationSection section = customConfig.getConfigurationSection(path);
        // If the slot is marked allowed but its section is absent, nothing is registered.
        if (section == null) return;

        // Parse the recipe properties
        String name = section.getString("name");
        // result.type must match a Material constant name exactly, such as DIAMOND. An unknown or
        // missing name makes valueOf throw, and the exception leaves onEnable before later recipes
        // and the update check run.
        Material resultMaterial = Material.valueOf(section.getString("result.type"));
        // An amount of 1 is used when result.amount is absent.
        int resultAmount = section.getInt("result.amount", 1);
        ItemStack result = new ItemStack(resultMaterial, resultAmount);

        // Each list entry becomes one grid row. For example, entries "DDD", " S ", " S " give a
        // pickaxe-like 3x3 pattern.
        String[] shapeLines = section.getStringList("shape").toArray(new String[0]);

        // The configured name becomes the key inside this plugin's namespace, so it must follow
        // NamespacedKey's allowed characters (lowercase letters, digits and a few symbols).
        ShapedRecipe recipe = new ShapedRecipe(new NamespacedKey(this, name), result);
        recipe.shape(shapeLines);

        // Set ingredients
        ConfigurationSection ingredientsSection = section.getConfigurationSection("ingredients");
        if (ingredientsSection != null) {
            for (String key : ingredientsSection.getKeys(false)) {
                // Only the first character of each ingredient key is used as the symbol. For
                // example, keys "Diamond" and "D" both map to 'D', and whichever is processed last
                // sets that symbol's material.
                char symbol = key.charAt(0);
                Material material = Material.valueOf(ingredientsSection.getString(key));
                recipe.setIngredient(symbol, material);
            }
        }

        // Add recipe to the server
        getServer().addRecipe(recipe);

    }

    /**
     * Same parsing as loadCustomRecipe1, applied to the second slot's path.
     */
    private void loadCustomRecipe2(String path) {
        ConfigurationSection section = customConfig.getConfigurationSection(path);
        if (section == null) return;

        // Parse the recipe properties
        String name = section.getString("name");
        Material resultMaterial = Material.valueOf(section.getString("result.type"));
        int resultAmount = section.getInt("result.amount", 1);
        ItemStack result = new ItemStack(resultMaterial, resultAmount);

        String[] shapeLines = section.getStringList("shape").toArray(new String[0]);

        ShapedRecipe recipe = new ShapedRecipe(new NamespacedKey(this, name), result);
        recipe.shape(shapeLines);

        // Set ingredients
        ConfigurationSection ingredientsSection = section.getConfigurationSection("ingredients");
        if (ingredientsSection != null) {
            for (String key : ingredientsSection.getKeys(false)) {
                char symbol = key.charAt(0);
                Material material = Material.valueOf(ingredientsSection.getString(key));
                recipe.setIngredient(symbol, material);
            }
        }

        // Add recipe to the server
        getServer().addRecipe(recipe);

    }

    /**
     * Same parsing as loadCustomRecipe1, applied to the third slot's path.
     */
    private void loadCustomRecipe3(String path) {
        ConfigurationSection section = customConfig.getConfigurationSection(path);
        if (section == null) return;

        // Parse the recipe properties
        String name = section.getString("name");
        Material resultMaterial = Material.valueOf(section.getString("result.type"));
        int resultAmount = section.getInt("result.amount", 1);
        ItemStack result = new ItemStack(resultMaterial, resultAmount);

        String[] shapeLines = section.getStringList("shape").toArray(new String[0]);

        ShapedRecipe recipe = new ShapedRecipe(new NamespacedKey(this, name), result);
        recipe.shape(shapeLines);

        // Set ingredients
        ConfigurationSection ingredientsSection = section.getConfigurationSection("ingredients");
        if (ingredientsSection != null) {
            for (String key : ingredientsSection.getKeys(false)) {
                char symbol = key.charAt(0);
                // Ingredient values follow the same exact-name rule as result.type, so a
                // misspelled material stops registration at this point.
                Material material = Material.valueOf(ingredientsSection.getString(key));
                recipe.setIngredient(symbol, material);
            }
        }

        // Add recipe to the server
        getServer().addRecipe(recipe);

    }

}
