/*
 * Sends every buffer request to whichever redirect target is open, or else to the game's main
 * buffers, and saves the state of nested redirects so that closing one restores the one before it.
 */
package com.dorvovo.shaderscompanion.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * A buffer source that sends draws to a redirect target while one is open, and
 * to the game's main buffers otherwise. Flushes only reach the main buffers
 * when no target is set.
 */
public final class CaptureBufferSource extends MultiBufferSource.BufferSource {
    /** The single instance behind every redirect, created on first use. */
    private static CaptureBufferSource instance;
    /**
     * The shared instance while a redirect is open, null otherwise.
     */
    private static CaptureBufferSource current;

    /** Where the draws go while a redirect is open; null means the main buffers. */
    private MultiBufferSource target;

    private CaptureBufferSource() {
        // The superclass gets a small buffer of its own and an empty map; the overrides below send
        // their work to the target or the main buffers.
        super(new BufferBuilder(256), Map.of());
    }

    /** The source of the open redirect, or null when none is open. */
    public static MultiBufferSource.BufferSource current() {
        return current;
    }

    /** Opens a redirect to the target; closing it restores the previous state. */
    static Redirect redirect(MultiBufferSource target) {
        if (instance == null) {
            instance = new CaptureBufferSource();
        }
        CaptureBufferSource capture = instance;
        // The previous target and current are captured so redirects nest: open A, then B, close B
        // and A is back, close A and no redirect is left. Each redirect must be closed in the
        // reverse order it was opened.
        MultiBufferSource previousTarget = capture.target;
        CaptureBufferSource previousCurrent = current;
        capture.target = target;
        current = capture;
        return () -> {
            capture.target = previousTarget;
            current = previousCurrent;
        };
    }

    private static MultiBufferSource.BufferSource mainBuffers() {
        return Minecraft.m_91087_().m_91269_().m_110104_();
    }

    @Override
    public VertexConsumer m_6299_(RenderType type) {
        MultiBufferSource capture = target;
        // Read once into a local, so the null check and the call use the same target.
        return capture != null ? capture.m_6299_(type) : mainBuffers().m_6299_(type);
    }

    @Override
    public void m_173043_() {
        // While a target is open these calls are dropped, leaving the target's contents to whoever
        // opened the redirect.
        if (target == null) {
            mainBuffers().m_173043_();
        }
    }

    @Override
    public void m_109911_() {
        if (target == null) {
            mainBuffers().m_109911_();
        }
    }

    @Override
    public void m_109912_(RenderType type) {
        if (target == null) {
            mainBuffers().m_109912_(type);
        }
    }

    interface Redirect extends AutoCloseable {
        @Override
        void close();
    }
}
