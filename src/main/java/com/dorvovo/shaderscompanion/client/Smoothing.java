/*
 * Returns a frame-rate independent blend factor; seconds equal to timeConstant give about 0.632.
 */
package com.dorvovo.shaderscompanion.client;

final class Smoothing {

    private Smoothing() {}

    static float follow(float seconds, float timeConstant) {
        return 1.0f - (float) Math.exp(-seconds / timeConstant);
    }
}
