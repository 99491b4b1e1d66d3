/*
 * Stand-in for Minecraft's WorldServer (the game, served by no registry here): a dimension's world.
 */
package net.minecraft.world;

public class WorldServer extends World {

    public final int dimensionId;

    public WorldServer(int dimensionId) {
        this.dimensionId = dimensionId;
    }
}
