/* Stand-in for Minecraft 1.20.1's IntegratedServer (stubs/): the singleplayer server; the mod only uses what every
   MinecraftServer has. */
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
}
