/*
 * Tracks whether the shader pack still reads a texture group by watching CompanionTexture's
 * request count for it. A change in the count marks the group wanted, and more than 30 frames
 * without one mark it idle.
 */
package com.dorvovo.shaderscompanion.client;

final class TextureDemand {

    private static final int IDLE_FRAMES = 30;

    private final int group;
    private final boolean idleAtStart;

    private long lastRequests = -1;

    private int idleFrames;

    TextureDemand(int group) {
        this(group, false);
    }

    TextureDemand(int group, boolean idleAtStart) {
        this.group = group;
        this.idleAtStart = idleAtStart;
    }

    boolean update() {
        long requests = CompanionTexture.requests(group);
        // With idleAtStart, the first update only records the count and starts idle at 31 frames,
        // so demand begins only when the count next changes.
        if (idleAtStart && lastRequests < 0) {
            lastRequests = requests;
            idleFrames = IDLE_FRAMES + 1;
        } else if (requests != lastRequests) {
            lastRequests = requests;
            idleFrames = 0;
        } else {
            idleFrames++;
        }
        return wanted();
    }

    boolean wanted() {
        return idleFrames <= IDLE_FRAMES;
    }

    void reset() {
        lastRequests = -1;
    }
}
