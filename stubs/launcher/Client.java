/*
 * Part of the launcher stand-in (stubs/): the Minecraft client, on its render thread. It makes the
 * window-less OpenGL context, the Minecraft instance with its render target, textures and
 * renderers, has Forge construct the mods and run the client setup, then starts the integrated
 * server and joins its world as the singleplayer owner (or, joining, a dedicated server on the
 * game folder's world, and joins it as a remote player). Each loop runs the tasks handed to the
 * client, a client tick every 50 ms (chunks and chat from the server come in as tasks) and a
 * frame: the camera set from the player, then LevelRenderer.renderLevel with the pose stack and
 * projection the game renderer makes, then the HUD overlays.
 */
package launcher;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.network.NetworkRegistry;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

final class Client implements Server.Link {
    private static final int WIDTH = 854;
    private static final int HEIGHT = 480;
    private static final long TICK_NANOS = 50_000_000L;
    private static final long FRAME_NANOS = 1_000_000_000L / 30;
    private static final float EYE_HEIGHT = 1.62F;

    final CompletableFuture<Void> joined = new CompletableFuture<>();
    private final CompletableFuture<Void> stopped = new CompletableFuture<>();
    private final Game game;
    private final Path dir;
    /** Joins a dedicated server as a remote player, rather than an integrated server as its owner. */
    private final boolean remote;
    private final Thread thread;
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final LightTexture lightTexture = new LightTexture();
    private Minecraft mc;
    private Server server;
    private ServerPlayer serverPlayer;
    private Connection connection;
    private ClientLevel level;
    private LocalPlayer player;
    private RegisterGuiOverlaysEvent overlays;
    private int chatShown;
    private boolean running = true;

    Client(Game game, Path dir, boolean remote) {
        this.game = game;
        this.dir = dir;
        this.remote = remote;
        this.thread = new Thread(this::loop, "Render thread");
    }

    void start() {
        thread.start();
    }

    Server server() {
        return server;
    }

    private void loop() {
        try {
            Game.LOGGER.info("OpenGL {}", GlContext.makeCurrent());
            makeMinecraft();
            game.constructMods();
            // Forge's client loading stages, on the mod buses: the setup (its enqueued work runs on this
            // thread once the event has gone round), the HUD overlays, the models baked.
            FMLClientSetupEvent setup = new FMLClientSetupEvent();
            game.postModBus(setup);
            setup.runEnqueuedWork();
            overlays = new RegisterGuiOverlaysEvent();
            game.postModBus(overlays);
            loadResources();
            // A first start has no Iris config yet: the player picks the pack the mod installed, as in
            // Iris's menu. Iris then loads the pack chosen in its config once the resources are in place.
            java.nio.file.Path irisConfig = net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.get().resolve("oculus.properties");
            if (!java.nio.file.Files.exists(irisConfig)
                    && !java.nio.file.Files.exists(irisConfig.resolveSibling("iris.properties"))) {
                java.nio.file.Files.writeString(irisConfig,
                        "shaderPack=" + com.dorvovo.shaderscompanion.client.BundledPack.FILE_NAME + "\n");
            }
            net.irisshaders.iris.Iris.reload();
            join();
            joined.complete(null);
            long nextTick = System.nanoTime();
            long nextFrame = nextTick;
            while (running) {
                runTasks();
                long now = System.nanoTime();
                if (now - nextTick >= 0) {
                    tick();
                    nextTick = Math.max(nextTick + TICK_NANOS, now - 10 * TICK_NANOS);
                }
                if (now - nextFrame >= 0) {
                    frame(Math.min(1.0F, 1.0F - (nextTick - now) / (float) TICK_NANOS));
                    nextFrame = now + FRAME_NANOS;
                }
                long sleep = Math.min(nextTick, nextFrame) - System.nanoTime();
                if (running && sleep > 0 && mc.tasks.isEmpty()) {
                    Thread.sleep(Math.min(5, sleep / 1_000_000L + 1));
                }
            }
            leave();
            stopped.complete(null);
        } catch (Throwable t) {
            Game.LOGGER.error("The client crashed", t);
            joined.completeExceptionally(t);
            stopped.completeExceptionally(t);
            if (server != null) {
                server.halt();
            }
        }
    }

