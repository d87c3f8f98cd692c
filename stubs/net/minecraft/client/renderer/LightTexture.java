/* Stand-in for Minecraft 1.20.1's LightTexture (stubs/): only named, as a parameter of LevelRenderer.renderLevel
   that the mod's LevelRendererMixin hooks; nothing in it is called. */
package net.minecraft.client.renderer;

public class LightTexture {
}
