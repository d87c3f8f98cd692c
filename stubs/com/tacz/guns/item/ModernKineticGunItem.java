/* Stand-in for TaCZ's ModernKineticGunItem (stubs/): the item class of TaCZ's guns. */
package com.tacz.guns.item;

import net.minecraft.world.item.Item;

public class ModernKineticGunItem extends Item {
    public ModernKineticGunItem(Properties properties) {
        super(properties);
    }
}
