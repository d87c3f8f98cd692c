/* Stand-in for Minecraft 1.20.1's NbtOps (stubs/): names NBT as the format a Codec reads and writes. */
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {
    /** INSTANCE */
    public static final NbtOps f_128958_ = new NbtOps();

    private NbtOps() {
    }
}
