/*
 * Rewrites certain game and loader classes as they load so that biome, dimension and entity IDs
 * pass through static methods of IDFixHooks before the original method bodies run. transform
 * dispatches on the class name to one patcher per known class. Any other class outside the
 * excluded package prefixes is parsed twice: once for biome-subclass constructors, and once for
 * void methods that throw a RuntimeException near a biome-conflict message. Each patcher parses
 * the bytes into an ASM tree, prepends instructions with insert, and writes a new class only if
 * something changed. Otherwise, or when anything throws, it returns the input bytes unchanged.
 */
package com.galnotra.idfix.core;

import static org.objectweb.asm.Opcodes.*;

import java.util.logging.Logger;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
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

// Bytecode-level runtime patches that remap biome, dimension and entity IDs.
public class IDFixClassTransformer implements IClassTransformer {

    private static final Logger LOG = Logger.getLogger(IDFixClassTransformer.class.getName());
    /**
     * Slash-separated internal name of the hook class that every injected INVOKESTATIC targets.
     * Each injected descriptor must match a static method there, or the call fails with
     * NoSuchMethodError when it first runs.
     */
    private static final String HOOKS = "com/galnotra/idfix/core/IDFixHooks";

    /**
     * Classes that must NEVER be scanned for Biome subclasses.
     */
    private static boolean isSafeToScan(String tn) {
        // Returns true only for a non-null dotted name outside every listed prefix. Game, loader,
        // mixin, bytecode, JDK, common library and several mod packages therefore never reach the
        // generic biome scanners. For example, "foo.bar.SomeBiome" passes and
        // "net.minecraft.world.biome.X" does not.
        if (tn == null) return false;
        if (tn.startsWith("net.minecraft.")) return false;
        if (tn.startsWith("net.minecraftforge.")) return false;
        if (tn.startsWith("cpw.mods.fml.")) return false;
        if (tn.startsWith("com.galnotra.idfix.")) return false;
        if (tn.startsWith("org.spongepowered.")) return false;
        if (tn.startsWith("com.llamalad7.")) return false;
        if (tn.startsWith("io.github.legacymoddingmc.")) return false;
        if (tn.startsWith("org.objectweb.asm.")) return false;
        if (tn.startsWith("java.")) return false;
        if (tn.startsWith("javax.")) return false;
        if (tn.startsWith("sun.")) return false;
        if (tn.startsWith("com.google.")) return false;
        if (tn.startsWith("org.apache.")) return false;
        if (tn.startsWith("com.gtnewhorizons.")) return false;
        if (tn.startsWith("com.gtnewhorizon.")) return false;
        if (tn.startsWith("com.mitchej123.")) return false;
        if (tn.startsWith("micdoodle8.")) return false;
        if (tn.startsWith("galaxyspace.core.")) return false;
        if (tn.startsWith("codechicken.")) return false;
        if (tn.startsWith("thaumcraft.codechicken.")) return false;
        if (tn.startsWith("ic2.")) return false;
        if (tn.startsWith("cofh.")) return false;
        return true;
    }

