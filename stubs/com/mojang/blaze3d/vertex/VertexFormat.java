/* Stand-in for Minecraft 1.20.1's VertexFormat (stubs/): formats are compared by identity; only the members the mod names. */
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Mode {
        QUADS
    }
}
