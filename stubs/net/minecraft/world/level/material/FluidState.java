/* Stand-in for Minecraft 1.20.1's FluidState (stubs/): only the members the mod calls. */
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.fluids.FluidType;

/**
 * Holds a fluid with a fixed amount and falling flag, and answers type, source, tag, height and
 * block questions by handing them to its fluid or the fluid registry.
 */
public final class FluidState {
    private final Fluid fluid;
    private final int amount;
    private final boolean falling;

    FluidState(Fluid fluid, int amount, boolean falling) {
        this.fluid = fluid;
        this.amount = amount;
        this.falling = falling;
    }

    /** getType */
    public Fluid m_76152_() {
        return fluid;
    }

    /** isEmpty */
    public boolean m_76178_() {
        return fluid == Fluids.f_76191_;
    }

    public boolean isSource() {
        return fluid.m_7444_(this);
    }

    /** 1 to 8; 8 for a source. */
    public int getAmount() {
        return amount;
    }

    public boolean isFalling() {
        return falling;
    }

    /** is(tag) */
    public boolean m_205070_(TagKey<Fluid> tag) {
        return BuiltInRegistries.f_257020_.isInTag(tag, fluid);
    }

    /** getHeight(level, pos): a full block under the same fluid, otherwise amount / 9. */
    public float m_76155_(BlockGetter level, BlockPos pos) {
        if (m_76178_()) {
            return 0.0F;
        }
        BlockPos above = new BlockPos(pos.m_123341_(), pos.m_123342_() + 1, pos.m_123343_());
        return fluid.isSame(level.m_6425_(above).m_76152_()) ? 1.0F : amount / 9.0F;
    }

    /** createLegacyBlock */
    public BlockState m_76188_() {
        return fluid.createLegacyBlock(this);
    }

    /** Forge's getFluidType */
    public FluidType getFluidType() {
        return fluid.getFluidType();
    }

    @Override
    public String toString() {
        return fluid + "[amount=" + amount + (falling ? ",falling" : "") + "]";
    }
}
