/* Stand-in for Minecraft 1.20.1's BushBlock (stubs/): a small plant without collision. */
package net.minecraft.world.level.block;

public class BushBlock extends Block {
    public BushBlock(Properties properties) {
        super(properties.noCollission());
    }
}
