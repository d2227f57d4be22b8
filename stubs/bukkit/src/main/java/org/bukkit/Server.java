package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for a Bukkit server: it loads the plugins in ./plugins, enables them, keeps their
 * recipes and prints them. It runs no game.
 */
public class Server {

    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();

    public String getBukkitVersion() {
        return "1.21.10-R0.1-SNAPSHOT";
    }

    /** Registers a recipe; a key that is already registered is refused, as on a real server. */
    public void addRecipe(Recipe recipe) {
        if (recipes.putIfAbsent(recipe.getKey(), recipe) != null) {
            throw new IllegalStateException("Duplicate recipe ignored with ID " + recipe.getKey());
        }
    }

    /** The registered recipes, in the order they were added. */
    public List<Recipe> getRecipes() {
        return new ArrayList<>(recipes.values());
    }

    /**
     * Enables the plugin whose plugin.yml the loader holds: creates its main class through that
     * loader, hands it this server, its description and the data folder plugins/NAME, and calls
     * onEnable.
     */
    public JavaPlugin enablePlugin(ClassLoader loader, File pluginsFolder) throws Exception {
        PluginDescriptionFile description;
        try (InputStream pluginYml = loader.getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(pluginYml);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(pluginsFolder, description.getName()));
        plugin.onEnable();
        return plugin;
    }

    /** Run in a server folder: enables each jar in plugins/, prints the recipes, waits for "stop". */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        Server server = new Server();
        File pluginsFolder = new File("plugins");
        File[] jars = pluginsFolder.listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                server.enablePlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()), pluginsFolder);
            } catch (Exception e) {
                // As on a real server, one plugin failing to enable does not stop the others.
                System.err.println("Error occurred while enabling " + jar.getName());
                e.printStackTrace();
            }
        }
        server.recipes.values().forEach(System.out::println);
        System.out.println("Done; type \"stop\" to end the server.");
        Scanner console = new Scanner(System.in);
        while (console.hasNextLine() && !console.nextLine().trim().equals("stop")) {
            // Keeps running so that background work such as update checks can finish.
        }
    }
}
