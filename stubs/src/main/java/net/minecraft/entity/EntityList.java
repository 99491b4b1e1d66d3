/*
 * Stand-in for Minecraft's EntityList (the game, served by no registry here): entity ids, classes and names.
 * Adding a taken id throws.
 */
package net.minecraft.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.World;

/**
 * Maps entity ids to classes and names, refusing taken ids, and builds entities through a class's
 * World constructor.
 */
public class EntityList {

    public static Map<Integer, Class<? extends Entity>> IDtoClassMapping = new HashMap<Integer, Class<? extends Entity>>();
    public static Map<Class<? extends Entity>, String> classToStringMapping = new HashMap<Class<? extends Entity>, String>();
    /** Spawn egg colours by entity id: primary, secondary. */
    public static Map<Integer, int[]> entityEggs = new HashMap<Integer, int[]>();

    public static void addMapping(Class<? extends Entity> entityClass, String name, int id) {
        if (IDtoClassMapping.containsKey(id)) {
            throw new IllegalArgumentException("ID is already registered: " + id);
        }
        IDtoClassMapping.put(id, entityClass);
        classToStringMapping.put(entityClass, name);
    }

    public static void addMapping(Class<? extends Entity> entityClass, String name, int id, int primaryColor, int secondaryColor) {
        addMapping(entityClass, name, id);
        entityEggs.put(id, new int[] { primaryColor, secondaryColor });
    }

    public static Class<? extends Entity> getClassFromID(int id) {
        return IDtoClassMapping.get(id);
    }

    public static String getStringFromID(int id) {
        Class<? extends Entity> entityClass = getClassFromID(id);
        return entityClass != null ? classToStringMapping.get(entityClass) : null;
    }

    public static Entity createEntityByID(int id, World world) {
        Class<? extends Entity> entityClass = getClassFromID(id);
        if (entityClass == null) return null;
        try {
            return entityClass.getConstructor(World.class).newInstance(world);
        } catch (Exception e) {
            // A failed construction throws here, unlike Minecraft, which logs it and returns null.
            throw new RuntimeException("Could not create entity " + id, e);
        }
    }
}
