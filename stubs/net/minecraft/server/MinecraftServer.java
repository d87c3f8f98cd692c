/*
 * Stand-in for Minecraft 1.20.1's MinecraftServer (stubs/): the running server as the mod asks
 * about it. Everything here is state of the running game, so it is plain fields the launcher
 * sets (the world folder, its levels, whether it is dedicated or open to LAN, its thread).
 */
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    /** The world's folder (saves/NAME, or the dedicated server's world). */
    public volatile Path worldDir;
    public volatile boolean dedicated;
    /** Singleplayer opened to LAN. */
    public volatile boolean published;
    /** The player who owns a singleplayer world; null on a dedicated server. */
    public volatile GameProfile singleplayerOwner;
    public volatile Thread serverThread;
    public volatile PlayerList playerList;
    public final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();

    /** isDedicatedServer */
    public boolean m_6982_() {
        return dedicated;
    }

    /** isPublished */
    public boolean m_6992_() {
        return published;
    }

    /** isSingleplayerOwner */
    public boolean m_7779_(GameProfile profile) {
        return singleplayerOwner != null && singleplayerOwner.equals(profile);
    }

    /** getWorldPath: the resource's place inside the world folder. */
    public Path m_129843_(LevelResource resource) {
        return worldDir.resolve(resource.m_78187_());
    }

    /** isSameThread: called on the server thread. */
    public boolean m_18695_() {
        return Thread.currentThread() == serverThread;
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** getLevel */
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    private static final ResourceKey<Level> OVERWORLD =
            ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));

    /** overworld */
    public ServerLevel m_129783_() {
        return levels.get(OVERWORLD);
    }
}
