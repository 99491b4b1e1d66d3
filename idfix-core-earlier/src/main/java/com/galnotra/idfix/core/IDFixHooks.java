/*
 * Allocates and remembers replacement numeric IDs for dimensions, entities and biomes when a
 * requested ID is already in use. Each kind follows one pattern: a concurrent requested-to-actual
 * alias map, filled once from a properties file behind a double-checked volatile flag and read by
 * the getMapped* and remap* lookups. Each record*Alias call that adds or changes an entry rewrites
 * the whole file. Occupancy comes from reflecting into the game registries (DimensionManager,
 * EntityList and the static biome array), with the reflective handles cached in volatile fields.
 * The next* and findFree* searches only pick an ID and never store it, so recording is a separate
 * call; normalizeBiomeID chains picking and recording for biomes.
 */
package com.galnotra.idfix.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runtime hooks for IDFix.
 * Allocates and remaps dimension, entity and biome IDs.
 *
 * This class is intentionally defensive and uses reflection so it loads even
 * when some mapping names vary between Forge builds.
 * Persists requested->actual mappings to config/idfix-dimensions.properties,
 * config/idfix-entities.properties and config/idfix-biomes.properties
 * and keeps them in-memory for fast runtime use.
 */
public class IDFixHooks {

    /**
     * Used only for load, save and expand failures; success messages go to standard output
     * instead.
     */
    private static final Logger LOG = Logger.getLogger(IDFixHooks.class.getName());

    // In-memory alias table: requested -> actual. Load once from disk.
    private static final ConcurrentHashMap<Integer, Integer> DIM_ALIAS = new ConcurrentHashMap<Integer, Integer>();
    /**
     * Guards the one-time load and every save, so two threads never write the file at once; the
     * map is concurrent and is read without this lock.
     */
    private static final Object DIM_IO_LOCK = new Object();
    /**
     * Volatile so the unlocked first check in ensureDimensionLoaded sees the true written inside
     * the lock.
     */
    private static volatile boolean DIM_LOADED = false;
    /**
     * Relative path, so it resolves against the process working directory, and getParentFile() is
     * the non-null "config" directory.
     */
    private static final File DIM_FILE = new File("config", "idfix-dimensions.properties");

    // --- Entity ID remap persistence ---
    private static final ConcurrentHashMap<Integer, Integer> ENTITY_ALIAS = new ConcurrentHashMap<Integer, Integer>();
    private static final Object ENTITY_IO_LOCK = new Object();
    private static volatile boolean ENTITY_LOADED = false;
    private static final File ENTITY_FILE = new File("config", "idfix-entities.properties");
    /**
     * Reflective handles looked up lazily under ENTITY_IO_LOCK by the getters below; null means
     * not looked up yet, or the last lookup threw.
     */
    private static volatile Field ENTITY_ID_MAP_FIELD = null;
    private static volatile Method ENTITY_GET_CLASS_FROM_ID_METHOD = null;

    // --- Biome ID remap persistence ---
    private static final ConcurrentHashMap<Integer, Integer> BIOME_ALIAS = new ConcurrentHashMap<Integer, Integer>();
    private static final Object BIOME_IO_LOCK = new Object();
    private static volatile boolean BIOME_LOADED = false;
    private static final File BIOME_FILE = new File("config", "idfix-biomes.properties");
    /**
     * Filled lazily by getBiomeListField under BIOME_IO_LOCK.
     */
    private static volatile Field BIOME_LIST_FIELD = null;
    private static volatile Field BIOME_ID_FIELD = null;
    /**
     * Exact class names whose calls to normalizeBiomeID skip remapping; matching uses equals, so a
     * subclass that is not listed is remapped like any other caller.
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
     * -1, 0 and 1 are never remapped, never recorded as aliases and never returned by the outward
     * dimension search.
     */
    private static boolean isVanillaDim(int id) {
        return id == -1 || id == 0 || id == 1;
    }

