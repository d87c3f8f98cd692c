/* Stand-in for Minecraft 1.20.1's VoxelShape (stubs/): only the members the mod calls. */
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A union of boxes in block-local coordinates (0 to 1 on each axis for a full block). */
public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    /** isEmpty */
    public boolean m_83281_() {
        return boxes.isEmpty();
    }

    /** forAllBoxes */
    public void m_83286_(Shapes.DoubleLineConsumer consumer) {
        for (AABB box : boxes) {
            consumer.consume(box.f_82288_, box.f_82289_, box.f_82290_, box.f_82291_, box.f_82292_, box.f_82293_);
        }
    }

    /**
     * The parts touching the given face of the block, stretched through the whole
     * block along the face's axis, so two face shapes can be compared by their coverage.
     */
    public VoxelShape getFaceShape(Direction face) {
        Direction.Axis axis = face.m_122434_();
        boolean positive = face.m_122421_() == Direction.AxisDirection.POSITIVE;
        List<AABB> out = new java.util.ArrayList<>();
        for (AABB b : boxes) {
            double min = axis == Direction.Axis.X ? b.f_82288_ : axis == Direction.Axis.Y ? b.f_82289_ : b.f_82290_;
            double max = axis == Direction.Axis.X ? b.f_82291_ : axis == Direction.Axis.Y ? b.f_82292_ : b.f_82293_;
            if (positive ? max < 1.0 - 1.0E-7 : min > 1.0E-7) {
                continue;
            }
            out.add(new AABB(axis == Direction.Axis.X ? 0 : b.f_82288_, axis == Direction.Axis.Y ? 0 : b.f_82289_,
                    axis == Direction.Axis.Z ? 0 : b.f_82290_, axis == Direction.Axis.X ? 1 : b.f_82291_,
                    axis == Direction.Axis.Y ? 1 : b.f_82292_, axis == Direction.Axis.Z ? 1 : b.f_82293_));
        }
        return out.isEmpty() ? Shapes.empty() : new VoxelShape(out);
    }

    /**
     * The first box face the segment from start to end (world coordinates) crosses, with
     * this shape placed at pos; null when it misses every box.
     */
    public BlockHitResult clip(Vec3 start, Vec3 end, BlockPos pos) {
        double[] from = {start.f_82479_ - pos.m_123341_(), start.f_82480_ - pos.m_123342_(), start.f_82481_ - pos.m_123343_()};
        double[] delta = {end.f_82479_ - start.f_82479_, end.f_82480_ - start.f_82480_, end.f_82481_ - start.f_82481_};
        double best = Double.POSITIVE_INFINITY;
        Direction bestFace = null;
        for (AABB b : boxes) {
            double[] lo = {b.f_82288_, b.f_82289_, b.f_82290_};
            double[] hi = {b.f_82291_, b.f_82292_, b.f_82293_};
            double enter = 0.0;
            double exit = 1.0;
            int enterAxis = -1;
            boolean hit = true;
            for (int a = 0; a < 3 && hit; a++) {
                if (Math.abs(delta[a]) < 1.0E-12) {
                    hit = from[a] >= lo[a] && from[a] <= hi[a];
                    continue;
                }
                double t0 = (lo[a] - from[a]) / delta[a];
                double t1 = (hi[a] - from[a]) / delta[a];
                if (t0 > t1) {
                    double t = t0;
                    t0 = t1;
                    t1 = t;
                }
                if (t0 > enter) {
                    enter = t0;
                    enterAxis = a;
                }
                exit = Math.min(exit, t1);
                hit = enter <= exit;
            }
            if (!hit || enter >= best) {
                continue;
            }
            best = enter;
            if (enterAxis < 0) {
                // The start lies inside the box: report the face against the direction of travel.
                int major = Math.abs(delta[0]) >= Math.abs(delta[1]) && Math.abs(delta[0]) >= Math.abs(delta[2]) ? 0
                        : Math.abs(delta[1]) >= Math.abs(delta[2]) ? 1 : 2;
                bestFace = faceAgainst(major, delta[major]);
            } else {
                bestFace = faceAgainst(enterAxis, delta[enterAxis]);
            }
        }
        if (bestFace == null) {
            return null;
        }
        Vec3 at = new Vec3(start.f_82479_ + delta[0] * best, start.f_82480_ + delta[1] * best, start.f_82481_ + delta[2] * best);
        return new BlockHitResult(at, bestFace, pos, false);
    }

    private static Direction faceAgainst(int axis, double travel) {
        return switch (axis) {
            case 0 -> travel > 0 ? Direction.WEST : Direction.EAST;
            case 1 -> travel > 0 ? Direction.DOWN : Direction.UP;
            default -> travel > 0 ? Direction.NORTH : Direction.SOUTH;
        };
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