    /** What the resource packs give: the block models baked (the atlas stitched) and the entity textures. */
    private void loadResources() {
        Models.bake(mc);
        EntityTextures.load(mc);
        game.postModBus(new ModelEvent.BakingCompleted());
    }

    /**
     * The game's resource reload (F3+T): the resources loaded again and every section built again; then
     * Iris's reload key: the pack loaded again.
     */
    private void reload() {
        loadResources();
        mc.f_91060_.m_109818_();
        net.irisshaders.iris.Iris.reload();
        chat(Component.m_237113_("Reloaded resource packs and the shader pack"));
    }

    private void makeMinecraft() throws IOException {
        mc = new Minecraft();
        mc.gameThread = thread;
        mc.f_91069_ = dir.toFile();
        mc.f_91066_ = new Options();
        mc.window = new Window(WIDTH, HEIGHT);
        mc.mainRenderTarget = new RenderTarget(true);
        mc.mainRenderTarget.resize(WIDTH, HEIGHT);
        mc.resourceManager = new MultiPackResourceManager(modRoots());
        mc.textureManager = new TextureManager(mc.resourceManager);
        mc.f_91060_ = new LevelRenderer();
        mc.f_91063_ = new GameRenderer();
        mc.f_91065_ = new ForgeGui();
        mc.f_91062_ = new Font();
        mc.renderBuffers = new RenderBuffers();
        mc.blockColors = new BlockColors();
        mc.entityRenderDispatcher = new EntityRenderDispatcher();
        mc.blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
        mc.levelSource = new LevelStorageSource(dir.resolve("saves"));
        Files.createDirectories(dir.resolve("saves"));
    }

    /** The resource packs: each mod file is one, as Forge adds them (a root that holds several mods, once). */
    private static List<Path> modRoots() {
        return LoadingModList.get().getModFiles().stream().map(file -> file.getFile().findResource()).distinct().toList();
    }

    /**
     * Starts the integrated server on the world in saves/world and joins it as its owner; or, remote,
     * a dedicated server on the world in world/, joined as a player it lists as an operator (ops.json).
     */
    private void join() {
        server = new Server(remote, dir.resolve(remote ? "world" : "saves/world"), Game.SEED);
        GameProfile profile = new GameProfile(
                UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        if (remote) {
            server.operators.add(profile.getId());
            mc.currentServer = new ServerData("Minecraft Server", "localhost", false);
        } else {
            IntegratedServer integrated = (IntegratedServer) server.server;
            integrated.singleplayerOwner = profile;
            mc.singleplayerServer = integrated;
        }
        server.start();
        server.started.join();
        Connection serverEnd = new Connection(true);
        connection = new Connection(false);
        connection.mainThread = mc::execute;
        Game.pair(serverEnd, connection);
        NetworkRegistry.clientConnection = connection;
        mc.connection = new ClientPacketListener();
        serverPlayer = server.submit(() -> server.login(profile, serverEnd, this)).join();
        level = new ClientLevel(Server.OVERWORLD, server.level.m_6042_(), server.level.m_9598_(),
                new DimensionSpecialEffects(false));
        level.seaLevel = server.level.seaLevel;
        level.dayTime = server.level.dayTime;
        player = new LocalPlayer(level, profile);
        player.m_6034_(serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_());
        player.setOldPosAndRot();
        level.entities.add(player);
        mc.f_91073_ = level;
        // Embeddium's renderer of the level, told of each chunk as it arrives.
        new me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer(level);
        mc.f_91074_ = player;
        mc.f_91066_.serverRenderDistance = Server.VIEW_DISTANCE;
        // The client's command tree comes with the join; Forge adds the client commands to it.
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(commands));
    }

