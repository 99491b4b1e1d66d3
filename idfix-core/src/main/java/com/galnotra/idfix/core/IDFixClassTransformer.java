/*
 * Rewrites launch-time class bytes with the ASM tree API so that numeric biome, enchantment,
 * entity and dimension IDs pass through static methods of IDFixHooks. transform routes each class
 * by its dotted name: a fixed set of platform classes gets registration and lookup methods
 * patched, two base classes are returned as they are, and any other class outside the excluded
 * prefixes runs through three mod patches in a row. Each patch parses the bytes into a ClassNode,
 * inserts instructions at the start of matching methods or rewrites throws, and writes the class
 * back with COMPUTE_MAXS. If a patch throws or changes nothing, the bytes it was given come back
 * unchanged. The superclass lookups share two static caches that last for the whole run.
 */
package com.galnotra.idfix.core;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.minecraft.launchwrapper.IClassTransformer;
import net.minecraft.launchwrapper.Launch;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * ClassTransformer for IDFix.
 *
 * Responsibilities:
 *  - Patch DimensionManager / EntityList / EntityRegistry to remap IDs at
 *    registration and lookup so that duplicate IDs are handled without
 *    overwriting sibling mods.
 *  - Redirect dimension lookups in MinecraftServer,
 *    ServerConfigurationManager and EntityPlayerMP through IDFixHooks so
 *    teleporting/world-loading uses the remapped dimension ID.
 *  - Normalize IDs inside mod Biome / Enchantment constructors through
 *    IDFixHooks.
 *  - Neutralize ID-conflict guards (throw statements in conflict-checking
 *    methods) so they don't crash the game.
 *  - Neutralize AbyssalCraft's own biome-id checker.
 */
public class IDFixClassTransformer implements IClassTransformer {

    private static final Logger LOG = Logger.getLogger(IDFixClassTransformer.class.getName());

    /**
     * Internal name of the class that owns every static hook method the injected bytecode calls;
     * each hook descriptor written below must match a method on that class.
     */
    private static final String HOOKS = "com/galnotra/idfix/core/IDFixHooks";

    // Internal (slash) names.
    private static final String BIOME_BASE       = "net/minecraft/world/biome/BiomeGenBase";
    private static final String ENCHANTMENT_BASE = "net/minecraft/enchantment/Enchantment";

    /**
     * Maps an internal class name to whether its superclass chain reaches the base class. The maps
     * are concurrent because transform may run on more than one thread, and entries are never
     * removed.
     */
    private static final Map<String, Boolean> BIOME_HIERARCHY_CACHE = new ConcurrentHashMap<String, Boolean>();
    private static final Map<String, Boolean> ENCHANT_HIERARCHY_CACHE = new ConcurrentHashMap<String, Boolean>();

    /**
     * Internal names whose use inside a method counts as evidence that the method deals with IDs.
     * The set is filled once in the static block and only read after that.
     */
    private static final Set<String> TRACKED_ID_API_OWNERS = new HashSet<String>();

    static {
        TRACKED_ID_API_OWNERS.add(BIOME_BASE);
        TRACKED_ID_API_OWNERS.add(ENCHANTMENT_BASE);
        TRACKED_ID_API_OWNERS.add("net/minecraft/entity/EntityList");
        TRACKED_ID_API_OWNERS.add("net/minecraftforge/common/DimensionManager");
        TRACKED_ID_API_OWNERS.add("cpw/mods/fml/common/registry/EntityRegistry");
        TRACKED_ID_API_OWNERS.add("cpw/mods/fml/common/registry/GameRegistry");
    }

