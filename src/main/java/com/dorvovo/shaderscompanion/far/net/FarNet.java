/*
 * Defines the far-terrain wire protocol on one SimpleChannel: seven record messages, each with a
 * write and a static read, registered in a fixed order so their ids match on both ends. The read
 * methods throw on out-of-range counts and values, so a rejected message is not handed to a
 * handler. Incoming messages pass through toClient or toServer, which mark them handled and drop
 * them unless the matching side's handler is set and the direction fits. Those helpers then run
 * the handler with runtime failures logged instead of thrown. Every message carries an epoch
 * alongside its payload.
 */
package com.dorvovo.shaderscompanion.far.net;

import com.dorvovo.shaderscompanion.ShadersCompanion;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The far-terrain messages, on their own SimpleChannel.
 * The server opens with a Hello; the client answers with a Reply. Anything malformed or out
 * of range is rejected while decoding.
 */
public final class FarNet {

    /** Bump when any message layout changes. */
    public static final int PROTOCOL = 1;

    /** Top-level caps: a hostile peer must not force a huge allocation. */
    public static final int MAX_OFFER = 256;
    /**
     * Bounds the byte array read for a Column; larger data fails the read.
     */
    public static final int MAX_COLUMN_BYTES = 1_000_000;
    /**
     * Limit passed for the Hello world id on both write and read.
     */
    public static final int MAX_WORLD_ID = 64;
    /**
     * Upper bound for the radius in both Hello and Reply.
     */
    public static final int MAX_RADIUS = 512;

    /**
     * Both version predicates accept any string, so the channel connects whatever the peer's
     * PROTOCOL is; the protocol number also travels inside Hello and Reply.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("shaderscompanion", "far"),
            () -> Integer.toString(PROTOCOL),
            version -> true, version -> true);

    /** Handlers set by each side; kept as interfaces so this file never references client
     *  code (it would not exist on a dedicated server). */
    public static volatile ClientSide client;
    /**
     * Null until a side installs its handler, and toClient and toServer drop messages while the
     * matching field is null. Volatile so a handler set on one thread is seen by the thread that
     * delivers messages.
     */
    public static volatile ServerSide server;

    private FarNet() {
    }

    /** Registers all messages. Called once from the Forge entry. */
    public static void register() {
        // Ids follow call order, 0 for Hello up to 6 for Stop, so both ends must run this same
        // sequence; reordering or inserting a message shifts every later id.
        int id = 0;
        CHANNEL.messageBuilder(Hello.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Hello::write).decoder(Hello::read)
                .consumerMainThread((m, c) -> toClient(c, () -> client.hello(m))).add();
        CHANNEL.messageBuilder(Reply.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Reply::write).decoder(Reply::read)
                .consumerMainThread((m, c) -> toServer(c, p -> server.reply(p, m))).add();
        CHANNEL.messageBuilder(Offer.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Offer::write).decoder(Offer::read)
                .consumerMainThread((m, c) -> toClient(c, () -> client.offer(m))).add();
        CHANNEL.messageBuilder(Want.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Want::write).decoder(Want::read)
                .consumerMainThread((m, c) -> toServer(c, p -> server.want(p, m))).add();
        // Columns are handled on the network thread.
        CHANNEL.messageBuilder(Column.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Column::write).decoder(Column::read)
                .consumerNetworkThread((m, c) -> toClient(c, () -> client.column(m))).add();
        CHANNEL.messageBuilder(Ack.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Ack::write).decoder(Ack::read)
                .consumerMainThread((m, c) -> toServer(c, p -> server.ack(p, m))).add();
        // Stop takes the last id without incrementing, since no message follows it.
        CHANNEL.messageBuilder(Stop.class, id, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Stop::write).decoder(Stop::read)
                .consumerMainThread((m, c) -> toServer(c, p -> server.stop(p, m))).add();
    }

    private static void toClient(Supplier<NetworkEvent.Context> c, Runnable run) {
        // Marked handled first, so Forge treats the packet as consumed even when it is then
        // dropped for a null client or a wrong direction.
        c.get().setPacketHandled(true);
        if (client != null && c.get().getDirection() == NetworkDirection.PLAY_TO_CLIENT) run(run);
    }

