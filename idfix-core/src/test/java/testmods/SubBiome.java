package testmods;

import com.galnotra.idfix.core.UnscannedBiome;

/** A mod biome that extends a biome class of another package: a grandchild of BiomeGenBase. */
public class SubBiome extends UnscannedBiome {

    /**
     * Reaches BiomeGenBase only through UnscannedBiome, two levels up.
     */
    public SubBiome(int id) {
        super(id);
    }
}
