/*
 * Stand-in for Minecraft's World (the game, served by no registry here).
 */
package net.minecraft.world;

public abstract class World {
}
