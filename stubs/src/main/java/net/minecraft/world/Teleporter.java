/*
 * Stand-in for Minecraft's Teleporter (the game, served by no registry here).
 */
package net.minecraft.world;

/**
 * Takes no world, unlike Minecraft's, built on a WorldServer.
 */
public class Teleporter {
}
