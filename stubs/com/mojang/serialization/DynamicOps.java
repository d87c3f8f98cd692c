/* Stand-in for DataFixerUpper's DynamicOps (stubs/): the format a Codec reads and writes (NbtOps for NBT). */
package com.mojang.serialization;

// The stand-in codecs work on the one format they are written for (NBT tags), so the format
// object only tells them which one is meant; no generic operations are needed.
public interface DynamicOps<T> {
}
