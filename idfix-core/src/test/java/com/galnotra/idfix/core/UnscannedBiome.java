package com.galnotra.idfix.core;

import net.minecraft.world.biome.BiomeGenBase;

/** A biome in a package that the transformer must not scan. */
public class UnscannedBiome extends BiomeGenBase {

    /**
     * This class is in the transformer's own package, so it keeps the id it is given, even one
     * that is taken.
     */
    public UnscannedBiome(int id) {
        super(id);
    }
}
