/* Stand-in for Minecraft 1.20.1's Level (stubs/): only the members the mod calls; blocks, light and biomes come from the loaded chunks of its chunk source. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Reads blocks, fluids, light and biomes only from chunks its chunk source already holds, without
 * asking it to load any, and walks clip rays block by block itself. Minecraft's Level also ticks,
 * holds entities and sends block updates; nothing here does that.
 */
public abstract class Level implements LevelAccessor {
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RegistryAccess registryAccess;
    private final boolean isClientSide;
    /** The time of day in ticks (24000 a day); advanced by whoever ticks the level. */
    public volatile long dayTime;
    /** The y of the sea surface plus one; set by the level's generator (63 is the overworld's). */
    public int seaLevel = 63;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, RegistryAccess registryAccess,
            boolean isClientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
    }

    /** getChunkSource */
    public abstract ChunkSource m_7726_();

    /** dimension */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** dimensionType */
    public DimensionType m_6042_() {
        return dimensionType;
    }

    /** registryAccess */
    public RegistryAccess m_9598_() {
        return registryAccess;
    }

    @Override
    public boolean m_5776_() {
        return isClientSide;
    }

    @Override
    public int m_141928_() {
        return dimensionType.height();
    }

    @Override
    public int m_141937_() {
        return dimensionType.minY();
    }

    /** getSeaLevel */
    public int m_5736_() {
        return seaLevel;
    }

    @Override
    public LevelLightEngine m_5518_() {
        return m_7726_().m_7827_();
    }

    /** hasChunk(x, z) */
    public boolean m_7232_(int chunkX, int chunkZ) {
        return m_7726_().m_5563_(chunkX, chunkZ);
    }

    private LevelChunk chunkAt(BlockPos pos) {
        return m_7726_().m_62227_(pos.m_123341_() >> 4, pos.m_123343_() >> 4, false);
    }

    /** getBlockState: void air outside the height range, air where no chunk is loaded. */
    @Override
    public BlockState m_8055_(BlockPos pos) {
        // Where the chunk is missing, Minecraft's Level would have its chunk source load it
        // (generating it on a server) rather than answer air.
        if (m_151562_(pos.m_123342_())) {
            return Blocks.f_50626_.m_49966_();
        }
        LevelChunk chunk = chunkAt(pos);
        return chunk == null ? Blocks.f_50016_.m_49966_() : chunk.m_8055_(pos);
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        LevelChunk chunk = m_151562_(pos.m_123342_()) ? null : chunkAt(pos);
        return chunk == null ? null : chunk.m_7702_(pos);
    }

    /** setBlock(pos, state, flags): changes the block in its chunk, lights the area again and reports the change. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored: there are no neighbour or shape updates, nothing is sent to
        // clients and no redraw is requested beyond setBlocksDirty, whereas Minecraft's setBlock
        // acts on each flag bit. The light check also runs on every change.
        LevelChunk chunk = m_151562_(pos.m_123342_()) ? null : chunkAt(pos);
        BlockState old = chunk == null ? null : chunk.m_6978_(pos, state, false);
        if (old == null) {
            return false;
        }
        m_5518_().m_7174_(pos);
        setBlocksDirty(pos, old, state);
        return true;
    }

    /** setBlocksDirty: a block changed from old to new; nothing to redraw here (ClientLevel's override redraws). */
    public void setBlocksDirty(BlockPos pos, BlockState oldState, BlockState newState) {
    }

    /** getBrightness(layer, pos) */
    public int m_45517_(LightLayer layer, BlockPos pos) {
        return m_5518_().m_75814_(layer).m_7768_(pos);
    }

    /** getBiome(pos): from the 4x4x4 biome cell of the loaded chunk; plains where none is loaded. */
    public Holder<Biome> m_204166_(BlockPos pos) {
        LevelChunk chunk = m_151562_(pos.m_123342_()) ? null : chunkAt(pos);
        if (chunk == null) {
            return registryAccess.m_175515_(Registries.f_256952_).m_246971_(Biomes.f_48202_);
        }
        // Reads the cell at the position directly. Minecraft's biome manager jitters the lookup
        // with seeded noise so that borders between cells are not straight, and it would load a
        // missing chunk rather than fall back to plains.
        return chunk.m_183278_(m_151564_(pos.m_123342_()))
                .m_204433_((pos.m_123341_() >> 2) & 3, (pos.m_123342_() >> 2) & 3, (pos.m_123343_() >> 2) & 3);
    }

    @Override
    public int m_6171_(BlockPos pos, ColorResolver resolver) {
        // Gives one biome's colour at the block. Minecraft's client level averages the colour over
        // nearby columns within its blend radius and caches it.
        return resolver.m_130045_(m_204166_(pos).m_203334_(), pos.m_123341_(), pos.m_123343_());
    }

    /** Face shading: full from above, half from below, the sides in between. */
    @Override
    public float m_7717_(Direction direction, boolean shade) {
        // Always uses the normal daylight shading. Minecraft's client level switches to brighter
        // top and bottom faces in dimensions with constant ambient light, such as the Nether.
        if (!shade) {
            return 1.0F;
        }
        return switch (direction) {
            case DOWN -> 0.5F;
            case UP -> 1.0F;
            case NORTH, SOUTH -> 0.8F;
            default -> 0.6F;
        };
    }

    /** getSunAngle: the stand-in's sun turns evenly, a full turn a day, straight up at noon (6000). */
    public float m_46490_(float partialTick) {
        double time = (dayTime % 24000L + partialTick) / 24000.0 - 0.25;
        double fraction = time - Math.floor(time);
        return (float) (fraction * Math.PI * 2.0);
    }

    /** clip: the first block or fluid surface the ray crosses, walked block by block. */
    public BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        if (from.equals(to)) {
            return BlockHitResult.miss(to, Direction.UP, BlockPos.m_274446_(to));
        }
        double dx = to.f_82479_ - from.f_82479_;
        double dy = to.f_82480_ - from.f_82480_;
        double dz = to.f_82481_ - from.f_82481_;
        int x = Mth.m_14107_(from.f_82479_);
        int y = Mth.m_14107_(from.f_82480_);
        int z = Mth.m_14107_(from.f_82481_);
        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        int stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double deltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double deltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double nextX = stepX == 0 ? Double.MAX_VALUE : deltaX * (stepX > 0 ? x + 1 - from.f_82479_ : from.f_82479_ - x);
        double nextY = stepY == 0 ? Double.MAX_VALUE : deltaY * (stepY > 0 ? y + 1 - from.f_82480_ : from.f_82480_ - y);
        double nextZ = stepZ == 0 ? Double.MAX_VALUE : deltaZ * (stepZ > 0 ? z + 1 - from.f_82481_ : from.f_82481_ - z);
        while (true) {
            BlockHitResult hit = clipBlock(context, new BlockPos(x, y, z), from, to);
            if (hit != null) {
                return hit;
            }
            double t = Math.min(nextX, Math.min(nextY, nextZ));
            if (t > 1.0) {
                break;
            }
            if (t == nextX) {
                x += stepX;
                nextX += deltaX;
            } else if (t == nextY) {
                y += stepY;
                nextY += deltaY;
            } else {
                z += stepZ;
                nextZ += deltaZ;
            }
        }
        Direction back = Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) >= Math.abs(dz) ? (dx > 0 ? Direction.WEST : Direction.EAST)
                : Math.abs(dy) >= Math.abs(dz) ? (dy > 0 ? Direction.DOWN : Direction.UP) : (dz > 0 ? Direction.NORTH : Direction.SOUTH);
        return BlockHitResult.miss(to, back, BlockPos.m_274446_(to));
    }

    private BlockHitResult clipBlock(ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = m_8055_(pos);
        VoxelShape blockShape = context.getBlockShape(state, this, pos);
        VoxelShape fluidShape = context.getFluidShape(state.m_60819_(), this, pos);
        BlockHitResult blockHit = blockShape.clip(from, to, pos);
        BlockHitResult fluidHit = fluidShape.clip(from, to, pos);
        if (blockHit == null) {
            return fluidHit;
        }
        if (fluidHit == null) {
            return blockHit;
        }
        return from.m_82557_(blockHit.m_82450_()) <= from.m_82557_(fluidHit.m_82450_()) ? blockHit : fluidHit;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.m_135782_() + "]";
    }
}
