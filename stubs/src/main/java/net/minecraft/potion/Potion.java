/*
 * Stand-in for Minecraft's Potion (the game, served by no registry here): its id-indexed array.
 */
package net.minecraft.potion;

public class Potion {

    public static final Potion[] potionTypes = new Potion[32];
}
