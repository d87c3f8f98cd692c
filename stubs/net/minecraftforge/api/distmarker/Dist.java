/* Stand-in for Forge 1.20.1's Dist (stubs/): which kind of game is running. */
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
