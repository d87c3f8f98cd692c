/* Stand-in for Minecraft 1.20.1's Half (stubs/): which half of the block space a trapdoor or stair takes. */
package net.minecraft.world.level.block.state.properties;

public enum Half {
    TOP,
    BOTTOM
}
