/*
 * Part of the launcher stand-in (stubs/): the entity textures the game would load from its resource
 * packs. There are no vanilla assets here, so the default player skin is one colour per band (hair,
 * skin, shirt, trousers, as the skin's rows run) and the chest texture one oak colour, made in
 * memory and registered with the texture manager under their names.
 */
package launcher;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

final class EntityTextures {
    private EntityTextures() {
    }

    static void load(Minecraft mc) {
        int[] bands = {0xFF1E2A46, 0xFF7DA0C6, 0xFFA0A000, 0xFF8E3C3C}; // ABGR: hair, skin, shirt, trousers
        NativeImage steve = new NativeImage(64, 64, false);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                steve.m_84988_(x, y, bands[y / 16]);
            }
        }
        mc.m_91097_().m_118495_(new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png"),
                new DynamicTexture(steve, 64, 64));
        NativeImage chest = new NativeImage(64, 64, false);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                chest.m_84988_(x, y, 0xFF2E5A8C); // ABGR: oak brown
            }
        }
        mc.m_91097_().m_118495_(new ResourceLocation("minecraft", "textures/entity/chest/normal.png"),
                new DynamicTexture(chest, 64, 64));
    }
}
