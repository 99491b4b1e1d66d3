/*
 * Stand-in for LaunchWrapper's Launch and for FML's loading of mods (Minecraft's launcher and Forge, served by
 * no registry here): builds the LaunchClassLoader over the classpath and the mod jars, registers the coremods'
 * transformers, then constructs the @Mod classes inside it and sends them preInit and init.
 */
package net.minecraft.launchwrapper;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.relauncher.IFMLLoadingPlugin;

public class Launch {

    public static LaunchClassLoader classLoader;

    /** Arguments: the mods folder, by default "mods" in the working directory. */
    public static void main(String[] args) throws Exception {
        File[] jars = new File(args.length > 0 ? args[0] : "mods").listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".jar");
            }
        });
        if (jars == null) jars = new File[0];
        Arrays.sort(jars);
        start(jars);

        List<String> classNames = new ArrayList<String>();
        for (File jar : jars) {
            JarFile jarFile = new JarFile(jar);
            try {
                Manifest manifest = jarFile.getManifest();
                Attributes attributes = manifest != null ? manifest.getMainAttributes() : new Attributes();
                String plugin = attributes.getValue("FMLCorePlugin");
                if (plugin != null) {
                    loadCorePlugin(plugin);
                    if (!"true".equals(attributes.getValue("FMLCorePluginContainsFMLMod"))) continue;
                }
                for (Enumeration<JarEntry> e = jarFile.entries(); e.hasMoreElements(); ) {
                    String entry = e.nextElement().getName();
                    if (entry.endsWith(".class")) {
                        classNames.add(entry.substring(0, entry.length() - 6).replace('/', '.'));
                    }
                }
            } finally {
                jarFile.close();
            }
        }

        List<Object> mods = new ArrayList<Object>();
        for (String name : classNames) {
            Class<?> c = classLoader.loadClass(name);
            if (c.isAnnotationPresent(Mod.class)) mods.add(c.newInstance());
        }
        send(mods, new FMLPreInitializationEvent());
        send(mods, new FMLInitializationEvent());
    }

    /** Makes the class loader over the classpath and the given mod jars. */
    public static LaunchClassLoader start(File[] modJars) throws Exception {
        showFieldModifiers();
        List<URL> urls = new ArrayList<URL>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        for (File jar : modJars) {
            urls.add(jar.toURI().toURL());
        }
        classLoader = new LaunchClassLoader(urls.toArray(new URL[0]));
        return classLoader;
    }

    /** Creates a coremod's loading plugin through the class loader and registers its transformers. */
    public static void loadCorePlugin(String pluginClassName) throws Exception {
        IFMLLoadingPlugin plugin = (IFMLLoadingPlugin) classLoader.loadClass(pluginClassName).newInstance();
        String[] transformers = plugin.getASMTransformerClass();
        if (transformers == null) return;
        for (String transformer : transformers) {
            classLoader.registerTransformer(transformer);
        }
    }

    private static void send(List<Object> mods, Object event) throws Exception {
        for (Object mod : mods) {
            for (Method m : mod.getClass().getMethods()) {
                if (m.isAnnotationPresent(Mod.EventHandler.class)
                        && Arrays.equals(m.getParameterTypes(), new Class<?>[] { event.getClass() })) {
                    m.invoke(mod, event);
                }
            }
        }
    }

    /**
     * The game's Java 8 lets mods reach Field.modifiers; Java 12+ hides it. Empties the JDK's reflection
     * filter so that Field.class.getDeclaredField("modifiers") works again.
     */
    private static void showFieldModifiers() throws Exception {
        Class<?> reflection;
        try {
            reflection = Class.forName("jdk.internal.reflect.Reflection");
        } catch (ClassNotFoundException e) {
            return; // Java 8: nothing is hidden
        }
        Method declaredFields = Class.class.getDeclaredMethod("getDeclaredFields0", boolean.class);
        declaredFields.setAccessible(true);
        for (Field f : (Field[]) declaredFields.invoke(reflection, false)) {
            if ("fieldFilterMap".equals(f.getName())) {
                f.setAccessible(true);
                f.set(null, new HashMap<Class<?>, Set<String>>());
            }
        }
    }
}
