/*
 * Part of the launcher stand-in (stubs/): the server Minecraft runs - dedicated, or integrated in
 * a singleplayer client. Its own thread ticks 20 times a second: tasks handed to it, the Forge
 * tick events, the chunks around each player generated (or read back from the region files),
 * lit, loaded and sent to that player's client, chunks nobody sees saved and unloaded. Also the
 * few vanilla commands the host knows: /tp, /setblock, /give, /save-all.
 */
package launcher;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.SharedConstants;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.chunk.storage.ChunkStorage;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ChunkDataEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

final class Server {
    static final ResourceKey<Level> OVERWORLD =
            ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));
    /** The view distance in chunks: small, so a start takes seconds (lighting a chunk takes tens of ms). */
    static final int VIEW_DISTANCE = 4;
    /** Spent on loading chunks each tick, at most. */
    private static final long LOAD_NANOS_PER_TICK = 30_000_000L;
    private static final long AUTOSAVE_TICKS = 6000;

    /** What the server sends a player's client: the host plays the packets. */
    interface Link {
        /** A chunk's sections with their light, as the chunk packet carries them: the client's own copies. */
        void chunk(ChunkPos pos, LevelChunkSection[] sections, DataLayer[] blockLight, DataLayer[] skyLight);

        void forget(ChunkPos pos);

        void blockChanged(BlockPos pos, BlockState state);

        void message(Component message);

        /** The player's own position and rotation (yaw, pitch in degrees) after a teleport. */
        void moved(double x, double y, double z, float yaw, float pitch);

        /** What the player's main hand holds after its inventory changed. */
        void holding(ItemStack stack);
    }

    private record Viewer(ServerPlayer player, Link link, LongSet sent) {
    }

    /** A player's command source: replies go to the player's chat; tp and setblock act where the player is. */
    private static final class PlayerSource extends CommandSourceStack {
        final ServerPlayer player;
        /** The player's client. */
        final Link link;

        PlayerSource(ServerPlayer player, Link link, int permission) {
            super(link::message, permission);
            this.player = player;
            this.link = link;
        }
    }

    final MinecraftServer server;
    final ServerLevel level;
    final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    final CompletableFuture<Void> started = new CompletableFuture<>();
    final CompletableFuture<Void> stopped = new CompletableFuture<>();
    /** The players a dedicated server lists as operators (its ops.json), by id. */
    final Set<UUID> operators = ConcurrentHashMap.newKeySet();
    private final Terrain terrain;
    private final ChunkStorage storage;
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final List<Viewer> viewers = new ArrayList<>();
    private final LongSet unsaved = new LongOpenHashSet();
    private final Thread thread;
    private BlockPos spawn;
    private long ticks;
    private volatile boolean running = true;

    Server(boolean dedicated, Path worldDir, long seed) {
        server = dedicated ? new MinecraftServer() : new IntegratedServer();
        server.dedicated = dedicated;
        server.worldDir = worldDir.toAbsolutePath().normalize();
        server.playerList = new PlayerList(VIEW_DISTANCE);
        terrain = new Terrain(seed);
        RegistryAccess registries = RegistryAccess.of(Biomes.createRegistry(), BuiltInRegistries.f_256975_,
                BuiltInRegistries.f_257033_, BuiltInRegistries.f_257020_, BuiltInRegistries.f_256780_,
                BuiltInRegistries.f_257049_);
        DimensionType overworld = new DimensionType(true, false, -64, 384);
        Path region = DimensionType.m_196975_(OVERWORLD, server.worldDir).resolve("region");
        level = new ServerLevel(server, OVERWORLD, overworld, registries, region, terrain,
                new DimensionDataStorage(server.worldDir.resolve("data").toFile()));
        server.levels.put(OVERWORLD, level);
        storage = new ChunkStorage(region);
        thread = new Thread(this::loop, "Server thread");
        server.serverThread = thread;
    }

    void start() {
        thread.start();
    }

    /** Runs the task on the server thread, between ticks. */
    void execute(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    <T> CompletableFuture<T> submit(Supplier<T> task) {
        return CompletableFuture.supplyAsync(task, this::execute);
    }

    void halt() {
        execute(() -> running = false);
    }

    private void loop() {
        try {
            registerCommands();
            // Forge posts it when the server's command tree is built, with the vanilla commands in it.
            MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
            spawn = terrain.spawn(level.m_5736_());
            // The spawn area is ready before anyone joins.
            loadChunks(wanted(), Long.MAX_VALUE);
            MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
            started.complete(null);
            long next = System.nanoTime();
            while (running) {
                tick();
                next += 50_000_000L;
                for (long wait; running && (wait = next - System.nanoTime()) > 0; ) {
                    Runnable task = tasks.poll(wait, TimeUnit.NANOSECONDS);
                    if (task != null) {
                        runTask(task);
                    }
                }
                next = Math.max(next, System.nanoTime() - 500_000_000L); // don't catch up more than 10 ticks
            }
            stop();
            stopped.complete(null);
        } catch (Throwable t) {
            started.completeExceptionally(t);
            stopped.completeExceptionally(t);
            Game.LOGGER.error("The server crashed", t);
        }
    }

    private void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        for (Runnable task; (task = tasks.poll()) != null; ) {
            runTask(task);
        }
        // Day time advances every tick here. The game advances it only while the doDaylightCycle
        // game rule is on.
        level.dayTime++;
        for (Viewer viewer : viewers) {
            viewer.player.setOldPosAndRot();
        }
        LongSet wanted = wanted();
        loadChunks(wanted, System.nanoTime() + LOAD_NANOS_PER_TICK);
        unloadChunks(wanted);
        sendChunks();
        if (++ticks % AUTOSAVE_TICKS == 0) {
            save();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        for (Viewer viewer : viewers) {
            Game.deliver(viewer.player.f_8906_.f_9742_);
        }
    }

    private static void runTask(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            Game.LOGGER.error("Error executing task on the server", e);
        }
    }

    private void stop() {
        Game.LOGGER.info("Stopping server");
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent());
        for (Viewer viewer : List.copyOf(viewers)) {
            logout(viewer.player);
        }
        Game.LOGGER.info("Saving worlds");
        save();
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
    }

    // ---- players ---------------------------------------------------------------------------------

    /** A player joins (on the server thread): placed at the spawn, connected, then the login event. */
    ServerPlayer login(GameProfile profile, Connection connection, Link link) {
        ServerPlayer player = new ServerPlayer(level, profile);
        // Every login starts at the centre of the spawn block. No saved player data is read here,
        // unlike the game, which restores a returning player's position from their player data and
        // spreads new players over the spawn radius.
        player.m_6034_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5);
        player.setOldPosAndRot();
        connection.player = player;
        connection.mainThread = this::execute;
        player.f_8906_ = new ServerGamePacketListenerImpl(connection);
        viewers.add(new Viewer(player, link, new LongOpenHashSet()));
        Game.LOGGER.info("{} joined the game", profile.getName());
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    void logout(ServerPlayer player) {
        if (viewers.removeIf(v -> v.player == player)) {
            // Nothing of the player is written to disk here. The game saves the player's data when
            // they log out.
            player.m_146870_();
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        }
    }

    /** A chat line from a player, to every player and the log. */
    void chat(ServerPlayer player, String text) {
        Component line = Component.m_237113_("<" + player.m_36316_().getName() + "> " + text);
        Game.LOGGER.info(line.getString());
        for (Viewer viewer : viewers) {
            viewer.link.message(line);
        }
    }

    /** The singleplayer owner, the listed operators and the console are operators (level 4); other players are not. */
    private int permission(ServerPlayer player) {
        // Here the owner gets level 4 whether or not cheats are allowed, and each listed operator
        // gets 4. In the game the singleplayer owner needs cheats enabled, and each ops.json entry
        // carries its own level.
        return server.m_7779_(player.m_36316_()) || operators.contains(player.m_36316_().getId()) ? 4 : 0;
    }

    /** Runs a command line (no slash) typed by the player, on the server thread. */
    void playerCommand(ServerPlayer player, String command) {
        for (Viewer viewer : viewers) {
            if (viewer.player == player) {
                run(command, new PlayerSource(player, viewer.link, permission(player)));
            }
        }
    }

    /** Runs a command line from the console or a caller of the given permission level, on the server thread. */
    static void run(CommandDispatcher<CommandSourceStack> dispatcher, String command, CommandSourceStack source) {
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
        } catch (RuntimeException e) {
            Game.LOGGER.error("Command '{}' failed", command, e);
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command: " + e));
        }
    }

    void run(String command, CommandSourceStack source) {
        run(commands, command, source);
    }

    // ---- chunks ----------------------------------------------------------------------------------

    /** The chunks in view of a player, and the spawn chunks, which stay loaded. */
    private LongSet wanted() {
        LongSet wanted = new LongOpenHashSet();
        // Only chunks within one chunk of the spawn stay loaded here. The game keeps a far larger
        // area around the spawn loaded.
        addInRange(wanted, spawn.m_123341_() >> 4, spawn.m_123343_() >> 4, 1);
        for (Viewer viewer : viewers) {
            ChunkPos at = viewer.player.m_146902_();
            addInRange(wanted, at.f_45578_, at.f_45579_, server.playerList.m_11312_());
        }
        return wanted;
    }

    private static void addInRange(LongSet out, int centerX, int centerZ, int distance) {
        for (int x = centerX - distance; x <= centerX + distance; x++) {
            for (int z = centerZ - distance; z <= centerZ + distance; z++) {
                if (ChunkMap.m_200878_(x, z, centerX, centerZ, distance)) {
                    out.add(ChunkPos.m_45589_(x, z));
                }
            }
        }
    }

    /** Loads the wanted chunks that are not loaded, nearest to a player (or the spawn) first, until the deadline. */
    private void loadChunks(LongSet wanted, long deadline) {
        List<Long> missing = new ArrayList<>();
        for (long pos : wanted) {
            if (!level.m_7726_().chunks.containsKey(pos)) {
                missing.add(pos);
            }
        }
        missing.sort(Comparator.comparingDouble(this::distanceToNearest));
        for (long pos : missing) {
            if (System.nanoTime() > deadline) {
                return;
            }
            load(new ChunkPos(pos));
        }
    }

    private double distanceToNearest(long pos) {
        double best = Double.MAX_VALUE;
        int x = ChunkPos.m_45592_(pos);
        int z = ChunkPos.m_45602_(pos);
        List<ChunkPos> centers = new ArrayList<>();
        centers.add(new ChunkPos(spawn.m_123341_() >> 4, spawn.m_123343_() >> 4));
        viewers.forEach(v -> centers.add(v.player.m_146902_()));
        for (ChunkPos c : centers) {
            best = Math.min(best, (double) (x - c.f_45578_) * (x - c.f_45578_) + (double) (z - c.f_45579_) * (z - c.f_45579_));
        }
        return best;
    }

    /** The chunk from its region file when it was saved, else newly generated; then lit and loaded. */
    private void load(ChunkPos pos) {
        Optional<CompoundTag> saved = level.m_7726_().f_8325_.m_223454_(pos).join();
        LevelChunk chunk;
        if (saved.isPresent()) {
            CompoundTag tag = saved.get();
            if (ChunkStorage.m_63505_(tag) != SharedConstants.m_183709_().m_183476_().m_193006_()) {
                tag = level.m_7726_().f_8325_.m_188288_(OVERWORLD, level::m_8895_, tag, terrain.m_187743_());
            }
            // No ChunkDataEvent.Load is posted for a chunk read from disk, though Forge posts one
            // when the game reads a saved chunk. Only ChunkEvent.Load in the code below fires for
            // it.
            chunk = read(pos, tag);
        } else {
            chunk = terrain.generate(level, pos);
            unsaved.add(pos.m_45588_());
        }
        level.m_7726_().chunks.put(pos.m_45588_(), chunk);
        level.m_5518_().lightChunk(chunk);
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, level));
    }

    /** A saved chunk's blocks and biomes, read as ChunkSerializer.write wrote them. */
    private LevelChunk read(ChunkPos pos, CompoundTag tag) {
        Registry<Biome> biomes = level.m_9598_().m_175515_(Registries.f_256952_);
        var blockCodec = PalettedContainer.m_238371_(Block.f_49791_, BlockState.f_61039_,
                PalettedContainer.Strategy.f_188137_, Blocks.f_50016_.m_49966_());
        var biomeCodec = PalettedContainer.m_238418_(biomes.m_206115_(), biomes.m_206110_(),
                PalettedContainer.Strategy.f_188138_, null);
        // Only block states and biomes are restored. The game's ChunkSerializer.read also brings
        // back block entities, heightmaps, stored light and scheduled ticks.
        LevelChunk chunk = new LevelChunk(level, pos);
        LevelChunkSection[] sections = chunk.m_7103_();
        ListTag list = tag.m_128437_("sections", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag section = list.m_128728_(i);
            int index = level.m_151566_(section.m_128445_("Y"));
            if (index < 0 || index >= sections.length || !section.m_128425_("block_states", Tag.TAG_COMPOUND)) {
                continue;
            }
            PalettedContainer<BlockState> states = blockCodec.parse(NbtOps.f_128958_, section.m_128423_("block_states"))
                    .resultOrPartial(Game.LOGGER::error).orElseThrow();
            var sectionBiomes = section.m_128425_("biomes", Tag.TAG_COMPOUND)
                    ? biomeCodec.parse(NbtOps.f_128958_, section.m_128423_("biomes")).resultOrPartial(Game.LOGGER::error)
                            .orElse(sections[index].m_187996_())
                    : sections[index].m_187996_();
            sections[index] = new LevelChunkSection(states, sectionBiomes);
        }
        return chunk;
    }

    private void unloadChunks(LongSet wanted) {
        for (long pos : new ArrayList<>(level.m_7726_().chunks.keySet())) {
            if (!wanted.contains(pos)) {
                LevelChunk chunk = level.m_7726_().chunks.get(pos);
                if (unsaved.contains(pos)) {
                    save(chunk);
                }
                MinecraftForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk, level));
                level.m_7726_().chunks.remove(pos);
                level.m_5518_().removeChunk(chunk);
            }
        }
    }

    /** Each player's client gets the loaded chunks in its view it does not have, and forgets those out of it. */
    private void sendChunks() {
        int distance = server.playerList.m_11312_();
        for (Viewer viewer : viewers) {
            ChunkPos at = viewer.player.m_146902_();
            for (long pos : new ArrayList<>(viewer.sent)) {
                if (!ChunkMap.m_200878_(ChunkPos.m_45592_(pos), ChunkPos.m_45602_(pos), at.f_45578_, at.f_45579_, distance)) {
                    viewer.sent.remove(pos);
                    viewer.link.forget(new ChunkPos(pos));
                }
            }
            for (long pos : new ArrayList<>(level.m_7726_().chunks.keySet())) {
                if (!viewer.sent.contains(pos)
                        && ChunkMap.m_200878_(ChunkPos.m_45592_(pos), ChunkPos.m_45602_(pos), at.f_45578_, at.f_45579_, distance)) {
                    viewer.sent.add(pos);
                    send(viewer.link, level.m_7726_().chunks.get(pos));
                }
            }
        }
    }

    /** The chunk packet: a copy of the blocks and biomes, and the light of each section. */
    private void send(Link link, LevelChunk chunk) {
        LevelChunkSection[] sections = chunk.m_7103_();
        LevelChunkSection[] copy = new LevelChunkSection[sections.length];
        DataLayer[] blockLight = new DataLayer[sections.length];
        DataLayer[] skyLight = new DataLayer[sections.length];
        for (int i = 0; i < sections.length; i++) {
            // Biomes never change after generation, so the copy may share them.
            copy[i] = new LevelChunkSection(sections[i].m_63019_().m_199931_(), sections[i].m_187996_());
            SectionPos pos = SectionPos.m_123173_(chunk.m_7697_().f_45578_, chunk.m_151568_(i), chunk.m_7697_().f_45579_);
            DataLayer block = level.m_5518_().m_75814_(LightLayer.BLOCK).m_8079_(pos);
            DataLayer sky = level.m_5518_().m_75814_(LightLayer.SKY).m_8079_(pos);
            blockLight[i] = block == null ? null : block.m_62569_();
            skyLight[i] = sky == null ? null : sky.m_62569_();
        }
        link.chunk(chunk.m_7697_(), copy, blockLight, skyLight);
    }

    // ---- saving ----------------------------------------------------------------------------------

    /** Saves every chunk changed since it was last saved; returns how many. */
    int save() {
        int count = 0;
        for (long pos : new ArrayList<>(unsaved)) {
            LevelChunk chunk = level.m_7726_().chunks.get(pos);
            if (chunk != null) {
                save(chunk);
                count++;
            }
        }
        return count;
    }

    /** As the game's ChunkMap.save: the chunk's tag, Forge's save event, then the write to its region file. */
    private void save(LevelChunk chunk) {
        CompoundTag tag = ChunkSerializer.write(level, chunk);
        MinecraftForge.EVENT_BUS.post(new ChunkDataEvent.Save(chunk, level));
        try {
            storage.m_63502_(chunk.m_7697_(), tag);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to save chunk " + chunk.m_7697_(), e);
        }
        unsaved.remove(chunk.m_7697_().m_45588_());
    }

    // ---- the vanilla commands the host knows -----------------------------------------------------

    private void registerCommands() {
        // /tp x y z [yaw pitch], as the game's: the rotation is optional, each part may be relative (~).
        commands.register(Commands.m_82127_("tp").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("x", coordinate()).then(Commands.m_82129_("y", coordinate())
                        .then(Commands.m_82129_("z", coordinate()).executes(ctx -> teleport(ctx, false))
                                .then(Commands.m_82129_("yaw", coordinate()).then(Commands.m_82129_("pitch", coordinate())
                                        .executes(ctx -> teleport(ctx, true))))))));
        // Only the plain form is registered. The game's optional destroy, keep and replace modes
        // after the block are not offered.
        commands.register(Commands.m_82127_("setblock").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("x", coordinate()).then(Commands.m_82129_("y", coordinate())
                        .then(Commands.m_82129_("z", coordinate()).then(Commands.m_82129_("block", blockState())
                                .executes(ctx -> {
                                    ServerPlayer p = ctx.getSource() instanceof PlayerSource s ? s.player : null;
                                    BlockPos pos = BlockPos.m_274561_(
                                            ctx.getArgument("x", Coordinate.class).resolve(p == null ? 0 : p.m_20185_(), true),
                                            ctx.getArgument("y", Coordinate.class).resolve(p == null ? 0 : p.m_20186_(), false),
                                            ctx.getArgument("z", Coordinate.class).resolve(p == null ? 0 : p.m_20189_(), true));
                                    return setBlock(ctx.getSource(), pos, ctx.getArgument("block", BlockState.class));
                                }))))));
        // /give <item>, as the game's /give @s <item>: one of it in the player's main hand.
        commands.register(Commands.m_82127_("give").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("item", item()).executes(ctx -> give(ctx.getSource(), ctx.getArgument("item", Item.class)))));
        commands.register(Commands.m_82127_("save-all").requires(s -> s.m_6761_(4)).executes(ctx -> {
            ctx.getSource().m_288197_(() -> Component.m_237113_("Saving the game (this may take a moment!)"), true);
            int count = save();
            ctx.getSource().m_288197_(() -> Component.m_237113_("Saved the game (" + count + " chunks)"), true);
            return 1;
        }));
    }

    private int teleport(CommandContext<CommandSourceStack> ctx, boolean rotated) {
        if (!(ctx.getSource() instanceof PlayerSource source)) {
            ctx.getSource().m_81352_(Component.m_237113_("A player is required to run this command here"));
            return 0;
        }
        ServerPlayer p = source.player;
        double x = ctx.getArgument("x", Coordinate.class).resolve(p.m_20185_(), true);
        double y = ctx.getArgument("y", Coordinate.class).resolve(p.m_20186_(), false);
        double z = ctx.getArgument("z", Coordinate.class).resolve(p.m_20189_(), true);
        float yaw = rotated ? Mth.m_14177_((float) ctx.getArgument("yaw", Coordinate.class).resolve(p.m_146908_(), false))
                : p.m_146908_();
        float pitch = rotated ? Mth.m_14036_(Mth.m_14177_((float) ctx.getArgument("pitch", Coordinate.class)
                .resolve(p.m_146909_(), false)), -90.0F, 90.0F) : p.m_146909_();
        p.m_6034_(x, y, z);
        p.m_146922_(yaw);
        p.m_146926_(pitch);
        source.link.moved(x, y, z, yaw, pitch);
        source.m_288197_(() -> Component.m_237113_(String.format("Teleported %s to %.6f, %.6f, %.6f",
                p.m_36316_().getName(), x, y, z)), true);
        return 1;
    }

    private int give(CommandSourceStack source, Item item) {
        if (!(source instanceof PlayerSource player)) {
            source.m_81352_(Component.m_237113_("A player is required to run this command here"));
            return 0;
        }
        ItemStack stack = new ItemStack(item, 1);
        // This replaces whatever the main hand held. The game's /give adds the stack to the
        // inventory and drops what does not fit.
        player.player.m_21008_(InteractionHand.MAIN_HAND, stack);
        player.link.holding(stack);
        source.m_288197_(() -> Component.m_237113_("Gave 1 [" + item + "] to " + player.player.m_36316_().getName()), true);
        return 1;
    }

    private int setBlock(CommandSourceStack source, BlockPos pos, BlockState state) {
        long chunkPos = ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (!level.m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) {
            source.m_81352_(Component.m_237113_("That position is not loaded"));
            return 0;
        }
        if (!level.m_7731_(pos, state, 3)) {
            source.m_81352_(Component.m_237113_("Could not set the block"));
            return 0;
        }
        unsaved.add(chunkPos);
        for (Viewer viewer : viewers) {
            if (viewer.sent.contains(chunkPos)) {
                viewer.link.blockChanged(pos, state);
            }
        }
        source.m_288197_(() -> Component.m_237113_("Changed the block at " + pos.m_123341_() + ", " + pos.m_123342_()
                + ", " + pos.m_123343_()), true);
        return 1;
    }

    /** A coordinate as typed: a number, or ~ with an optional offset from the player's own. */
    private record Coordinate(boolean relative, double value) {
        double resolve(double own, boolean center) {
            // A whole number typed with a decimal point, such as 1.0, is centred here to 1.5. The
            // game centres only numbers typed without a decimal point, so it keeps 1.0 as 1.0.
            return relative ? own + value : !center || value != Math.floor(value) ? value : value + 0.5;
        }
    }

    private static ArgumentType<Coordinate> coordinate() {
        return reader -> {
            int start = reader.getCursor();
            // Only ~ is recognised. The game's local ^ coordinates do not parse here and give
            // "Expected a coordinate".
            boolean relative = reader.canRead() && reader.peek() == '~';
            if (relative) {
                reader.skip();
            }
            int from = reader.getCursor();
            while (reader.canRead() && (Character.isDigit(reader.peek()) || reader.peek() == '.' || reader.peek() == '-')) {
                reader.skip();
            }
            String text = reader.getString().substring(from, reader.getCursor());
            if (text.isEmpty() && relative) {
                return new Coordinate(true, 0);
            }
            try {
                return new Coordinate(relative, Double.parseDouble(text));
            } catch (NumberFormatException e) {
                reader.setCursor(start);
                throw new CommandSyntaxException("Expected a coordinate", reader.getString(), start);
            }
        };
    }

    /** An item id the item registry holds. */
    private static ArgumentType<Item> item() {
        return reader -> {
            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') {
                reader.skip();
            }
            String text = reader.getString().substring(start, reader.getCursor());
            ResourceLocation id = ResourceLocation.m_135820_(text);
            Item item = id == null ? null : BuiltInRegistries.f_257033_.m_7745_(id);
            if (item == null) {
                throw new CommandSyntaxException("Unknown item '" + text + "'", reader.getString(), start);
            }
            return item;
        };
    }

    private static ArgumentType<BlockState> blockState() {
        return reader -> {
            int start = reader.getCursor();
            int depth = 0; // spaces inside [...] belong to the state
            while (reader.canRead() && (depth > 0 || reader.peek() != ' ')) {
                depth += reader.peek() == '[' ? 1 : reader.peek() == ']' ? -1 : 0;
                reader.skip();
            }
            String text = reader.getString().substring(start, reader.getCursor());
            // Block entity data in braces is not accepted here, since the last argument to the
            // parser is false. The game's /setblock accepts such data after the state.
            return BlockStateParser.m_245437_(BuiltInRegistries.f_256975_.m_255303_(), text, false).f_234748_();
        };
    }
}
