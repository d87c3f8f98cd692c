/* Stand-in for Forge 1.20.1's IClientFluidTypeExtensions (stubs/): a fluid type's client hooks. The defaults change
   nothing; a type's own hooks are registered in BY_TYPE, as FluidType.initializeClient would. */
package net.minecraftforge.client.extensions.common;

import com.mojang.blaze3d.shaders.FogShape;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fluids.FluidType;

import org.joml.Vector3f;

public interface IClientFluidTypeExtensions {
    /** The hooks of each fluid type that has its own. */
    Map<FluidType, IClientFluidTypeExtensions> BY_TYPE = new ConcurrentHashMap<>();
    /** A type without hooks of its own. */
    IClientFluidTypeExtensions DEFAULT = new IClientFluidTypeExtensions() {
    };

    static IClientFluidTypeExtensions of(FluidType type) {
        return BY_TYPE.getOrDefault(type, DEFAULT);
    }

    /** The still texture, or null when the type names none. */
    default ResourceLocation getStillTexture() {
        return null;
    }

    /** The tint as 0xAARRGGBB; white leaves the texture as it is. */
    default int getTintColor() {
        return 0xFFFFFFFF;
    }

    /** The fog colour inside the fluid; by default the colour passed in. */
    default Vector3f modifyFogColor(Camera camera, float partialTick, ClientLevel level, int renderDistance,
                                    float darkenWorldAmount, Vector3f fluidFogColor) {
        return fluidFogColor;
    }

    /** Sets the fog distances inside the fluid; by default leaves them. */
    default void modifyFogRender(Camera camera, FogRenderer.FogMode mode, float renderDistance, float partialTick,
                                 float nearDistance, float farDistance, FogShape shape) {
    }
}
