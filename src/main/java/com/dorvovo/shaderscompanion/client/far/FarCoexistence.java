/*
 * Reports whether two optional distant-terrain mods are active, and checks each mod id through
 * Platform before any of that mod's classes is touched. The Distant Horizons check resolves a
 * chain of reflective members once, keeps them in static fields, and reads the live setting
 * through them on every call. The Voxy check scans its ids once and caches the first match for the
 * rest of the run. Wherever an answer can't be had, Distant Horizons is taken as drawing.
 */
package com.dorvovo.shaderscompanion.client.far;

import com.dorvovo.shaderscompanion.ShadersCompanion;
import com.dorvovo.shaderscompanion.platform.Platform;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The distant-terrain mods we read the state of, by reflection and by mod id: Distant Horizons and
 * Voxy (known under several ids). Both are optional, so nothing is touched until
 * {@link Platform#isModLoaded} says it is present.
 */
final class FarCoexistence {

    private FarCoexistence() {
    }

    /** Whether Distant Horizons is present AND rendering far terrain. */
    static boolean distantHorizonsDrawing() {
        if (!Platform.INSTANCE.isModLoaded("distanthorizons")) return false;
        try {
            // The chain is resolved only on the first call. Each step looks up a method on the
            // return type of the previous member, so only DhApi$Delayed is named by class.
            if (dhConfigs == null) {
                Class<?> delayed = Class.forName("com.seibel.distanthorizons.api.DhApi$Delayed");
                dhConfigs = delayed.getField("configs");
                dhGraphics = dhConfigs.getType().getMethod("graphics");
                dhRenderingEnabled = dhGraphics.getReturnType().getMethod("renderingEnabled");
                dhValue = dhRenderingEnabled.getReturnType().getMethod("getValue");
            }
            // configs is a static field, hence the null receiver. It is read fresh on each call
            // because its value can be null, which is handled below.
            Object configs = dhConfigs.get(null);
            if (configs == null) return true;                                  // no configs yet: assume drawing
            // Calls graphics(), then renderingEnabled(), then getValue(), each on the previous
            // result.
            Object on = dhValue.invoke(dhRenderingEnabled.invoke(dhGraphics.invoke(configs)));
            return !(on instanceof Boolean b) || b;                            // not a Boolean: assume drawing
        } catch (Throwable t) {
            if (!dhFailureLogged) {                // log the failure only once
                dhFailureLogged = true;
                ShadersCompanion.LOGGER.warn(
                        "Shaders Companion far terrain: can't ask Distant Horizons whether it draws far terrain ({}); taken as drawing",
                        t.toString());
            }
            return true;                           // can't ask: assume drawing
        }
    }

    /** Voxy's mod id, or {@code null} if Voxy is absent. */
    static String voxyLoaded() {
        // The scan runs once. Later calls return the cached id, or null if no id matched.
        if (!voxyChecked) {
            voxyChecked = true;
            for (String id : VOXY_IDS) {
                if (Platform.INSTANCE.isModLoaded(id)) {
                    voxy = id;
                    break;
                }
            }
        }
        return voxy;
    }

    /**
     * Checked in this order, and the first loaded id wins.
     */
    private static final String[] VOXY_IDS = {"voxy", "neovoxy", "neo_voxy"};
    private static String voxy;
    private static boolean voxyChecked;
    /**
     * Filled on the first lookup in distantHorizonsDrawing and reused by every later call.
     */
    private static Field dhConfigs;
    private static Method dhGraphics;
    private static Method dhRenderingEnabled;
    private static Method dhValue;
    private static boolean dhFailureLogged;
}