    private static void toServer(Supplier<NetworkEvent.Context> c, Consumer<ServerPlayer> run) {
        c.get().setPacketHandled(true);
        // With no sender there is no player to pass to the handler, so the message is dropped, as
        // it is for a wrong direction or a missing server handler.
        ServerPlayer p = c.get().getSender();
        if (server == null || p == null || c.get().getDirection() != NetworkDirection.PLAY_TO_SERVER) {
            return;
        }
        run(() -> run.accept(p));
    }

    /**
     * Catches only RuntimeException and logs its string, so a failing handler does not propagate
     * back into the channel; Errors still do.
     */
    private static void run(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException ex) {
            ShadersCompanion.LOGGER.warn(
                    "Shaders Companion far terrain: a message failed: {}", ex.toString());
        }
    }

    // ---------------------------------------------------------------------------------------

    public interface ClientSide {
        void hello(Hello m);

        void offer(Offer m);

        void column(Column m);
    }

    public interface ServerSide {
        void reply(ServerPlayer p, Reply m);

        void want(ServerPlayer p, Want m);

        void ack(ServerPlayer p, Ack m);

        void stop(ServerPlayer p, Stop m);
    }

    public static void send(ServerPlayer player, Object message) {
        // Sends to exactly one player; the message must be one of the registered record types for
        // the channel to encode it.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    /** True when the player's client has our channel -- i.e. runs the matching mod. */
    public static boolean present(ServerPlayer player) {
        return CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    // ---- messages -------------------------------------------------------------------------

    /** S->C announce. A protocol mismatch means a different build is on the other side. */
    public record Hello(int protocol, int epoch, String worldId,
                        boolean shares, int maxRadius, int maxKbps) {
        /**
         * Field order here must match read exactly, and worldId is written with MAX_WORLD_ID as
         * the limit.
         */
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(protocol);
            buf.m_130130_(epoch);
            buf.m_130072_(worldId, MAX_WORLD_ID);
            buf.writeBoolean(shares);
            buf.m_130130_(maxRadius);
            buf.m_130130_(maxKbps);
        }

        /**
         * Constructor arguments evaluate left to right, so reads follow write order; protocol and
         * epoch are unchecked, while maxRadius must be in 0..MAX_RADIUS and maxKbps in
         * 0..1,048,576 or the whole message is rejected.
         */
        static Hello read(FriendlyByteBuf buf) {
            return new Hello(buf.m_130242_(), buf.m_130242_(), buf.m_130136_(MAX_WORLD_ID),
                    buf.readBoolean(), range(buf.m_130242_(), 0, MAX_RADIUS),
                    range(buf.m_130242_(), 0, 1_048_576));
        }
    }

    /** C->S answer: the introduction plus what the client asks for and what it can hold. */
    public record Reply(int protocol, int epoch, boolean accept,
                        int radius, int kbps, int windowKb) {
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(protocol);
            buf.m_130130_(epoch);
            buf.writeBoolean(accept);
            buf.m_130130_(radius);
            buf.m_130130_(kbps);
            buf.m_130130_(windowKb);
        }

        /**
         * Only radius, kbps and windowKb are range-checked; protocol, epoch and accept pass
         * through for the handler to judge.
         */
        static Reply read(FriendlyByteBuf buf) {
            return new Reply(buf.m_130242_(), buf.m_130242_(), buf.readBoolean(),
                    range(buf.m_130242_(), 0, MAX_RADIUS),
                    range(buf.m_130242_(), 0, 1_048_576),
                    range(buf.m_130242_(), 0, 65_536));
        }
    }

    /** S->C: chunks on offer with their stamps; positions are delta- and zigzag-encoded. */
    public record Offer(int epoch, int id, long[] chunks, int[] stamps) {
        /**
         * Each position is written as the zigzagged difference from the previous one, starting
         * from 0,0, then its stamp; for (10,5) then (12,4) it writes 20,10 then 4,1. stamps must
         * be at least as long as chunks.
         */
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(epoch);
            buf.m_130130_(id);
            buf.m_130130_(chunks.length);
            int px = 0;
            int pz = 0;
            for (int i = 0; i < chunks.length; i++) {
                int x = ChunkPos.m_45592_(chunks[i]);
                int z = ChunkPos.m_45602_(chunks[i]);
                buf.m_130130_(zigzag(x - px));
                buf.m_130130_(zigzag(z - pz));
                buf.writeInt(stamps[i]);
                px = x;
                pz = z;
            }
        }

        static Offer read(FriendlyByteBuf buf) {
            int epoch = buf.m_130242_();
            int id = buf.m_130242_();
            // A count above MAX_OFFER throws before either array is allocated.
            int count = count(buf, MAX_OFFER);
            long[] chunks = new long[count];
            int[] stamps = new int[count];
            int x = 0;
            int z = 0;
            for (int i = 0; i < count; i++) {
                // Deltas accumulate from 0,0, reversing write; range is called only for its throw,
                // so a running coordinate outside ±1,900,000 fails the read at that entry.
                x += unzigzag(buf.m_130242_());
                z += unzigzag(buf.m_130242_());
                range(x, -1_900_000, 1_900_000);
                range(z, -1_900_000, 1_900_000);
                chunks[i] = ChunkPos.m_45589_(x, z);
                stamps[i] = buf.readInt();
            }
            return new Offer(epoch, id, chunks, stamps);
        }
    }

    /** C->S: a bitset over the offer entries (by position) the client wants. */
    public record Want(int epoch, int id, long[] bits) {
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(epoch);
            buf.m_130130_(id);
            buf.m_130130_(bits.length);
            for (long b : bits) buf.writeLong(b);
        }

        static Want read(FriendlyByteBuf buf) {
            int epoch = buf.m_130242_();
            int id = buf.m_130242_();
            // MAX_OFFER / 64 is 4 words, 256 bits: one bit for each possible offer entry.
            int count = count(buf, MAX_OFFER / 64);
            long[] bits = new long[count];
            for (int i = 0; i < count; i++) bits[i] = buf.readLong();
            return new Want(epoch, id, bits);
        }

        public boolean wants(int index) {
            // index >> 6 picks the word and index & 63 the bit, so index 70 is word 1, bit 6;
            // indexes past the words sent read as not wanted.
            int word = index >> 6;
            return word < bits.length && (bits[word] >>> (index & 63) & 1L) != 0;
        }
    }

    /** S->C: one column's data with its stamp. */
    public record Column(int epoch, int x, int z, int stamp, byte[] data) {
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(epoch);
            buf.writeInt(x);
            buf.writeInt(z);
            buf.writeInt(stamp);
            buf.m_130087_(data);
        }

        /**
         * x and z must lie within ±1,900,000, the stamp is unchecked, and MAX_COLUMN_BYTES is
         * passed as the limit for the byte-array read.
         */
        static Column read(FriendlyByteBuf buf) {
            return new Column(buf.m_130242_(),
                    range(buf.readInt(), -1_900_000, 1_900_000),
                    range(buf.readInt(), -1_900_000, 1_900_000),
                    buf.readInt(),
                    buf.m_130101_(MAX_COLUMN_BYTES));
        }
    }

    /** C->S flow control: the client drained this many bytes. */
    public record Ack(int epoch, int bytes) {
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(epoch);
            buf.m_130130_(bytes);
        }

        static Ack read(FriendlyByteBuf buf) {
            // bytes is limited to 0..1,073,741,824; epoch is unchecked.
            return new Ack(buf.m_130242_(), range(buf.m_130242_(), 0, 1_073_741_824));
        }
    }

    /** C->S: abandon the session, with a reason. */
    public record Stop(int epoch, String reason) {
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(epoch);
            // The reason uses the same limit of 64 on write and read.
            buf.m_130072_(reason, 64);
        }

        static Stop read(FriendlyByteBuf buf) {
            return new Stop(buf.m_130242_(), buf.m_130136_(64));
        }
    }

    static int zigzag(int v) {
        // Moves the sign into the low bit so small negative deltas stay small: 0→0, -1→1, 1→2,
        // -2→3.
        return (v << 1) ^ (v >> 31);
    }

    static int unzigzag(int v) {
        // Inverse of zigzag: 3 gives 1 ^ -1 = -2, and 4 gives 2 ^ 0 = 2.
        return (v >>> 1) ^ -(v & 1);
    }

    static int count(FriendlyByteBuf buf, int max) {
        int n = buf.m_130242_();
        // Negative counts are rejected along with ones above max.
        if (n < 0 || n > max) {
            throw new IllegalArgumentException("far terrain message count " + n + " outside 0.." + max);
        }
        return n;
    }

    /**
     * Inclusive at both ends; returns v unchanged so it can sit inline inside a constructor call.
     */
    static int range(int v, int lo, int hi) {
        if (v < lo || v > hi) {
            throw new IllegalArgumentException("far terrain message value " + v + " outside " + lo + ".." + hi);
        }
        return v;
    }
}
