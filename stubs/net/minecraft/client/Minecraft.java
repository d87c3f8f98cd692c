/* Stand-in for Minecraft 1.20.1's Minecraft (stubs/): only the members the mod calls. The launcher creates the one
   instance and sets the plain fields below from the running game; the getters return what is there (may be null). */
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.storage.LevelStorageSource;

public class Minecraft {
    private static Minecraft instance;

    /** level: the client's world, null when none is loaded. */
    public ClientLevel f_91073_;
    /** player. */
    public LocalPlayer f_91074_;
    /** options. */
    public Options f_91066_;
    /** gameDirectory. */
    public File f_91069_;
    /** levelRenderer. */
    public LevelRenderer f_91060_;
    /** gameRenderer. */
    public GameRenderer f_91063_;
    /** gui. */
    public Gui f_91065_;
    /** font. */
    public Font f_91062_;

    public Window window;
    public RenderTarget mainRenderTarget;
    public TextureManager textureManager;
    public ResourceManager resourceManager;
    public RenderBuffers renderBuffers;
    public BlockRenderDispatcher blockRenderer;
    public BlockColors blockColors;
    public EntityRenderDispatcher entityRenderDispatcher;
    public BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    public IntegratedServer singleplayerServer;
    public ServerData currentServer;
    public ClientPacketListener connection;
    public LevelStorageSource levelSource;
    public boolean paused;
    /** Partial tick of the frame being drawn. */
    public float partialTick;
    /** The thread that runs client ticks and frames. */
    public Thread gameThread;
    /** Work handed to the game thread by execute; the launcher runs it each tick. */
    public final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft() {
        instance = this;
    }

    /** getInstance. */
    public static Minecraft m_91087_() {
        return instance;
    }

    /** isSameThread. */
    public boolean m_18695_() {
        return Thread.currentThread() == gameThread;
    }

    /** Runs the task now on the game thread, otherwise queues it for the game thread. */
    public void execute(Runnable task) {
        if (m_18695_()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** getWindow. */
    public Window m_91268_() {
        return window;
    }

    /** getMainRenderTarget. */
    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }

    /** getFrameTime: the partial tick. */
    public float m_91296_() {
        return partialTick;
    }

    /** isPaused. */
    public boolean m_91104_() {
        return paused;
    }

    /** getSingleplayerServer: null on a remote server. */
    public IntegratedServer m_91092_() {
        return singleplayerServer;
    }

    /** getCurrentServer: null in singleplayer. */
    public ServerData m_91089_() {
        return currentServer;
    }

    /** getConnection. */
    public ClientPacketListener m_91403_() {
        return connection;
    }

    /** getLevelSource. */
    public LevelStorageSource m_91392_() {
        return levelSource;
    }

    /** getBlockRenderer. */
    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    /** getBlockColors. */
    public BlockColors m_91298_() {
        return blockColors;
    }

    /** getTextureManager. */
    public TextureManager m_91097_() {
        return textureManager;
    }

    /** getResourceManager. */
    public ResourceManager m_91098_() {
        return resourceManager;
    }

    /** renderBuffers. */
    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    /** getEntityRenderDispatcher. */
    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    /** getBlockEntityRenderDispatcher. */
    public BlockEntityRenderDispatcher m_167982_() {
        return blockEntityRenderDispatcher;
    }

    /** getTextureAtlas: sprite lookup in the atlas registered under that location. */
    public Function<ResourceLocation, TextureAtlasSprite> m_91258_(ResourceLocation atlasLocation) {
        AbstractTexture texture = textureManager.m_174786_(atlasLocation, null);
        if (!(texture instanceof TextureAtlas atlas)) {
            throw new IllegalStateException("No texture atlas registered as " + atlasLocation);
        }
        return atlas::getSprite;
    }
}
