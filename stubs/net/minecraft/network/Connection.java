/*
 * Stand-in for Minecraft 1.20.1's Connection (stubs/): one end of a client-server link. Sent
 * payloads wait in outbox until the launcher hands them to the other end's receive (the host
 * plays the network); what arrives goes to the Forge channel named on it.
 */
package net.minecraft.network;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;

public class Connection {
    /** A custom payload: the channel's name and the encoded message. */
    public record Payload(ResourceLocation channel, byte[] data) {
    }

    private final boolean serverSide;
    /** Sent by this end, not yet delivered to the other. */
    public final Queue<Payload> outbox = new ConcurrentLinkedQueue<>();
    /** The other end's channels and their versions, as exchanged at login (Forge's handshake). */
    public final Map<ResourceLocation, String> remoteChannels = new ConcurrentHashMap<>();
    /** Runs work on this end's main thread (the server thread or the client thread); set by the launcher. */
    public volatile Executor mainThread;
    /** On a server's end: the player this connection carries. */
    public volatile ServerPlayer player;

    /** serverSide: this is the server's end of the link (messages arriving here come from a client). */
    public Connection(boolean serverSide) {
        this.serverSide = serverSide;
    }

    public boolean isServerSide() {
        return serverSide;
    }

    public void send(ResourceLocation channel, byte[] data) {
        outbox.add(new Payload(channel, data));
    }

    /** Delivers a payload that came from the other end (on the caller's thread: the network thread). */
    public void receive(Payload payload) {
        NetworkRegistry.receive(this, payload.channel(), payload.data());
    }
}
