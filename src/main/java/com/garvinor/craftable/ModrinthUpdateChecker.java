package com.garvinor.craftable;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.bukkit.plugin.java.JavaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queries the Modrinth v2 version list for a project. It picks the highest version number that
 * lists this server's exact Minecraft version and at least one of the given loaders, and compares
 * it with the plugin's own version.
 */
public class ModrinthUpdateChecker {

    private static final String API_BASE = "https://api.modrinth.com/v2/project/";
    private static final int TIMEOUT_MS = 5000;

    /** Result returned to callers */
    public record UpdateResult(
            boolean updateAvailable,
            String currentVersion,
            String latestVersion
    ) {
        @Override
        public String toString() {
            return updateAvailable
                    ? "Update available! Current: " + currentVersion + " → Latest: " + latestVersion
                    : "You are on the latest version: " + currentVersion;
        }
    }

    public interface UpdateCallback {
        void onResult(UpdateResult result);
        default void onError(String error) {
            System.err.println("[UpdateChecker] " + error);
        }
    }

    private final JavaPlugin plugin;
    private final String projectId;      // slug or project ID
    private final String currentVersion;
    private final String minecraftVersion;
    private final String[] loaders;

    /**
     * @param plugin the JavaPlugin instance
     * @param slug   the Modrinth slug (or project ID)
     * @param loaders the Modrinth loader names to filter by (e.g. "paper", "spigot", "purpur")
     */
    public ModrinthUpdateChecker(JavaPlugin plugin, String slug, String... loaders) {
        this.plugin = plugin;
        this.projectId = slug;
        this.currentVersion = plugin.getDescription().getVersion();

        String rawVersion = plugin.getServer().getBukkitVersion();
        // Keeps only the part before the first dash, e.g. "1.20.4-R0.1-SNAPSHOT" becomes "1.20.4".
        this.minecraftVersion = rawVersion.split("-")[0];

        this.loaders = loaders;
    }

    /**
     * Checks for updates and logs the result to the console in a background thread.
     */
    public void check() {
        // supplyAsync runs on the common ForkJoinPool, not the server scheduler, so the HTTP
        // request never blocks the main thread. The logging below also happens on that pool
        // thread.
        CompletableFuture.supplyAsync(this::fetchLatestCompatibleVersion)
                .thenAccept(latestVersion -> {
                    if (compareSemantic(latestVersion, currentVersion) > 0) {
                        plugin.getLogger().warning("A new update is available: " + latestVersion
                                + " (you are on " + currentVersion + ")");
                        plugin.getLogger().warning("Download it at: https://modrinth.com/plugin/" + projectId + "/version/" + latestVersion);
                    } else {
                        plugin.getLogger().info("Plugin is up to date (" + currentVersion + ")");
                    }
                })
                .exceptionally(e -> {
                    // e is a CompletionException wrapping the RuntimeException from
                    // fetchLatestCompatibleVersion, so the message includes the wrapped exception
                    // class names.
                    plugin.getLogger().warning("Update check failed: " + e.getMessage());
                    return null;
                });
    }

    /**
     * Checks for updates asynchronously (non-blocking).
     * Result is delivered via {@link UpdateCallback}.
     */
    public void checkAsync(UpdateCallback callback) {
        CompletableFuture.supplyAsync(this::fetchLatestCompatibleVersion)
                .thenAccept(latestVersion -> {
                    boolean updateAvailable = compareSemantic(latestVersion, currentVersion) > 0;
                    callback.onResult(new UpdateResult(updateAvailable, currentVersion, latestVersion));
                })
                .exceptionally(e -> {
                    callback.onError("Could not check for updates: " + e.getMessage());
                    return null;
                });
    }

    // -------------------------------------------------------------------------
    // Internal helpers
    // -------------------------------------------------------------------------

    /** Fetches all versions and returns the latest one compatible with the server. */
    private String fetchLatestCompatibleVersion() {
        try {
            String body = fetch(System.getProperty("modrinth.api", API_BASE) + projectId + "/version");
            JSONArray versions = new JSONArray(body);

            // Seeding with the current version means the result is never lower than it. With no
            // compatible entries the current version comes back and is reported as up to date.
            String best = currentVersion;

            for (int i = 0; i < versions.length(); i++) {
                JSONObject version = versions.getJSONObject(i);

                // The match is an exact string comparison: a version listing only "1.20" does not
                // match a server on "1.20.1".
                if (!matchesMinecraftVersion(version)) continue;
                if (!matchesLoader(version)) continue;

                String vNum = version.getString("version_number");
                if (compareSemantic(vNum, best) > 0) {
                    best = vNum;
                }
            }

            return best;

        } catch (Exception e) {
            // Wraps checked exceptions because a Supplier cannot throw them; the failure reaches
            // the exceptionally handler.
            throw new RuntimeException(e);
        }
    }

    /** Returns true if the version supports this server's Minecraft version. */
    private boolean matchesMinecraftVersion(JSONObject version) {
        JSONArray gameVersions = version.getJSONArray("game_versions");
        for (int j = 0; j < gameVersions.length(); j++) {
            if (gameVersions.getString(j).equals(minecraftVersion)) return true;
        }
        return false;
    }

    /** Returns true if the version supports at least one of the configured loaders. */
    private boolean matchesLoader(JSONObject version) {
        JSONArray versionLoaders = version.getJSONArray("loaders");
        for (int j = 0; j < versionLoaders.length(); j++) {
            String loader = versionLoaders.getString(j);
            for (String allowed : loaders) {
                if (loader.equalsIgnoreCase(allowed)) return true;
            }
        }
        return false;
    }

    private static String fetch(String urlString) throws Exception {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setRequestProperty("User-Agent", "ModrinthUpdateChecker/1.0");
        // A non-2xx response makes getInputStream throw, which sends the check down the failure
        // path.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            return reader.lines().collect(Collectors.joining());
        }
    }

    /**
     * Compares two semantic version strings.
     * Returns positive if a > b, negative if a < b, zero if equal.
     * Handles e.g. "1.2.3" vs "1.10.0".
     */
    static int compareSemantic(String a, String b) {
        // Missing trailing segments count as 0, so "1.2" equals "1.2.0". "1.2.3" vs "1.10.0" gives
        // 2 - 10 = -8. Callers should rely only on the sign.
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        int len = Math.max(partsA.length, partsB.length);

        for (int i = 0; i < len; i++) {
            int va = i < partsA.length ? parseSegment(partsA[i]) : 0;
            int vb = i < partsB.length ? parseSegment(partsB[i]) : 0;
            if (va != vb) return va - vb;
        }
        return 0;
    }

    /** Parses the leading numeric part of a version segment (ignores "-beta", "+build" suffixes). */
    private static int parseSegment(String segment) {
        // Drops everything from the first non-digit: "3-beta" becomes 3, and "beta" or "v1" become
        // 0. A digit run longer than int range makes parseInt throw NumberFormatException.
        String digits = segment.replaceAll("[^0-9].*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
