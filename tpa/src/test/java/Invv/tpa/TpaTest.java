/*
 * Tests the teleport-request plug-in end to end by feeding command lines to a server and checking
 * the text it prints back. Each test gets a fresh server in a temporary folder, with the plug-in's
 * compiled classes loaded and Alice, Bob and Carol joined. Then run plays lines and returns only
 * what they printed. message builds the expected text from the plug-in's own config.yml, so the
 * assertions keep up with config edits. set rewrites one config value and reloads, and tests use
 * it to shorten timers or switch features off.
 */
package Invv.tpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the plug-in, loaded from its build output, through the stand-in server's typed lines. */
class TpaTest {
    /**
     * JUnit hands each test a new empty directory, so a config edited by one test never reaches
     * another.
     */
    @TempDir
    Path folder;
    /**
     * Collects everything the server prints; run clears it before each batch of lines.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Server server;
    private Path config;

    @BeforeEach
    void start() throws Exception {
        // Autoflush and UTF-8 here match the UTF-8 decoding in run, so section signs and accented
        // letters come back intact.
        server = new Server(folder, new PrintStream(output, true, StandardCharsets.UTF_8));
        // The path is relative to the working directory, so the plug-in must already be compiled
        // into target/classes.
        server.load(new File("target/classes"));
        config = folder.resolve("plugins/Tpa/config.yml");
        // Bob stands at 10 64 10, the destination later asserted when nothing moves him.
        run("join Alice", "join Bob 10 64 10", "join Carol");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private String run(String... lines) {
        // Without this reset, output from setup or earlier lines would satisfy contains checks.
        output.reset();
        for (String line : lines) {
            server.handle(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Edits one value in the data folder's config.yml and reloads it from the console. */
    private void set(String key, String value) throws IOException {
        // In multiline mode the pattern matches a whole line beginning with the key. It keeps the
        // indentation and "key:" as group 1 and replaces the rest, so "  delay: 3" becomes "
        // delay: 2". Only the first such line changes.
        String text = Files.readString(config).replaceFirst("(?m)^(\\s*" + key + ":).*$", "$1 " + value);
        Files.writeString(config, text);
        // Reloading from the console applies the edit without restarting the server.
        run("/tpareload");
    }

    private String message(String who, String key, String player) throws IOException {
        // Only quoted values match, and orElseThrow fails the test when the key is missing.
        String line = Files.readAllLines(config).stream().filter(l -> l.trim().startsWith(key + ": \"")).findFirst().orElseThrow();
        // Takes the text between the first and last quote, so a passed-in empty player leaves the
        // placeholder blank.
        String text = line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')).replace("{player}", player);
        // Converts & codes to § codes and adds the "[name] " prefix the server puts on each
        // recipient's line.
        return "[" + who + "] " + ChatColor.translateAlternateColorCodes('&', text);
    }

    @Test
    void requestReachesTargetWithButtonsAndSounds() throws IOException {
        assertTrue(Files.exists(config));
        String out = run("Alice /tpa Bob");
        assertTrue(out.contains(message("Alice", "request-sent", "Bob")));
        assertTrue(out.contains("[Alice] sound ENTITY_EXPERIENCE_ORB_PICKUP"));
        assertTrue(out.contains(message("Bob", "request-received", "Alice")));
        assertTrue(out.contains("(click: /tpaaccept; hover: §aKliknij, aby zaakceptować) §c§l[ODRZUĆ] (click: /tpadeny; hover: §cKliknij, aby odrzucić)"));
        assertTrue(out.contains("[Bob] sound BLOCK_NOTE_BLOCK_PLING"));
    }

