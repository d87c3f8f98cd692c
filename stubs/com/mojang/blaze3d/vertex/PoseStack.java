/* Stand-in for Minecraft 1.20.1's PoseStack (stubs/): a real stack of pose and normal matrices; only the members the mod calls. */
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class PoseStack {
    private final Deque<Entry> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.add(new Entry(new Matrix4f(), new Matrix3f()));
    }

    /** translate(x, y, z): on the top pose; a translation leaves the normal matrix as it is. */
    public void m_85837_(double x, double y, double z) {
        poses.getLast().pose.translate((float) x, (float) y, (float) z);
    }

    /** pushPose: a copy of the top entry becomes the new top. */
    public void m_85836_() {
        Entry top = poses.getLast();
        poses.addLast(new Entry(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    /** popPose. */
    public void m_85849_() {
        if (poses.size() <= 1) {
            throw new IllegalStateException("Pose stack underflow");
        }
        poses.removeLast();
    }

    private record Entry(Matrix4f pose, Matrix3f normal) {
    }
}