    /**
     * Double-checked: the unlocked read avoids locking once loaded, and the second read stops two
     * threads loading twice. The flag is set even when loading failed, so a bad file is not
     * retried.
     */
    private static void ensureDimensionLoaded() {
        if (DIM_LOADED) return;
        synchronized (DIM_IO_LOCK) {
            if (DIM_LOADED) return;
            loadDimensions();
            DIM_LOADED = true;
        }
    }

    /**
     * A key or value that is not an integer throws NumberFormatException, caught below, so entries
     * parsed before it stay in the map and later ones are lost. Pairs whose two sides are equal
     * are dropped.
     */
    private static void loadDimensions() {
        try {
            if (!DIM_FILE.exists()) return;
            Properties p = new Properties();
            FileInputStream in = new FileInputStream(DIM_FILE);
            try { p.load(in); } finally { in.close(); }
            for (Map.Entry<Object, Object> e : p.entrySet()) {
                int req = Integer.parseInt(String.valueOf(e.getKey()).trim());
                int act = Integer.parseInt(String.valueOf(e.getValue()).trim());
                if (req != act) DIM_ALIAS.put(req, act);
            }
            if (!DIM_ALIAS.isEmpty()) {
                System.out.println("[IDFix] Loaded dimension aliases: " + DIM_ALIAS);
            }
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "[IDFix] Failed to load " + DIM_FILE, t);
        }
    }

    /**
     * Rewrites the whole file from the current map on every call; callers hold DIM_IO_LOCK around
     * it.
     */
    private static void saveDimensions() {
        try {
            if (!DIM_FILE.getParentFile().exists()) DIM_FILE.getParentFile().mkdirs();
            Properties p = new Properties();
            for (Map.Entry<Integer, Integer> e : DIM_ALIAS.entrySet()) {
                p.setProperty(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
            FileOutputStream out = new FileOutputStream(DIM_FILE);
            try { p.store(out, "IDFix dimension aliases: requested=actual"); } finally { out.close(); }
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "[IDFix] Failed to save " + DIM_FILE, t);
        }
    }

    /**
     * What the world(s) should actually get if they requested this id.
     * (Keep vanillas safe. Otherwise return alias if present.)
     */
    public static int getMappedDimensionID(int requested) {
        ensureDimensionLoaded();
        // Vanilla IDs bypass the table even if the file holds an entry for them.
        if (isVanillaDim(requested)) return requested;
        // A single lookup with no chain following: with aliases 5->7 and 7->9 this returns 7 for
        // 5.
        Integer mapped = DIM_ALIAS.get(requested);
        return mapped != null ? mapped.intValue() : requested;
    }

    /**
     * Follow alias chain to a final, stable id.
     */
    public static int remapDimension(int id) {
        ensureDimensionLoaded();
        if (isVanillaDim(id)) return id;
        int cur = id;
        // At most 8 hops, which bounds cycles. With 5->7 and 7->9 the result for 5 is 9; with the
        // cycle 5->7, 7->5, eight hops end back on 5.
        for (int i = 0; i < 8; i++) {
            Integer next = DIM_ALIAS.get(cur);
            if (next == null) break;
            int n = next.intValue();
            if (n == cur) break;
            cur = n;
        }
        return cur;
    }

    /**
     * True if a dimension ID is already registered in Forge's DimensionManager
     * OR is known to be reserved by us via aliasing (e.g., a value we've already
     * chosen as an actual ID for another requested dim).
     * We avoid returning false for any alias "actual" we have issued.
     */
    private static boolean isDimensionRegisteredReflective(int id) {
        try {
            Class<?> dm = Class.forName("net.minecraftforge.common.DimensionManager", false,
                IDFixHooks.class.getClassLoader());
            // Try public helper if it exists
            try {
                // Looks up isDimensionRegistered(int); setAccessible lets a non-public declaration
                // be called too.
                Method m = dm.getDeclaredMethod("isDimensionRegistered", int.class);
                m.setAccessible(true);
                Object result = m.invoke(null, Integer.valueOf(id));
                // A null or non-Boolean result counts as not registered.
                boolean occupied = Boolean.TRUE.equals(result);
                // Also consider our own alias reservations as occupied
                return occupied || DIM_ALIAS.containsValue(Integer.valueOf(id));
            } catch (Throwable ignore) {
                // Fallback path below
            }

            // Fallback: look through any static Map fields for containsKey(id)
            for (Field f : dm.getDeclaredFields()) {
                // Fallback: the id counts as registered if it is a key of any static Map field on
                // DimensionManager, whatever that map holds.
                if ((f.getModifiers() & Modifier.STATIC) != 0 && Map.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    Object mapObj = f.get(null);
                    if (mapObj instanceof Map && ((Map<?, ?>) mapObj).containsKey(Integer.valueOf(id))) {
                        return true;
                    }
                }
            }
        } catch (Throwable t) {
            // ignore; will fall through to alias check
        }
        // If DimensionManager can't tell us, also treat our alias reservations as occupied
        return DIM_ALIAS.containsValue(Integer.valueOf(id));
    }

    /**
     * If the requested dim is a vanilla one, return as-is.
     * Otherwise, search outward from 'current' to find a free ID.
     */
    public static int nextDimensionID(int requested, int current) {
        ensureDimensionLoaded();
        if (isVanillaDim(requested)) return requested;

        // Base is current, unless current is below 2, in which case it is requested raised to at
        // least 2. Requested 5 with current 0 gives base 5 and probes 6, 4, 7, 3, 8, 2, 9 and so
        // on; current 10 gives probes 11, 9, 12, 8 and so on.
        int base = current < 2 ? Math.max(2, requested) : current;
        // Walk outward from base in both directions to avoid vanilla -1/0/1 and registered IDs
        for (int step = 1; step < 1024; step++) {
            int up = base + step;
            if (!isVanillaDim(up) && !isDimensionRegisteredReflective(up)) return up;
            int down = base - step;
            // down > 1 keeps downward probes at 2 or above.
            if (down > 1 && !isVanillaDim(down) && !isDimensionRegisteredReflective(down)) return down;
        }
        // Fallback sweep of a wide positive range, excluding vanilla range
        for (int id = 200; id < Short.MAX_VALUE; id++) {
            if (!isVanillaDim(id) && !isDimensionRegisteredReflective(id)) return id;
        }
        // When every candidate is taken, current comes back unchanged.
        return current;
    }

    /**
     * Lowest free ID from 2 upward, alias targets counting as taken; returns 2 when none is free.
     */
    public static int findFreeDimensionID() {
        ensureDimensionLoaded();
        for (int id = 2; id < Short.MAX_VALUE; id++) {
            if (!isDimensionRegisteredReflective(id)) return id;
        }
        return 2;
    }

    /**
     * Store a requested->actual mapping in memory and persist it to disk when it changed.
     */
    public static void recordDimensionAlias(int requested, int actual) {
        ensureDimensionLoaded();
        if (isVanillaDim(requested)) return;
        if (requested == actual) return;
        // The entry is put before saving so the file includes it; the file is written only when
        // the value is new or changed, so recording the same pair twice does not write.
        Integer prev = DIM_ALIAS.put(requested, actual);
        if (prev == null || prev.intValue() != actual) {
            // Holding the lock serialises file writes between concurrent recorders; entries put by
            // other threads in the meantime may also be written.
            synchronized (DIM_IO_LOCK) {
                saveDimensions();
            }
            System.out.println("[IDFix] Dimension conflict resolved: " + requested + " -> " + actual);
        }
    }

    // --- Entity ID helpers ---
    private static void ensureEntityLoaded() {
        // Same double-checked one-time load as for dimensions, on its own lock and flag.
        if (ENTITY_LOADED) return;
        synchronized (ENTITY_IO_LOCK) {
            if (ENTITY_LOADED) return;
            loadEntities();
            ENTITY_LOADED = true;
        }
    }

    private static void loadEntities() {
        try {
            // Clears first, so the map holds only what the file supplies.
            ENTITY_ALIAS.clear();
            if (!ENTITY_FILE.exists()) return;
            Properties p = new Properties();
            FileInputStream in = new FileInputStream(ENTITY_FILE);
            try { p.load(in); } finally { in.close(); }
            for (Map.Entry<Object, Object> e : p.entrySet()) {
                int req = Integer.parseInt(String.valueOf(e.getKey()).trim());
                int act = Integer.parseInt(String.valueOf(e.getValue()).trim());
                if (req != act) ENTITY_ALIAS.put(req, act);
            }
            if (!ENTITY_ALIAS.isEmpty()) {
                System.out.println("[IDFix] Loaded entity aliases: " + ENTITY_ALIAS);
            }
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "[IDFix] Failed to load " + ENTITY_FILE, t);
        }
    }

    private static void saveEntities() {
        try {
            if (!ENTITY_FILE.getParentFile().exists()) ENTITY_FILE.getParentFile().mkdirs();
            Properties p = new Properties();
            for (Map.Entry<Integer, Integer> e : ENTITY_ALIAS.entrySet()) {
                p.setProperty(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
            FileOutputStream out = new FileOutputStream(ENTITY_FILE);
            try { p.store(out, "IDFix entity aliases: requested=actual"); } finally { out.close(); }
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "[IDFix] Failed to save " + ENTITY_FILE, t);
        }
    }

    /**
     * Double-checked lazy lookup of EntityList's class-by-id method: getClassFromID is tried, then
     * a second declared name. If neither exists, the error propagates and the cache stays null, so
     * the next call tries again.
     */
    private static Method getEntityGetClassFromIdMethod() throws Throwable {
        Method m = ENTITY_GET_CLASS_FROM_ID_METHOD;
        if (m == null) {
            synchronized (ENTITY_IO_LOCK) {
                m = ENTITY_GET_CLASS_FROM_ID_METHOD;
                if (m == null) {
                    // initialize=false loads the class without running its static initializer.
                    Class<?> clazz = Class.forName("net.minecraft.entity.EntityList", false, IDFixHooks.class.getClassLoader());
                    try {
                        m = clazz.getDeclaredMethod("getClassFromID", int.class);
                    } catch (Throwable ignored) {
                        m = clazz.getDeclaredMethod("func_75617_a", int.class); // SRG
                    }
                    m.setAccessible(true);
                    ENTITY_GET_CLASS_FROM_ID_METHOD = m;
                }
            }
        }
        return m;
    }

    /**
     * Resolves IDtoClassMapping by name, else the first static Map field declared on EntityList;
     * throws NoSuchFieldException if there is none.
     */
    private static Map<?, ?> getEntityIdMap() throws Throwable {
        Field f = ENTITY_ID_MAP_FIELD;
        if (f == null) {
            synchronized (ENTITY_IO_LOCK) {
                f = ENTITY_ID_MAP_FIELD;
                if (f == null) {
                    Class<?> clazz = Class.forName("net.minecraft.entity.EntityList", false, IDFixHooks.class.getClassLoader());
                    try {
                        f = clazz.getDeclaredField("IDtoClassMapping");
                    } catch (Throwable ignored) {
                        for (Field ff : clazz.getDeclaredFields()) {
                            if ((ff.getModifiers() & Modifier.STATIC) != 0 && Map.class.isAssignableFrom(ff.getType())) { f = ff; break; }
                        }
                    }
                    if (f == null) throw new NoSuchFieldException("EntityList id map not found");
                    f.setAccessible(true);
                    ENTITY_ID_MAP_FIELD = f;
                }
            }
        }
        // The field is read on each call, so a map that has since been replaced is seen.
        return (Map<?, ?>) f.get(null);
    }

    /**
     * An id is occupied if it is 1 or below, if the class lookup returns non-null, or if the id
     * map has it as a key. When the method call fails the map is checked; when the map also fails
     * it answers true, so searches skip the id rather than reuse it.
     */
    public static boolean isEntityIdOccupied(int id) {
        ensureEntityLoaded();
        // Covers 0, 1 and every negative id.
        if (id <= 1) return true; // reserve 0 and 1 invalid
        try {
            Method m = getEntityGetClassFromIdMethod();
            Object cls = m.invoke(null, id);
            if (cls != null) return true;
        } catch (Throwable ignored) {
            // fall back to map check
        }
        try {
            Map<?, ?> map = getEntityIdMap();
            return map != null && map.containsKey(Integer.valueOf(id));
        } catch (Throwable t) {
            return true; // be conservative
        }
    }

    /**
     * Ids of 1 and below pass through; otherwise a single lookup with no chain following.
     */
    public static int getMappedEntityID(int requested) {
        ensureEntityLoaded();
        if (requested <= 1) return requested;
        Integer mapped = ENTITY_ALIAS.get(requested);
        return mapped != null ? mapped.intValue() : requested;
    }

    public static int remapEntityID(int id) {
        ensureEntityLoaded();
        if (id <= 1) return id;
        int cur = id;
        // Up to 16 hops here, against 8 for dimensions and biomes; a cycle stops after the last
        // hop.
        for (int i = 0; i < 16; i++) {
            Integer next = ENTITY_ALIAS.get(cur);
            if (next == null) break;
            int n = next.intValue();
            if (n == cur) break;
            cur = n;
        }
        return cur;
    }

    public static int nextEntityID(int requested, int current) {
        ensureEntityLoaded();
        // A current above 1 wins; otherwise the base is requested raised to at least 2. Current 0
        // with requested 50 gives base 50 and probes 51, 49, 52, 48 and so on.
        int base = current > 1 ? current : Math.max(2, requested);
        // Search outward from base, never below 2
        for (int step = 1; step < 32768; step++) {
            int up = base + step;
            if (up > 1 && !isEntityIdOccupied(up)) return up;
            int down = base - step;
            if (down > 1 && !isEntityIdOccupied(down)) return down;
        }
        // Full sweep of 2 to 65534 if the walk fails; 2 is returned when nothing is free.
        for (int id = 2; id < 65535; id++) {
            if (!isEntityIdOccupied(id)) return id;
        }
        return 2;
    }

    /**
     * Lowest unoccupied id from 2 upward, or 2 when every id up to 65534 is taken.
     */
    public static int findFreeEntityID() {
        ensureEntityLoaded();
        for (int id = 2; id < 65535; id++) {
            if (!isEntityIdOccupied(id)) return id;
        }
        return 2;
    }

    public static void recordEntityAlias(int requested, int actual) {
        ensureEntityLoaded();
        // Rejects ids of 0 and below, so a mapping from 1 can be stored, though getMappedEntityID
        // and remapEntityID return 1 unchanged.
        if (requested <= 0 || actual <= 0) return;
        if (requested == actual) return;
        Integer prev = ENTITY_ALIAS.put(requested, actual);
        if (prev == null || prev.intValue() != actual) {
            synchronized (ENTITY_IO_LOCK) {
                saveEntities();
            }
            System.out.println("[IDFix] Entity conflict resolved: " + requested + " -> " + actual);
        }
    }

    // --- Biome helpers ---
    private static void ensureBiomeLoaded() {
        // Same double-checked one-time load, on the biome lock and flag.
        if (BIOME_LOADED) return;
        synchronized (BIOME_IO_LOCK) {
            if (BIOME_LOADED) return;
            loadBiomes();
            BIOME_LOADED = true;
        }
    }

    private static void loadBiomes() {
        try {
            BIOME_ALIAS.clear();
            if (!BIOME_FILE.exists()) return;
            Properties p = new Properties();
            FileInputStream in = new FileInputStream(BIOME_FILE);
            try { p.load(in); } finally { in.close(); }
            for (Map.Entry<Object, Object> e : p.entrySet()) {
                int req = Integer.parseInt(String.valueOf(e.getKey()).trim());
                int act = Integer.parseInt(String.valueOf(e.getValue()).trim());
                if (req != act) BIOME_ALIAS.put(req, act);
            }
            if (!BIOME_ALIAS.isEmpty()) {
                System.out.println("[IDFix] Loaded biome aliases: " + BIOME_ALIAS);
            }
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "[IDFix] Failed to load " + BIOME_FILE, t);
        }
    }

    private static void saveBiomes() {
        try {
            if (!BIOME_FILE.getParentFile().exists()) BIOME_FILE.getParentFile().mkdirs();
            Properties p = new Properties();
            for (Map.Entry<Integer, Integer> e : BIOME_ALIAS.entrySet()) {
                p.setProperty(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
            FileOutputStream out = new FileOutputStream(BIOME_FILE);
            try { p.store(out, "IDFix biome aliases: requested=actual"); } finally { out.close(); }
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "[IDFix] Failed to save " + BIOME_FILE, t);
        }
    }

    /**
     * Resolves biomeList by name, else the first static array field whose component class name
     * contains "BiomeGenBase"; the result is cached, and a failure leaves the cache null.
     */
    private static Field getBiomeListField() throws Throwable {
        Field f = BIOME_LIST_FIELD;
        if (f == null) {
            synchronized (BIOME_IO_LOCK) {
                f = BIOME_LIST_FIELD;
                if (f == null) {
                    Class<?> clazz = Class.forName("net.minecraft.world.biome.BiomeGenBase", false, IDFixHooks.class.getClassLoader());
                    try {
                        f = clazz.getDeclaredField("biomeList");
                    } catch (Throwable ignored) {
                        for (Field ff : clazz.getDeclaredFields()) {
                            if ((ff.getModifiers() & Modifier.STATIC) != 0 && ff.getType().isArray() && ff.getType().getComponentType() != null && ff.getType().getComponentType().getName().contains("BiomeGenBase")) {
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

    /**
     * Reads the static array each call, so an array swapped in by ensureBiomeArrayCapacity is
     * picked up.
     */
    private static Object[] getBiomeArray() throws Throwable { return (Object[]) getBiomeListField().get(null); }

    /**
     * Size starts at the current length, or minSize when the array is null, is raised to 256 and
     * is then doubled until it reaches minSize. Length 256 with minSize 4096 goes 512, 1024, 2048,
     * 4096; length 300 goes 600, 1200, 2400, 4800. Entries are copied to the same indexes, so
     * existing IDs keep their slots.
     */
    private static void ensureBiomeArrayCapacity(int minSize) {
        try {
            Object[] arr = getBiomeArray();
            if (arr != null && arr.length >= minSize) return;
            int newSize = arr == null ? minSize : arr.length;
            if (newSize < 256) newSize = 256;
            while (newSize < minSize) newSize = newSize * 2;
            Class<?> biomeClass = Class.forName("net.minecraft.world.biome.BiomeGenBase", false, IDFixHooks.class.getClassLoader());
            // The new array's component type is BiomeGenBase, so it can be assigned to the field.
            Object[] newArr = (Object[]) Array.newInstance(biomeClass, newSize);
            if (arr != null) System.arraycopy(arr, 0, newArr, 0, Math.min(arr.length, newArr.length));
            Field f = getBiomeListField();
            // Strip the final modifier so the static array can be replaced
            try { Field mf = Field.class.getDeclaredField("modifiers"); mf.setAccessible(true); mf.setInt(f, f.getModifiers() & ~Modifier.FINAL); } catch (Throwable ignored) {}
            f.set(null, newArr);
            System.out.println("[IDFix] Expanded biomeList: " + (arr == null ? 0 : arr.length) + " -> " + newSize);
        } catch (Throwable t) { LOG.log(Level.SEVERE, "[IDFix] Failed to expand biome array", t); }
    }

    /**
     * Occupied when negative, when its array slot is filled, or when it is the alias target of
     * another requested id. With alias 300->50, (50, 300) is free and (50, 301) is taken. Ids past
     * the array end count as free unless aliased.
     */
    private static boolean isBiomeIdOccupied(int id, int requested) {
        if (id < 0) return true;
        try {
            Object[] arr = getBiomeArray();
            if (arr != null && id < arr.length && arr[id] != null) return true;
        } catch (Throwable ignored) {}
        // an alias target is taken, except for the id whose alias it is
        return BIOME_ALIAS.containsValue(id) && !Integer.valueOf(id).equals(BIOME_ALIAS.get(requested));
    }

    /**
     * There is no vanilla bypass here; any id, including a negative one, is looked up once.
     */
    public static int getMappedBiomeID(int requested) {
        ensureBiomeLoaded();
        Integer mapped = BIOME_ALIAS.get(requested);
        return mapped != null ? mapped.intValue() : requested;
    }

    public static int remapBiomeID(int id) {
        ensureBiomeLoaded();
        int cur = id;
        for (int i = 0; i < 8; i++) {
            Integer next = BIOME_ALIAS.get(cur);
            if (next == null) break;
            int n = next.intValue();
            if (n == cur) break;
            cur = n;
        }
        return cur;
    }

    /**
     * Vanilla callers and free IDs from 0 to 39 keep their number. Otherwise the array is grown,
     * the existing alias or the request itself is taken, and a nearer free slot is searched if
     * that is taken. Requested 10 in a filled slot with no alias probes upward from 11, since
     * downward probes stop at 40, and records 10 to the first empty slot.
     */
    public static int normalizeBiomeID(int requested, String callerClassName) {
        ensureBiomeLoaded();
        // Never force preregistered vanilla biomes from vanilla init
        if (VANILLA_BIOME_CLASSES.contains(callerClassName)) return requested;
        // If out of safe vanilla range OR already occupied, allocate/reuse an alias
        if (requested >= 0 && requested <= 39 && !isBiomeIdOccupied(requested, requested)) return requested;
        ensureBiomeArrayCapacity(4096);
        // Returns the stored alias or requested itself, so a free request of 40 or more with no
        // alias keeps its number and records nothing.
        int actual = getMappedBiomeID(requested);
        // Negative only when requested is negative with no alias, or its stored alias is negative.
        if (actual < 0) actual = findFreeBiomeID();
        if (isBiomeIdOccupied(actual, requested)) actual = nextBiomeID(requested, actual);
        if (actual != requested) recordBiomeAlias(requested, actual);
        return actual;
    }

    /**
     * Grows the array first, then prefers empty slots from 40 upward, then slots 0 to 39.
     */
    public static int findFreeBiomeID() {
        ensureBiomeLoaded();
        try {
            ensureBiomeArrayCapacity(4096);
            Object[] arr = getBiomeArray();
            if (arr != null) {
                for (int i = 40; i < arr.length; i++) if (arr[i] == null) return i;
                for (int i = 0; i < Math.min(40, arr.length); i++) if (arr[i] == null) return i;
                // When every slot is filled, 40 is returned regardless.
                return 40; // fallback
            }
        } catch (Throwable t) { LOG.log(Level.SEVERE, "[IDFix] Failed to find free biome ID", t); }
        return 40;
    }

    /**
     * Base is current if non-negative, else requested, else 40. Upward probes stop before the
     * array end and downward ones at 40, so every index from 40 to the end is tried. An error or
     * an exhausted search falls through to findFreeBiomeID.
     */
    public static int nextBiomeID(int requested, int current) {
        try {
            ensureBiomeArrayCapacity(4096);
            Object[] arr = getBiomeArray();
            int len = arr == null ? 4096 : arr.length;
            int base = current >= 0 ? current : requested;
            if (base < 0) base = 40;
            for (int step = 1; step < len; step++) {
                int up = base + step; if (up < len && !isBiomeIdOccupied(up, requested)) return up;
                int down = base - step; if (down >= 40 && !isBiomeIdOccupied(down, requested)) return down;
            }
        } catch (Throwable t) { LOG.log(Level.SEVERE, "[IDFix] Failed to pick next biome ID", t); }
        return findFreeBiomeID();
    }

    public static void recordBiomeAlias(int requested, int actual) {
        ensureBiomeLoaded();
        // Unlike entities, any pair of unequal ints is accepted, negatives included.
        if (requested == actual) return;
        Integer prev = BIOME_ALIAS.put(requested, actual);
        if (prev == null || prev.intValue() != actual) {
            // Saves under the biome lock only when the entry is new or its value changed.
            synchronized (BIOME_IO_LOCK) { saveBiomes(); }
            System.out.println("[IDFix] Biome conflict resolved: " + requested + " -> " + actual);
        }
    }
}
