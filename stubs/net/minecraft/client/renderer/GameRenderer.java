/* Stand-in for Minecraft 1.20.1's GameRenderer (stubs/): only the main camera the mod reads. */
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    public final Camera mainCamera = new Camera();

    /** getMainCamera. */
    public Camera m_109153_() {
        return mainCamera;
    }
}
