/* Stand-in for Forge 1.20.1's NetworkRegistry (stubs/): the mod channels by name, and delivery of what arrives on a connection. */
package net.minecraftforge.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();

    /** The client's connection to its server (what Forge reads from the client's packet listener); set by the launcher. */
    public static volatile Connection clientConnection;

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version,
                                                 Predicate<String> clientAcceptedVersions,
                                                 Predicate<String> serverAcceptedVersions) {
        SimpleChannel channel = new SimpleChannel(name, version.get(), clientAcceptedVersions, serverAcceptedVersions);
        if (CHANNELS.putIfAbsent(name, channel) != null) {
            throw new IllegalArgumentException("Channel " + name + " is already registered");
        }
        return channel;
    }

    /** This side's channels and versions, as the launcher exchanges them at login. */
    public static Map<ResourceLocation, String> channelVersions() {
        Map<ResourceLocation, String> out = new LinkedHashMap<>();
        CHANNELS.forEach((name, channel) -> out.put(name, channel.version()));
        return out;
    }

    /** A payload arrived on a connection; a channel this side lacks drops it. */
    public static void receive(Connection connection, ResourceLocation name, byte[] data) {
        SimpleChannel channel = CHANNELS.get(name);
        if (channel != null) {
            channel.handle(connection, data);
        }
    }
}
