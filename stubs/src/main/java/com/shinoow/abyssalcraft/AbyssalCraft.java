/*
 * Stand-in for AbyssalCraft's main class (another mod, not to be had here): the biome ids it wants, and its own
 * check, which throws when one of them is taken.
 */
package com.shinoow.abyssalcraft;

import net.minecraft.world.biome.BiomeGenBase;

public class AbyssalCraft {

    public static int[] biomeIds = { 100, 101, 102, 103, 104 };

    public static void checkBiomeIds() {
        BiomeGenBase[] biomes = BiomeGenBase.getBiomeGenArray();
        for (int id : biomeIds) {
            if (biomes[id] != null) {
                throw new RuntimeException("Biome ID " + id + " is already taken, AbyssalCraft needs it");
            }
        }
    }
}
