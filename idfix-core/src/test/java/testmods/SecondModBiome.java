package testmods;

import net.minecraft.world.biome.BiomeGenBase;

/** A biome of a mod of the tests'. */
public class SecondModBiome extends BiomeGenBase {

    /**
     * Taking an id FirstModBiome holds silently replaces it in the array.
     */
    public SecondModBiome(int id) {
        super(id);
    }
}
