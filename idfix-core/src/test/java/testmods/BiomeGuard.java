package testmods;

import net.minecraft.world.biome.BiomeGenBase;

/** A mod's own ID-conflict guard. */
public class BiomeGuard {

    /**
     * A taken slot throws. An id past the array's end throws an index error instead.
     */
    public static boolean checkBiomeId(int id) {
        if (BiomeGenBase.getBiomeGenArray()[id] != null) {
            throw new RuntimeException("Biome ID " + id + " is already registered");
        }
        return true;
    }

    /** The same guard, its exception wrapping another as the cause. */
    public static void checkBiomeIdWithCause(int id) {
        if (BiomeGenBase.getBiomeGenArray()[id] != null) {
            throw new RuntimeException("Biome ID is already registered: " + id, new RuntimeException("conflict"));
        }
    }
}
