/*
 * Entry points run around the main frame. before does nothing and returns false off OpenGL.
 * Otherwise it runs pending setup and records projection and fog, then updates camera-driven state
 * and renders the far and cube views. after runs the far overlay and collects entities for the
 * cube view.
 */
package com.dorvovo.shaderscompanion.client;

import com.dorvovo.shaderscompanion.client.far.FarRenderer;
import com.dorvovo.shaderscompanion.client.far.FarStore;

import net.minecraft.client.Camera;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4fc;

public final class FrameHook {
    private FrameHook() {}

    // Returns false when not running on the OpenGL backend.
    public static boolean before(Camera camera, float partialTick, Matrix4fc view, Matrix4f projection, Vector4fc fogColor) {
        if (!Backend.openGl()) return false;

        ClientInit.setupIfPending();
        Frame.set(projection, fogColor);

        Lattice.update(camera);
        RainCover.update(camera);
        Fluids.update(camera);
        FarStore.frame(camera);
        // Each renderer gets its own copy of the view matrix, so neither can change what the other
        // sees.
        FarRenderer.render(camera, new Matrix4f(view));
        CubeView.renderFrame(camera, partialTick, new Matrix4f(view));
        return true;
    }

    public static void after(Camera camera, float partialTick) {
        FarRenderer.overlay();
        CubeView.collectEntitiesAfterFrame(camera, partialTick);
    }
}
