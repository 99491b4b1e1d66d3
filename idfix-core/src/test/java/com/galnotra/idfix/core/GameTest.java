package com.galnotra.idfix.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import net.minecraft.launchwrapper.Launch;

import org.junit.Before;

/**
 * Runs the stand-in game with IDFix's loading plugin registered, as the game joins them. The game's classes live
 * in the stand-in class loader, so the tests reach them by name.
 */
public abstract class GameTest {

    /**
     * Relative to the working directory. Alias files are kept here as idfix-<kind>.properties.
     */
    private static final File CONFIG = new File("config");

    @Before
    public void newGame() throws Exception {
        // Every test begins with no saved aliases. listFiles gives null when the folder is absent.
        File[] files = CONFIG.listFiles();
        if (files != null) {
            for (File f : files) f.delete();
        }
        start();
    }

    /** A start of the game: a new class loader, so the hooks read the alias files again. */
    protected void start() throws Exception {
        Launch.start(new File[0]);
        // Must come after Launch.start, which replaces the Launch.classLoader that the other
        // helpers load through.
        loadIDFix();
    }

    /** Joins IDFix to the game as FML does, through its loading plugin. */
    protected void loadIDFix() throws Exception {
        Launch.loadCorePlugin("com.galnotra.idfix.core.IDFixLoadingPlugin");
    }

    protected static Object call(String className, String method, Object... args) throws Exception {
        return invoke(Launch.classLoader.loadClass(className), null, method, args);
    }

    protected static Object callOn(Object target, String method, Object... args) throws Exception {
        return invoke(target.getClass(), target, method, args);
    }

    protected static Object create(String className, Object... args) throws Exception {
        // Takes the first public constructor with the same number of parameters. Argument types
        // are not compared, so overloads of equal length can pick the wrong one.
        for (Constructor<?> c : Launch.classLoader.loadClass(className).getConstructors()) {
            if (c.getParameterTypes().length == args.length) {
                try {
                    return c.newInstance(args);
                } catch (InvocationTargetException e) {
                    // Rethrows the constructor's own exception, so a test can expect it, such as
                    // IllegalArgumentException.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(className + " constructor");
    }

    protected static Object field(Object target, String name) throws Exception {
        // getField finds public fields only, inherited ones included.
        return target.getClass().getField(name).get(target);
    }

    protected static void writeAliases(String kind, String text) throws Exception {
        CONFIG.mkdirs();
        // The text is written as given, so a test can put malformed lines in the file.
        FileWriter out = new FileWriter(new File(CONFIG, "idfix-" + kind + ".properties"));
        out.write(text);
        out.close();
    }

    /** The saved aliases, requested=actual; empty when none was saved. */
    protected static Properties aliases(String kind) throws Exception {
        Properties p = new Properties();
        File file = new File(CONFIG, "idfix-" + kind + ".properties");
        if (file.exists()) {
            FileInputStream in = new FileInputStream(file);
            p.load(in);
            in.close();
        }
        return p;
    }

    private static Object invoke(Class<?> c, Object target, String name, Object[] args) throws Exception {
        // The same matching as create: by name and parameter count only.
        for (Method m : c.getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(c.getName() + "." + name);
    }
}
