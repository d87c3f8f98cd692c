/* Stand-in for Minecraft 1.20.1's SolidBucketItem (stubs/): a bucket of a solid block such as powder snow. */
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class SolidBucketItem extends BlockItem {
    public SolidBucketItem(Block block, Properties properties) {
        super(block, properties);
    }
}
