/*
 * The far store from the client start, on the stand-in world: far reset confirm alone is refused,
 * lod map writes a PNG sized by its radius, an import of saved chunks stores them and its summary
 * counts them, and what the capture stored reads back when the README's start runs again on the
 * folder. Started through launcher.Main's class loader, as the README's start is, so the frame
 * hook runs the store. Chat and the log are read as the player would read them.
 */
package com.dorvovo.shaderscompanion.client.far;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import launcher.Main;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FarStoreTest {
    private static final Pattern STORED = Pattern.compile(
            "Far store: (\\d+) sections stored \\(this session (\\d+) new, \\d+ changed, \\d+ unchanged\\), (\\d+) waiting");
    /** Standard output and error, as printed. */
    private static final ByteArrayOutputStream PRINTED = new ByteArrayOutputStream();
    private static Path dir;
    private static Class<?> gameClass;
    private static Object game;

    @BeforeAll
    static void start() throws Exception {
        System.setOut(tee(System.out));
        System.setErr(tee(System.err));
        dir = Files.createTempDirectory("far-store-test");
        // Copying is quick, and the saved chunks are left to lod import.
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/shaderscompanion-client.toml"),
                "farStoreBudget = 2000\nfarAutoImport = false\n");
        gameClass = Class.forName("launcher.Game", true, Main.loader("client"));
        game = call(null, "start", "client", dir);
    }

    @AfterAll
    static void stop() {
        if (game != null) {
            call(game, "stop");
        }
    }

    @Test
    @Order(1)
    void resetConfirmAloneIsRefused() {
        String reply = String.join("\n", command("/shaderscompanion far reset confirm"));
        assertTrue(reply.startsWith("Nothing to confirm"), reply);
    }

    @Test
    @Order(2)
    void lodMapWritesAPngSizedByItsRadius() throws Exception {
        captured();
        command("/shaderscompanion lod map 0 1");
        String line = poll(() -> printed(0, "Saved screenshots/shaderscompanion-lod-L0.png: "));
        // Radius 1 at level 0: three nodes of 32 voxels a side.
        assertTrue(line.contains("96 x 96 voxels"), line);
        BufferedImage image = ImageIO.read(dir.resolve("screenshots/shaderscompanion-lod-L0.png").toFile());
        assertEquals(96, image.getWidth());
        assertEquals(96, image.getHeight());
        // The middle is the stored ground around the player, not the unknown grey.
        assertTrue((image.getRGB(48, 48) & 0xFFFFFF) != 0x3A3A3A);
    }

    @Test
    @Order(3)
    void anImportStoresSavedChunksAndCountsThem() {
        // Away from the spawn, whose chunks are then saved; after a reset they are neither
        // stored nor shown live.
        command("/tp 400 ~ 0");
        captured();
        command("/save-all");
        command("/shaderscompanion far reset");
        command("/shaderscompanion far reset confirm");
        captured();
        command("/shaderscompanion lod import 32");
        String summary = poll(() -> printed(0, "Far store import done: "));
        Matcher m = Pattern.compile(": (\\d+) complete, (\\d+) sections \\((\\d+) new").matcher(summary);
        assertTrue(m.find() && Integer.parseInt(m.group(1)) > 0 && Integer.parseInt(m.group(3)) > 0, summary);
        // 24 sections a chunk, from -64 to 320.
        assertEquals(Integer.parseInt(m.group(1)) * 24, Integer.parseInt(m.group(2)), summary);
    }

    @Test
    @Order(4)
    void capturedSectionsReadBackAfterARestart() throws Exception {
        int stored = Integer.parseInt(captured().group(1));
        int from = PRINTED.size();
        call(game, "stop");
        game = null;
        poll(() -> printed(from, "[Shaders Companion far store] INFO com.dorvovo.shaderscompanion.ShadersCompanion - Shaders Companion far store: closed "));
        assertTrue(Files.isRegularFile(dir.resolve("shaderscompanion/lod/sp-world/minecraft_overworld/L0/r.0.0.scf")));
        // The README's start again, in a JVM of its own, asked for its status until the store is open.
        Process restart = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "launcher.Main", "client", dir.toString())
                .redirectError(new File("/dev/null")).start();
        Matcher back = null;
        try (BufferedReader out = new BufferedReader(new InputStreamReader(restart.getInputStream(), StandardCharsets.UTF_8));
             Writer in = restart.outputWriter()) {
            for (String line; back == null && (line = out.readLine()) != null; ) {
                Matcher m = STORED.matcher(line);
                if (m.lookingAt() && Integer.parseInt(m.group(1)) > 0) {
                    back = m;
                } else if (line.startsWith("Ready in ") || line.startsWith("Patches: ")) {
                    Thread.sleep(250);
                    in.write("/shaderscompanion status\n");
                    in.flush();
                }
            }
            in.write("quit\n");
        } finally {
            restart.waitFor(60, TimeUnit.SECONDS);
            restart.destroy();
        }
        // Stored before any new section this session: read from the disk.
        assertTrue(back != null && Integer.parseInt(back.group(1)) >= stored && back.group(2).equals("0"),
                back == null ? "no status" : back.group());
    }

    /** The Far store part of the status once nothing waits to be copied. */
    private static Matcher captured() {
        return poll(() -> {
            for (String line : command("/shaderscompanion status")) {
                Matcher m = STORED.matcher(line);
                if (m.lookingAt() && Integer.parseInt(m.group(1)) > 0 && m.group(3).equals("0")) {
                    return m;
                }
            }
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    private static List<String> command(String line) {
        return (List<String>) call(game, "command", line);
    }

    /** Game's method of that name, on target (null: a static one), taking a String first. */
    private static Object call(Object target, String name, Object... args) {
        for (var method : gameClass.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length
                    && (args.length == 0 || method.getParameterTypes()[0] == String.class)) {
                try {
                    return method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("No Game." + name);
    }

    private static PrintStream tee(PrintStream console) {
        return new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                synchronized (PRINTED) {
                    PRINTED.write(b);
                }
            }
        }, true, StandardCharsets.UTF_8);
    }

    /** The last line printed after the first bytes that starts with prefix, or null. */
    private static String printed(int from, String prefix) {
        byte[] bytes;
        synchronized (PRINTED) {
            bytes = PRINTED.toByteArray();
        }
        String text = new String(bytes, from, bytes.length - from, StandardCharsets.UTF_8);
        String found = null;
        for (String line : text.split("\n")) {
            if (line.startsWith(prefix)) {
                found = line.strip();
            }
        }
        return found;
    }

    private static <T> T poll(Supplier<T> check) {
        long deadline = System.nanoTime() + 60_000_000_000L;
        for (T value; System.nanoTime() < deadline; ) {
            if ((value = check.get()) != null) {
                return value;
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("Not seen within 60 s");
    }
}
