/* Stand-in for DataFixerUpper's Codec (stubs/): decode (parse) and encode (encodeStart) of one value type. */
package com.mojang.serialization;

public interface Codec<A> {
    /** Reads a value from input in the given format. */
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /** Writes a value into the given format. */
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);
}
