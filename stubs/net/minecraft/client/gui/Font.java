/* Stand-in for Minecraft 1.20.1's Font (stubs/): only the line height the mod reads. */
package net.minecraft.client.gui;

public class Font {
    /** lineHeight: the vanilla font's glyphs are 9 pixels high including the gap. */
    public final int f_92710_ = 9;
}
