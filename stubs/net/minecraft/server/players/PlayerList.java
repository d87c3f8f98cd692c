/* Stand-in for Minecraft 1.20.1's PlayerList (stubs/): the server's view distance. */
package net.minecraft.server.players;

public class PlayerList {
    /** In chunks; set by the launcher from its settings. */
    public volatile int viewDistance;

    public PlayerList(int viewDistance) {
        this.viewDistance = viewDistance;
    }

    /** getViewDistance */
    public int m_11312_() {
        return viewDistance;
    }
}
