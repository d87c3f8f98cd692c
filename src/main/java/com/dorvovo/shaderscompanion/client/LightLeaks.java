/*
 * Keeps a global on/off flag for the fix, which tick recomputes from the config setting and
 * whether a shader pack is in use; a change of the flag triggers a chunk rebuild. status reports
 * the flag with the running count of samples left out.
 */
package com.dorvovo.shaderscompanion.client;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.Minecraft;

/**
 * Light leak fix: on while it is enabled in the config and a shader pack is in use. Light samples
 * behind closed block sides are left out.
 */
public final class LightLeaks {

    /**
     * Volatile, so a write in tick is visible to other threads that read it.
     */
    public static volatile boolean active;

    /** Number of light samples left out behind closed sides. */
    public static final LongAdder closedSamples = new LongAdder();

    public static final AtomicInteger logBudget = new AtomicInteger();

    private LightLeaks() {
    }

    static void tick(Minecraft mc) {
        // Re-evaluated on every call, so dropping the shader pack or the config setting turns the
        // fix off on the next tick.
        final boolean wanted = Config.LIGHT_LEAK_FIX.get() && IrisApi.getInstance().isShaderPackInUse();
        if (wanted != active) {
            active = wanted;
            // Rebuild the loaded chunks so the change takes effect.
            if (mc.f_91073_ != null) {
                mc.f_91060_.m_109818_();
            }
        }
    }

    static String status() {
        return (active ? "on"
                : Config.LIGHT_LEAK_FIX.get() ? "off (no shader pack in use)" : "off in the config")
                + ", " + closedSamples.sum() + " light samples left out behind closed sides";
    }
}
