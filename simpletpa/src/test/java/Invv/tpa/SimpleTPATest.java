package Invv.tpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the plug-in, loaded from its build output, through the stand-in server's typed lines. */
class SimpleTPATest {
    /**
     * A request timeout of 1 second, so expiry can be seen within a couple of waits.
     */
    private static final String SHORT_TIMEOUT = "settings:\n  request-timeout: 1\n";
    /**
     * A cooldown of 0 lets a test send a second request right after the first, and a 1 second
     * delay keeps the countdown short.
     */
    private static final String SHORT_DELAY = "settings:\n  cooldown-time: 0\n  teleport-delay: 1\n";
    /**
     * The line a target gets when Alice asks to teleport to them; several tests look for it to
     * tell whether a request arrived.
     */
    private static final String REQUEST = "§6⚠ §ePlayer §bAlice §ewants to teleport to you!";

    /**
     * A new folder for each test, so no config.yml is there unless start writes one.
     */
    @TempDir
    Path folder;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Server server;

    /** Starts the server with Alice, Bob and Carol online, writing config.yml first unless it is null. */
    private void start(String config) throws Exception {
        // With null, no file is written and the plug-in's own default config ends up in the data
        // folder, as requestReachesTarget checks.
        if (config != null) {
            Files.createDirectories(folder.resolve("plugins/SimpleTPA"));
            Files.writeString(folder.resolve("plugins/SimpleTPA/config.yml"), config);
        }
        // The constructor also makes this server the one Bukkit's static methods use, so each
        // test's server replaces the last one.
        server = new Server(folder, new PrintStream(output, true, StandardCharsets.UTF_8));
        // The plug-in is read from the build output, so it must be compiled, with its plugin.yml,
        // before these tests run.
        server.load(new File("target/classes"));
        // Bob joins at 10 64 10, and Alice and Carol at the default 0 64 0.
        run("join Alice", "join Bob 10 64 10", "join Carol");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private String run(String... lines) {
        // Clearing first means the result holds only what these lines produced, not what start or
        // earlier calls printed.
        output.reset();
        for (String line : lines) {
            server.handle(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    @Test
    void requestReachesTarget() throws Exception {
        start(null);
        assertTrue(Files.readString(folder.resolve("plugins/SimpleTPA/config.yml")).contains("cooldown-time: 30000"));
        assertEquals("[Alice] §2✔ §aSent a teleport request to §eBob§a!\n[Bob] " + REQUEST
                + "\n[Bob] §6⚠ §eUse §b/tpaccept §eor §b/tpadeny §eto respond.\n", run("Alice /tpa Bob"));
    }

    @Test
    void refusedRequestsMakeNoRequestAndStartNoCooldown() throws Exception {
        start(null);
        assertTrue(run("/tpa Bob").contains("[console] §4✖ §cThis command is for players only!"));
        assertTrue(run("Alice /tpa").contains("[Alice] §6⚠ §eUsage: /tpa <player>"));
        assertTrue(run("Alice /tpa Dave").contains("[Alice] §4✖ §cPlayer §eDave §cis not online!"));
        assertTrue(run("Alice /tpa alice").contains("[Alice] §4✖ §cYou cannot teleport to yourself!"));
        run("Bob /tpatoggle");
        assertTrue(run("Alice /tpa Bob").contains("[Alice] §4✖ §cPlayer §eBob §chas disabled TPA requests!"));
        assertTrue(run("Bob /tpaccept").contains("[Bob] §4✖ §cYou have no pending teleport requests!"));

        assertTrue(run("Alice /tpa Carol").contains("[Carol] " + REQUEST));
        // The default cooldown of 30000 shows up as 29 or 30 seconds, depending on rounding of the
        // elapsed time; only the request to Carol started it, because every refused request above
        // started none.
        assertTrue(run("Alice /tpa Carol").matches("(?s).*\\[Alice] §4✖ §cYou must wait §e(29|30) seconds.*"));
    }

    @Test
    void requestExpiresUnlessReplacedByAnother() throws Exception {
        start(SHORT_TIMEOUT);
        // Alice's request is sent at 0 s and Carol's at 0.5 s, and Carol's takes Alice's place.
        run("Alice /tpa Bob", "wait 0.5", "Carol /tpa Bob");
        // At 1.1 s Alice's request would have timed out at 1.0 s, yet nothing is printed, because
        // it was replaced.
        assertEquals("", run("wait 0.6"));
        assertEquals("[Carol] §4✖ §cTeleport request to §eBob §chas expired!\n"
                + "[Bob] §4✖ §cTeleport request from §eCarol §chas expired!\n", run("wait 0.5"));
    }

    @Test
    void acceptCountsDownAndTeleportsToWhereTargetStands() throws Exception {
        start(SHORT_DELAY);
        run("Alice /tpa Bob");
        // Half a second is 10 of the 20 ticks of the 1 second delay, so the countdown has begun
        // but the teleport has not happened yet.
        String out = run("Bob /tpaccept", "wait 0.5");
        assertTrue(out.contains("[Bob] §2✔ §aAccepted teleport request from §eAlice§a!"));
        assertTrue(out.contains("[Alice] §2✔ §aYour teleport request to §eBob §ahas been accepted!"));
        assertTrue(out.contains("[Alice] §6⚠ §eTeleporting in §b1 seconds§e. Don't move!"));
        // Bob moves during the countdown, and the teleport takes Alice to 5 70 5, where he stands
        // when it happens, not where he stood when he accepted.
        out = run("move Bob 5 70 5", "wait 0.6");
        assertTrue(out.contains("[Alice] teleported to 5.0 70.0 5.0"));
        assertTrue(out.contains("[Alice] §2✔ §aTeleported to §eBob§a!"));
        assertTrue(out.contains("[Bob] §2✔ §aPlayer §eAlice §ateleported to you!"));
        // The accepted request is used up.
        assertTrue(run("Bob /tpaccept").contains("no pending teleport requests"));
    }

    @Test
    void acceptAndDenyDropRequestOfPlayerWhoLeft() throws Exception {
        start(null);
        // A different requester for each command avoids the default 30 second cooldown that the
        // first request starts.
        for (String[] requesterAndCommand : new String[][] {{"Alice", "/tpaccept"}, {"Carol", "/tpadeny"}}) {
            run(requesterAndCommand[0] + " /tpa Bob", "quit " + requesterAndCommand[0]);
            // The first answer reports that the requester is gone, and the second shows that the
            // request was dropped rather than kept.
            assertTrue(run("Bob " + requesterAndCommand[1]).contains("[Bob] §4✖ §cThe player who sent the request is no longer online!"));
            assertTrue(run("Bob " + requesterAndCommand[1]).contains("[Bob] §4✖ §cYou have no pending teleport requests!"));
        }
    }

    @Test
    void movingToAnotherBlockCancelsTeleport() throws Exception {
        start(SHORT_DELAY);
        run("Alice /tpa Bob", "Bob /tpaccept");
        // Each coordinate still floors to the starting block 0 64 0, so this move keeps the
        // countdown going.
        assertFalse(run("move Alice 0.9 64.5 0.2").contains("cancelled"));
        // An x of 1.1 floors to block 1, a different block, so this move cancels.
        assertTrue(run("move Alice 1.1 64 0").contains("[Alice] §4✖ §cTeleportation cancelled due to movement!"));
        // Waiting past the 1 second delay shows that no teleport follows the cancellation.
        assertFalse(run("wait 1.2").contains("teleported"));
    }

    @Test
    void denyOrCancelDuringCountdownStopsTeleport() throws Exception {
        start(SHORT_DELAY);
        for (String answer : new String[] {"Bob /tpadeny", "Alice /tpacancel"}) {
            run("Alice /tpa Bob", "Bob /tpaccept", answer);
            // Nothing is printed at all: no teleport after the delay, and the later move gives no
            // cancel message, so no countdown is left.
            assertEquals("", run("wait 1.2", "move Alice 3 64 3"));
        }
    }

    @Test
    void denyTellsBothAndConsumesRequest() throws Exception {
        start(null);
        run("Alice /tpa Bob");
        assertEquals("[Bob] §2✔ §aDenied teleport request from §eAlice§a!\n"
                + "[Alice] §4✖ §cPlayer §eBob §cdenied your teleport request!\n", run("Bob /tpadeny"));
        assertTrue(run("Bob /tpadeny").contains("no pending teleport requests"));
    }

    @Test
    void tpaallNeedsPermissionAndSkipsPlayersWhoTurnedRequestsOff() throws Exception {
        start(null);
        assertTrue(run("Alice /tpaall").contains("[Alice] §4✖ §cYou don't have permission to use this command!"));
        run("op Alice", "Carol /tpatoggle");
        String out = run("Alice /tpaall");
        assertTrue(out.contains("[Bob] " + REQUEST));
        assertFalse(out.contains("[Carol]"));
        assertTrue(out.contains("[Alice] §2✔ §aSent teleport requests to all players!"));
    }

    @Test
    void cancelRemovesEveryRequestTheSenderMade() throws Exception {
        start(null);
        // Dave makes four players, so Alice's requests go to Bob, Carol and Dave.
        run("join Dave", "op Alice", "Alice /tpaall");
        String out = run("Alice /tpacancel");
        for (String target : new String[] {"Bob", "Carol", "Dave"}) {
            assertTrue(out.contains("[" + target + "] §4✖ §cPlayer §eAlice §ccancelled their teleport request!"));
        }
        assertTrue(out.contains("[Alice] §2✔ §aCancelled all your teleport requests!"));
        assertTrue(run("Bob /tpaccept").contains("no pending teleport requests"));
        assertTrue(run("Alice /tpacancel").contains("[Alice] §4✖ §cYou have no active teleport requests!"));
    }

    @Test
    void toggleTurnsRequestsOffThenOn() throws Exception {
        start(null);
        // The first toggle turns requests off, so they start turned on.
        assertEquals("[Bob] §4✖ §cTPA requests disabled!\n", run("Bob /tpatoggle"));
        assertEquals("[Bob] §2✔ §aTPA requests enabled!\n", run("Bob /tpatoggle"));
        assertTrue(run("Alice /tpa Bob").contains("[Bob] " + REQUEST));
    }
}
