/*
 * Stand-in for Minecraft's Entity (the game, served by no registry here): the world and dimension it is in.
 */
package net.minecraft.entity;

import net.minecraft.world.World;

public abstract class Entity {

    public int dimension;
    public World worldObj;

    /**
     * Only stores the world; Minecraft's also calls entityInit.
     */
    public Entity(World world) {
        worldObj = world;
    }
}
