/* Stand-in for Forge 1.20.1's ForgeGui (stubs/): the GUI handed to overlays. */
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.gui.Gui;

public class ForgeGui extends Gui {
}
