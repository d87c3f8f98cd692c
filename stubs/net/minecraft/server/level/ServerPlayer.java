/* Stand-in for Minecraft 1.20.1's ServerPlayer (stubs/): a player on the server, with its network link. */
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    /** connection: set by the launcher when the player logs in. */
    public ServerGamePacketListenerImpl f_8906_;

    public ServerPlayer(ServerLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** serverLevel: the level the player is in. */
    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }
}
