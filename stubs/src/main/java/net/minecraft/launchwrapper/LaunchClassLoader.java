/*
 * Stand-in for LaunchWrapper's LaunchClassLoader (Minecraft's launcher, served by no registry here):
 * loads the game's and the mods' classes itself, passing their bytes through every registered transformer.
 */
package net.minecraft.launchwrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class LaunchClassLoader extends URLClassLoader {

    /** Left to the parent: the JDK, ASM, and the types the launcher shares with the classes loaded here. */
    private static final String[] PARENT_PREFIXES = { "java.", "org.objectweb.asm.", "net.minecraft.launchwrapper.",
            "cpw.mods.fml.relauncher.", "cpw.mods.fml.common.Mod", "cpw.mods.fml.common.event." };

    /** The game's own classes, which the real game ships as Java 6 (version 50) class files. */
    private static final String[] GAME_PREFIXES = { "net.minecraft.", "net.minecraftforge.", "cpw.mods.fml." };

    private final List<IClassTransformer> transformers = new ArrayList<IClassTransformer>();

    public LaunchClassLoader(URL[] sources) {
        super(sources, LaunchClassLoader.class.getClassLoader());
    }

    public void registerTransformer(String transformerClassName) {
        try {
            transformers.add((IClassTransformer) loadClass(transformerClassName).newInstance());
        } catch (Exception e) {
            throw new RuntimeException("Could not register transformer " + transformerClassName, e);
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes = null;
                if (!startsWithAny(name, PARENT_PREFIXES)) {
                    try {
                        bytes = getClassBytes(name);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
                if (bytes == null) return super.loadClass(name, resolve);
                if (startsWithAny(name, GAME_PREFIXES)) {
                    // Bytes 6 and 7 hold the major version; this sets 50, unlike LaunchWrapper,
                    // which leaves it.
                    bytes[6] = 0;
                    bytes[7] = 50;
                }
                for (IClassTransformer transformer : transformers) {
                    // transformedName is name here, whereas LaunchWrapper's maps it through its
                    // renamer.
                    bytes = transformer.transform(name, name, bytes);
                }
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    /** The bytes of a class as found in this loader's sources, or null. */
    public byte[] getClassBytes(String name) throws IOException {
        URL url = findResource(name.replace('.', '/') + ".class");
        if (url == null) return null;
        InputStream in = url.openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static boolean startsWithAny(String name, String[] prefixes) {
        for (String prefix : prefixes) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }
}
