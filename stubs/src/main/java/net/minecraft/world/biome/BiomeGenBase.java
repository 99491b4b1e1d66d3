/*
 * Stand-in for Minecraft's BiomeGenBase (the game, served by no registry here): its id-indexed array, which a
 * new biome takes its place in, taken or not.
 */
package net.minecraft.world.biome;

public class BiomeGenBase {

    private static final BiomeGenBase[] biomeList = new BiomeGenBase[256];

    public final int biomeID;

    public BiomeGenBase(int id) {
        biomeID = id;
        biomeList[id] = this;
    }

    public static BiomeGenBase[] getBiomeGenArray() {
        return biomeList;
    }
}