    /**
     * Scans every instruction for an owner name: the owner of a method call or field access, or
     * the type operand of NEW, CHECKCAST, INSTANCEOF or ANEWARRAY. It returns true at the first
     * owner found in the tracked set. An array type descriptor such as
     * "[Lnet/minecraft/entity/EntityList;" does not equal a plain internal name, so it does not
     * count.
     */
    private boolean referencesTrackedIdApi(MethodNode method) {
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            String owner = null;
            if (insn instanceof MethodInsnNode) {
                owner = ((MethodInsnNode) insn).owner;
            } else if (insn instanceof FieldInsnNode) {
                owner = ((FieldInsnNode) insn).owner;
            } else if (insn instanceof TypeInsnNode) {
                owner = ((TypeInsnNode) insn).desc;
            }
            if (owner != null && TRACKED_ID_API_OWNERS.contains(owner)) {
                return true;
            }
        }
        return false;
    }

    // Prefixes we are NOT allowed to scan for ID-conflict guards / transformation.
    private static boolean isSafeToScan(String tn) {
        // Takes dotted names such as "net.minecraft.world.World", so the prefixes below use dots
        // rather than slashes. A null name is never scanned.
        if (tn == null) return false;
        // vanilla + loader
        if (tn.startsWith("net.minecraft."))                            return false;
        if (tn.startsWith("net.minecraftforge."))                        return false;
        if (tn.startsWith("cpw.mods.fml."))                              return false;
        // ourselves
        if (tn.startsWith("com.galnotra.idfix."))                           return false;
        // mixin framework
        if (tn.startsWith("org.spongepowered."))                         return false;
        if (tn.startsWith("com.llamalad7."))                             return false;
        if (tn.startsWith("io.github.legacymoddingmc."))                 return false;
        // ASM
        if (tn.startsWith("org.objectweb.asm."))                         return false;
        // JDK
        if (tn.startsWith("java."))                                      return false;
        if (tn.startsWith("javax."))                                     return false;
        if (tn.startsWith("sun."))                                       return false;
        if (tn.startsWith("com.google."))                                return false;
        if (tn.startsWith("org.apache."))                                return false;
        // known libraries / mods that should never be remapped
        if (tn.startsWith("com.gtnewhorizons."))                         return false;
        if (tn.startsWith("com.gtnewhorizon."))                          return false;
        if (tn.startsWith("com.mitchej123."))                            return false;
        if (tn.startsWith("micdoodle8."))                                return false;
        if (tn.startsWith("galaxyspace.core."))                           return false;
        if (tn.startsWith("codechicken."))                               return false;
        if (tn.startsWith("thaumcraft.codechicken."))                    return false;
        if (tn.startsWith("ic2."))                                       return false;
        if (tn.startsWith("cofh."))                                      return false;
        // Every name that matches none of the excluded prefixes is eligible for the biome,
        // enchantment and conflict-guard patches.
        return true;
    }

    /**
     * Null means the lookup has not run yet. Once it has run, the field holds the result for the
     * rest of the run.
     */
    private static volatile Boolean ENDLESSIDS_PRESENT;

    private static boolean isEndlessIdsPresent() {
        Boolean cached = ENDLESSIDS_PRESENT;
        if (cached != null) return cached;
        // Looks for the named mixin config as a resource on this class's loader. Two threads that
        // arrive first at the same moment may each do the lookup, and both store the same answer.
        boolean found = IDFixClassTransformer.class.getClassLoader()
                .getResource("mixins.endlessids.late.json") != null;
        ENDLESSIDS_PRESENT = found;
        return found;
    }

    private static final Set<String> KNOWN_EXTERNAL_MIXIN_TARGET_PREFIXES =
            new HashSet<String>();

    /*
     * The prefix set is currently empty, so this check never matches.
     */
    private boolean isHandledByOtherCompat(String className) {
        if (className == null) return false;
        for (String pfx : KNOWN_EXTERNAL_MIXIN_TARGET_PREFIXES) {
            if (className.startsWith(pfx)) {
                // Only defer when EndlessIDs' mixin config is present.
                return isEndlessIdsPresent();
            }
        }
        return false;
    }

    @Override
    public byte[] transform(String name, String transformedName, byte[] basicClass) {
        // A class with no bytes has no definition to patch, so null is returned as it was
        // received.
        if (basicClass == null) return null;
        String tn = transformedName != null ? transformedName : name;

        // Each name check below returns straight away. A class caught here never reaches the mod
        // patches further down, even though none of these names would pass isSafeToScan anyway.
        if ("net.minecraftforge.common.DimensionManager".equals(tn)) {
            return transformDimensionManager(basicClass);
        }
        if ("net.minecraft.entity.EntityList".equals(tn)) {
            return transformEntityList(basicClass);
        }
        if ("cpw.mods.fml.common.registry.EntityRegistry".equals(tn)) {
            return transformEntityRegistry(basicClass);
        }
        // BiomeGenBase and Enchantment are left untouched.
        if ("net.minecraft.world.biome.BiomeGenBase".equals(tn)) {
            return basicClass;
        }
        if ("net.minecraft.enchantment.Enchantment".equals(tn)) {
            return basicClass;
        }
        if ("com.shinoow.abyssalcraft.AbyssalCraft".equals(tn)) {
            return transformAbyssalCraft(basicClass);
        }
        if ("net.minecraft.server.MinecraftServer".equals(tn)) {
            return transformMinecraftServer(basicClass);
        }
        if ("net.minecraft.server.management.ServerConfigurationManager".equals(tn)) {
            return transformServerConfigurationManager(basicClass);
        }
        if ("net.minecraft.entity.player.EntityPlayerMP".equals(tn)) {
            return transformEntityPlayerMP(basicClass);
        }

        // Mod classes in safe scan range: normalize biome/enchantment constructor
        // IDs and neutralize ID-conflict guards.
        if (isSafeToScan(tn) && !isHandledByOtherCompat(tn)) {
            // The three patches are chained: each one receives the previous one's output, and each
            // returns its input unchanged when it does not apply. A class therefore ends up with
            // whichever patches matched it.
            byte[] patched = tryPatchModBiomeConstructors(basicClass, tn);
            patched = tryPatchModEnchantmentConstructors(patched, tn);
            patched = tryPatchConflictChecks(patched, tn);
            return patched;
        }
        return basicClass;
    }

    /**
     * Returns true iff the given class's superclass chain ultimately resolves
     * to net.minecraft.world.biome.BiomeGenBase. Reads parent bytes via the
     * classLoader so we can walk arbitrarily-deep hierarchies.
     */
    private boolean extendsBiomeGenBase(String internalName) {
        return extendsBiomeGenBase(internalName, 0);
    }

    /**
     * Walks the superclass chain by reading parent class bytes from the launch class loader. No
     * parent classes are loaded, which matters because the transformer is running while classes
     * are still being defined.
     */
    private boolean extendsBiomeGenBase(String internalName, int depth) {
        // The depth limit of 32 stops the walk on very long or cyclic chains and treats them as
        // not extending the base class.
        if (internalName == null || depth > 32) return false;
        if (BIOME_BASE.equals(internalName)) return true;
        if ("java/lang/Object".equals(internalName)) return false;
        // A cached answer cuts the walk short. Example: for A extends B extends BiomeGenBase, the
        // first call on A recurses through B to the base class and on the way back caches B as
        // true and then A as true, so a later sibling of A that extends B stops at B.
        Boolean cached = BIOME_HIERARCHY_CACHE.get(internalName);
        if (cached != null) return cached;
        boolean result = false;
        try {
            // getClassBytes takes a dotted name, so the internal name is converted first. If no
            // bytes are found, the result stays false.
            byte[] bytes = Launch.classLoader.getClassBytes(internalName.replace('/', '.'));
            if (bytes != null) {
                ClassReader cr = new ClassReader(bytes);
                result = extendsBiomeGenBase(cr.getSuperName(), depth + 1);
            }
        } catch (Throwable ignored) {}
        // A result is cached even when reading the bytes failed, so a class that could not be read
        // counts as false for the rest of the run.
        BIOME_HIERARCHY_CACHE.put(internalName, result);
        return result;
    }

    private boolean extendsEnchantment(String internalName) {
        return extendsEnchantment(internalName, 0);
    }

    /**
     * Works the same way as extendsBiomeGenBase, with the enchantment base class and its own
     * cache.
     */
    private boolean extendsEnchantment(String internalName, int depth) {
        if (internalName == null || depth > 32) return false;
        if (ENCHANTMENT_BASE.equals(internalName)) return true;
        if ("java/lang/Object".equals(internalName)) return false;
        Boolean cached = ENCHANT_HIERARCHY_CACHE.get(internalName);
        if (cached != null) return cached;
        boolean result = false;
        try {
            byte[] bytes = Launch.classLoader.getClassBytes(internalName.replace('/', '.'));
            if (bytes != null) {
                ClassReader cr = new ClassReader(bytes);
                result = extendsEnchantment(cr.getSuperName(), depth + 1);
            }
        } catch (Throwable ignored) {}
        ENCHANT_HIERARCHY_CACHE.put(internalName, result);
        return result;
    }

    /**
     * Returns true if the constructor calls another constructor of the same
     * class (this(...)).
     */
    private boolean delegatesToThis(String className, MethodNode m) {
        // Any INVOKESPECIAL of a constructor whose owner is this class counts as a this(...) call.
        // That includes a call that constructs a new instance of the same class inside the
        // constructor.
        for (AbstractInsnNode insn : m.instructions.toArray()) {
            if (insn.getOpcode() != Opcodes.INVOKESPECIAL) continue;
            MethodInsnNode mi = (MethodInsnNode) insn;
            if (!"<init>".equals(mi.name)) continue;
            // Both owner names are internal (slash) names, so callers must pass cn.name here and
            // not the dotted transformedName.
            if (className.equals(mi.owner)) return true;
        }
        return false;
    }

    /**
     * Inject "id = IDFixHooks.normalizeBiomeID(id, className);" at the start
     * of any non-delegating constructor that takes an int as first parameter.
     */
    private byte[] tryPatchModBiomeConstructors(byte[] basicClass, String className) {
        // Parsing with flags 0 keeps debug info and frames. The superclass test runs before any
        // method is looked at, so classes outside the biome hierarchy cost only one parse.
        try {
            ClassNode cn = new ClassNode();
            new ClassReader(basicClass).accept(cn, 0);
            // Only java/lang/Object has no superclass, so a null here means there is nothing to
            // check.
            if (cn.superName == null) return basicClass;
            if (!extendsBiomeGenBase(cn.superName)) return basicClass;

            boolean modified = false;
            for (MethodNode m : cn.methods) {
                if (!"<init>".equals(m.name)) continue;
                // A descriptor starting with "(I" means the first declared parameter is an int.
                // Constructors whose ID comes later in the parameter list are not patched.
                if (m.desc == null || !m.desc.startsWith("(I")) continue;
                // Skip delegating constructors (those that call this(...)).
                if (delegatesToThis(cn.name, m)) continue;

                // Skipping this(...) constructors means an ID passed through a delegating
                // constructor is normalized once, in the target constructor, not twice.
                InsnList inject = new InsnList();
                // slot 0 is `this` on an instance method; first int param is 1
                inject.add(new VarInsnNode(Opcodes.ILOAD, 1));
                inject.add(new LdcInsnNode(className));
                inject.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS,
                        "normalizeBiomeID", "(ILjava/lang/String;)I", false));
                inject.add(new VarInsnNode(Opcodes.ISTORE, 1));
                // insert with no anchor puts the code before the first instruction, so it runs
                // even before the super constructor call. That is allowed because it touches only
                // int local 1 and not this. The super call then sees whatever normalizeBiomeID
                // returned.
                m.instructions.insert(inject);
                modified = true;
                System.out.println("[IDFix] Patched mod biome constructor in "
                        + className + " " + m.desc);
            }
            if (!modified) return basicClass;
            // COMPUTE_MAXS raises max stack to fit the two values the injected code pushes. Frames
            // are not recomputed.
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            cn.accept(cw);
            return cw.toByteArray();
        } catch (Throwable t) {
            return basicClass;
        }
    }

    /**
     * Works the same way as the biome constructor patch, but checks the enchantment hierarchy and
     * calls normalizeEnchantmentID. The dotted class name is passed as the second argument.
     */
    private byte[] tryPatchModEnchantmentConstructors(byte[] basicClass, String className) {
        try {
            ClassNode cn = new ClassNode();
            new ClassReader(basicClass).accept(cn, 0);
            if (cn.superName == null) return basicClass;
            if (!extendsEnchantment(cn.superName)) return basicClass;

            boolean modified = false;
            for (MethodNode m : cn.methods) {
                if (!"<init>".equals(m.name)) continue;
                if (m.desc == null || !m.desc.startsWith("(I")) continue;
                if (delegatesToThis(cn.name, m)) continue;

                InsnList inject = new InsnList();
                inject.add(new VarInsnNode(Opcodes.ILOAD, 1));
                inject.add(new LdcInsnNode(className));
                inject.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS,
                        "normalizeEnchantmentID", "(ILjava/lang/String;)I", false));
                inject.add(new VarInsnNode(Opcodes.ISTORE, 1));
                m.instructions.insert(inject);
                modified = true;
                System.out.println("[IDFix] Patched mod enchantment constructor in "
                        + className + " " + m.desc);
            }
            if (!modified) return basicClass;
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            cn.accept(cw);
            return cw.toByteArray();
        } catch (Throwable t) {
            return basicClass;
        }
    }

    /**
     * Reached only for the one class name matched in transform. Every method with the matched name
     * has its body replaced by a bare return.
     */
    private byte[] transformAbyssalCraft(byte[] basicClass) {
        try {
            ClassNode cn = new ClassNode();
            new ClassReader(basicClass).accept(cn, 0);
            boolean modified = false;
            for (MethodNode m : cn.methods) {
                // Only the name is compared, not the descriptor, so all overloads with that name
                // are emptied. A plain RETURN is valid only if they are void.
                if ("checkBiomeIds".equals(m.name)) {
                    // Strip the method body and return immediately.
                    m.instructions.clear();
                    m.instructions.add(new InsnNode(Opcodes.RETURN));
                    // The exception table has to be cleared along with the instructions, because
                    // its entries point at labels that no longer exist in the body.
                    m.tryCatchBlocks.clear();
                    modified = true;
                    System.out.println("[IDFix] Patched AbyssalCraft.checkBiomeIds (neutralized)");
                }
            }
            if (!modified) return basicClass;
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            cn.accept(cw);
            return cw.toByteArray();
        } catch (Throwable t) {
            t.printStackTrace();
            return basicClass;
        }
    }

    /**
     * Scan the class for throw statements that instantiate ID-conflict exceptions.
     * Transform throws into pops, preserving remaining logic.
     */
    private byte[] tryPatchConflictChecks(byte[] basicClass, String className) {
        // Each method is handled on its own. The whole class is rewritten if at least one method
        // had a throw neutralized. Any failure during the scan leaves the class as it was.
        try {
            ClassNode cn = new ClassNode();
            new ClassReader(basicClass).accept(cn, 0);
            boolean modified = false;
            for (MethodNode m : cn.methods) {
                if (m.desc == null) continue;
                // The detection and the rewrite are separate steps. The rewrite runs only on
                // methods that passed every test in containsConflictThrow.
                if (!containsConflictThrow(m)) continue;
                if (neutralizeConflictThrow(m)) {
                    modified = true;
                    System.out.println("[IDFix] Neutralized ID-conflict guard in "
                            + className + "." + m.name + m.desc);
                }
            }
            if (!modified) return basicClass;
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            cn.accept(cw);
            return cw.toByteArray();
        } catch (Throwable t) {
            return basicClass;
        }
    }

    /** Whitelist of exception types used by ID-conflict guards in the wild. */
    private boolean isSuspiciousExceptionType(String desc) {
        // desc is the internal name from a NEW instruction. The four JDK types are matched
        // exactly, and other types are matched by substring, so names such as
        // "com/x/IdConflictException" or "DuplicateEntryError" also qualify.
        if (desc == null) return false;
        if (desc.equals("java/lang/RuntimeException")
                || desc.equals("java/lang/IllegalStateException")
                || desc.equals("java/lang/IllegalArgumentException")
                || desc.equals("java/lang/Error")) {
            return true;
        }
        // User-defined exceptions named like ID conflict guards.
        String lower = desc.toLowerCase();
        // The whole internal name is lowered, so a package segment containing "duplicate" or
        // "conflict" also makes every type in that package count.
        return lower.contains("conflict") || lower.contains("duplicate");
    }

    /**
     * A method is treated as a conflict guard only when four signals all appear somewhere in its
     * body: a NEW of a qualifying exception type, a string constant naming an ID kind, a string
     * constant with conflict wording, and a reference to a tracked ID class. The signals do not
     * have to come from the same statement.
     */
    private boolean containsConflictThrow(MethodNode m) {
        boolean hasSuspiciousException = false;
        boolean hasIdWord = false;
        boolean hasConflictWord = false;

        for (AbstractInsnNode insn : m.instructions.toArray()) {
            if (insn.getOpcode() == Opcodes.NEW && insn instanceof TypeInsnNode) {
                if (isSuspiciousExceptionType(((TypeInsnNode) insn).desc)) {
                    hasSuspiciousException = true;
                }
            }
            if (insn instanceof LdcInsnNode) {
                Object cst = ((LdcInsnNode) insn).cst;
                if (cst instanceof String) {
                    String s = ((String) cst).toLowerCase();
                    // These are plain substring tests on the lowered constant, so "id" is also
                    // found inside words such as "invalid" or "provided".
                    if (s.contains("biome") || s.contains("entity") ||
                        s.contains("dimension") || s.contains("enchant") ||
                        s.contains("id")) {
                        hasIdWord = true;
                    }
                    // String-level evidence of a conflict guard.
                    if (s.contains("conflict") || s.contains("duplicate") ||
                        s.contains("already") || s.contains("overridden") ||
                        s.contains("override") || s.contains("registered") ||
                        s.contains("clash") || s.contains("collision") ||
                        s.contains("taken") || s.contains("in use") ||
                        s.contains("used by") || s.contains("being used") ||
                        s.contains("choose a different") ||
                        s.contains("choose another")) {
                        hasConflictWord = true;
                    }
                }
            }
        }

        // Example: a method that does new IllegalArgumentException, loads "Biome ID 40 is already
        // registered" and reads a BiomeGenBase field passes all four tests and is rewritten. The
        // same method without the field access is left alone.
        if (!hasSuspiciousException || !hasIdWord || !hasConflictWord) return false;
        // Require a method-level tracked ID API signal before we rewrite anything.
        return referencesTrackedIdApi(m);
    }

    /**
     * Returns true if there's any real bytecode (opcode >= 0) strictly after
     * the given index.
     */
    private boolean hasReachableCodeAfter(AbstractInsnNode[] insns, int idx) {
        // Labels, line-number and frame nodes report opcode -1, so only real instructions count as
        // code after the throw.
        for (int k = idx + 1; k < insns.length; k++) {
            if (insns[k].getOpcode() >= 0) return true;
        }
        return false;
    }

    /**
     * Neutralize each throw by converting it to a pop (dropping the exception object).
     * If no real code follows the throw, a default return is added after it.
     * Returns true if any change was made.
     */
    private boolean neutralizeConflictThrow(MethodNode m) {
        // The array is a snapshot taken before any edit. Indices into it keep pointing at the
        // original nodes while POPs and returns are added to the live list.
        AbstractInsnNode[] insns = m.instructions.toArray();
        boolean found = false;
        Type returnType = Type.getReturnType(m.desc);

        for (int i = 0; i < insns.length; i++) {
            AbstractInsnNode insn = insns[i];
            if (insn.getOpcode() != Opcodes.NEW || !(insn instanceof TypeInsnNode)) continue;
            if (!isSuspiciousExceptionType(((TypeInsnNode) insn).desc)) continue;

            int throwIdx = -1;
            // The search starts at the NEW itself and takes the first ATHROW after it. That is the
            // throw of the newly built exception as long as no other throw lies between them.
            for (int j = i; j < insns.length; j++) {
                if (insns[j].getOpcode() == Opcodes.ATHROW) {
                    throwIdx = j;
                    break;
                }
            }
            // A NEW with no ATHROW after it in the method is left untouched.
            if (throwIdx == -1) continue;

            // Just before the ATHROW, the exception reference sits on top of the stack. Replacing
            // the throw with a POP discards it, and execution falls through to whatever follows.
            AbstractInsnNode throwInsn = insns[throwIdx];
            // Drop the exception object so the stack is balanced.
            m.instructions.insertBefore(throwInsn, new InsnNode(Opcodes.POP));

            // Example: in a void method that ends with throw new RuntimeException(msg), the
            // sequence NEW, DUP, LDC, INVOKESPECIAL, ATHROW becomes NEW, DUP, LDC, INVOKESPECIAL,
            // POP, RETURN. Without the added return, control would run off the end of the method.
            if (!hasReachableCodeAfter(insns, throwIdx)) {
                // No real code follows; end the method explicitly.
                m.instructions.insert(throwInsn, buildDefaultReturn(returnType));
            }

            // The throw is removed only after the return has been inserted, because that insertion
            // uses the throw node as its anchor.
            m.instructions.remove(throwInsn);
            found = true;
            i = throwIdx; // exceptions built for this throw (e.g. its cause) are done with it
        }
        return found;
    }

    /**
     * Builds the shortest valid return for the method's return type, so that code which used to
     * end in a throw can end normally.
     */
    private InsnList buildDefaultReturn(Type returnType) {
        InsnList list = new InsnList();
        // Types stored as int on the JVM (boolean, char, byte, short, int) share ICONST_0 and
        // IRETURN, so a boolean method returns false.
        switch (returnType.getSort()) {
            case Type.VOID:
                list.add(new InsnNode(Opcodes.RETURN));
                break;
            case Type.BOOLEAN:
            case Type.CHAR:
            case Type.BYTE:
            case Type.SHORT:
            case Type.INT:
                list.add(new InsnNode(Opcodes.ICONST_0));
                list.add(new InsnNode(Opcodes.IRETURN));
                break;
            case Type.FLOAT:
                list.add(new InsnNode(Opcodes.FCONST_0));
                list.add(new InsnNode(Opcodes.FRETURN));
                break;
            case Type.LONG:
                list.add(new InsnNode(Opcodes.LCONST_0));
                list.add(new InsnNode(Opcodes.LRETURN));
                break;
            case Type.DOUBLE:
                list.add(new InsnNode(Opcodes.DCONST_0));
                list.add(new InsnNode(Opcodes.DRETURN));
                break;
            // The remaining sorts are objects and arrays, and both return null.
            default:
                list.add(new InsnNode(Opcodes.ACONST_NULL));
                list.add(new InsnNode(Opcodes.ARETURN));
                break;
        }
        return list;
    }

    /**
     * Find the real dimension-ID map in DimensionManager.
     *
     * Preference order:
     *   1. A static field literally named "dimensions".
     *   2. A static field whose generic signature mentions Integer.
     *   3. Any static java.util field (last-ditch fallback).
     */
    private FieldNode findStaticMapField(ClassNode cn) {
        // All three candidates are collected in one pass over the fields. A field named exactly
        // "dimensions" wins even if it comes later in the class, while the other two keep the
        // first field that qualified.
        FieldNode match = null;
        FieldNode intKeyed = null;
        FieldNode anyMap = null;
        for (FieldNode f : cn.fields) {
            if ((f.access & Opcodes.ACC_STATIC) == 0) continue;
            if (f.desc == null || !f.desc.startsWith("Ljava/util/")) continue;
            // Only static fields whose declared type lies in java.util reach this point. Example:
            // a static Hashtable<Integer, Integer> named "dimensions" is chosen over an earlier
            // static Map<Integer, Object>.
            if ("dimensions".equals(f.name)) match = f;
            if (intKeyed == null && f.signature != null
                    && f.signature.contains("Ljava/lang/Integer;")) intKeyed = f;
            if (anyMap == null) anyMap = f;
        }
        if (match != null) return match;
        if (intKeyed != null) return intKeyed;
        return anyMap;
    }

    /**
     * Patches registration, free-ID lookup and the per-dimension accessors of the class. Every
     * patched method reads or writes the map field found here through the hooks.
     */
    private byte[] transformDimensionManager(byte[] basicClass) {
        try {
            ClassNode cn = new ClassNode();
            new ClassReader(basicClass).accept(cn, 0);

            FieldNode dimensionsField = findStaticMapField(cn);

            if (dimensionsField == null) {
                System.out.println("[IDFix] WARNING: Could not find DimensionManager dimensions map.");
                return basicClass;
            }

            boolean modified = false;
            for (MethodNode m : cn.methods) {
                // Every method matched below is static, so its first int parameter is local 0 and
                // no this reference has to be skipped.
                if ((m.access & Opcodes.ACC_STATIC) == 0) continue;

                if ("registerDimension".equals(m.name) && "(II)V".equals(m.desc)) {
                    // maxLocals before patching is the first unused local slot. Storing the
                    // original ID there keeps it available after slot 0 is overwritten, and
                    // COMPUTE_MAXS will grow maxLocals to cover it.
                    int scratch = m.maxLocals;
                    InsnList inject = new InsnList();
                    LabelNode loop = new LabelNode();
                    LabelNode ok = new LabelNode();
                    LabelNode skip = new LabelNode();

                    // Example: registerDimension(7, type). If shouldRemapDimensionId(7) returns
                    // false, execution jumps to skip and the original body runs with 7. Otherwise
                    // 7 is saved in scratch and slot 0 becomes getMappedDimensionID(7).
                    inject.add(new VarInsnNode(Opcodes.ILOAD, 0));
                    inject.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "shouldRemapDimensionId", "(I)Z", false));
                    inject.add(new JumpInsnNode(Opcodes.IFEQ, skip));

                    inject.add(new VarInsnNode(Opcodes.ILOAD, 0));
                    inject.add(new VarInsnNode(Opcodes.ISTORE, scratch));
                    inject.add(new VarInsnNode(Opcodes.ILOAD, scratch));
                    inject.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "getMappedDimensionID", "(I)I", false));
                    inject.add(new VarInsnNode(Opcodes.ISTORE, 0));

                    // Loop: while mapContainsIntKey(map, id) is true, id becomes
                    // nextDimensionID(original, id). The loop ends only when the hook reports the
                    // key as absent from the map field, so it relies on nextDimensionID eventually
                    // returning an unused key.
                    inject.add(loop);
                    inject.add(new FieldInsnNode(Opcodes.GETSTATIC, cn.name, dimensionsField.name, dimensionsField.desc));
                    inject.add(new VarInsnNode(Opcodes.ILOAD, 0));
                    inject.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "mapContainsIntKey", "(Ljava/lang/Object;I)Z", false));
                    inject.add(new JumpInsnNode(Opcodes.IFEQ, ok));

                    inject.add(new VarInsnNode(Opcodes.ILOAD, scratch));
                    inject.add(new VarInsnNode(Opcodes.ILOAD, 0));
                    inject.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "nextDimensionID", "(II)I", false));
                    inject.add(new VarInsnNode(Opcodes.ISTORE, 0));
                    inject.add(new JumpInsnNode(Opcodes.GOTO, loop));

                    // Once a free ID is found, recordDimensionAlias(original, final) is called,
                    // and the original body goes on to register under that final ID.
                    inject.add(ok);
                    inject.add(new VarInsnNode(Opcodes.ILOAD, scratch));
                    inject.add(new VarInsnNode(Opcodes.ILOAD, 0));
                    inject.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "recordDimensionAlias", "(II)V", false));

                    inject.add(skip);
                    m.instructions.insert(inject);

                    modified = true;
                    System.out.println("[IDFix] Patched DimensionManager.registerDimension(II)V");
                } else if ("getNextFreeDimId".equals(m.name) && "()I".equals(m.desc)) {
                    // The call and IRETURN are placed before the original body, so the method
                    // always returns findFreeDimensionID(). The old instructions stay in the
                    // method but are never reached.
                    InsnList inject = new InsnList();
                    inject.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "findFreeDimensionID", "()I", false));
                    inject.add(new InsnNode(Opcodes.IRETURN));
                    m.instructions.insert(inject);
                    modified = true;
                    System.out.println("[IDFix] Patched DimensionManager.getNextFreeDimId()I");
                } else if (m.desc != null && m.desc.startsWith("(I")
                        && ("initDimension".equals(m.name) || "unregisterDimension".equals(m.name)
                            || "isDimensionRegistered".equals(m.name) || "shouldLoadSpawn".equals(m.name)
                            || "getProviderType".equals(m.name) || "getWorld".equals(m.name)
                            || "createProviderFor".equals(m.name))) {
                    // For each of these lookup methods, the int dimension in slot 0 is replaced
                    // with remapDimension's result before the original body uses it.
                    injectRemapDimStatic(m, 0);
                    modified = true;
                    System.out.println("[IDFix] Patched DimensionManager." + m.name + m.desc);
                } else if ("setWorld".equals(m.name) && "(ILnet/minecraft/world/WorldServer;)V".equals(m.desc)) {
                    // setWorld takes its dimension in slot 0 and the world in slot 1. Only the
                    // dimension is remapped.
                    injectRemapDimStatic(m, 0);
                    modified = true;
                    System.out.println("[IDFix] Patched DimensionManager.setWorld" + m.desc);
                }
            }

            if (!modified) return basicClass;

            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            cn.accept(cw);
            return cw.toByteArray();
        } catch (Throwable t) {
            t.printStackTrace();
            return basicClass;
        }
    }

    /**
     * Builds the bytecode that remaps an entity ID parameter through IDFixHooks
     * while the ID is occupied. Used by EntityList and EntityRegistry
     * registration methods.
     *
     * @param idSlot    local-var slot index holding the int entity ID
     * @param scratchSlot local-var slot that can be reused as scratch space
     */
    private InsnList buildEntityRemapInsnList(int idSlot, int scratchSlot) {
        // Follows the same pattern as the registerDimension patch, but asks isEntityIdOccupied
        // instead of checking a map field. The caller must pass a slot that is not used by the
        // method's parameters or locals.
        InsnList inject = new InsnList();
        LabelNode loop = new LabelNode();
        LabelNode ok = new LabelNode();
        LabelNode skip = new LabelNode();

        // if (!IDFixHooks.shouldRemapEntityId(id)) goto skip;
        inject.add(new VarInsnNode(Opcodes.ILOAD, idSlot));
        inject.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "shouldRemapEntityId", "(I)Z", false));
        inject.add(new JumpInsnNode(Opcodes.IFEQ, skip));

        // scratchSlot = id
        inject.add(new VarInsnNode(Opcodes.ILOAD, idSlot));
        inject.add(new VarInsnNode(Opcodes.ISTORE, scratchSlot));
        // id = IDFixHooks.getMappedEntityID(id)
        inject.add(new VarInsnNode(Opcodes.ILOAD, idSlot));
        inject.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "getMappedEntityID", "(I)I", false));
        inject.add(new VarInsnNode(Opcodes.ISTORE, idSlot));

        // loop:
        inject.add(loop);
        // Loop: while the current ID is occupied, it becomes nextEntityID(original, current). The
        // loop ends only when the occupancy hook returns false.
        inject.add(new VarInsnNode(Opcodes.ILOAD, idSlot));
        inject.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "isEntityIdOccupied", "(I)Z", false));
        inject.add(new JumpInsnNode(Opcodes.IFEQ, ok));
        inject.add(new VarInsnNode(Opcodes.ILOAD, scratchSlot));
        inject.add(new VarInsnNode(Opcodes.ILOAD, idSlot));
        inject.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "nextEntityID", "(II)I", false));
        inject.add(new VarInsnNode(Opcodes.ISTORE, idSlot));
        inject.add(new JumpInsnNode(Opcodes.GOTO, loop));
        // ok:
        inject.add(ok);
        // Only IDs that actually go through the remap reach recordEntityAlias. IDs that skip the
        // remap are not recorded.
        inject.add(new VarInsnNode(Opcodes.ILOAD, scratchSlot));
        inject.add(new VarInsnNode(Opcodes.ILOAD, idSlot));
        inject.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "recordEntityAlias", "(II)V", false));
        // skip:
        inject.add(skip);
        return inject;
    }

    /**
     * Registration through addMapping goes through the probing remap, while the three lookup
     * methods only have their slot-0 int passed through remapEntityID. The lookup methods are
     * assumed to be static, with the ID as their first parameter.
     */
    private byte[] transformEntityList(byte[] basicClass) {
        try {
            ClassNode cn = new ClassNode();
            new ClassReader(basicClass).accept(cn, 0);

            boolean modified = false;
            for (MethodNode m : cn.methods) {
                // addMapping with either of its two signatures.
                if ("addMapping".equals(m.name) && ("(Ljava/lang/Class;Ljava/lang/String;I)V".equals(m.desc)
                        || "(Ljava/lang/Class;Ljava/lang/String;III)V".equals(m.desc))) {
                    // The id is the third parameter: slot 3 on an instance method, slot 2 on a static one.
                    int idSlot = (m.access & Opcodes.ACC_STATIC) != 0 ? 2 : 3;
                    // For the five-argument addMapping overload, the two extra ints come after the
                    // ID, so the ID slot is the same as in the three-argument form.
                    m.instructions.insert(buildEntityRemapInsnList(idSlot, m.maxLocals));
                    modified = true;
                    System.out.println("[IDFix] Patched EntityList.addMapping" + m.desc);
                } else if ("createEntityByID".equals(m.name) && "(ILnet/minecraft/world/World;)Lnet/minecraft/entity/Entity;".equals(m.desc)) {
                    injectRemapEntity(m, 0);
                    modified = true;
                } else if ("getClassFromID".equals(m.name) && "(I)Ljava/lang/Class;".equals(m.desc)) {
                    injectRemapEntity(m, 0);
                    modified = true;
                } else if ("getStringFromID".equals(m.name) && "(I)Ljava/lang/String;".equals(m.desc)) {
                    injectRemapEntity(m, 0);
                    modified = true;
                }
            }

            if (!modified) return basicClass;

            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            cn.accept(cw);
            return cw.toByteArray();
        } catch (Throwable t) {
            t.printStackTrace();
            return basicClass;
        }
    }

    /**
     * Replaces unique-ID allocation with a hook call and runs every registerGlobalEntityID
     * overload that starts with (Class, String, int) through the same probing remap used by
     * EntityList.
     */
    private byte[] transformEntityRegistry(byte[] basicClass) {
        try {
            ClassNode cn = new ClassNode();
            new ClassReader(basicClass).accept(cn, 0);
            boolean modified = false;
            for (MethodNode m : cn.methods) {
                if ("findGlobalUniqueEntityId".equals(m.name) && "()I".equals(m.desc)) {
                    // Delegate the whole thing: return IDFixHooks.findFreeEntityID()
                    InsnList inject = new InsnList();
                    // Because this sits before the original body, findFreeEntityID() always
                    // supplies the result and the old allocation code is never reached.
                    inject.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "findFreeEntityID", "()I", false));
                    inject.add(new InsnNode(Opcodes.IRETURN));
                    m.instructions.insert(inject);
                    modified = true;
                    System.out.println("[IDFix] Patched EntityRegistry.findGlobalUniqueEntityId");
                } else if ("registerGlobalEntityID".equals(m.name) && m.desc != null
                        && m.desc.startsWith("(Ljava/lang/Class;Ljava/lang/String;I")) {
                    // The id is the third parameter: slot 3 on an instance method, slot 2 on a static one.
                    int idSlot = (m.access & Opcodes.ACC_STATIC) != 0 ? 2 : 3;
                    // m.maxLocals serves as the scratch slot because it is the first slot the
                    // original method does not use.
                    m.instructions.insert(buildEntityRemapInsnList(idSlot, m.maxLocals));
                    modified = true;
                    System.out.println("[IDFix] Patched EntityRegistry.registerGlobalEntityID" + m.desc);
                }
            }
            if (!modified) return basicClass;
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            cn.accept(cw);
            return cw.toByteArray();
        } catch (Throwable t) {
            t.printStackTrace();
            return basicClass;
        }
    }

    /**
     * Matches every method with descriptor (int) -> WorldServer, whatever its name, so all such
     * dimension-to-world lookups on the class receive the remapped ID.
     */
    private byte[] transformMinecraftServer(byte[] basicClass) {
        try {
            ClassNode cn = new ClassNode();
            new ClassReader(basicClass).accept(cn, 0);
            boolean modified = false;
            for (MethodNode m : cn.methods) {
                if ("(I)Lnet/minecraft/world/WorldServer;".equals(m.desc)) {
                    // The int is the only parameter, so it is in slot 1 when a this reference
                    // occupies slot 0, and in slot 0 otherwise.
                    int dimVar = (m.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
                    injectRemapDim(m, dimVar);
                    modified = true;
                    System.out.println("[IDFix] Patched MinecraftServer." + m.name + m.desc);
                }
            }
            if (!modified) return basicClass;
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            cn.accept(cw);
            return cw.toByteArray();
        } catch (Throwable t) {
            t.printStackTrace();
            return basicClass;
        }
    }

    private byte[] transformServerConfigurationManager(byte[] basicClass) {
        try {
            ClassNode cn = new ClassNode();
            new ClassReader(basicClass).accept(cn, 0);
            boolean modified = false;
            for (MethodNode m : cn.methods) {
                if ("(Lnet/minecraft/entity/player/EntityPlayerMP;ILnet/minecraft/world/Teleporter;)V".equals(m.desc)) {
                    // Slot 2 holds the int for an instance method: this is in slot 0 and the
                    // player in slot 1. Every method with this exact descriptor is patched,
                    // whatever its name.
                    injectRemapDim(m, 2);
                    modified = true;
                    System.out.println("[IDFix] Patched ServerConfigurationManager." + m.name + m.desc);
                }
            }
            if (!modified) return basicClass;
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            cn.accept(cw);
            return cw.toByteArray();
        } catch (Throwable t) {
            t.printStackTrace();
            return basicClass;
        }
    }

    private byte[] transformEntityPlayerMP(byte[] basicClass) {
        try {
            ClassNode cn = new ClassNode();
            new ClassReader(basicClass).accept(cn, 0);
            boolean modified = false;
            for (MethodNode m : cn.methods) {
                // Both names are accepted, so the patch applies to the method under either of its
                // two names.
                if ("(I)V".equals(m.desc) && ("travelToDimension".equals(m.name) || "func_71027_c".equals(m.name))) {
                    // Slot 1 holds the int, with this in slot 0.
                    injectRemapDim(m, 1);
                    modified = true;
                    System.out.println("[IDFix] Patched EntityPlayerMP." + m.name + m.desc);
                }
            }
            if (!modified) return basicClass;
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            cn.accept(cw);
            return cw.toByteArray();
        } catch (Throwable t) {
            t.printStackTrace();
            return basicClass;
        }
    }

    /** Inject "idx = IDFixHooks.remapDimension(idx)" into a static method. */
    private void injectRemapDimStatic(MethodNode m, int idx) {
        // Loads the int in the given slot, passes it to remapDimension and stores the result back
        // in the same slot. The code is placed before the first instruction, so the method body
        // only ever sees the remapped value.
        InsnList inject = new InsnList();
        inject.add(new VarInsnNode(Opcodes.ILOAD, idx));
        inject.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "remapDimension", "(I)I", false));
        inject.add(new VarInsnNode(Opcodes.ISTORE, idx));
        m.instructions.insert(inject);
    }

    /**
     * Emits exactly the same instructions as injectRemapDimStatic. The caller supplies the slot,
     * and that slot already accounts for whether a this reference is present.
     */
    private void injectRemapDim(MethodNode m, int idx) {
        InsnList inject = new InsnList();
        inject.add(new VarInsnNode(Opcodes.ILOAD, idx));
        inject.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "remapDimension", "(I)I", false));
        inject.add(new VarInsnNode(Opcodes.ISTORE, idx));
        m.instructions.insert(inject);
    }

    /**
     * Same pattern with remapEntityID. It is used for entity lookups that take only the ID and do
     * no probing for a free ID.
     */
    private void injectRemapEntity(MethodNode m, int idx) {
        InsnList inject = new InsnList();
        inject.add(new VarInsnNode(Opcodes.ILOAD, idx));
        inject.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "remapEntityID", "(I)I", false));
        inject.add(new VarInsnNode(Opcodes.ISTORE, idx));
        m.instructions.insert(inject);
    }
}
