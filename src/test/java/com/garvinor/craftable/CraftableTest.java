/*
 * Enables Craftable through the local Server's enablePlugin, using the plugin's own class loader
 * and an empty temporary plugins folder, then checks the registered recipes through their one-line
 * toString form. One test covers the first start: the fixed recipes are registered and the bundled
 * custom.yml is copied out unchanged. Another covers an edited custom.yml, which is left as
 * written while only its allowed entries are registered after the fixed ones. A third covers a bad
 * entry, which makes enablePlugin throw IllegalArgumentException after the fixed recipes are in
 * place.
 */
package com.garvinor.craftable;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Enables Craftable on the stand-in server the way its main does, on a fresh plugins folder, and
 * reads back the recipes in the form the server prints them.
 */
class CraftableTest {

    /**
     * enablePlugin reads plugin.yml and creates the main class through this loader, and the first
     * test reads the bundled custom.yml from it.
     */
    private static final ClassLoader LOADER = Craftable.class.getClassLoader();

    /**
     * A new empty folder for each test, so custom.yml exists only when a test writes it first.
     */
    @TempDir
    File plugins;

    /**
     * A field, so each test gets a new server and no recipes carry over from one test to another.
     */
    private final Server server = new Server();

    @BeforeAll
    static void keepUpdateCheckOnThisMachine() {
        // Nothing listens on port 9 here, so the check that onEnable starts fails at once.
        System.setProperty("modrinth.api", "http://127.0.0.1:9/v2/project/");
    }

    /**
     * enablePlugin gives the plugin the data folder plugins/NAME, so this path holds only while
     * plugin.yml names the plugin Craftable.
     */
    private Path customYml() {
        return plugins.toPath().resolve("Craftable/custom.yml");
    }

    private void writeCustomYml(String yaml) throws Exception {
        // Creates the Craftable folder ahead of the plugin; if the folder already exists this does
        // nothing, so the third test can write the file a second time.
        Files.createDirectories(customYml().getParent());
        Files.writeString(customYml(), yaml);
    }

    private List<String> recipes(Server server) {
        return server.getRecipes().stream().map(Object::toString).toList();
    }

    @Test
    void firstStartRegistersTheFixedRecipesAndWritesCustomYml() throws Exception {
        server.enablePlugin(LOADER, plugins);

        List<String> recipes = recipes(server);
        // getRecipes keeps the order of registration, so the indexes checked here depend on the
        // order in which onEnable adds the fixed recipes.
        assertEquals(16, recipes.size());
        assertEquals("craftable:iron_horse_armor [  I, ILI, I I] {I=IRON_INGOT, L=LEATHER} -> 1 IRON_HORSE_ARMOR", recipes.get(0));
        assertEquals("craftable:chainmail_helmet [NNN, N N] {N=IRON_NUGGET} -> 1 CHAINMAIL_HELMET", recipes.get(4));
        assertEquals("craftable:exp_bottle [GGG, GLG, GGG] {G=GLASS_BOTTLE, L=LAPIS_BLOCK} -> 3 EXPERIENCE_BOTTLE", recipes.get(12));
        assertEquals("craftable:bell [SSS, OGO, ONO] {S=STICK, O=STONE, G=GOLD_BLOCK, N=GOLD_NUGGET} -> 1 BELL", recipes.get(15));
        // On a first start the file must be a byte-for-byte copy of the resource in the jar.
        try (InputStream bundled = LOADER.getResourceAsStream("custom.yml")) {
            assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(customYml()));
        }
    }

    @Test
    void anEditedCustomYmlIsKeptAndItsAllowedRecipesRegistered() throws Exception {
        String yaml = """
                custom_recipes:
                  custom_recipe_1:
                    allowed: true
                    name: saddle
                    result: {type: SADDLE}
                    shape: ["LLL", "LIL", "I I"]
                    ingredients: {Leather: LEATHER, Iron: IRON_INGOT}
                  custom_recipe_2:
                    allowed: false
                    name: name_tag
                    result: {type: NAME_TAG}
                    shape: ["P"]
                    ingredients: {P: PAPER}
                  custom_recipe_3:
                    allowed: true
                    name: cobweb
                    result: {type: COBWEB, amount: 2}
                    shape: ["S S", " S ", "S S"]
                    ingredients: {S: STRING}
                """;
        writeCustomYml(yaml);

        server.enablePlugin(LOADER, plugins);

        List<String> recipes = recipes(server);
        // The custom recipes come after the 16 fixed ones. Name_tag is absent because it is not
        // allowed.
        assertEquals(List.of("craftable:saddle [LLL, LIL, I I] {L=LEATHER, I=IRON_INGOT} -> 1 SADDLE",
                "craftable:cobweb [S S,  S , S S] {S=STRING} -> 2 COBWEB"), recipes.subList(16, recipes.size()));
        // Equal to the exact text written, so the plugin did not replace an existing custom.yml.
        assertEquals(yaml, Files.readString(customYml()));
    }

    @Test
    void aBadCustomEntryEndsOnEnable() throws Exception {
        // Appended after each bad entry. If it were registered, the count would be 17 instead of
        // 16.
        String cobweb = """
                  custom_recipe_3:
                    allowed: true
                    name: cobweb
                    result: {type: COBWEB}
                    shape: ["S"]
                    ingredients: {S: STRING}
                """;
        // An unknown material: the later allowed recipe is not reached.
        writeCustomYml("""
                custom_recipes:
                  custom_recipe_1:
                    allowed: true
                    name: saddle
                    result: {type: SADDLES}
                    shape: ["L"]
                    ingredients: {L: LEATHER}
                """ + cobweb);
        assertThrows(IllegalArgumentException.class, () -> server.enablePlugin(LOADER, plugins));
        // The fixed recipes stay registered after the failure, because they are added before
        // custom.yml is read.
        assertEquals(16, recipes(server).size());

        // A name that breaks the key rules.
        writeCustomYml("custom_recipes:\n" + cobweb.replace("name: cobweb", "name: Cob Web"));
        // The first server still holds the 16 keys. Enabling again on it would make addRecipe
        // throw IllegalStateException for a duplicate key, not the IllegalArgumentException
        // expected here.
        Server fresh = new Server();
        assertThrows(IllegalArgumentException.class, () -> fresh.enablePlugin(LOADER, plugins));
        assertEquals(16, recipes(fresh).size());
    }
}
