/* Stand-in for Minecraft 1.20.1's InventoryMenu (stubs/): only the members the mod calls. */
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;

public class InventoryMenu {
    /** BLOCK_ATLAS: the id of the block texture atlas */
    public static final ResourceLocation f_39692_ = new ResourceLocation("minecraft", "textures/atlas/blocks.png");

    private InventoryMenu() {
    }
}
