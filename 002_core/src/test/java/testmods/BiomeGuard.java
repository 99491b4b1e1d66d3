package testmods;

import net.minecraft.world.biome.BiomeGenBase;

/** A mod's own ID-conflict guard. */
public class BiomeGuard {

    public static boolean checkBiomeId(int id) {
        if (BiomeGenBase.getBiomeGenArray()[id] != null) {
            throw new RuntimeException("Biome ID " + id + " is already registered");
        }
        return true;
    }
}
