/*
 * Stand-in for Forge 1.20.1's SimpleChannel (stubs/): messages registered by class with an id,
 * encoder, decoder and handler. A message goes out as its id (one unsigned byte) followed by what
 * its encoder writes; the receiving end reads the id, decodes and hands the message to the
 * handler - on the network thread, or queued to the main thread. A message arriving on the side
 * its registered direction does not lead to is dropped.
 */
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleChannel.class);

    private record Message<M>(int id, Class<M> type, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }

    private final ResourceLocation name;
    private final String version;
    private final Predicate<String> clientAcceptedVersions;
    private final Predicate<String> serverAcceptedVersions;
    private final Map<Integer, Message<?>> byId = new ConcurrentHashMap<>();
    private final Map<Class<?>, Message<?>> byType = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name, String version, Predicate<String> clientAcceptedVersions,
                         Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.version = version;
        this.clientAcceptedVersions = clientAcceptedVersions;
        this.serverAcceptedVersions = serverAcceptedVersions;
    }

    public String version() {
        return version;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    /** Sends to the connections of the target (from a server). */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        byte[] data = encode(message);
        for (Connection connection : target.connections()) {
            connection.send(name, data);
        }
    }

    /** Sends from the client to its server. */
    public <M> void sendToServer(M message) {
        Connection connection = NetworkRegistry.clientConnection;
        if (connection == null) {
            throw new IllegalStateException("not connected to a server");
        }
        connection.send(name, encode(message));
    }

    /** Whether the other end of the connection has this channel, at a version this end accepts. */
    public boolean isRemotePresent(Connection connection) {
        String remote = connection.remoteChannels.get(name);
        return remote != null
                && (connection.isServerSide() ? serverAcceptedVersions : clientAcceptedVersions).test(remote);
    }

    /** The message's bytes: its id, then its encoder's output. */
    @SuppressWarnings("unchecked")
    public <M> byte[] encode(M message) {
        Message<M> m = (Message<M>) byType.get(message.getClass());
        if (m == null) {
            throw new IllegalArgumentException("Message " + message.getClass().getName() + " is not registered on " + name);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            buf.writeByte(m.id);
            m.encoder.accept(message, buf);
            byte[] data = new byte[buf.readableBytes()];
            buf.getBytes(0, data);
            return data;
        } finally {
            buf.release();
        }
    }

    /** Decodes what arrived on a connection and runs its handler; a message that fails to decode is dropped. */
    public void handle(Connection connection, byte[] data) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(data));
        Message<?> m = byId.get((int) buf.readUnsignedByte());
        if (m == null) {
            LOGGER.warn("Unknown message id {} on channel {}", data[0] & 0xFF, name);
            return;
        }
        NetworkEvent.Context context = new NetworkEvent.Context(connection);
        if (m.direction != context.getDirection()) {
            buf.release();
            LOGGER.error("Dropped a {} on channel {}: it arrived on the wrong side ({})", m.type.getSimpleName(), name,
                    context.getDirection());
            return;
        }
        dispatch(m, buf, context);
    }

    private <M> void dispatch(Message<M> m, FriendlyByteBuf buf, NetworkEvent.Context context) {
        M message;
        try {
            message = m.decoder.apply(buf);
        } catch (RuntimeException e) {
            LOGGER.error("Dropped a {} on channel {}: it failed to decode: {}", m.type.getSimpleName(), name, e.toString());
            return;
        } finally {
            buf.release();
        }
        m.handler.accept(message, () -> context);
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> handler;

        private MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The handler runs on the receiving side's main thread; the message counts as handled. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.handler = (message, context) -> {
                context.get().enqueueWork(() -> handler.accept(message, context));
                context.get().setPacketHandled(true);
            };
            return this;
        }

        /** The handler runs on the thread the message arrived on. */
        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.handler = handler;
            return this;
        }

        public void add() {
            if (id < 0 || id > 255) {
                throw new IllegalArgumentException("Message id " + id + " does not fit a byte");
            }
            Message<M> message = new Message<>(id, type, direction, encoder, decoder, handler);
            if (channel.byId.putIfAbsent(id, message) != null) {
                throw new IllegalArgumentException("Message id " + id + " is already taken on " + channel.name);
            }
            channel.byType.put(type, message);
        }
    }
}
