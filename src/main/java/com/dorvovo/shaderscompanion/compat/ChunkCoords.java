/*
 * Static helpers that return a ChunkPos's x and z chunk coordinates and its packed long form by
 * reading the position's fields and calling its packing method directly.
 */
package com.dorvovo.shaderscompanion.compat;

import net.minecraft.world.level.ChunkPos;

/**
 * Reads {@link ChunkPos}'s coordinates through their obfuscated field and method names.
 */
public final class ChunkCoords {
    /**
     * The private constructor keeps the class from being instantiated.
     */
    private ChunkCoords() {}

    /** The chunk's {@code x} coordinate, counted in chunks rather than blocks. */
    public static int x(ChunkPos pos) {
        return pos.f_45578_;
    }

    /** The chunk's {@code z} coordinate, counted in chunks rather than blocks. */
    public static int z(ChunkPos pos) {
        return pos.f_45579_;
    }

    /** The chunk coordinates packed into one long. */
    public static long pack(ChunkPos pos) {
        return pos.m_45588_();
    }
}
