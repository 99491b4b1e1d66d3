package testmods;

import net.minecraft.world.biome.BiomeGenBase;

/** A biome of a mod of the tests'. */
public class FirstModBiome extends BiomeGenBase {

    /**
     * The parent constructor stores this biome at id, over any earlier one.
     */
    public FirstModBiome(int id) {
        super(id);
    }
}
