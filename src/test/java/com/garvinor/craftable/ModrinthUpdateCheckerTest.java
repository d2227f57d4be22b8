/*
 * Runs ModrinthUpdateChecker against an HTTP server on this machine that answers each project slug
 * with the JSON version list stored in PROJECTS. The server starts once for the whole class and
 * sets the modrinth.api property, so every plugin enabled afterwards sends its check there. Each
 * test uses its own slugs in the shared PROJECTS map. The tests check the warning onEnable logs,
 * which version checkAsync picks out of a mixed list, the error reported for a 404, and
 * compareSemantic.
 */
package com.garvinor.craftable;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.garvinor.craftable.ModrinthUpdateChecker.UpdateResult;
import com.sun.net.httpserver.HttpServer;

/** Runs the update check against version lists served from this machine. */
class ModrinthUpdateCheckerTest {

    /** Version lists by project slug; any other slug answers 404. */
    private static final Map<String, String> PROJECTS = new ConcurrentHashMap<>();
    /**
     * Static and shared by all tests. It is started in startModrinth and stopped in stopModrinth.
     */
    private static HttpServer modrinth;

    @TempDir
    File plugins;

    @BeforeAll
    static void startModrinth() throws Exception {
        // Port 0 lets the operating system pick a free port, which is then read back through
        // getAddress.
        modrinth = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        modrinth.createContext("/v2/project/", exchange -> {
            // "/v2/project/mixed/version" splits into "", "v2", "project", "mixed" and "version",
            // so index 3 is the slug. Whatever follows the slug is not checked.
            String versions = PROJECTS.get(exchange.getRequestURI().getPath().split("/")[3]);
            byte[] body = versions == null ? new byte[0] : versions.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no body at all, so a 404 has only a status. A 200 declares the
            // exact byte count.
            exchange.sendResponseHeaders(versions == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        modrinth.start();
        // Set after start so the chosen port is known. Later enablePlugin calls in this JVM pick
        // the base up from here.
        System.setProperty("modrinth.api", "http://127.0.0.1:" + modrinth.getAddress().getPort() + "/v2/project/");
    }

    @AfterAll
    static void stopModrinth() {
        modrinth.stop(0);
    }

    /**
     * JSONObject.put wraps each List as a JSON array holding a single entry.
     */
    private static JSONObject version(String number, String gameVersion, String loader) {
        return new JSONObject().put("version_number", number)
                .put("game_versions", List.of(gameVersion)).put("loaders", List.of(loader));
    }

    /**
     * Each call uses a new server but the same temporary folder, so only the first call in a test
     * writes custom.yml.
     */
    private JavaPlugin enable() throws Exception {
        return new Server().enablePlugin(Craftable.class.getClassLoader(), plugins);
    }

    /** The UpdateResult or error message that checkAsync hands to its callback. */
    private Object checkAsync(JavaPlugin plugin, String slug) throws Exception {
        // The callback may run on another thread. The future carries either the UpdateResult or
        // the message, and the 10-second get fails the test instead of hanging when neither
        // callback is called.
        CompletableFuture<Object> outcome = new CompletableFuture<>();
        new ModrinthUpdateChecker(plugin, slug, "paper", "spigot").checkAsync(new ModrinthUpdateChecker.UpdateCallback() {
            @Override
            public void onResult(UpdateResult result) {
                outcome.complete(result);
            }

            @Override
            public void onError(String error) {
                outcome.complete(error);
            }
        });
        return outcome.get(10, SECONDS);
    }

    @Test
    void onEnableWarnsOfANewerCompatibleVersion() throws Exception {
        PROJECTS.put("craftable-spm", new JSONArray().put(version("9.0.0", "1.21.10", "paper")).toString());
        // Copy-on-write because the handler adds from the checker's thread while the test thread
        // reads.
        List<String> messages = new CopyOnWriteArrayList<>();
        // The same name that JavaPlugin.getLogger uses for a plugin named Craftable, so the
        // plugin's records reach this handler.
        Logger logger = Logger.getLogger("Craftable");
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                messages.add(record.getLevel() + " " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        logger.addHandler(handler);
        try {
            String expected = "WARNING A new update is available: 9.0.0 (you are on " + enable().getDescription().getVersion() + ")";
            // The check runs asynchronously, so this polls for up to 100 × 100 ms = 10 s.
            for (int i = 0; i < 100 && !messages.contains(expected); i++) {
                Thread.sleep(100);
            }
            assertTrue(messages.contains(expected), messages::toString);
        } finally {
            // Detached so that logs from later tests do not reach this list.
            logger.removeHandler(handler);
        }
    }

    @Test
    void checkAsyncTakesTheHighestVersionForThisGameVersionAndLoader() throws Exception {
        // With loaders paper and spigot, the candidates are 2.0.0, 3.0.0 and 2.5.0. The highest is
        // 3.0.0 even though it is not listed first, so the checker must compare every candidate
        // rather than take the first match.
        PROJECTS.put("mixed", new JSONArray()
                .put(version("2.0.0", "1.21.10", "spigot"))
                .put(version("5.0.0", "1.21", "paper"))        // not the server's exact 1.21.10
                .put(version("3.0.0", "1.21.10", "PAPER"))     // the loader matches case-insensitively
                .put(version("4.0.0", "1.21.10", "fabric"))    // no loader of ours
                .put(version("2.5.0", "1.21.10", "paper")).toString());
        // No entry matches, so the expected result reports no update, with the current version in
        // both fields.
        PROJECTS.put("incompatible", new JSONArray().put(version("5.0.0", "1.21", "paper")).toString());
        JavaPlugin plugin = enable();
        String current = plugin.getDescription().getVersion();

        assertEquals(new UpdateResult(true, current, "3.0.0"), checkAsync(plugin, "mixed"));
        assertEquals(new UpdateResult(false, current, current), checkAsync(plugin, "incompatible"));
    }

    @Test
    void checkAsyncReportsAFailedRequest() throws Exception {
        // This slug is not in PROJECTS, so the server answers 404, which must arrive through
        // onError.
        Object outcome = checkAsync(enable(), "no-such-project");
        assertTrue(outcome instanceof String error && error.startsWith("Could not check for updates: "), String.valueOf(outcome));
    }

    @Test
    void compareSemanticComparesNumberBySegment() {
        // The test expects a missing segment to count as 0.
        assertEquals(0, ModrinthUpdateChecker.compareSemantic("1.2", "1.2.0"));
        // The test expects segments to compare as numbers: 2 < 10, although "2" sorts after "10"
        // as text.
        assertTrue(ModrinthUpdateChecker.compareSemantic("1.2.3", "1.10.0") < 0);
        // The test expects the "-beta" suffix to be ignored.
        assertEquals(0, ModrinthUpdateChecker.compareSemantic("3-beta", "3"));
    }
}
