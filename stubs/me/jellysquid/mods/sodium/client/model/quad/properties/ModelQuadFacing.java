/* Stand-in for Embeddium's (Sodium 0.5 API) ModelQuadFacing (stubs/): only the members the mod calls.
   The six axis facings of a quad plus UNASSIGNED for quads that face no axis; the ordinal is the
   facing's bit in a section's slice mask. */
package me.jellysquid.mods.sodium.client.model.quad.properties;

public enum ModelQuadFacing {
    POS_X,
    POS_Y,
    POS_Z,
    NEG_X,
    NEG_Y,
    NEG_Z,
    UNASSIGNED;

    public static final int COUNT = values().length;
}
