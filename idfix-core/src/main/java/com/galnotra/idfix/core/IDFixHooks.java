/*
 * Keeps one persisted alias table per kind of numeric ID (dimensions, entities, biomes,
 * enchantments), each mapping a requested ID to the ID actually handed out and stored as a
 * properties file under config. To decide whether an ID is taken, it reads the game's own
 * registries through reflection, caching the looked-up Field or Method in volatile statics behind
 * double-checked locks. The next*ID methods probe outward from a base ID, alternating one step up
 * and one step down, and fall back to a linear scan when nothing nearby is free. The record*Alias
 * methods write a chosen ID back to the table only when it differs from the requested one. For
 * biomes and enchantments, normalize*ID chains these steps in order: vanilla-caller check,
 * occupancy check, stored alias, search, record.
 */
package com.galnotra.idfix.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ID conflict resolver for dimensions, entities, biomes, and enchantments.
 */
public class IDFixHooks {

    /**
     * Failures are logged here; successful loads and new aliases are printed to standard output
     * instead.
     */
    private static final Logger LOG = Logger.getLogger(IDFixHooks.class.getName());

    /** Generic aliasing table with lazy loading, double-checked locking, and persistence. */
    private static final class AliasTable {
        /**
         * Maps requested ID to actual ID. load drops entries whose two sides are equal, and every
         * record*Alias caller returns early when requested == actual, so identity links are not
         * stored through this class.
         */
        private final ConcurrentHashMap<Integer, Integer> alias = new ConcurrentHashMap<Integer, Integer>();
        /**
         * Serialises the one-time load and every save, so two record calls cannot write the file
         * at the same time.
         */
        private final Object ioLock = new Object();
        private final File file;
        private final String header;
        /**
         * Volatile so the lock-free first check in ensureLoaded sees the value written inside the
         * lock.
         */
        private volatile boolean loaded = false;

        AliasTable(File file, String header) {
            this.file = file;
            this.header = header;
        }

        /**
         * Double-checked lazy load: the outer check skips the lock once loading is done, and the
         * inner check stops a second thread that waited on the lock from loading again. loaded is
         * set even when load failed and returned early, so a broken file is read at most once per
         * run.
         */
        private void ensureLoaded() {
            if (loaded) return;
            synchronized (ioLock) {
                if (loaded) return;
                load();
                loaded = true;
            }
        }

        /**
         * Rebuilds the map from the file. A missing file leaves the table empty. A read error logs
         * and returns with the map already cleared, so no aliases are in effect.
         */
        private void load() {
            alias.clear();
            if (!file.exists()) return;

            Properties p = new Properties();
            try {
                FileInputStream in = new FileInputStream(file);
                try {
                    p.load(in);
                } finally {
                    in.close();
                }
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "[IDFix] Failed to load " + file, t);
                return;
            }

            // Each entry is parsed on its own, so one bad line does not discard the rest.
            for (Map.Entry<Object, Object> e : p.entrySet()) {
                try {
                    // Example: "12=40" stores 12 -> 40, "12=12" is dropped as an identity link,
                    // and "abc=5" throws NumberFormatException and is skipped with a warning.
                    int req = Integer.parseInt(String.valueOf(e.getKey()).trim());
                    int act = Integer.parseInt(String.valueOf(e.getValue()).trim());
                    if (req != act) alias.put(req, act);
                } catch (NumberFormatException nfe) {
                    LOG.warning("[IDFix] Ignoring malformed entry in " + file.getName() + ": " + e.getKey() + "=" + e.getValue());
                }
            }
            if (!alias.isEmpty()) {
                System.out.println("[IDFix] Loaded aliases from " + file.getName() + ": " + alias);
            }
        }

        /**
         * Writes the whole map, not just the changed entry, replacing the file. The parent
         * directory is created on first save. Any error is only logged, so the in-memory alias
         * stays in effect for this run even if it never reaches disk.
         */
        private void save() {
            try {
                File parent = file.getParentFile();
                if (parent != null && !parent.exists()) parent.mkdirs();

                Properties p = new Properties();
                for (Map.Entry<Integer, Integer> e : alias.entrySet()) {
                    p.setProperty(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }

                FileOutputStream out = new FileOutputStream(file);
                try {
                    p.store(out, header);
                } finally {
                    out.close();
                }
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "[IDFix] Failed to save " + file, t);
            }
        }

