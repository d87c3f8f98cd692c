/* Stand-in for Minecraft 1.20.1's Options (stubs/): only the members the mod calls. The launcher sets the values. */
package net.minecraft.client;

public class Options {
    /** Render distance in chunks chosen by the player. */
    public OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    /** Field of view in degrees. */
    public OptionInstance<Integer> fov = new OptionInstance<>(70);
    /** The server's view distance in chunks, 0 while it has sent none. */
    public int serverRenderDistance;

    /** getEffectiveRenderDistance: the server's view distance when it has sent one, else the player's. */
    public int m_193772_() {
        return serverRenderDistance > 0 ? serverRenderDistance : renderDistance.m_231551_();
    }

    /** fov. */
    public OptionInstance<Integer> m_231837_() {
        return fov;
    }
}
