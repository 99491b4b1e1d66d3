/*
 * Stand-in for Minecraft's ServerConfigurationManager (the game, served by no registry here): moves players
 * between dimensions.
 */
package net.minecraft.server.management;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Teleporter;

public class ServerConfigurationManager {

    private final MinecraftServer mcServer;

    public ServerConfigurationManager(MinecraftServer server) {
        mcServer = server;
    }

    public void transferPlayerToDimension(EntityPlayerMP player, int dimension, Teleporter teleporter) {
        player.dimension = dimension;
        player.worldObj = mcServer.worldServerForDimension(dimension);
    }
}