        /**
         * Returns null when the ID has no alias. Both accessors load the file on first use.
         */
        Integer get(int requested) { ensureLoaded(); return alias.get(requested); }
        boolean containsValue(int id) { ensureLoaded(); return alias.containsValue(id); }

        /** An alias target is taken, except for the id whose alias it is. */
        boolean isTargetOfAnother(int id, int requested) {
            // Example with table {12 -> 40}: for id 40 and requested 12 this is false, because 40
            // is 12's own target; for id 40 and requested 15 it is true.
            return containsValue(id) && !Integer.valueOf(id).equals(get(requested));
        }

        /**
         * Follows the alias chain for at most maxDepth hops, stopping early at an ID with no alias
         * or one that points to itself. Example {5 -> 7, 7 -> 9}: 5 goes to 7, then 9, and 9 is
         * returned. A cycle {5 -> 7, 7 -> 5} with maxDepth 8 bounces eight times and returns 5.
         */
        int resolve(int id, int maxDepth) {
            ensureLoaded();
            int cur = id;
            for (int i = 0; i < maxDepth; i++) {
                Integer next = alias.get(cur);
                if (next == null || next == cur) break;
                cur = next;
            }
            return cur;
        }

        /**
         * Returns false only when the same mapping was already present, and in that case skips the
         * file write. An overwrite with a new target or a fresh entry saves and returns true. The
         * put happens outside ioLock, so save sees the new value in its snapshot.
         */
        boolean record(int requested, int actual) {
            ensureLoaded();
            Integer prev = alias.put(requested, actual);
            if (prev != null && prev == actual) return false;
            synchronized (ioLock) { save(); }
            return true;
        }
    }
    /**
     * Checks an Integer key on either a java.util.Map or any object exposing a public containsKey
     * method, such as a primitive-keyed map. Any failure, including a null map, gives false.
     */
    public static boolean mapContainsIntKey(Object mapObj, int key) {
    if (mapObj == null) return false;
    if (mapObj instanceof Map) {
        // The int is boxed to Integer here. If the Map throws, the code falls through to the
        // reflective path.
        try { return ((Map<?, ?>) mapObj).containsKey(key); } catch (Throwable ignored) {}
    }
    try {
        try {
            Method m = mapObj.getClass().getMethod("containsKey", Object.class);
            Object result = m.invoke(mapObj, key);
            return (result instanceof Boolean) ? (Boolean) result : false;
        } catch (NoSuchMethodException nsme) {
            // Reached only when there is no containsKey(Object). The boxed key passed to invoke is
            // unboxed for the int parameter.
            Method m = mapObj.getClass().getMethod("containsKey", int.class);
            Object result = m.invoke(mapObj, key);
            return (result instanceof Boolean) ? (Boolean) result : false;
        }
    } catch (Throwable ignored) {
        return false;
    }
}
    /** Dimensions */
    private static final AliasTable DIM_TABLE = new AliasTable(
            new File("config", "idfix-dimensions.properties"),
            "IDFix dimension aliases: requested=actual");

    /**
     * IDs -1, 0 and 1 are never remapped, aliased or returned by the search methods below.
     */
    private static boolean isVanillaDim(int id) { return id == -1 || id == 0 || id == 1; }

    public static boolean shouldRemapDimensionId(int id) {
        return !isVanillaDim(id);
    }

    /**
     * Shared by the cached reflection targets below. At most one of the method and the field list
     * is set. If the class cannot be loaded, neither is set and the check falls back to the alias
     * table alone.
     */
    private static final Object DIM_REFLECT_LOCK = new Object();
    /**
     * Set to true even after a failed lookup, so reflection is attempted only once per run.
     */
    private static volatile boolean DIM_REFLECT_INIT = false;
    private static volatile Method DIM_IS_REGISTERED_METHOD = null;
    private static volatile Field[] DIM_FALLBACK_MAP_FIELDS = null;

    /**
     * Prefers DimensionManager.isDimensionRegistered(int). When that method cannot be found, it
     * collects the static Map fields of the class instead.
     */
    private static void initDimReflection() {
        if (DIM_REFLECT_INIT) return;
        synchronized (DIM_REFLECT_LOCK) {
            if (DIM_REFLECT_INIT) return;
            try {
                Class<?> dm = Class.forName("net.minecraftforge.common.DimensionManager", false, IDFixHooks.class.getClassLoader());
                try {
                    Method m = dm.getDeclaredMethod("isDimensionRegistered", int.class);
                    m.setAccessible(true);
                    DIM_IS_REGISTERED_METHOD = m;
                } catch (Throwable t) {
                    List<Field> preferred = new ArrayList<Field>();
                    List<Field> all = new ArrayList<Field>();
                    for (Field f : dm.getDeclaredFields()) {
                        // Static Map fields whose declared key type argument is Integer go first,
                        // and the other static Map fields follow. This way the maps most likely
                        // keyed by dimension ID are checked first.
                        if (Modifier.isStatic(f.getModifiers()) && Map.class.isAssignableFrom(f.getType())) {
                            f.setAccessible(true);
                            all.add(f);
                            try {
                                Type gt = f.getGenericType();
                                if (gt instanceof ParameterizedType) {
                                    Type[] args = ((ParameterizedType) gt).getActualTypeArguments();
                                    if (args.length > 0 && args[0] == Integer.class) preferred.add(f);
                                }
                            } catch (Throwable ignored) {}
                        }
                    }
                    List<Field> ordered = new ArrayList<Field>(preferred);
                    // contains uses Field.equals, so each preferred field appears once in the
                    // merged order.
                    for (Field f : all) if (!ordered.contains(f)) ordered.add(f);
                    DIM_FALLBACK_MAP_FIELDS = ordered.toArray(new Field[0]);
                }
            } catch (Throwable t) {
                LOG.log(Level.WARNING, "[IDFix] Could not resolve DimensionManager reflection targets", t);
            }
            DIM_REFLECT_INIT = true;
        }
    }

    /**
     * An ID counts as registered if the game reports it, or if any fallback map holds it as a key.
     * When neither does, or reflection throws, the ID still counts as taken if it is already the
     * target of a stored alias. This stops the same free ID from being handed to two requests
     * before its dimension is registered.
     */
    private static boolean isDimensionRegisteredReflective(int id) {
        initDimReflection();
        try {
            if (DIM_IS_REGISTERED_METHOD != null) {
                // A false answer does not return early; the alias table check below still runs.
                if (Boolean.TRUE.equals(DIM_IS_REGISTERED_METHOD.invoke(null, id))) return true;
            } else if (DIM_FALLBACK_MAP_FIELDS != null) {
                for (Field f : DIM_FALLBACK_MAP_FIELDS) {
                    Object mapObj = f.get(null);
                    if (mapContainsIntKey(mapObj, id)) {
                          return true;
                    }
                }
            }
        } catch (Throwable ignored) {}
        return DIM_TABLE.containsValue(id);
    }

    /**
     * Follows a single alias hop. Use remapDimension to follow chained aliases.
     */
    public static int getMappedDimensionID(int requested) {
        if (isVanillaDim(requested)) return requested;
        Integer mapped = DIM_TABLE.get(requested);
        return mapped != null ? mapped.intValue() : requested;
    }

    public static int remapDimension(int id) {
        if (isVanillaDim(id)) return id;
        // Follows at most 8 hops.
        return DIM_TABLE.resolve(id, 8);
    }

    public static int nextDimensionID(int requested, int current) {
        if (isVanillaDim(requested)) return requested;
        // A current below 2 cannot serve as a base, so the search starts from the requested ID but
        // never below 2. Example: requested 5, current 0 gives base 5.
        int base = (current < 2) ? Math.max(2, requested) : current;

        // Probes alternately up and down: base+1, base-1, base+2, base-2, and so on, for up to
        // 1023 steps each way. With base 5, if 6 is taken and 4 is free, it returns 4.
        for (int step = 1; step < 1024; step++) {
            int up = base + step;
            if (!isVanillaDim(up) && !isDimensionRegisteredReflective(up)) return up;
            int down = base - step;
            // Downward probes stop above 1, so vanilla IDs are never returned.
            if (down > 1 && !isVanillaDim(down) && !isDimensionRegisteredReflective(down)) return down;
        }
        // If nothing within 1023 of the base is free, it scans linearly from 200 up to
        // Short.MAX_VALUE - 1.
        for (int id = 200; id < Short.MAX_VALUE; id++) {
            if (!isVanillaDim(id) && !isDimensionRegisteredReflective(id)) return id;
        }
        // When every ID in both ranges is registered, current comes back unchanged.
        return current;
    }

    /**
     * Returns the lowest unregistered ID from 2 upward, or 2 when every ID up to Short.MAX_VALUE -
     * 1 is taken.
     */
    public static int findFreeDimensionID() {
        for (int id = 2; id < Short.MAX_VALUE; id++) {
            if (!isDimensionRegisteredReflective(id)) return id;
        }
        return 2;
    }

    public static void recordDimensionAlias(int requested, int actual) {
        // Vanilla IDs and identity links are never stored. The message prints only when the table
        // actually changed.
        if (isVanillaDim(requested) || requested == actual) return;
        if (DIM_TABLE.record(requested, actual)) {
            System.out.println("[IDFix] Dimension conflict resolved: " + requested + " -> " + actual);
        }
    }

    /** Entities */
    private static final AliasTable ENTITY_TABLE = new AliasTable(
            new File("config", "idfix-entities.properties"),
            "IDFix entity aliases: requested=actual");

    /**
     * Entity IDs 1 and below are left alone, matching the <= 1 guards in the methods below.
     */
    public static boolean shouldRemapEntityId(int id) { return id > 1; }

    private static volatile Field ENTITY_ID_MAP_FIELD = null;
    private static volatile Method ENTITY_GET_CLASS_FROM_ID_METHOD = null;
    /**
     * A single lock is shared by both entity reflection caches.
     */
    private static final Object ENTITY_REFLECT_LOCK = new Object();

    /**
     * Double-checked lookup of the ID-to-class method, trying the readable name first and then the
     * alternate one. If neither exists, or the class cannot be loaded, the exception propagates
     * and nothing is cached, so the next call tries again.
     */
    private static Method getEntityGetClassFromIdMethod() throws Throwable {
        Method m = ENTITY_GET_CLASS_FROM_ID_METHOD;
        if (m == null) {
            synchronized (ENTITY_REFLECT_LOCK) {
                m = ENTITY_GET_CLASS_FROM_ID_METHOD;
                if (m == null) {
                    Class<?> clazz = Class.forName("net.minecraft.entity.EntityList", false, IDFixHooks.class.getClassLoader());
                    try {
                        m = clazz.getDeclaredMethod("getClassFromID", int.class);
                    } catch (Throwable t) {
                        m = clazz.getDeclaredMethod("func_75617_a", int.class);
                    }
                    m.setAccessible(true);
                    ENTITY_GET_CLASS_FROM_ID_METHOD = m;
                }
            }
        }
        return m;
    }

    /**
     * Finds the ID map field once and caches it, but reads the field's current value on each call,
     * so later registrations are seen. Throws NoSuchFieldException when no static Map field
     * exists.
     */
    private static Map<?, ?> getEntityIdMap() throws Throwable {
        Field f = ENTITY_ID_MAP_FIELD;
        if (f == null) {
            synchronized (ENTITY_REFLECT_LOCK) {
                f = ENTITY_ID_MAP_FIELD;
                if (f == null) {
                    Class<?> clazz = Class.forName("net.minecraft.entity.EntityList", false, IDFixHooks.class.getClassLoader());
                    try {
                        f = clazz.getDeclaredField("IDtoClassMapping");
                    } catch (Throwable ignored) {
                        Field preferred = null;
                        for (Field ff : clazz.getDeclaredFields()) {
                            if (Modifier.isStatic(ff.getModifiers()) && Map.class.isAssignableFrom(ff.getType())) {
                                // The first static Map field becomes the default. The scan
                                // replaces it with, and stops at, the first field whose declared
                                // key type is Integer.
                                if (preferred == null) preferred = ff;
                                try {
                                    Type gt = ff.getGenericType();
                                    if (gt instanceof ParameterizedType) {
                                        Type[] args = ((ParameterizedType) gt).getActualTypeArguments();
                                        if (args.length > 0 && args[0] == Integer.class) { preferred = ff; break; }
                                    }
                                } catch (Throwable ignored2) {}
                            }
                        }
                        f = preferred;
                    }
                    if (f == null) throw new NoSuchFieldException("EntityList id map not found");
                    f.setAccessible(true);
                    ENTITY_ID_MAP_FIELD = f;
                }
            }
        }
        return (Map<?, ?>) f.get(null);
    }

    /**
     * Unlike the biome and enchantment checks, the alias table is not consulted here; only the
     * live registry counts. IDs 1 and below are always treated as occupied.
     */
    public static boolean isEntityIdOccupied(int id) {
        if (id <= 1) return true;
        try {
            // A non-null class means taken. A null result or a failed lookup falls through to the
            // map check.
            if (getEntityGetClassFromIdMethod().invoke(null, id) != null) return true;
        } catch (Throwable ignored) {}
        try {
            Map<?, ?> map = getEntityIdMap();
            return map != null && map.containsKey(id);
        } catch (Throwable t) { return true; }
    }

    public static int getMappedEntityID(int requested) {
        if (requested <= 1) return requested;
        Integer mapped = ENTITY_TABLE.get(requested);
        return mapped != null ? mapped.intValue() : requested;
    }

    /**
     * Follows up to 16 alias hops, twice the depth used for the other ID kinds.
     */
    public static int remapEntityID(int id) {
        if (id <= 1) return id;
        return ENTITY_TABLE.resolve(id, 16);
    }

    public static int nextEntityID(int requested, int current) {
        // Example: requested 300 and current 0 gives base 300, so the probes run 301, 299, 302,
        // 298, and so on, down to but not below 2.
        int base = (current > 1) ? current : Math.max(2, requested);
        for (int step = 1; step < 32768; step++) {
            int up = base + step;
            if (up > 1 && !isEntityIdOccupied(up)) return up;
            int down = base - step;
            if (down > 1 && !isEntityIdOccupied(down)) return down;
        }
        // If the alternating probe finds nothing, it scans linearly from 2 up to 65534, then falls
        // back to 2.
        for (int id = 2; id < 65535; id++) {
            if (!isEntityIdOccupied(id)) return id;
        }
        return 2;
    }

    /**
     * Returns the lowest free ID from 2 up to 65534, or 2 when none is free.
     */
    public static int findFreeEntityID() {
        for (int id = 2; id < 65535; id++) {
            if (!isEntityIdOccupied(id)) return id;
        }
        return 2;
    }

    public static void recordEntityAlias(int requested, int actual) {
        // Also rejects targets of 1 or below, which dimension recording does not check.
        if (requested <= 1 || actual <= 1 || requested == actual) return;
        if (ENTITY_TABLE.record(requested, actual)) {
            System.out.println("[IDFix] Entity conflict resolved: " + requested + " -> " + actual);
        }
    }

    /** Biomes */
    private static final AliasTable BIOME_TABLE = new AliasTable(
            new File("config", "idfix-biomes.properties"),
            "IDFix biome aliases: requested=actual");

    private static volatile Field BIOME_LIST_FIELD = null;
    private static final Object BIOME_REFLECT_LOCK = new Object();

    /**
     * Matched by exact fully qualified class name in normalizeBiomeID. Biomes constructed from
     * these classes keep the ID they ask for.
     */
    private static final Set<String> VANILLA_BIOME_CLASSES = new HashSet<String>();
    static {
        VANILLA_BIOME_CLASSES.add("net.minecraft.world.biome.BiomeGenBase");
        VANILLA_BIOME_CLASSES.add("net.minecraft.world.biome.BiomeGenBeach");
        VANILLA_BIOME_CLASSES.add("net.minecraft.world.biome.BiomeGenDesert");
        VANILLA_BIOME_CLASSES.add("net.minecraft.world.biome.BiomeGenEnd");
        VANILLA_BIOME_CLASSES.add("net.minecraft.world.biome.BiomeGenForest");
        VANILLA_BIOME_CLASSES.add("net.minecraft.world.biome.BiomeGenHell");
        VANILLA_BIOME_CLASSES.add("net.minecraft.world.biome.BiomeGenHills");
        VANILLA_BIOME_CLASSES.add("net.minecraft.world.biome.BiomeGenJungle");
        VANILLA_BIOME_CLASSES.add("net.minecraft.world.biome.BiomeGenMesa");
        VANILLA_BIOME_CLASSES.add("net.minecraft.world.biome.BiomeGenMutated");
        VANILLA_BIOME_CLASSES.add("net.minecraft.world.biome.BiomeGenOcean");
        VANILLA_BIOME_CLASSES.add("net.minecraft.world.biome.BiomeGenPlains");
        VANILLA_BIOME_CLASSES.add("net.minecraft.world.biome.BiomeGenRiver");
        VANILLA_BIOME_CLASSES.add("net.minecraft.world.biome.BiomeGenSnow");
        VANILLA_BIOME_CLASSES.add("net.minecraft.world.biome.BiomeGenStronghold");
        VANILLA_BIOME_CLASSES.add("net.minecraft.world.biome.BiomeGenSwamp");
        VANILLA_BIOME_CLASSES.add("net.minecraft.world.biome.BiomeGenTaiga");
        VANILLA_BIOME_CLASSES.add("net.minecraft.world.biome.BiomeGenVoid");
        VANILLA_BIOME_CLASSES.add("net.minecraft.world.biome.BiomeGenMushroomIsland");
    }

    /**
     * Looks up the named field, or else the first static array field whose component type name
     * contains "BiomeGenBase". A failed lookup throws and is not cached, so it is retried on the
     * next call.
     */
    private static Field getBiomeListField() throws Throwable {
        Field f = BIOME_LIST_FIELD;
        if (f == null) {
            synchronized (BIOME_REFLECT_LOCK) {
                f = BIOME_LIST_FIELD;
                if (f == null) {
                    Class<?> clazz = Class.forName("net.minecraft.world.biome.BiomeGenBase", false, IDFixHooks.class.getClassLoader());
                    try {
                        f = clazz.getDeclaredField("biomeList");
                    } catch (Throwable ignored) {
                        for (Field ff : clazz.getDeclaredFields()) {
                            if (Modifier.isStatic(ff.getModifiers()) && ff.getType().isArray()
                                    && ff.getType().getComponentType() != null
                                    && ff.getType().getComponentType().getName().contains("BiomeGenBase")) {
                                f = ff; break;
                            }
                        }
                    }
                    if (f == null) throw new NoSuchFieldException("BiomeGenBase.biomeList not found");
                    f.setAccessible(true);
                    BIOME_LIST_FIELD = f;
                }
            }
        }
        return f;
    }

    private static Object[] getBiomeArray() throws Throwable {
        // Reads the live array on every call, so newly registered biomes are seen.
        return (Object[]) getBiomeListField().get(null);
    }

    /**
     * Negative IDs are always taken. A non-null array slot means taken. IDs beyond the array, or a
     * failed read, fall through to the alias check. Example: with {12 -> 40} and slot 40 empty, ID
     * 40 is free for requested 12 but taken for requested 15.
     */
    private static boolean isBiomeIdOccupied(int id, int requested) {
        if (id < 0) return true;
        try {
            Object[] arr = getBiomeArray();
            if (arr != null && id < arr.length && arr[id] != null) return true;
        } catch (Throwable t) {
            LOG.log(Level.FINE, "[IDFix] Could not read BiomeGenBase.biomeList", t);
        }
        return BIOME_TABLE.isTargetOfAnother(id, requested);
    }

    /**
     * Single hop only. With no alias, the requested ID comes back unchanged.
     */
    public static int getMappedBiomeID(int requested) {
        Integer mapped = BIOME_TABLE.get(requested);
        return mapped != null ? mapped.intValue() : requested;
    }

    /**
     * Follows at most 8 alias hops.
     */
    public static int remapBiomeID(int id) {
        return BIOME_TABLE.resolve(id, 8);
    }

    public static int normalizeBiomeID(int requested, String callerClassName) {
        // Vanilla biome classes pass through untouched, whatever slot they ask for.
        if (VANILLA_BIOME_CLASSES.contains(callerClassName)) return requested;
        // IDs 0 through 39 are kept whenever their slot is free and not reserved by another alias.
        if (requested >= 0 && requested <= 39 && !isBiomeIdOccupied(requested, requested)) return requested;

        // Starts from the stored alias when one exists, so a previously chosen ID is reused across
        // runs. A free ID of 40 or more with no alias simply comes back unchanged, with nothing
        // recorded.
        int actual = getMappedBiomeID(requested);
        if (actual < 0) actual = findFreeBiomeID();
        // Example: requested 12, slot 12 held by another biome, no alias: actual starts at 12, is
        // occupied, and nextBiomeID(12, 12) tries 13 first. If 13 is free, the result is 13 and
        // 12=13 is stored.
        if (isBiomeIdOccupied(actual, requested)) actual = nextBiomeID(requested, actual);

        // For a reused alias, record finds the same pair and skips the file write.
        if (actual != requested) recordBiomeAlias(requested, actual);
        return actual;
    }

    /**
     * Prefers the first empty slot at 40 or above, then one below 40. Returns 40 if the array is
     * full or unreadable. Unlike the occupancy check, this does not consult the alias table.
     */
    public static int findFreeBiomeID() {
        try {
            Object[] arr = getBiomeArray();
            if (arr != null) {
                for (int i = 40; i < arr.length; i++) if (arr[i] == null) return i;
                for (int i = 0; i < Math.min(40, arr.length); i++) if (arr[i] == null) return i;
                return 40;
            }
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "[IDFix] Failed to find free biome ID", t);
        }
        return 40;
    }

    public static int nextBiomeID(int requested, int current) {
        try {
            Object[] arr = getBiomeArray();
            // Assumes 256 slots when the field holds null.
            int len = (arr == null) ? 256 : arr.length;
            // Base falls back from current to requested, and then to 40 if both are negative.
            int base = current >= 0 ? current : requested;
            if (base < 0) base = 40;

            // Example: current 45 probes 46, 44, 47, 43, and so on. Upward probes stop at the
            // array length, and downward probes never go below 40.
            for (int step = 1; step < len; step++) {
                int up = base + step;
                if (up < len && !isBiomeIdOccupied(up, requested)) return up;
                int down = base - step;
                if (down >= 40 && !isBiomeIdOccupied(down, requested)) return down;
            }
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "[IDFix] Failed to pick next biome ID", t);
        }
        // Reached when no probe is free or the array cannot be read.
        return findFreeBiomeID();
    }

    public static void recordBiomeAlias(int requested, int actual) {
        // Identity links are never stored. The message prints only when the table changed.
        if (requested == actual) return;
        if (BIOME_TABLE.record(requested, actual)) {
            System.out.println("[IDFix] Biome conflict resolved: " + requested + " -> " + actual);
        }
    }

    /** Enchantments */
    private static final AliasTable ENCHANT_TABLE = new AliasTable(
            new File("config", "idfix-enchantments.properties"),
            "IDFix enchantment aliases: requested=actual");

    /**
     * Cached enchantment list field and its lock, following the same pattern as the biome cache.
     */
    private static volatile Field ENCHANT_LIST_FIELD = null;
    private static final Object ENCHANT_REFLECT_LOCK = new Object();

    // Vanilla set for enchantment classes (callers inside these won’t be remapped)
    private static final Set<String> VANILLA_ENCHANTMENT_CLASSES = new HashSet<String>();
    static {
        VANILLA_ENCHANTMENT_CLASSES.add("net.minecraft.enchantment.Enchantment");
        VANILLA_ENCHANTMENT_CLASSES.add("net.minecraft.enchantment.EnchantmentProtection");
        VANILLA_ENCHANTMENT_CLASSES.add("net.minecraft.enchantment.EnchantmentOxygen");
        VANILLA_ENCHANTMENT_CLASSES.add("net.minecraft.enchantment.EnchantmentWaterWorker");
        VANILLA_ENCHANTMENT_CLASSES.add("net.minecraft.enchantment.EnchantmentWaterWalker");
        VANILLA_ENCHANTMENT_CLASSES.add("net.minecraft.enchantment.EnchantmentThorns");
        VANILLA_ENCHANTMENT_CLASSES.add("net.minecraft.enchantment.EnchantmentDamage");
        VANILLA_ENCHANTMENT_CLASSES.add("net.minecraft.enchantment.EnchantmentKnockback");
        VANILLA_ENCHANTMENT_CLASSES.add("net.minecraft.enchantment.EnchantmentFireAspect");
        VANILLA_ENCHANTMENT_CLASSES.add("net.minecraft.enchantment.EnchantmentLootBonus");
        VANILLA_ENCHANTMENT_CLASSES.add("net.minecraft.enchantment.EnchantmentDigging");
        VANILLA_ENCHANTMENT_CLASSES.add("net.minecraft.enchantment.EnchantmentUntouching");
        VANILLA_ENCHANTMENT_CLASSES.add("net.minecraft.enchantment.EnchantmentDurability");
        VANILLA_ENCHANTMENT_CLASSES.add("net.minecraft.enchantment.EnchantmentArrowDamage");
        VANILLA_ENCHANTMENT_CLASSES.add("net.minecraft.enchantment.EnchantmentArrowKnockback");
        VANILLA_ENCHANTMENT_CLASSES.add("net.minecraft.enchantment.EnchantmentArrowFire");
        VANILLA_ENCHANTMENT_CLASSES.add("net.minecraft.enchantment.EnchantmentArrowInfinite");
    }

    /**
     * Looks up the named field, or else the first static array field whose component type name
     * contains "Enchantment". A failed lookup throws and is retried on the next call.
     */
    private static Field getEnchantListField() throws Throwable {
        Field f = ENCHANT_LIST_FIELD;
        if (f == null) {
            synchronized (ENCHANT_REFLECT_LOCK) {
                f = ENCHANT_LIST_FIELD;
                if (f == null) {
                    Class<?> clazz = Class.forName("net.minecraft.enchantment.Enchantment", false, IDFixHooks.class.getClassLoader());
                    try {
                        f = clazz.getDeclaredField("enchantmentsList");
                    } catch (Throwable ignored) {
                        for (Field ff : clazz.getDeclaredFields()) {
                            if (Modifier.isStatic(ff.getModifiers()) && ff.getType().isArray()
                                    && ff.getType().getComponentType() != null
                                    && ff.getType().getComponentType().getName().contains("Enchantment")) {
                                f = ff; break;
                            }
                        }
                    }
                    if (f == null) throw new NoSuchFieldException("Enchantment.enchantmentsList not found");
                    f.setAccessible(true);
                    ENCHANT_LIST_FIELD = f;
                }
            }
        }
        return f;
    }

    private static Object[] getEnchantArray() throws Throwable {
        return (Object[]) getEnchantListField().get(null);
    }

    /**
     * Same rules as isBiomeIdOccupied: negative IDs are taken, a filled slot is taken, and
     * otherwise the ID is taken only as another request's alias target.
     */
    private static boolean isEnchantmentIdOccupied(int id, int requested) {
        if (id < 0) return true;
        try {
            Object[] arr = getEnchantArray();
            if (arr != null && id < arr.length && arr[id] != null) return true;
        } catch (Throwable t) {
            LOG.log(Level.FINE, "[IDFix] Could not read Enchantment.enchantmentsList", t);
        }
        return ENCHANT_TABLE.isTargetOfAnother(id, requested);
    }

    public static int getMappedEnchantmentID(int requested) {
        Integer mapped = ENCHANT_TABLE.get(requested);
        return mapped != null ? mapped.intValue() : requested;
    }

    /**
     * Follows at most 8 alias hops.
     */
    public static int remapEnchantmentID(int id) {
        return ENCHANT_TABLE.resolve(id, 8);
    }

    public static int normalizeEnchantmentID(int requested, String callerClassName) {
        if (VANILLA_ENCHANTMENT_CLASSES.contains(callerClassName)) return requested; // don’t touch vanilla internals
        if (requested < 0) return requested;               // invalid IDs ignored
        // Unlike biomes, any non-negative free ID is kept, with no reserved low range.
        if (!isEnchantmentIdOccupied(requested, requested)) return requested;

        // Starts from the stored alias or the requested ID. A negative stored alias counts as
        // occupied, so the search then starts from the requested ID.
        int actual = getMappedEnchantmentID(requested);
        if (isEnchantmentIdOccupied(actual, requested)) actual = nextEnchantmentID(requested, actual);

        if (actual != requested) recordEnchantmentAlias(requested, actual);
        return actual;
    }

    /**
     * Returns the first empty slot from 0 upward, or 0 if the array is full or unreadable.
     */
    public static int findFreeEnchantmentID() {
        try {
            Object[] arr = getEnchantArray();
            if (arr != null) {
                for (int i = 0; i < arr.length; i++) if (arr[i] == null) return i;
                return 0;
            }
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "[IDFix] Failed to find free enchantment ID", t);
        }
        return 0;
    }

    public static int nextEnchantmentID(int requested, int current) {
        try {
            Object[] arr = getEnchantArray();
            int len = (arr == null) ? 256 : arr.length;
            // Example: current 10 with 256 slots probes 11, 9, 12, 8, and so on. Upward probes
            // stay below the array length, and downward probes stop at 0.
            int base = current >= 0 ? current : Math.max(0, requested);

            for (int step = 1; step < len; step++) {
                int up = base + step;
                if (up < len && !isEnchantmentIdOccupied(up, requested)) return up;
                int down = base - step;
                if (down >= 0 && !isEnchantmentIdOccupied(down, requested)) return down;
            }
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "[IDFix] Failed to pick next enchantment ID", t);
        }
        // Used when no probe is free or the array cannot be read.
        return findFreeEnchantmentID();
    }

    public static void recordEnchantmentAlias(int requested, int actual) {
        // Identity links are never stored. The message prints only when the table actually
        // changed.
        if (requested == actual) return;
        if (ENCHANT_TABLE.record(requested, actual)) {
            System.out.println("[IDFix] Enchantment conflict resolved: " + requested + " -> " + actual);
        }
    }
}
