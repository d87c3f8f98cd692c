/* Stand-in for Minecraft 1.20.1's DefaultVertexFormat (stubs/): only the formats the mod names. */
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /** BLOCK: position, colour, texture, light and normal; the block render types use it. */
    public static final VertexFormat f_85811_ = new VertexFormat("BLOCK");

    /** NEW_ENTITY: position, colour, texture, overlay, light and normal; the entity render types use it. */
    public static final VertexFormat f_85812_ = new VertexFormat("NEW_ENTITY");

    private DefaultVertexFormat() {
    }
}
