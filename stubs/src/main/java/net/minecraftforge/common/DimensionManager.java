/*
 * Stand-in for Forge's DimensionManager (served by no registry here): the registered dimensions and their
 * worlds. Registering a taken id throws, the crash that IDFix exists to prevent.
 */
package net.minecraftforge.common;

import java.util.Hashtable;

import net.minecraft.world.WorldServer;

public class DimensionManager {

    /** Dimension id to provider type. */
    private static Hashtable<Integer, Integer> dimensions = new Hashtable<Integer, Integer>();
    private static Hashtable<Integer, WorldServer> worlds = new Hashtable<Integer, WorldServer>();

    static {
        registerDimension(0, 0);
        registerDimension(-1, -1);
        registerDimension(1, 1);
    }

    public static void registerDimension(int id, int providerType) {
        if (dimensions.containsKey(id)) {
            throw new IllegalArgumentException("Failed to register dimension for id " + id + ", One is already registered");
        }
        dimensions.put(id, providerType);
    }

    public static boolean isDimensionRegistered(int dim) {
        return dimensions.containsKey(dim);
    }

    public static int getNextFreeDimId() {
        int next = 0;
        while (dimensions.containsKey(next)) {
            next++;
        }
        return next;
    }

    public static void initDimension(int dim) {
        if (!dimensions.containsKey(dim)) {
            throw new IllegalArgumentException("Provider type for dimension " + dim + " does not exist!");
        }
        setWorld(dim, new WorldServer(dim));
    }

    public static WorldServer getWorld(int id) {
        return worlds.get(id);
    }

    public static void setWorld(int id, WorldServer world) {
        worlds.put(id, world);
    }
}
