/* Stand-in for Minecraft 1.20.1's Window (stubs/): the framebuffer size the mod reads. There is no window here;
   the launcher sets the size of its main render target. */
package com.mojang.blaze3d.platform;

public class Window {
    public int width;
    public int height;
    /** The GUI scale the game chose for this size (the launcher sets it). */
    public double guiScale = 1.0;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** getWidth. */
    public int m_85441_() {
        return width;
    }

    /** getHeight. */
    public int m_85442_() {
        return height;
    }

    /** getGuiScale. */
    public double m_85449_() {
        return guiScale;
    }
}
