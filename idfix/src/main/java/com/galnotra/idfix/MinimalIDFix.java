/*
 * Enlarges the static self-typed arrays that hold potion, enchantment and biome entries, so that
 * higher IDs fit. During pre-initialization, expandLimit loads each class by name and asks
 * findArrayField for its array. It then clears that field's final flag and swaps in a larger array
 * that keeps the old entries at the same indices.
 */
package com.galnotra.idfix;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

@Mod(
        modid = "idfix",
        name = "Universal ID Fix",
        version = "1.0"
)
public class MinimalIDFix
{
    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event)
    {
        // Each call catches its own failures, so one failing class does not stop the others.
        expandLimit("net.minecraft.potion.Potion", 256);
        expandLimit("net.minecraft.enchantment.Enchantment", 4096);
        expandLimit("net.minecraft.world.biome.BiomeGenBase", 4096);
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent event)
    {
        System.out.println("[IDFix] Universal ID Fix initialized successfully.");
    }

    private void expandLimit(String className, int newSize)
    {
        try
        {
            // Passing false loads the class without running its static initializers here; reading
            // the field later runs them.
            Class<?> clazz = Class.forName(className, false, getClass().getClassLoader());

            Field arrayField = findArrayField(clazz);
            if (arrayField == null)
            {
                System.out.println("[IDFix] WARNING: Could not find array field in " + className);
                return;
            }

            arrayField.setAccessible(true);

            // Strip the final modifier so the static array field can be replaced
            Field modifiersField = Field.class.getDeclaredField("modifiers");
            modifiersField.setAccessible(true);
            // Clearing FINAL in the modifiers value lets the later set call replace a static final
            // array.
            modifiersField.setInt(arrayField, arrayField.getModifiers() & ~Modifier.FINAL);

            Object[] oldArray = (Object[]) arrayField.get(null);
            if (oldArray == null)
            {
                System.out.println("[IDFix] WARNING: Array field is null in " + className);
                return;
            }

            // Arrays already at least the requested length are left alone, so this never shrinks
            // one.
            if (oldArray.length >= newSize)
            {
                System.out.println("[IDFix] Array in " + className + " already size " + oldArray.length + ", skipping.");
                return;
            }

            // The element type matches the field's declared type; a length-32 array grown to 256
            // keeps entries 0 to 31 and leaves 32 to 255 null.
            Object[] newArray = (Object[]) Array.newInstance(clazz, newSize);
            System.arraycopy(oldArray, 0, newArray, 0, oldArray.length);
            arrayField.set(null, newArray);

            System.out.println("[IDFix] Expanded " + className + " array: " + oldArray.length + " -> " + newSize);
        }
        catch (Throwable t)
        {
            System.out.println("[IDFix] Failed to expand " + className);
            t.printStackTrace();
        }
    }

    private Field findArrayField(Class<?> clazz)
    {
        for (Field f : clazz.getDeclaredFields())
        {
            // Picks the first static field typed as an array of the class's own type.
            if (Modifier.isStatic(f.getModifiers()) && f.getType().isArray() && f.getType().getComponentType().equals(clazz))
            {
                return f;
            }
        }
        return null;
    }
}
