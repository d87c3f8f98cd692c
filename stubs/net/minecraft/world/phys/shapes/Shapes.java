/* Stand-in for Minecraft 1.20.1's Shapes (stubs/): only the members the mod calls. */
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    /** A box in block units. */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // Reversed corners are sorted by AABB rather than rejected; Minecraft's Shapes.box throws
        // IllegalArgumentException when a min value exceeds its max.
        return new VoxelShape(List.of(new AABB(minX, minY, minZ, maxX, maxY, maxZ)));
    }

    /** The union of the two shapes. */
    public static VoxelShape or(VoxelShape first, VoxelShape second) {
        List<AABB> boxes = new ArrayList<>(first.boxes);
        boxes.addAll(second.boxes);
        return boxes.isEmpty() ? EMPTY : new VoxelShape(boxes);
    }

    /**
     * faceShapeOccludes(a, b): whether the two face shapes together cover the whole face, so
     * nothing passes between the two blocks.
     */
    public static boolean m_83145_(VoxelShape first, VoxelShape second) {
        if (first == BLOCK || second == BLOCK) {
            return true;
        }
        if (first.m_83281_() && second.m_83281_()) {
            return false;
        }
        return coversBlock(or(first, second));
    }

    /** Whether the union of the shape's boxes fills the unit cube, tested cell by cell between box edges. */
    public static boolean coversBlock(VoxelShape shape) {
        if (shape.m_83281_()) {
            return false;
        }
        TreeSet<Double> xs = new TreeSet<>(List.of(0.0, 1.0));
        TreeSet<Double> ys = new TreeSet<>(List.of(0.0, 1.0));
        TreeSet<Double> zs = new TreeSet<>(List.of(0.0, 1.0));
        for (AABB b : shape.boxes) {
            addInside(xs, b.f_82288_, b.f_82291_);
            addInside(ys, b.f_82289_, b.f_82292_);
            addInside(zs, b.f_82290_, b.f_82293_);
        }
        Double[] x = xs.toArray(new Double[0]);
        Double[] y = ys.toArray(new Double[0]);
        Double[] z = zs.toArray(new Double[0]);
        for (int i = 0; i + 1 < x.length; i++) {
            for (int j = 0; j + 1 < y.length; j++) {
                for (int k = 0; k + 1 < z.length; k++) {
                    double cx = (x[i] + x[i + 1]) / 2;
                    double cy = (y[j] + y[j + 1]) / 2;
                    double cz = (z[k] + z[k + 1]) / 2;
                    boolean inside = false;
                    for (AABB b : shape.boxes) {
                        if (cx > b.f_82288_ && cx < b.f_82291_ && cy > b.f_82289_ && cy < b.f_82292_
                                && cz > b.f_82290_ && cz < b.f_82293_) {
                            inside = true;
                            break;
                        }
                    }
                    if (!inside) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static void addInside(TreeSet<Double> edges, double min, double max) {
        if (min > 0 && min < 1) {
            edges.add(min);
        }
        if (max > 0 && max < 1) {
            edges.add(max);
        }
    }

    @FunctionalInterface
    public interface DoubleLineConsumer {
        void consume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
    }
}
