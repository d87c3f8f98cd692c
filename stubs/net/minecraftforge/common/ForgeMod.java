/* Stand-in for Forge 1.20.1's ForgeMod (stubs/): the fluid types Forge gives the vanilla fluids, with their client hooks. */
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.registries.RegistryObject;

public class ForgeMod {
    // No fluid; it keeps the default numbers (those of water).
    public static final RegistryObject<FluidType> EMPTY_TYPE =
            new RegistryObject<>(new ResourceLocation("minecraft", "empty"), new FluidType(0, 1000, 300, 1000));
    // Water at room temperature is the unit of density and viscosity.
    public static final RegistryObject<FluidType> WATER_TYPE =
            new RegistryObject<>(new ResourceLocation("minecraft", "water"), new FluidType(0, 1000, 300, 1000));
    // Lava: glowing at full light, three times as dense and six times as viscous as water, 1300 K.
    public static final RegistryObject<FluidType> LAVA_TYPE =
            new RegistryObject<>(new ResourceLocation("minecraft", "lava"), new FluidType(15, 3000, 1300, 6000));

    // The vanilla types' client hooks, as their initializeClient gives them: water's grey texture takes the
    // default water colour, lava's texture is used as it is.
    static {
        IClientFluidTypeExtensions.BY_TYPE.put(WATER_TYPE.get(), new IClientFluidTypeExtensions() {
            @Override
            public ResourceLocation getStillTexture() {
                return new ResourceLocation("minecraft", "block/water_still");
            }

            @Override
            public int getTintColor() {
                return 0xFF3F76E4;
            }
        });
        IClientFluidTypeExtensions.BY_TYPE.put(LAVA_TYPE.get(), new IClientFluidTypeExtensions() {
            @Override
            public ResourceLocation getStillTexture() {
                return new ResourceLocation("minecraft", "block/lava_still");
            }
        });
    }
}