    private void runTasks() {
        for (Runnable task; (task = mc.tasks.poll()) != null; ) {
            try {
                task.run();
            } catch (RuntimeException e) {
                Game.LOGGER.error("Error executing task on the client", e);
            }
        }
    }

    private void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (level != null) {
            level.dayTime++;
            player.setOldPosAndRot();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        if (connection != null) {
            Game.deliver(connection);
        }
        printChat();
    }

    /** One frame, as GameRenderer.renderLevel makes it, then the HUD. */
    private void frame(float partialTick) {
        mc.partialTick = partialTick;
        Camera camera = mc.f_91063_.m_109153_();
        camera.entity = player;
        camera.position = new Vec3(Mth.m_14139_(partialTick, player.f_19790_, player.m_20185_()),
                Mth.m_14139_(partialTick, player.f_19791_, player.m_20186_()) + EYE_HEIGHT,
                Mth.m_14139_(partialTick, player.f_19792_, player.m_20189_()));
        camera.yRot = player.m_146908_();
        camera.xRot = player.m_146909_();
        mc.entityRenderDispatcher.f_114358_ = camera;
        mc.blockEntityRenderDispatcher.f_112249_ = camera;
        int width = mc.window.m_85441_();
        int height = mc.window.m_85442_();
        Matrix4f projection = new Matrix4f().setPerspective((float) Math.toRadians(mc.f_91066_.m_231837_().m_231551_()),
                (float) width / height, 0.05F, mc.f_91066_.m_193772_() * 16 * 4.0F);
        RenderSystem.setProjectionMatrix(projection);
        PoseStack pose = new PoseStack();
        pose.m_252781_(new Quaternionf().rotationX((float) Math.toRadians(camera.xRot)));
        pose.m_252781_(new Quaternionf().rotationY((float) Math.toRadians(camera.yRot + 180.0F)));
        mc.f_91060_.renderLevel(pose, partialTick, System.nanoTime() + FRAME_NANOS, true, camera, mc.f_91063_,
                lightTexture, projection);
        // Then the hands in first person, from their own pose, as renderLevel ends.
        mc.f_91063_.m_109120_(new PoseStack(), camera, partialTick);
        int scale = 1;
        while (width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        mc.window.guiScale = scale;
        GuiGraphics graphics = new GuiGraphics();
        for (IGuiOverlay overlay : overlays.aboveAll.values()) {
            overlay.render((ForgeGui) mc.f_91065_, graphics, partialTick, width / scale, height / scale);
        }
    }

    private void printChat() {
        List<Component> messages = mc.f_91065_.m_93076_().messages;
        while (chatShown < messages.size()) {
            game.print(messages.get(chatShown++).getString());
        }
    }

    private void chat(Component message) {
        mc.f_91065_.m_93076_().m_93785_(message);
    }

    // ---- typed lines -----------------------------------------------------------------------------

    /** Handles a typed line (a command, screenshot, reload or chat) on the client thread; completes once its output is in the chat. */
    CompletableFuture<Void> input(String line) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        mc.execute(() -> {
            try {
                if (line.equals("screenshot")) {
                    screenshot();
                    finish(done);
                } else if (line.equals("reload")) {
                    reload();
                    finish(done);
                } else if (line.startsWith("/")) {
                    String command = line.substring(1);
                    String name = command.split(" ", 2)[0];
                    if (commands.getRoot().getChild(name) != null) {
                        // Forge runs a command the client's own tree has on the client.
                        Server.run(commands, command, new CommandSourceStack(this::chat, 4));
                        finish(done);
                    } else {
                        server.submit(() -> {
                            server.playerCommand(serverPlayer, command);
                            return null;
                        }).whenComplete((r, e) -> mc.execute(() -> finish(done)));
                    }
                } else {
                    server.submit(() -> {
                        server.chat(serverPlayer, line);
                        return null;
                    }).whenComplete((r, e) -> mc.execute(() -> finish(done)));
                }
            } catch (RuntimeException e) {
                done.completeExceptionally(e);
            }
        });
        return done;
    }

