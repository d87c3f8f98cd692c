/*
 * Sends each of FarNet's seven messages through a FriendlyByteBuf and reads it back, and checks
 * that counts, lengths and values past their caps are refused while decoding.
 */
package com.dorvovo.shaderscompanion.far.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;

class FarNetTest {
    /** Writes a message, reads it back and checks that read took every byte write gave. */
    private static <T> T roundTrip(T message, BiConsumer<T, FriendlyByteBuf> write, Function<FriendlyByteBuf, T> read) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        write.accept(message, buf);
        T back = read.apply(buf);
        assertEquals(0, buf.readableBytes(), "bytes left after " + message);
        return back;
    }

    /** Bytes written by hand, which read has to refuse. */
    private static void rejected(Consumer<FriendlyByteBuf> bytes, Function<FriendlyByteBuf, ?> read) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        bytes.accept(buf);
        assertThrows(RuntimeException.class, () -> read.apply(buf));
    }

    @Test
    void everyMessageRoundTrips() {
        FarNet.Hello hello = new FarNet.Hello(FarNet.PROTOCOL, 7, "world-\u00e9", true, FarNet.MAX_RADIUS, 4096);
        assertEquals(hello, roundTrip(hello, FarNet.Hello::write, FarNet.Hello::read));
        FarNet.Reply reply = new FarNet.Reply(FarNet.PROTOCOL, 7, false, 64, 1024, 65_536);
        assertEquals(reply, roundTrip(reply, FarNet.Reply::write, FarNet.Reply::read));
        FarNet.Ack ack = new FarNet.Ack(-3, 1 << 30);
        assertEquals(ack, roundTrip(ack, FarNet.Ack::write, FarNet.Ack::read));
        FarNet.Stop stop = new FarNet.Stop(2, "far store off");
        assertEquals(stop, roundTrip(stop, FarNet.Stop::write, FarNet.Stop::read));

        // Deltas run both ways and out to the coordinate limit, which the zigzag coding must survive.
        long[] chunks = {ChunkPos.m_45589_(10, 5), ChunkPos.m_45589_(12, 4), ChunkPos.m_45589_(-1_900_000, 1_900_000),
                ChunkPos.m_45589_(0, 0)};
        int[] stamps = {1, Integer.MIN_VALUE, -1, Integer.MAX_VALUE};
        FarNet.Offer offer = roundTrip(new FarNet.Offer(3, 9, chunks, stamps), FarNet.Offer::write, FarNet.Offer::read);
        assertEquals(3, offer.epoch());
        assertEquals(9, offer.id());
        assertArrayEquals(chunks, offer.chunks());
        assertArrayEquals(stamps, offer.stamps());

        FarNet.Want want = roundTrip(new FarNet.Want(3, 9, new long[] {1L << 6, 0, 0, 1L << 63}),
                FarNet.Want::write, FarNet.Want::read);
        assertTrue(want.wants(6) && want.wants(255));
        assertFalse(want.wants(0) || want.wants(70) || want.wants(256));

        byte[] data = new byte[70_000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        FarNet.Column column = roundTrip(new FarNet.Column(4, -1_900_000, 123, 55, data),
                FarNet.Column::write, FarNet.Column::read);
        assertEquals(-1_900_000, column.x());
        assertEquals(123, column.z());
        assertEquals(55, column.stamp());
        assertArrayEquals(data, column.data());
    }

    @Test
    void decodingRefusesWhatIsPastItsCaps() {
        // Counts past the caps: more offer entries or want words than an offer can have, or a negative count.
        rejected(buf -> { buf.m_130130_(0); buf.m_130130_(0); buf.m_130130_(FarNet.MAX_OFFER + 1); }, FarNet.Offer::read);
        rejected(buf -> { buf.m_130130_(0); buf.m_130130_(0); buf.m_130130_(-1); }, FarNet.Offer::read);
        rejected(buf -> { buf.m_130130_(0); buf.m_130130_(0); buf.m_130130_(FarNet.MAX_OFFER / 64 + 1); }, FarNet.Want::read);
        // Lengths past the caps: a world id, a stop reason and a column's data.
        rejected(buf -> { buf.m_130130_(1); buf.m_130130_(0); buf.m_130072_("w".repeat(FarNet.MAX_WORLD_ID + 1), 1000); },
                FarNet.Hello::read);
        rejected(buf -> { buf.m_130130_(0); buf.m_130072_("r".repeat(65), 1000); }, FarNet.Stop::read);
        rejected(buf -> new FarNet.Column(0, 0, 0, 0, new byte[FarNet.MAX_COLUMN_BYTES + 1]).write(buf), FarNet.Column::read);
        // Values past their ranges: a radius, a coordinate reached by adding up deltas, a flow-control count.
        rejected(buf -> new FarNet.Hello(1, 0, "w", true, FarNet.MAX_RADIUS + 1, 0).write(buf), FarNet.Hello::read);
        rejected(buf -> new FarNet.Offer(0, 0, new long[] {ChunkPos.m_45589_(1_900_000, 0), ChunkPos.m_45589_(1_900_001, 0)},
                new int[2]).write(buf), FarNet.Offer::read);
        rejected(buf -> new FarNet.Ack(0, -1).write(buf), FarNet.Ack::read);
        // A message cut short.
        rejected(buf -> { buf.m_130130_(0); buf.m_130130_(0); buf.m_130130_(2); buf.m_130130_(4); }, FarNet.Offer::read);
    }
}
