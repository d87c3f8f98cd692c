/* Stand-in for Minecraft 1.20.1's ClipContext (stubs/): a ray from one point to another, and which shapes stop it. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Holds the ray settings that Level.clip reads. Unlike Minecraft, which builds the shape context
 * from the given entity, this stub always uses the empty collision context. It also offers only
 * two block shape kinds.
 */
public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    public Entity getEntity() {
        return entity;
    }

    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
        return block == Block.COLLIDER ? state.m_60742_(level, pos, CollisionContext.m_82749_())
                : state.m_60651_(level, pos, CollisionContext.m_82749_());
    }

    /** The fluid's surface as a box, when this context stops at that fluid. */
    public VoxelShape getFluidShape(FluidState state, BlockGetter level, BlockPos pos) {
        boolean stops = switch (fluid) {
            case NONE -> false;
            case SOURCE_ONLY -> state.isSource();
            case ANY -> !state.m_76178_();
            case WATER -> state.m_205070_(net.minecraft.tags.FluidTags.f_13131_);
        };
        return stops ? Shapes.box(0, 0, 0, 1, state.m_76155_(level, pos), 1) : Shapes.empty();
    }

    public enum Block {
        COLLIDER,
        OUTLINE
    }

    public enum Fluid {
        NONE,
        SOURCE_ONLY,
        ANY,
        WATER
    }
}
