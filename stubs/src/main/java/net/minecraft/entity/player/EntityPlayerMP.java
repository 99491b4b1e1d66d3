/*
 * Stand-in for Minecraft's EntityPlayerMP (the game, served by no registry here): a player on the server.
 */
package net.minecraft.entity.player;

import net.minecraft.entity.Entity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Teleporter;
import net.minecraft.world.WorldServer;

public class EntityPlayerMP extends Entity {

    public final MinecraftServer mcServer;

    public EntityPlayerMP(MinecraftServer server, WorldServer world) {
        super(world);
        mcServer = server;
    }

    public void travelToDimension(int dimension) {
        mcServer.getConfigurationManager().transferPlayerToDimension(this, dimension, new Teleporter());
    }
}
