/* Stand-in for Minecraft 1.20.1's Fluid (stubs/): only the members the mod calls. */
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.fluids.FluidType;

public abstract class Fluid {
    /** defaultFluidState */
    public abstract FluidState m_76145_();

    /** isSource(state) */
    public abstract boolean m_7444_(FluidState state);

    /** Forge's getFluidType */
    public abstract FluidType getFluidType();

    /** The block state that holds this fluid state (air for none). */
    protected abstract BlockState createLegacyBlock(FluidState state);

    /** Whether the other fluid is this one or its source/flowing twin. */
    public boolean isSame(Fluid other) {
        return other == this;
    }

    @Override
    public String toString() {
        return "Fluid{" + net.minecraft.core.registries.BuiltInRegistries.f_257020_.m_7981_(this) + "}";
    }
}
