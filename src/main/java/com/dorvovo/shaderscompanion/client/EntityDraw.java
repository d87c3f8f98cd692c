/*
 * Renders one entity or block entity at a given position by extracting its render state,
 * submitting it into one reused SubmitNodeStorage, then at once running the feature dispatcher's
 * prepareFrame on that storage and closing the result. A lazily built singleton owns the storage,
 * the feature dispatcher and a CameraRenderState. setCamera must fill that camera state before
 * entity or blockEntity is called, because every submission reads it. ready tells callers whether
 * the entity dispatcher has a camera yet.
 */
package com.dorvovo.shaderscompanion.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

// Draws single entities and block entities through a private submit storage; each submission
// is prepared and closed in place rather than collected.
final class EntityDraw {
    private static EntityDraw instance;

    /**
     * One storage serves every submission; prepareSubmitted hands it to the feature dispatcher
     * after each call.
     */
    private final SubmitNodeStorage storage = new SubmitNodeStorage();
    private final FeatureRenderDispatcher features;
    /**
     * Reused for all submissions and changed only by setCamera, so it holds the last view copied
     * until setCamera runs again.
     */
    private final CameraRenderState camera = new CameraRenderState();

    private EntityDraw(Minecraft mc) {
        // Reads the game renderer, model manager, atlas manager and font from the client, so get()
        // must not run before these exist.
        this.features = new FeatureRenderDispatcher(mc.gameRenderer.renderBuffers(),
                mc.getModelManager(), mc.getAtlasManager(), mc.font, mc.gameRenderer.gameRenderState());
    }

    static EntityDraw get() {
        if (instance == null) instance = new EntityDraw(Minecraft.getInstance());
        return instance;
    }

    /**
     * Callers check this before drawing: true only once the entity dispatcher's camera field is
     * set.
     */
    static boolean ready(Minecraft mc) { return mc.getEntityRenderDispatcher().camera != null; }

    static AABB cullingBox(EntityRenderDispatcher dispatcher, Entity entity) {
        return Mc.cullingBox(dispatcher.getRenderer(entity), entity);
    }

    void setCamera(Camera view, float partialTick) {
        camera.initialized = view.isInitialized();
        camera.pos = view.position();
        camera.blockPos = view.blockPosition();
        camera.xRot = view.xRot();
        camera.yRot = view.yRot();
        // The rotation is copied into the existing quaternion rather than replacing the object, so
        // the render state keeps its own instance.
        camera.orientation.set(view.rotation());
    }

    // Outline, shadow, name tag and leashes are stripped so only the entity itself is drawn.
    void entity(EntityRenderDispatcher dispatcher, Entity entity, float partialTick, double x, double y, double z) {
        try {
            EntityRenderState state = dispatcher.extractEntity(entity, partialTick);
            state.outlineColor = 0;
            state.shadowPieces.clear();
            state.shadowRadius = 0f;
            state.nameTag = null;
            state.leashStates = null;
            // A fresh PoseStack starts at identity, so placement comes only from the x, y, z
            // passed to submit.
            dispatcher.submit(state, this.camera, x, y, z, new PoseStack(), this.storage);
        } finally {
            // Runs even if extraction or submit throws, so anything already submitted is prepared
            // and closed before the exception leaves.
            prepareSubmitted();
        }
    }

    boolean blockEntity(BlockEntityRenderDispatcher dispatcher, BlockEntity blockEntity, float partialTick,
                        double x, double y, double z) {
        try {
            // Extraction is tried with the last argument false and, only on null, again with true.
            // If both give null the method returns false, and the finally block still prepares the
            // storage.
            BlockEntityRenderState state = dispatcher.tryExtractRenderState(blockEntity, partialTick, null, false);
            if (state == null) state = dispatcher.tryExtractRenderState(blockEntity, partialTick, null, true);
            if (state == null) return false;
            PoseStack poseStack = new PoseStack();
            // Block entities are placed by translating the pose stack, whereas entity() hands x,
            // y, z to submit.
            poseStack.translate(x, y, z);
            dispatcher.submit(state, poseStack, this.storage, this.camera);
            return true;
        } finally {
            prepareSubmitted();
        }
    }

    private void prepareSubmitted() {
        // prepareFrame may return null; a non-null frame is closed straight away, so nothing from
        // it outlives the call.
        FeatureRenderDispatcher.PreparedFrame frame = this.features.prepareFrame(this.storage);
        if (frame != null) frame.close();
    }
    void endFrame() {}
}
