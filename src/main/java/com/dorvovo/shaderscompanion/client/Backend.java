/*
 * Decides whether the graphics backend is OpenGL and caches the answer once a backend name is
 * known; a backend that hasn't started yet counts as not OpenGL, but that answer isn't cached.
 */
package com.dorvovo.shaderscompanion.client;

import com.dorvovo.shaderscompanion.ShadersCompanion;

import java.util.Locale;

/**
 * Whether the game is running on OpenGL, judged by the graphics backend's name.
 * On any other backend the mod turns itself off and says why once.
 */
public final class Backend {
    /**
     * Null until a backend name has been seen; after that it holds the cached answer for the rest
     * of the run.
     */
    private static Boolean openGl;
    private static boolean logged;

    private Backend() {
    }

    public static boolean openGl() {
        Boolean known = openGl;
        if (known != null) {
            return known;
        }
        String name = GlCalls.backendName();
        if (name == null) {
            // Not started yet. Not remembered, so it's asked again next time.
            return false;
        }

        // The name is lowercased before the check, so a name such as "OpenGL" becomes "opengl" and
        // passes; any name without that text turns the mod off.
        boolean gl = name.toLowerCase(Locale.ROOT).contains("opengl");
        openGl = gl;
        if (!gl && !logged) {
            logged = true;
            ShadersCompanion.LOGGER.warn("Shaders Companion is off: {}", why());
        }
        return gl;
    }

    /** Whether the graphics backend has started to say; the mod waits until it has. */
    public static boolean known() {
        return openGl != null || GlCalls.backendName() != null;
    }

    public static String why() {
        String name = GlCalls.backendName();
        return "the game runs on " + (name == null ? "a graphics backend not started yet" : name)
            + "; Shaders Companion needs OpenGL, like Iris";
    }
}
