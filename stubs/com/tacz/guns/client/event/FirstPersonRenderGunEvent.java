/* Stand-in for TaCZ's first-person gun render hook (stubs/): a gun held in the main hand is drawn by TaCZ's gun
   renderer instead of the game's hand render. */
package com.tacz.guns.client.event;

import com.tacz.guns.client.renderer.item.GunItemRendererWrapper;
import com.tacz.guns.item.ModernKineticGunItem;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraftforge.client.event.RenderHandEvent;

public final class FirstPersonRenderGunEvent {
    private static final GunItemRendererWrapper RENDERER = new GunItemRendererWrapper();

    private FirstPersonRenderGunEvent() {}

    public static void onRenderHand(RenderHandEvent event) {
        if (event.getHand() != InteractionHand.MAIN_HAND || !(event.getItemStack().m_41720_() instanceof ModernKineticGunItem)) {
            return;
        }
        RENDERER.renderFirstPerson(Minecraft.m_91087_().f_91074_, event.getItemStack(),
                ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, event.getPoseStack(), event.getMultiBufferSource(),
                event.getPackedLight(), event.getPartialTick());
        event.setCanceled(true);
    }
}
