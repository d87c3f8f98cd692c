/* Stand-in for Minecraft 1.20.1's ClientPacketListener (stubs/): the mod only compares the connection by identity. */
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
