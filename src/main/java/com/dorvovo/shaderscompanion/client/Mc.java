/*
 * Thin static wrappers over the Minecraft client instance and the render system, used by the
 * shader-pack code. Each call reads the current client state when it runs, so it only works once
 * the client and its renderers exist.
 */
package com.dorvovo.shaderscompanion.client;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.dorvovo.shaderscompanion.mixin.EntityRendererInvoker;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/**
 * Plain Minecraft access, kept apart from Iris and the shader-pack code.
 */
public final class Mc {
    private Mc() {
    }

    public static RenderTarget mainRenderTarget() {
        return Minecraft.getInstance().gameRenderer.mainRenderTarget();
    }

    public static Camera camera() {
        return Minecraft.getInstance().gameRenderer.mainCamera();
    }

    public static void chat(Component message) {
        // Adds a client-side system message to the chat.
        Minecraft.getInstance().gui.hud.getChat().addClientSystemMessage(message);
    }

    /** Whether the boss overlay currently asks for world fog. */
    public static boolean bossFog() {
        return Minecraft.getInstance().gui.hud.getBossOverlay().shouldCreateWorldFog();
    }

    /** Marks one section for rebuilding. */
    public static void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
        // Takes section coordinates, not block coordinates.
        Minecraft.getInstance().levelExtractor.setSectionDirty(sectionX, sectionY, sectionZ);
    }

    public static void allChanged() {
        // Marks all loaded sections for rebuilding.
        Minecraft.getInstance().levelExtractor.allChanged();
    }

    /** Whether a render type draws quads in the entity vertex format. */
    static boolean entityQuads(RenderType type) {
        // Both the format and the topology must match.
        return type.format() == DefaultVertexFormat.ENTITY && type.primitiveTopology() == PrimitiveTopology.QUADS;
    }

    /** The entity renderer's culling box for an entity. */
    static AABB cullingBox(EntityRenderer<?, ?> renderer, Entity entity) {
        // The cast only succeeds when the EntityRendererInvoker mixin has been applied to
        // EntityRenderer; otherwise it throws ClassCastException.
        return ((EntityRendererInvoker) renderer).shaderscompanion$boundingBoxForCulling(entity);
    }

    /** The graphics backend's name, or null before the device exists. */
    @org.jetbrains.annotations.Nullable
    static String backendName() {
        com.mojang.blaze3d.systems.GpuDevice device = RenderSystem.tryGetDevice();
        // tryGetDevice gives null until the graphics device is created, so callers must handle
        // null.
        return device == null ? null : device.getDeviceInfo().backendName();
    }
}
