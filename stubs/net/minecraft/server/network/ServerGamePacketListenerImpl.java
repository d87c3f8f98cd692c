/* Stand-in for Minecraft 1.20.1's ServerGamePacketListenerImpl (stubs/): a player's play-state link on the server. */
package net.minecraft.server.network;

import net.minecraft.network.Connection;

public class ServerGamePacketListenerImpl {
    /** connection */
    public final Connection f_9742_;

    public ServerGamePacketListenerImpl(Connection connection) {
        this.f_9742_ = connection;
    }
}
