/* Stand-in for Minecraft 1.20.1's EntityBlock (stubs/): a block that carries a block entity. */
package net.minecraft.world.level.block;

public interface EntityBlock {
}
