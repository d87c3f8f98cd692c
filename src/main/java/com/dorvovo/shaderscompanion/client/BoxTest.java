/*
 * Box visibility as a lambda over six coordinates, with a shared never-visible test and an OR
 * combinator.
 */
package com.dorvovo.shaderscompanion.client;

/**
 * Tests whether an axis-aligned box is visible. {@link #NONE} sees nothing,
 * and {@link #or} combines two tests.
 */
@FunctionalInterface
interface BoxTest {
    BoxTest NONE = (minX, minY, minZ, maxX, maxY, maxZ) -> false;

    boolean visible(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);

    default BoxTest or(BoxTest other) {
        // Combining with NONE returns the other test unwrapped; a combined test stops at the first
        // test that says visible.
        if (this == NONE) {
            return other;
        }
        if (other == NONE) {
            return this;
        }
        return (minX, minY, minZ, maxX, maxY, maxZ) ->
            visible(minX, minY, minZ, maxX, maxY, maxZ) || other.visible(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
