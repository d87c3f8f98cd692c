/* Stand-in for Minecraft 1.20.1's LevelAccessor (stubs/): only the members the mod calls. */
package net.minecraft.world.level;

public interface LevelAccessor extends BlockAndTintGetter {
    /** isClientSide */
    boolean m_5776_();
}
