/* Stand-in for Embeddium's (Sodium 0.5 API) LocalSectionIndex (stubs/): only the members the mod calls.
   The index 0..255 of a section inside its 8 x 4 x 8 region: x in bits 5-7, y in bits 3-4, z in bits 0-2. */
package me.jellysquid.mods.sodium.client.render.chunk;

public final class LocalSectionIndex {
    private LocalSectionIndex() {}

    /** Local coordinates are taken modulo the region size, so absolute section coordinates work too. */
    public static int pack(int x, int y, int z) {
        return (x & 7) << 5 | (y & 3) << 3 | (z & 7);
    }

    public static int unpackX(int index) {
        return index >> 5 & 7;
    }

    public static int unpackY(int index) {
        return index >> 3 & 3;
    }

    public static int unpackZ(int index) {
        return index & 7;
    }
}