    private void finish(CompletableFuture<Void> done) {
        printChat();
        done.complete(null);
    }

    /** The main render target to screenshots/<date>.png (the F2 key). */
    private void screenshot() {
        RenderTarget target = mc.m_91385_();
        String name = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date()) + ".png";
        try (NativeImage image = new NativeImage(target.f_83915_, target.f_83916_, false)) {
            GlStateManager._bindTexture(target.m_83975_());
            image.m_85045_(0, true);
            image.m_85122_();
            Path folder = dir.resolve("screenshots");
            Files.createDirectories(folder);
            Path file = folder.resolve(name);
            for (int i = 1; Files.exists(file); i++) {
                file = folder.resolve(name.replace(".png", "_" + i + ".png"));
            }
            image.m_85066_(file);
            chat(Component.m_237113_("Saved screenshot as " + file.getFileName()));
        } catch (IOException e) {
            chat(Component.m_237113_("Couldn't save screenshot: " + e.getMessage()));
        }
    }

    /** Leaves the world: the integrated server stops (saving), then the client drops its level. */
    CompletableFuture<Void> quit() {
        mc.execute(() -> running = false);
        return stopped;
    }

    private void leave() throws InterruptedException {
        server.halt();
        while (!server.stopped.isDone()) {
            runTasks();
            Thread.sleep(5);
        }
        runTasks();
        printChat();
        Game.unpair(connection);
        NetworkRegistry.clientConnection = null;
        mc.connection = null;
        mc.singleplayerServer = null;
        mc.currentServer = null;
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        mc.f_91073_ = null;
        me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer.instanceNullable().setWorld(null);
        mc.f_91074_ = null;
        server.stopped.join();
    }

    // ---- what the server sends (Server.Link), handled on this thread -----------------------------

    @Override
    public void chunk(ChunkPos pos, LevelChunkSection[] sections, DataLayer[] blockLight, DataLayer[] skyLight) {
        mc.execute(() -> {
            LevelChunk chunk = new LevelChunk(level, pos, sections);
            level.m_7726_().chunks.put(pos.m_45588_(), chunk);
            for (int i = 0; i < sections.length; i++) {
                SectionPos section = SectionPos.m_123173_(pos.f_45578_, chunk.m_151568_(i), pos.f_45579_);
                level.m_5518_().queueSectionData(LightLayer.BLOCK, section, blockLight[i]);
                level.m_5518_().queueSectionData(LightLayer.SKY, section, skyLight[i]);
            }
            MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, level));
            me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer.instanceNullable().onChunkAdded(pos.f_45578_, pos.f_45579_);
            // Once a chunk's light is in, the client marks each of its sections for redrawing.
            for (int i = 0; i < sections.length; i++) {
                level.setSectionDirtyWithNeighbors(pos.f_45578_, chunk.m_151568_(i), pos.f_45579_);
            }
        });
    }

    @Override
    public void forget(ChunkPos pos) {
        mc.execute(() -> {
            LevelChunk chunk = level.m_7726_().chunks.get(pos.m_45588_());
            if (chunk != null) {
                MinecraftForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk, level));
                level.m_7726_().chunks.remove(pos.m_45588_());
                level.m_5518_().removeChunk(chunk);
                me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer.instanceNullable().onChunkRemoved(pos.f_45578_, pos.f_45579_);
            }
        });
    }

    @Override
    public void blockChanged(BlockPos pos, BlockState state) {
        mc.execute(() -> level.m_7731_(pos, state, 3));
    }

    @Override
    public void message(Component message) {
        mc.execute(() -> chat(message));
    }

    @Override
    public void moved(double x, double y, double z, float yaw, float pitch) {
        mc.execute(() -> {
            player.m_6034_(x, y, z);
            player.m_146922_(yaw);
            player.m_146926_(pitch);
            player.setOldPosAndRot();
        });
    }

    @Override
    public void holding(ItemStack stack) {
        mc.execute(() -> player.m_21008_(InteractionHand.MAIN_HAND, stack));
    }
}
