/* Stand-in for Minecraft 1.20.1's Entity (stubs/): only the members the mod calls, over a position, rotation and box. */
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final EntityType<?> type;
    private Level level;
    private final UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    /** xo: x at the previous tick */
    public double f_19790_;
    /** yo */
    public double f_19791_;
    /** zo */
    public double f_19792_;
    /** yRotO: yaw at the previous tick */
    public float f_19859_;
    private boolean invisible;
    private boolean removed;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    /** setPos: moves the entity; the previous position is kept by setOldPosAndRot. */
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** setYRot */
    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    /** setXRot: pitch in degrees, positive looks down. */
    public void m_146926_(float xRot) {
        this.xRot = xRot;
    }

    /** Starts a tick: the current position and yaw become the previous ones. */
    public void setOldPosAndRot() {
        f_19790_ = x;
        f_19791_ = y;
        f_19792_ = z;
        f_19859_ = yRot;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    /** discard */
    public void m_146870_() {
        this.removed = true;
    }

    /** getType */
    public EntityType<?> m_6095_() {
        return type;
    }

    /** level() */
    public Level m_9236_() {
        return level;
    }

    /** getUUID */
    public UUID m_20148_() {
        return uuid;
    }

    /** getX */
    public double m_20185_() {
        return x;
    }

    /** getY */
    public double m_20186_() {
        return y;
    }

    /** getZ */
    public double m_20189_() {
        return z;
    }

    /** getYRot */
    public float m_146908_() {
        return yRot;
    }

    /** getXRot */
    public float m_146909_() {
        return xRot;
    }

    /** isInvisible */
    public boolean m_20145_() {
        return invisible;
    }

    /** isRemoved */
    public boolean m_213877_() {
        return removed;
    }

    /** blockPosition */
    public BlockPos m_20183_() {
        return new BlockPos(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
    }

    /** chunkPosition */
    public ChunkPos m_146902_() {
        return new ChunkPos(Mth.m_14107_(x) >> 4, Mth.m_14107_(z) >> 4);
    }

    /** distanceToSqr(point) */
    public double m_20238_(Vec3 point) {
        double dx = x - point.f_82479_;
        double dy = y - point.f_82480_;
        double dz = z - point.f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    /** getBoundingBoxForCulling: the type's width and height standing at the position. */
    public AABB m_6921_() {
        double half = type.width() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + type.height(), z + half);
    }
}
