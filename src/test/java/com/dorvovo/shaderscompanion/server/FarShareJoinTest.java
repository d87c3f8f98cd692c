/*
 * Starts the joined mode in-process as the README does, through launcher.Main's class loader (the
 * frame hook that runs the far store is a mixin): a dedicated server and a client joined to it as a
 * remote player. Far terrain then goes far terrain go across the stand-in channel: Hello, Reply, Offer, Want, Column
 * and Ack. The chunks around the spawn are saved when the player leaves them; a far store started
 * afterwards has not seen them live, so the server's plan offers them, the client wants them and
 * stores the columns that come. A deny then sends Stop, and the server sends nothing more.
 */
package com.dorvovo.shaderscompanion.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import launcher.Main;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FarShareJoinTest {
    private static final Pattern STORED = Pattern.compile("taking it, radius \\d+ chunks: ([1-9]\\d*) columns stored");
    private static final Pattern SENT = Pattern.compile("^Dev in minecraft:overworld: taking it; (\\d+) columns sent");
    private static final Pattern STOPPED = Pattern.compile("^Dev in minecraft:overworld: not taking it; (\\d+) columns sent");
    private static Object game;
    private static Method command;

    @BeforeAll
    static void join() throws Exception {
        Class<?> type = Class.forName("launcher.Game", true, Main.loader("join"));
        command = type.getMethod("command", String.class);
        // A fresh folder each run (the player's allow/deny choice is remembered there); kept afterwards.
        game = type.getMethod("start", String.class, Path.class)
                .invoke(null, "join", Files.createTempDirectory("far-share-join-test"));
    }

    @AfterAll
    static void quit() throws Exception {
        game.getClass().getMethod("stop").invoke(game);
    }

    @Test
    @Order(1)
    void helloToAckLeavesTheServersColumnsInTheClientsStore() throws Exception {
        run("/shaderscompanion far off");
        run("/tp 600 ~ 0");
        Thread.sleep(1000); // the spawn's chunks are saved and leave the client
        run("/shaderscompanion far on");
        Matcher stored = await("/shaderscompanion far server", STORED);
        Matcher sent = await("/farshare", SENT);
        assertTrue(Integer.parseInt(sent.group(1)) >= Integer.parseInt(stored.group(1)), sent.group());
    }

    @Test
    @Order(2)
    void denySendsStopAndTheServerStopsSending() throws Exception {
        run("/shaderscompanion far server deny");
        await("/shaderscompanion far server", Pattern.compile("not taken: stopped: turned off by the player$"));
        String sent = await("/farshare", STOPPED).group(1);
        Thread.sleep(1000);
        assertEquals(sent, await("/farshare", STOPPED).group(1));
    }

    @SuppressWarnings("unchecked")
    private static List<String> run(String line) throws Exception {
        return (List<String>) command.invoke(game, line);
    }

    /** Runs the line until one of its output lines matches, for up to a minute. */
    private static Matcher await(String line, Pattern pattern) throws Exception {
        List<String> lines = List.of();
        for (long end = System.nanoTime() + 60_000_000_000L; System.nanoTime() < end; Thread.sleep(250)) {
            lines = run(line);
            for (String out : lines) {
                Matcher m = pattern.matcher(out);
                if (m.find()) {
                    return m;
                }
            }
        }
        throw new AssertionError(pattern + " never came from " + line + ": " + lines);
    }
}
