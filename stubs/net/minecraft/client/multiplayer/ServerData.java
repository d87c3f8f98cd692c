/* Stand-in for Minecraft 1.20.1's ServerData (stubs/): only the members the mod calls. */
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    /** ip: the address as typed. */
    public String f_105363_;
    private final boolean lan;

    public ServerData(String name, String ip, boolean lan) {
        this.name = name;
        this.f_105363_ = ip;
        this.lan = lan;
    }

    /** isLan. */
    public boolean m_105389_() {
        return lan;
    }
}