    /**
     * Called for every class the loader defines. Exact-name matches are tried first and each
     * returns directly, so a class handled by name is never also run through the generic biome
     * scanners.
     */
    @Override
    public byte[] transform(String name, String transformedName, byte[] basicClass) {
        // There is nothing to parse without bytes, so null is handed back as received.
        if (basicClass == null) return null;
        // Matching uses transformedName, falling back to name when it is null. Every comparison
        // here and in isSafeToScan expects dotted names.
        String tn = transformedName != null ? transformedName : name;

        if ("net.minecraftforge.common.DimensionManager".equals(tn))
            return transformDimensionManager(basicClass);
        if ("net.minecraft.entity.EntityList".equals(tn))
            return transformEntityList(basicClass);
        if ("cpw.mods.fml.common.registry.EntityRegistry".equals(tn))
            return transformEntityRegistry(basicClass);
        
        // BiomeGenBase itself is left unpatched
        if ("net.minecraft.world.biome.BiomeGenBase".equals(tn))
            return basicClass;

        // AbyssalCraft Neutralization
        if ("com.shinoow.abyssalcraft.AbyssalCraft".equals(tn))
            return transformAbyssalCraft(basicClass);

        // Dimension remapping
        if ("net.minecraft.server.MinecraftServer".equals(tn))
            return transformMinecraftServer(basicClass);
        if ("net.minecraft.server.management.ServerConfigurationManager".equals(tn))
            return transformServerConfigurationManager(basicClass);
        if ("net.minecraft.entity.player.EntityPlayerMP".equals(tn))
            return transformEntityPlayerMP(basicClass);

        // Universal Biome Constructor & Conflict patches
        if (isSafeToScan(tn)) {
            // The constructor patch runs first and its output feeds the conflict-check patch, so
            // one class can receive both. Each step returns its input unchanged when it changes
            // nothing.
            byte[] patched = tryPatchModBiomeConstructors(basicClass, tn);
            patched = tryPatchBiomeConflictCheck(patched, tn);
            return patched;
        }
        return basicClass;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Mod biome constructors: normalize the biome ID
    // ═══════════════════════════════════════════════════════════════════════
    private byte[] tryPatchModBiomeConstructors(byte[] basicClass, String className) {
        try {
            ClassNode cn = new ClassNode();
            new ClassReader(basicClass).accept(cn, 0);
            // Only a class with no superclass at all, such as java.lang.Object, reaches this
            // return.
            if (cn.superName == null) return basicClass;
            
            // If it extends a Biome, it's a Biome.
            if (!cn.superName.contains("BiomeGen") && !cn.superName.contains("biome/Biome"))
                return basicClass;

            boolean modified = false;
            for (MethodNode m : cn.methods) {
                // Only constructors whose first declared parameter is an int qualify, and that int
                // sits in slot 1 because slot 0 holds this. For example, (ILjava/lang/String;)V
                // matches and (Ljava/lang/String;I)V does not. Only the direct superclass name was
                // checked above, so a deeper subclass whose parent name lacks those substrings is
                // left alone.
                if (!"<init>".equals(m.name) || m.desc == null || !m.desc.startsWith("(I")) continue;
                
                InsnList inject = new InsnList();
                inject.add(new VarInsnNode(ILOAD, 1)); // biomeID
                inject.add(new LdcInsnNode(className)); // className
                inject.add(new MethodInsnNode(INVOKESTATIC, HOOKS, "normalizeBiomeID", "(ILjava/lang/String;)I", false));
                inject.add(new VarInsnNode(ISTORE, 1)); // Overwrite parameter
                
                // insert puts the block before everything, including the super call, so the
                // superclass constructor already receives the normalized ID. Writing slot 1 before
                // the super call is allowed because it is not the uninitialized this.
                m.instructions.insert(inject);
                modified = true;
                System.out.println("[IDFix] Patched mod biome constructor in " + className + " " + m.desc);
            }

            if (!modified) return basicClass;
            // COMPUTE_MAXS recomputes max stack and max locals, which the injected calls and extra
            // local slots can raise.
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            cn.accept(cw);
            return cw.toByteArray();
        } catch (Throwable t) {
            // Any failure, including a malformed class, leaves the class as loaded. Unlike the
            // named-class patchers, this path prints no stack trace.
            return basicClass;
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // AbyssalCraft: neutralize checkBiomeIds
    // ═══════════════════════════════════════════════════════════════════════
    private byte[] transformAbyssalCraft(byte[] basicClass) {
        try {
            ClassNode cn = new ClassNode();
            new ClassReader(basicClass).accept(cn, 0);
            boolean modified = false;
            for (MethodNode m : cn.methods) {
                // Matches by name alone, so every overload named checkBiomeIds is emptied,
                // whatever its parameters.
                if ("checkBiomeIds".equals(m.name)) {
                    m.instructions.clear();
                    m.instructions.add(new InsnNode(RETURN));
                    // The try/catch entries point at labels that were in the cleared list, so they
                    // must be dropped as well. A bare RETURN carries no value and fits only a void
                    // descriptor.
                    m.tryCatchBlocks.clear();
                    modified = true;
                    System.out.println("[IDFix] Patched AbyssalCraft.checkBiomeIds (neutralized)");
                }
            }
            if (!modified) return basicClass;
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            cn.accept(cw);
            return cw.toByteArray();
        } catch (Throwable t) { t.printStackTrace(); return basicClass; }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Biome conflict check bypass
    // ═══════════════════════════════════════════════════════════════════════
    private byte[] tryPatchBiomeConflictCheck(byte[] basicClass, String className) {
        try {
            ClassNode cn = new ClassNode();
            new ClassReader(basicClass).accept(cn, 0);
            boolean modified = false;
            for (MethodNode m : cn.methods) {
                // Only void methods are considered because the throw is replaced by a valueless
                // RETURN, which would not verify in a method that must return something.
                if (!m.desc.endsWith(")V")) continue;
                // The && short-circuits, so the rewrite runs only on methods that contain both the
                // exception type and a matching message.
                if (containsBiomeConflictThrow(m) && neutralizeBiomeConflictThrow(m)) {
                    modified = true;
                    System.out.println("[IDFix] Patched biome conflict check in " + className + "." + m.name);
                }
            }
            if (!modified) return basicClass;
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            cn.accept(cw);
            return cw.toByteArray();
        } catch (Throwable t) { return basicClass; }
    }

    /**
     * Checks the whole method, not one throw site. It is true when a type instruction naming
     * exactly RuntimeException appears anywhere and, anywhere, a string constant that lowercased
     * contains "biome" plus one of the keywords. For example, "Biome ID 40 is already registered"
     * sets hasBiomeMsg, while a NEW of IllegalArgumentException never sets hasRTE.
     */
    private boolean containsBiomeConflictThrow(MethodNode m) {
        boolean hasRTE = false, hasBiomeMsg = false;
        for (AbstractInsnNode insn : m.instructions.toArray()) {
            if (insn instanceof TypeInsnNode && "java/lang/RuntimeException".equals(((TypeInsnNode) insn).desc))
                hasRTE = true;
            if (insn instanceof LdcInsnNode) {
                Object cst = ((LdcInsnNode) insn).cst;
                if (cst instanceof String) {
                    String s = ((String) cst).toLowerCase();
                    if (s.contains("biome") && (s.contains("overridden") || s.contains("override") || s.contains("conflict") || s.contains("registered")))
                        hasBiomeMsg = true;
                }
            }
        }
        return hasRTE && hasBiomeMsg;
    }

    // Replaces each "new RuntimeException ... athrow" sequence with a plain return.
    private boolean neutralizeBiomeConflictThrow(MethodNode m) {
        // The nodes are copied to an array first so indexes stay stable while nodes are removed
        // from the live list.
        AbstractInsnNode[] insns = m.instructions.toArray();
        boolean found = false;
        for (int i = 0; i < insns.length; i++) {
            if (insns[i] instanceof TypeInsnNode && "java/lang/RuntimeException".equals(((TypeInsnNode) insns[i]).desc)) {
                int throwIdx = -1;
                // Takes the first ATHROW at or after the NEW. Everything in between, such as the
                // DUP, the message constant and the constructor call, falls inside the removed
                // span.
                for (int j = i; j < insns.length; j++) {
                    if (insns[j].getOpcode() == ATHROW) { throwIdx = j; break; }
                }
                // A NEW with no later ATHROW is left untouched and does not count as found.
                if (throwIdx != -1) {
                    // RETURN goes before the NEW, so control leaves the method where the exception
                    // would have been built.
                    m.instructions.insertBefore(insns[i], new InsnNode(RETURN));
                    // Labels, line numbers and frames report opcode -1 and are kept, because
                    // jumps, try/catch ranges and local-variable ranges may still refer to them.
                    for (int j = i; j <= throwIdx; j++) if (insns[j].getOpcode() != -1) m.instructions.remove(insns[j]);
                    found = true;
                    i = throwIdx; // exceptions built for this throw (e.g. its cause) went with it
                }
            }
        }
        return found;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Helpers
    // ══════════════════════════════════════════════════════════════════════════

    private FieldNode findStaticMapField(ClassNode cn) {
        // Prefers a field literally named dimensions. Otherwise it takes the first static field,
        // in declaration order, whose type lies under java.util. The injected code casts that
        // field to Map, so the fallback must actually hold a Map at run time.
        for (FieldNode f : cn.fields) if ("dimensions".equals(f.name)) return f;
        for (FieldNode f : cn.fields) {
            if ((f.access & ACC_STATIC) != 0 && f.desc != null && f.desc.startsWith("Ljava/util/")) return f;
        }
        return null;
    }

    private byte[] transformDimensionManager(byte[] basicClass) {
        try {
            ClassNode cn = new ClassNode();
            new ClassReader(basicClass).accept(cn, 0);
            FieldNode dimensionsField = findStaticMapField(cn);
            // Without the map the registerDimension loop cannot be built, so the whole class is
            // left unpatched, including the simpler remaps below.
            if (dimensionsField == null) { System.out.println("[IDFix] WARNING: Could not find DimensionManager dimensions map."); return basicClass; }
            boolean modified = false;
            for (MethodNode m : cn.methods) {
                // Only static methods are patched, so slot 0 is the first argument rather than
                // this.
                if ((m.access & ACC_STATIC) == 0) continue;
                // For (II)V static, the parameters occupy slots 0 and 1, leaving slot 2 free to
                // keep the original ID.
                if ("registerDimension".equals(m.name) && "(II)V".equals(m.desc)) {
                    // Keep the original ID in slot 2, then advance the mapped ID until it is free in the map
                    InsnList inject = new InsnList();
                    // Trace: a call with 7 stores 7 in slot 2, and getMappedDimensionID(7) gives
                    // some ID m. While the map contains m, nextDimensionID(7, m) replaces m with
                    // the next candidate. Once m is free, recordDimensionAlias(7, m) runs and the
                    // original body registers m. The loop ends only when nextDimensionID yields an
                    // ID absent from the map.
                    LabelNode loop = new LabelNode(); LabelNode ok = new LabelNode();
                    inject.add(new VarInsnNode(ILOAD, 0));
                    inject.add(new VarInsnNode(ISTORE, 2));
                    inject.add(new VarInsnNode(ILOAD, 2));
                    inject.add(new MethodInsnNode(INVOKESTATIC, HOOKS, "getMappedDimensionID", "(I)I", false));
                    inject.add(new VarInsnNode(ISTORE, 0));
                    inject.add(loop);
                    inject.add(new FieldInsnNode(GETSTATIC, cn.name, dimensionsField.name, dimensionsField.desc));
                    // The field may be declared with a broader java.util type, so it is cast
                    // before containsKey is called on it.
                    inject.add(new TypeInsnNode(CHECKCAST, "java/util/Map"));
                    inject.add(new VarInsnNode(ILOAD, 0));
                    // containsKey takes an Object, so the int is boxed, and a map keyed by Integer
                    // then matches by value.
                    inject.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;", false));
                    inject.add(new MethodInsnNode(INVOKEINTERFACE, "java/util/Map", "containsKey", "(Ljava/lang/Object;)Z", true));
                    // IFEQ jumps to ok when containsKey returned false, that is, when the
                    // candidate ID is free.
                    inject.add(new JumpInsnNode(IFEQ, ok));
                    inject.add(new VarInsnNode(ILOAD, 2));
                    inject.add(new VarInsnNode(ILOAD, 0));
                    inject.add(new MethodInsnNode(INVOKESTATIC, HOOKS, "nextDimensionID", "(II)I", false));
                    inject.add(new VarInsnNode(ISTORE, 0));
                    inject.add(new JumpInsnNode(GOTO, loop));
                    inject.add(ok);
                    inject.add(new VarInsnNode(ILOAD, 2));
                    inject.add(new VarInsnNode(ILOAD, 0));
                    inject.add(new MethodInsnNode(INVOKESTATIC, HOOKS, "recordDimensionAlias", "(II)V", false));
                    // Because the block is prepended, the original body sees the adjusted ID in
                    // slot 0.
                    m.instructions.insert(inject); modified = true;
                    System.out.println("[IDFix] Patched DimensionManager.registerDimension(II)V");
                } else if ("getNextFreeDimId".equals(m.name) && "()I".equals(m.desc)) {
                    InsnList inject = new InsnList();
                    // Prepends an unconditional return of the hook's value. The original body
                    // stays in the method but is never reached.
                    inject.add(new MethodInsnNode(INVOKESTATIC, HOOKS, "findFreeDimensionID", "()I", false));
                    inject.add(new InsnNode(IRETURN));
                    m.instructions.insert(inject); modified = true;
                    System.out.println("[IDFix] Patched DimensionManager.getNextFreeDimId()I");
                } else if (m.desc != null && m.desc.startsWith("(I") &&
                        ("initDimension".equals(m.name) || "unregisterDimension".equals(m.name) ||
                         "isDimensionRegistered".equals(m.name) || "shouldLoadSpawn".equals(m.name) ||
                         "getProviderType".equals(m.name) || "getWorld".equals(m.name) ||
                         "createProviderFor".equals(m.name))) {
                    injectRemapDimStatic(m, 0); modified = true;
                    System.out.println("[IDFix] Patched DimensionManager." + m.name + m.desc);
                }
                // This is a separate if, not part of the chain above. Its descriptor starts with
                // (I, but setWorld is not among the listed names, so it is patched exactly once.
                if ("setWorld".equals(m.name) && "(ILnet/minecraft/world/WorldServer;)V".equals(m.desc)) {
                    injectRemapDimStatic(m, 0); modified = true;
                    System.out.println("[IDFix] Patched DimensionManager.setWorld" + m.desc);
                }
            }
            if (!modified) return basicClass;
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            cn.accept(cw); return cw.toByteArray();
        } catch (Throwable t) { t.printStackTrace(); return basicClass; }
    }

    private byte[] transformEntityList(byte[] basicClass) {
        try {
            ClassNode cn = new ClassNode();
            new ClassReader(basicClass).accept(cn, 0);
            boolean modified = false;
            for (MethodNode m : cn.methods) {
                if ("addMapping".equals(m.name) && 
                    ("(Ljava/lang/Class;Ljava/lang/String;I)V".equals(m.desc) || "(Ljava/lang/Class;Ljava/lang/String;III)V".equals(m.desc))) {
                    // The ID follows the Class and String parameters; a non-static method shifts
                    // every slot by one for this.
                    int idSlot = ((m.access & ACC_STATIC) != 0) ? 2 : 3;
                    // maxLocals, read before patching, is the first slot the original code never
                    // touches, so the saved ID cannot overwrite a parameter or local. In the
                    // static three-int form, the parameters use slots 0 to 4 and the copy lands at
                    // slot 5 or above.
                    int scratch = m.maxLocals; // the original ID goes past the parameters (slot 4 may be an egg colour)
                    InsnList inject = new InsnList();
                    LabelNode loop = new LabelNode(); LabelNode ok = new LabelNode();
                    // Same loop shape as registerDimension, but occupancy comes from
                    // isEntityIdOccupied instead of a map, and the chosen ID is written back into
                    // the ID parameter before the original body runs.
                    inject.add(new VarInsnNode(ILOAD, idSlot));
                    inject.add(new VarInsnNode(ISTORE, scratch));
                    inject.add(new VarInsnNode(ILOAD, scratch));
                    inject.add(new MethodInsnNode(INVOKESTATIC, HOOKS, "getMappedEntityID", "(I)I", false));
                    inject.add(new VarInsnNode(ISTORE, idSlot));
                    inject.add(loop);
                    inject.add(new VarInsnNode(ILOAD, idSlot));
                    inject.add(new MethodInsnNode(INVOKESTATIC, HOOKS, "isEntityIdOccupied", "(I)Z", false));
                    inject.add(new JumpInsnNode(IFEQ, ok));
                    inject.add(new VarInsnNode(ILOAD, scratch));
                    inject.add(new VarInsnNode(ILOAD, idSlot));
                    inject.add(new MethodInsnNode(INVOKESTATIC, HOOKS, "nextEntityID", "(II)I", false));
                    inject.add(new VarInsnNode(ISTORE, idSlot));
                    inject.add(new JumpInsnNode(GOTO, loop));
                    inject.add(ok);
                    inject.add(new VarInsnNode(ILOAD, scratch));
                    inject.add(new VarInsnNode(ILOAD, idSlot));
                    inject.add(new MethodInsnNode(INVOKESTATIC, HOOKS, "recordEntityAlias", "(II)V", false));
                    m.instructions.insert(inject); modified = true;
                    System.out.println("[IDFix] Patched EntityList.addMapping" + m.desc);
                }
                // Lookups by ID are remapped on entry. Slot 0 holds the int argument only if the
                // method is static.
                if ("createEntityByID".equals(m.name) && "(ILnet/minecraft/world/World;)Lnet/minecraft/entity/Entity;".equals(m.desc)) {
                    injectRemapEntity(m, 0); modified = true;
                }
                if ("getClassFromID".equals(m.name) && "(I)Ljava/lang/Class;".equals(m.desc)) {
                    injectRemapEntity(m, 0); modified = true;
                }
                if ("getStringFromID".equals(m.name) && "(I)Ljava/lang/String;".equals(m.desc)) {
                    injectRemapEntity(m, 0); modified = true;
                }
            }
            if (!modified) return basicClass;
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            cn.accept(cw); return cw.toByteArray();
        } catch (Throwable t) { t.printStackTrace(); return basicClass; }
    }

    private byte[] transformEntityRegistry(byte[] basicClass) {
        try {
            ClassNode cn = new ClassNode();
            new ClassReader(basicClass).accept(cn, 0);
            boolean modified = false;
            for (MethodNode m : cn.methods) {
                if ("findGlobalUniqueEntityId".equals(m.name) && "()I".equals(m.desc)) {
                    InsnList inject = new InsnList();
                    // Same early-return pattern as getNextFreeDimId: the hook's value is returned
                    // and the original search never runs.
                    inject.add(new MethodInsnNode(INVOKESTATIC, HOOKS, "findFreeEntityID", "()I", false));
                    inject.add(new InsnNode(IRETURN));
                    m.instructions.insert(inject); modified = true;
                    System.out.println("[IDFix] Patched EntityRegistry.findGlobalUniqueEntityId");
                } else if ("registerGlobalEntityID".equals(m.name) && m.desc != null && m.desc.startsWith("(Ljava/lang/Class;Ljava/lang/String;I")) {
                    // The same slot rules and free-ID loop as addMapping, so IDs from both
                    // registration paths are checked by the same hooks.
                    int idSlot = ((m.access & ACC_STATIC) != 0) ? 2 : 3;
                    int scratch = m.maxLocals; // the original ID goes past the parameters (slot 4 may be an egg colour)
                    InsnList inject = new InsnList();
                    LabelNode loop = new LabelNode(); LabelNode ok = new LabelNode();
                    inject.add(new VarInsnNode(ILOAD, idSlot));
                    inject.add(new VarInsnNode(ISTORE, scratch));
                    inject.add(new VarInsnNode(ILOAD, scratch));
                    inject.add(new MethodInsnNode(INVOKESTATIC, HOOKS, "getMappedEntityID", "(I)I", false));
                    inject.add(new VarInsnNode(ISTORE, idSlot));
                    inject.add(loop);
                    inject.add(new VarInsnNode(ILOAD, idSlot));
                    inject.add(new MethodInsnNode(INVOKESTATIC, HOOKS, "isEntityIdOccupied", "(I)Z", false));
                    inject.add(new JumpInsnNode(IFEQ, ok));
                    inject.add(new VarInsnNode(ILOAD, scratch));
                    inject.add(new VarInsnNode(ILOAD, idSlot));
                    inject.add(new MethodInsnNode(INVOKESTATIC, HOOKS, "nextEntityID", "(II)I", false));
                    inject.add(new VarInsnNode(ISTORE, idSlot));
                    inject.add(new JumpInsnNode(GOTO, loop));
                    inject.add(ok);
                    inject.add(new VarInsnNode(ILOAD, scratch));
                    inject.add(new VarInsnNode(ILOAD, idSlot));
                    inject.add(new MethodInsnNode(INVOKESTATIC, HOOKS, "recordEntityAlias", "(II)V", false));
                    m.instructions.insert(inject); modified = true;
                    System.out.println("[IDFix] Patched EntityRegistry.registerGlobalEntityID" + m.desc);
                }
            }
            if (!modified) return basicClass;
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            cn.accept(cw); return cw.toByteArray();
        } catch (Throwable t) { t.printStackTrace(); return basicClass; }
    }

    private byte[] transformMinecraftServer(byte[] basicClass) {
        try {
            ClassNode cn = new ClassNode();
            new ClassReader(basicClass).accept(cn, 0);
            boolean modified = false;
            for (MethodNode m : cn.methods) {
                // Matches by descriptor only, so every method taking one int and returning a
                // WorldServer is patched, whatever its name.
                if ("(I)Lnet/minecraft/world/WorldServer;".equals(m.desc)) {
                    int dimVar = ((m.access & ACC_STATIC) != 0) ? 0 : 1;
                    injectRemapDim(m, dimVar);
                    modified = true;
                    System.out.println("[IDFix] Patched MinecraftServer." + m.name + m.desc);
                }
            }
            if (!modified) return basicClass;
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            cn.accept(cw); return cw.toByteArray();
        } catch (Throwable t) { t.printStackTrace(); return basicClass; }
    }

    private byte[] transformServerConfigurationManager(byte[] basicClass) {
        try {
            ClassNode cn = new ClassNode();
            new ClassReader(basicClass).accept(cn, 0);
            boolean modified = false;
            for (MethodNode m : cn.methods) {
                // Matches any method taking a player, an int and a Teleporter. Slot 2 is the int
                // only if the method is non-static, with this in slot 0 and the player in slot 1.
                if ("(Lnet/minecraft/entity/player/EntityPlayerMP;ILnet/minecraft/world/Teleporter;)V".equals(m.desc)) {
                    injectRemapDim(m, 2);
                    modified = true;
                    System.out.println("[IDFix] Patched ServerConfigurationManager." + m.name + m.desc);
                }
            }
            if (!modified) return basicClass;
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            cn.accept(cw); return cw.toByteArray();
        } catch (Throwable t) { t.printStackTrace(); return basicClass; }
    }

    private byte[] transformEntityPlayerMP(byte[] basicClass) {
        try {
            ClassNode cn = new ClassNode();
            new ClassReader(basicClass).accept(cn, 0);
            boolean modified = false;
            for (MethodNode m : cn.methods) {
                // Either name is accepted for the one-int void method, and slot 1 is the dimension
                // because slot 0 holds this.
                if ("(I)V".equals(m.desc) && ("travelToDimension".equals(m.name) || "func_71027_c".equals(m.name))) {
                    injectRemapDim(m, 1);
                    modified = true;
                    System.out.println("[IDFix] Patched EntityPlayerMP." + m.name + m.desc);
                }
            }
            if (!modified) return basicClass;
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            cn.accept(cw); return cw.toByteArray();
        } catch (Throwable t) { t.printStackTrace(); return basicClass; }
    }

    /**
     * Replaces int local idx with remapDimension(idx) at method entry. insert prepends, so a block
     * inserted later would run before this one.
     */
    private void injectRemapDimStatic(MethodNode m, int idx) {
        InsnList inject = new InsnList();
        inject.add(new VarInsnNode(ILOAD, idx));
        inject.add(new MethodInsnNode(INVOKESTATIC, HOOKS, "remapDimension", "(I)I", false));
        inject.add(new VarInsnNode(ISTORE, idx));
        m.instructions.insert(inject);
    }

    /**
     * Emits the same sequence as injectRemapDimStatic; the caller picks the slot, accounting for
     * this in instance methods.
     */
    private void injectRemapDim(MethodNode m, int idx) {
        InsnList inject = new InsnList();
        inject.add(new VarInsnNode(ILOAD, idx));
        inject.add(new MethodInsnNode(INVOKESTATIC, HOOKS, "remapDimension", "(I)I", false));
        inject.add(new VarInsnNode(ISTORE, idx));
        m.instructions.insert(inject);
    }

    /**
     * Same prepend pattern, routing the int in slot idx through remapEntityID before the original
     * body reads it.
     */
    private void injectRemapEntity(MethodNode m, int idx) {
        InsnList inject = new InsnList();
        inject.add(new VarInsnNode(ILOAD, idx));
        inject.add(new MethodInsnNode(INVOKESTATIC, HOOKS, "remapEntityID", "(I)I", false));
        inject.add(new VarInsnNode(ISTORE, idx));
        m.instructions.insert(inject);
    }
}
