/*
 * Stand-in for Minecraft's MinecraftServer (the game, served by no registry here): finds a dimension's world,
 * loading it when it is not loaded yet.
 */
package net.minecraft.server;

import net.minecraft.server.management.ServerConfigurationManager;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.DimensionManager;

public class MinecraftServer {

    private final ServerConfigurationManager configurationManager = new ServerConfigurationManager(this);

    public WorldServer worldServerForDimension(int dimension) {
        WorldServer world = DimensionManager.getWorld(dimension);
        if (world == null) {
            DimensionManager.initDimension(dimension);
            world = DimensionManager.getWorld(dimension);
        }
        return world;
    }

    public ServerConfigurationManager getConfigurationManager() {
        return configurationManager;
    }
}
