/* Stand-in for Forge 1.20.1's IClientItemExtensions (stubs/): an item's client hooks. The defaults change nothing;
   an item's own hooks are registered in BY_ITEM, as Item.initializeClient would. */
package net.minecraftforge.client.extensions.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface IClientItemExtensions {
    /** The hooks of each item that has its own. */
    Map<Item, IClientItemExtensions> BY_ITEM = new ConcurrentHashMap<>();
    /** An item without hooks of its own. */
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {
    };

    static IClientItemExtensions of(ItemStack stack) {
        return stack.m_41619_() ? DEFAULT : BY_ITEM.getOrDefault(stack.m_41720_(), DEFAULT);
    }

    /** The renderer that draws the item itself, or null when its model does. */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return null;
    }
}
