/*
 * Part of the launcher stand-in (stubs/): plays Forge and Minecraft around the mod. Forge's part:
 * the mods found through META-INF/mods.toml, their @Mod classes found by scanning the mod's class
 * files (as Forge's scan does, without loading them), FMLPaths, the dist, the mod lists, and each
 * mod constructed with its own mod event bus. Minecraft's part: a dedicated server, a client
 * with its integrated server, or a dedicated server with a client joined to it as a remote player
 * (Client, Server). Lines typed on standard input are commands; chat and command output go to
 * standard output.
 *
 * Usage: launcher.Game client|server|join [game folder]; the folder defaults to run/<mode>.
 * Tests start it in-process with start(mode, folder), then command(line) and stop().
 */
package launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.network.NetworkRegistry;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Game {
    static final Logger LOGGER = LoggerFactory.getLogger("launcher");
    /** The world seed. */
    static final long SEED = 20230612L;
    private static final String MOD_ANNOTATION = "Lnet/minecraftforge/fml/common/Mod;";
    /** Plays the network: payloads travel between the two ends of a link on this thread. */
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Netty IO");
        t.setDaemon(true);
        return t;
    });
    private static final Map<Connection, Connection> PEERS = Collections.synchronizedMap(new IdentityHashMap<>());

    private final Path dir;
    private final List<String> printed = new ArrayList<>();
    /** Each mod's @Mod class, by mod id; found with the loading mod list. */
    private static final Map<String, String> entryClasses = new LinkedHashMap<>();
    private Client client;
    private Server server;
    /** The mod event buses, one per constructed mod. */
    final List<IEventBus> modBuses = new ArrayList<>();

    private Game(Path dir) {
        this.dir = dir.toAbsolutePath().normalize();
    }

    public static void main(String[] args) throws IOException {
        String mode = args.length > 0 ? args[0] : "client";
        if (!mode.equals("client") && !mode.equals("server") && !mode.equals("join")) {
            System.err.println("Usage: launcher.Game client|server|join [game folder]");
            System.exit(2);
        }
        Game game = start(mode, Path.of(args.length > 1 ? args[1] : "run/" + mode));
        System.out.println("Ready in " + game.dir + ". Type " + (!mode.equals("server")
                ? "/shaderscompanion status, /farshare, /tp x y z [yaw pitch], /setblock x y z block, /give item, /save-all, screenshot, reload or quit."
                : "/farshare, /setblock x y z block, /save-all or quit."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.equals("quit") || line.equals("stop")) {
                break;
            }
            if (!line.isEmpty()) {
                game.command(line);
            }
        }
        game.stop();
    }

    /**
     * Starts the game in this process and returns once a client has joined its world, or a server has
     * started. join: a dedicated server on the folder's world, and a client joined to it as a remote player.
     */
    public static Game start(String mode, Path dir) {
        Game game = new Game(dir);
        try {
            Files.createDirectories(game.dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        FMLPaths.setup(game.dir);
        findMods();
        try {
            if (mode.equals("server")) {
                FMLEnvironment.dist = Dist.DEDICATED_SERVER;
                game.constructMods();
                game.server = new Server(true, game.dir.resolve("world"), SEED);
                game.server.start();
                game.server.started.join();
            } else {
                FMLEnvironment.dist = Dist.CLIENT;
                game.client = new Client(game, game.dir, mode.equals("join"));
                game.client.start();
                game.client.joined.join();
            }
        } catch (CompletionException e) {
            throw new IllegalStateException("The game failed to start", e.getCause());
        }
        return game;
    }

    /**
     * Runs one typed line: a command (with or without its slash on a server), or on a client also
     * screenshot or chat. Returns the lines printed while it ran.
     */
    public List<String> command(String line) {
        int from = printedCount();
        if (client != null) {
            client.input(line).join();
        } else {
            String command = line.startsWith("/") ? line.substring(1) : line;
            server.submit(() -> {
                server.run(command, new CommandSourceStack(message -> print(message.getString()), 4));
                return null;
            }).join();
        }
        return printedSince(from);
    }

    /** Runs a server command as a caller of the given permission level (0 for a player who is no operator). */
    public List<String> command(String line, int permission) {
        int from = printedCount();
        Server target = server != null ? server : client.server();
        String command = line.startsWith("/") ? line.substring(1) : line;
        target.submit(() -> {
            target.run(command, new CommandSourceStack(message -> print(message.getString()), permission));
            return null;
        }).join();
        return printedSince(from);
    }

    /** As quit: a client leaves its world and its server stops; a server stops. Both save first. */
    public void stop() {
        if (client != null) {
            client.quit().join();
        } else {
            server.halt();
            server.stopped.join();
        }
    }

    void print(String line) {
        synchronized (printed) {
            printed.add(line);
            System.out.println(line);
        }
    }

    private int printedCount() {
        synchronized (printed) {
            return printed.size();
        }
    }

    private List<String> printedSince(int from) {
        synchronized (printed) {
            return List.copyOf(printed.subList(from, printed.size()));
        }
    }

    // ---- Forge: finding and constructing the mods -----------------------------------------------

    /**
     * Finds the mod files and their @Mod classes, as FML does at launch, and sets the loading mod list;
     * once: launcher.Main calls it before mixin selects its configs, and start then keeps that list.
     */
    public static synchronized void findMods() {
        if (LoadingModList.get() != null) {
            return;
        }
        List<ModFileInfo> files = new ArrayList<>();
        try {
            // Forge lists the game and itself as mods too, first; their file is the one holding the stand-ins.
            files.add(new ModFileInfo(new ModFile(modRoot(Game.class.getResource("Game.class"))),
                    List.of(new ModInfo("minecraft", "1.20.1"), new ModInfo("forge", "47.2.0"))));
            for (URL toml : Collections.list(Game.class.getClassLoader().getResources("META-INF/mods.toml"))) {
                Path root = modRoot(toml);
                List<IModInfo> mods = new ArrayList<>();
                try (InputStream in = toml.openStream()) {
                    mods.addAll(readMods(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                }
                files.add(new ModFileInfo(new ModFile(root), mods));
                entryClasses.putAll(scanModClasses(root));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        LoadingModList.setCurrent(new LoadingModList(files));
    }

    /** Constructs each mod's @Mod class with its own mod event bus, once the mod list is in place. */
    void constructMods() {
        ClassLoader loader = Game.class.getClassLoader();
        LoadingModList list = LoadingModList.get();
        ModList.setLoaded(list);
        for (ModFileInfo file : list.getModFiles()) {
            for (IModInfo mod : file.getMods()) {
                String className = entryClasses.get(mod.getModId());
                if (mod.getModId().equals("minecraft") || mod.getModId().equals("forge")) {
                    continue; // running already
                }
                if (className == null) {
                    throw new IllegalStateException("No @Mod(\"" + mod.getModId() + "\") class in " + file.getFile().findResource());
                }
                LOGGER.info("Constructing mod {} {} ({})", mod.getModId(), mod.getVersion(), className);
                IEventBus bus = new EventBus();
                modBuses.add(bus);
                FMLJavaModLoadingContext.setCurrent(new FMLJavaModLoadingContext(bus));
                try {
                    Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Failed to construct mod " + mod.getModId(), e);
                } finally {
                    FMLJavaModLoadingContext.setCurrent(null);
                }
            }
        }
    }

    /** Posts an event on every mod's event bus, as Forge does for a loading stage. */
    void postModBus(Event event) {
        for (IEventBus bus : modBuses) {
            bus.post(event);
        }
    }

    /** The folder or jar holding META-INF/mods.toml. */
    private static Path modRoot(URL toml) throws IOException {
        try {
            URI uri = toml.toURI();
            if (uri.getScheme().equals("jar")) {
                FileSystem jar;
                try {
                    jar = FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException e) {
                    jar = FileSystems.getFileSystem(uri);
                }
                return jar.getPath("/");
            }
            return Path.of(uri).getParent().getParent();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /** The [[mods]] entries of a mods.toml: modId and version (Forge's own format, read plainly). */
    static List<IModInfo> readMods(String toml) {
        List<IModInfo> mods = new ArrayList<>();
        Map<String, String> entry = null;
        boolean inLongString = false;
        for (String raw : (toml + "\n[end]").split("\n")) {
            String line = raw.strip();
            if (inLongString) {
                inLongString = !line.contains("'''") && !line.contains("\"\"\"");
                continue;
            }
            if (line.startsWith("[")) {
                if (entry != null) {
                    mods.add(new ModInfo(entry.get("modId"), entry.getOrDefault("version", "1")));
                }
                entry = line.equals("[[mods]]") ? new LinkedHashMap<>() : null;
                continue;
            }
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 0) {
                continue;
            }
            String value = line.substring(eq + 1).strip();
            if (value.startsWith("'''") || value.startsWith("\"\"\"")) {
                inLongString = value.indexOf(value.substring(0, 3), 3) < 0; // goes on below
                continue;
            }
            if (entry != null && value.length() >= 2 && (value.charAt(0) == '"' || value.charAt(0) == '\'')) {
                entry.put(line.substring(0, eq).strip(), value.substring(1, value.indexOf(value.charAt(0), 1)));
            }
        }
        return mods;
    }

    /** The classes under root annotated @Mod, by mod id: read from their class files, as Forge's scan does. */
    private static Map<String, String> scanModClasses(Path root) throws IOException {
        Map<String, String> found = new LinkedHashMap<>();
        byte[] marker = MOD_ANNOTATION.getBytes(StandardCharsets.UTF_8);
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path file : (Iterable<Path>) walk.filter(p -> p.toString().endsWith(".class"))::iterator) {
                byte[] bytes = Files.readAllBytes(file);
                if (!contains(bytes, marker)) {
                    continue;
                }
                new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
                    private String name;

                    @Override
                    public void visit(int version, int access, String name, String signature, String superName,
                                      String[] interfaces) {
                        this.name = name.replace('/', '.');
                    }

                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        if (!descriptor.equals(MOD_ANNOTATION)) {
                            return null;
                        }
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String key, Object value) {
                                if (key.equals("value")) {
                                    found.put((String) value, name);
                                }
                            }
                        };
                    }
                }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            }
        }
        return found;
    }

    private static boolean contains(byte[] bytes, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= bytes.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (bytes[i + j] != part[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }

    // ---- the network ----------------------------------------------------------------------------

    /** Links a server's end and a client's end; each learns the other's channels, as Forge's handshake does. */
    static void pair(Connection serverEnd, Connection clientEnd) {
        PEERS.put(serverEnd, clientEnd);
        PEERS.put(clientEnd, serverEnd);
        serverEnd.remoteChannels.putAll(NetworkRegistry.channelVersions());
        clientEnd.remoteChannels.putAll(NetworkRegistry.channelVersions());
    }

    /** Sends what this end has queued to the other end, on the network thread. */
    static void deliver(Connection from) {
        Connection to = PEERS.get(from);
        for (Connection.Payload payload; to != null && (payload = from.outbox.poll()) != null; ) {
            Connection.Payload p = payload;
            NETWORK.execute(() -> to.receive(p));
        }
    }

    static void unpair(Connection end) {
        Connection other = PEERS.remove(end);
        if (other != null) {
            PEERS.remove(other);
        }
    }
}
