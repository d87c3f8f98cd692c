/* Stand-in for TaCZ's @Mod class (stubs/): constructed by Forge when the tacz mod is present. It registers one
   gun item and, on a client, the gun's item renderer (its client extensions) and the first-person gun render
   (FirstPersonRenderGunEvent). */
package com.tacz.guns;

import com.tacz.guns.client.event.FirstPersonRenderGunEvent;
import com.tacz.guns.client.renderer.item.GunItemRendererWrapper;
import com.tacz.guns.item.ModernKineticGunItem;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod("tacz")
public class GunMod {
    public GunMod() {
        Item gun = new ModernKineticGunItem(new Item.Properties());
        BuiltInRegistries.f_257033_.register(ResourceKey.m_135785_(Registries.f_256913_,
                new ResourceLocation("tacz", "modern_kinetic_gun")), gun);
        if (FMLEnvironment.dist.isClient()) {
            GunItemRendererWrapper renderer = new GunItemRendererWrapper();
            IClientItemExtensions.BY_ITEM.put(gun, new IClientItemExtensions() {
                @Override
                public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                    return renderer;
                }
            });
            MinecraftForge.EVENT_BUS.addListener(FirstPersonRenderGunEvent::onRenderHand);
        }
    }
}