    @Test
    void refusedRequestsMakeNoRequest() throws IOException {
        assertTrue(run("/tpa Bob").contains(message("console", "only-players", "")));
        assertTrue(run("Alice /tpa").contains(message("Alice", "usage", "")));
        assertTrue(run("Alice /tpa Bob Carol").contains(message("Alice", "usage", "")));
        assertTrue(run("Alice /tpa Dave").contains(message("Alice", "player-not-found", "")));
        assertTrue(run("Alice /tpa alice").contains(message("Alice", "cannot-teleport-self", "")));
        assertTrue(run("Bob /tpaaccept").contains(message("Bob", "no-pending-requests", "")));

        run("Alice /tpa Bob");
        // Either 29 or 30 seconds is accepted, since the exact count depends on elapsed time; (?s)
        // lets .* span lines.
        assertTrue(run("Alice /tpa Carol").matches("(?s).*\\[Alice] §cMusisz poczekać jeszcze (29|30) s, zanim.*"));
        // Alice's refused second request must not have reached Carol.
        assertTrue(run("Carol /tpaaccept").contains(message("Carol", "no-pending-requests", "")));

        set("tpa-cooldown", "0");
        set("delay", "0");
        // With both cooldown and delay at 0, this accept teleports Alice at once, which starts the
        // separate post-teleport wait checked next.
        run("Bob /tpaaccept");
        assertTrue(run("Alice /tpa Carol").matches("(?s).*jeszcze (9|10) s po ostatniej teleportacji.*"));
    }

    @Test
    void requestExpiresButNotOneThatReplacedIt() throws Exception {
        set("request-expire", "1");
        // Carol's request replaces Alice's on Bob half a second after Alice sent hers.
        run("Alice /tpa Bob", "wait 0.5", "Carol /tpa Bob");
        // At 1.1 s Alice's request would have expired, yet nothing prints because it was replaced.
        assertEquals("", run("wait 0.6"));
        String out = run("wait 0.5");
        assertTrue(out.contains(message("Carol", "request-expired", "")));
        assertTrue(out.contains(message("Bob", "request-expired", "")));
        assertFalse(out.contains("[Alice]"));
    }

    @Test
    void tabCompletionOffersOtherPlayersByPrefix() {
        run("join bella");
        // Matching ignores case and leaves out the sender, so "B" finds Bob and bella, and "a"
        // finds no one.
        assertEquals("[Alice] tab: Bob, bella\n", run("tab Alice /tpa B"));
        assertEquals("[Alice] tab: \n", run("tab Alice /tpa a"));
    }

    @Test
    void acceptCountsDownAndTeleportsToWhereTargetStands() throws IOException {
        set("delay", "2");
        run("Alice /tpa Bob");
        // After half a second only the 2 s countdown line has appeared.
        String out = run("Bob /tpaaccept", "wait 0.5");
        assertTrue(out.contains(message("Bob", "accepted-by", "Alice")));
        assertTrue(out.contains(message("Alice", "request-accepted", "Bob")));
        assertTrue(out.contains("Teleportacja za §b2 s"));
        assertFalse(out.contains("Teleportacja za §b1 s"));
        assertTrue(run("wait 0.6").contains("Teleportacja za §b1 s"));
        // Bob moves before the countdown ends, and Alice lands at his new spot, so the destination
        // is read at teleport time.
        out = run("move Bob 5 70 5", "wait 1");
        assertTrue(out.contains("[Alice] teleported to 5.0 70.0 5.0"));
        assertTrue(out.contains(message("Alice", "teleport-success", "Bob")));
        assertTrue(out.contains(message("Bob", "player-arrived", "Alice")));
        assertTrue(out.contains("[Bob] sound ENTITY_PLAYER_LEVELUP"));
    }

    @Test
    void acceptRefusesWhenRequesterLeftOrIsAlreadyTeleporting() throws IOException {
        run("Alice /tpa Bob", "quit Alice");
        // The requester has left, and this first accept also removes the request, as the next line
        // shows.
        assertTrue(run("Bob /tpaaccept").contains(message("Bob", "player-not-found", "")));
        assertTrue(run("Bob /tpaaccept").contains(message("Bob", "no-pending-requests", "")));

        set("tpa-cooldown", "0");
        run("join Alice", "Alice /tpa Bob", "Bob /tpaaccept", "Alice /tpa Carol");
        // The refusal goes to Alice because her first countdown is still running.
        assertTrue(run("Carol /tpaaccept").contains(message("Alice", "already-teleporting", "")));
    }

