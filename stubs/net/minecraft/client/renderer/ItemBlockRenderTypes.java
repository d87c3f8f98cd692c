/* Stand-in for Minecraft 1.20.1's ItemBlockRenderTypes (stubs/): the render layer of each fluid: water translucent, the others solid. */
package net.minecraft.client.renderer;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class ItemBlockRenderTypes {
    /** The layer of each fluid that does not render solid. */
    public static final Map<Fluid, RenderType> TYPE_BY_FLUID = new IdentityHashMap<>();

    static {
        TYPE_BY_FLUID.put(Fluids.WATER, RenderType.m_110466_());
        TYPE_BY_FLUID.put(Fluids.FLOWING_WATER, RenderType.m_110466_());
    }

    private ItemBlockRenderTypes() {
    }

    /** getRenderLayer(FluidState): the fluid's layer, solid when none was set. */
    public static RenderType m_109287_(FluidState state) {
        RenderType type = TYPE_BY_FLUID.get(state.m_76152_());
        return type != null ? type : RenderType.solid();
    }
}