    @Test
    void movingCancelsCountdownButTurningDoesNot() throws IOException {
        run("Alice /tpa Bob", "Bob /tpaaccept");
        // A move that keeps the same coordinates must not cancel; shifting half a block along x
        // must.
        assertFalse(run("move Alice 0 64 0").contains("anulowana"));
        String out = run("move Alice 0.5 64 0");
        assertTrue(out.contains(message("Alice", "teleport-cancelled", "")));
        assertTrue(out.contains("[Alice] sound ENTITY_VILLAGER_NO"));
        assertFalse(run("wait 3.2").contains("teleported"));

        set("tpa-cooldown", "0");
        set("cancel-on-move", "false");
        run("Alice /tpa Bob", "Bob /tpaaccept", "move Alice 3 64 0");
        // With cancel-on-move off, Alice still reaches Bob's starting spot after moving.
        assertTrue(run("wait 3.2").contains("[Alice] teleported to 10.0 64.0 10.0"));
    }

    @Test
    void denyTellsBothAndConsumesRequest() throws IOException {
        run("Alice /tpa Bob");
        String out = run("Bob /tpadeny");
        assertTrue(out.contains(message("Alice", "request-denied", "Bob")));
        assertTrue(out.contains("[Alice] sound BLOCK_NOTE_BLOCK_BASS"));
        assertTrue(out.contains(message("Bob", "denied-by", "Alice")));
        assertTrue(run("Bob /tpadeny").contains(message("Bob", "no-pending-requests", "")));
    }

    @Test
    void reloadNeedsPermissionAndRereadsConfig() throws IOException {
        assertTrue(run("Alice /tpareload").contains(message("Alice", "no-permission", "")));
        // The file is changed directly, and the change shows only after an operator reloads.
        Files.writeString(config, Files.readString(config).replace("Nie znaleziono gracza!", "Kogo?"));
        assertTrue(run("op Alice", "Alice /tpareload").contains(message("Alice", "config-reloaded", "")));
        assertTrue(run("Alice /tpa Dave").contains("[Alice] §cKogo?"));
    }

    @Test
    void leavingAndShutdownEndRequestsAndCountdownsButNotCooldowns() throws IOException {
        run("Alice /tpa Bob", "quit Bob", "join Bob");
        // Quitting removes Bob's pending request even after he rejoins.
        assertTrue(run("Bob /tpaaccept").contains(message("Bob", "no-pending-requests", "")));
        run("quit Alice", "join Alice");
        // Alice's cooldown survives quitting and rejoining.
        assertFalse(run("Alice /tpa Bob").contains(message("Alice", "request-sent", "Bob")));

        run("Carol /tpa Bob", "Bob /tpaaccept", "quit Bob");
        // Bob leaving ends Carol's countdown silently.
        assertEquals("", run("wait 3.2"));

        run("join Bob", "join Dave", "Dave /tpa Bob", "Bob /tpaaccept");
        server.stop();
        // Stopping the server ends Dave's countdown before it can print.
        assertEquals("", run("wait 3.2"));
    }

    @Test
    void soundsPlayByConstantOrRawKeyUnlessDisabled() throws IOException {
        set("sound", "ENTITY_PLAYER_LEVELUP");
        // A sound can be given as a constant name or, next, as a raw key; enabled false turns
        // sounds off.
        assertTrue(run("Alice /tpa Bob").contains("[Alice] sound ENTITY_PLAYER_LEVELUP"));
        set("sound", "custom.ding");
        set("tpa-cooldown", "0");
        assertTrue(run("Alice /tpa Bob").contains("[Alice] sound custom.ding"));
        set("enabled", "false");
        assertFalse(run("Alice /tpa Bob").contains("[Alice] sound"));
    }
}
