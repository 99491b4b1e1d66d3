/*
 * Checks that MinimalIDFix's preInit widens the potion array to 256 and the enchantment and biome
 * arrays to 4096. Entries already present must stay at their indices. A second preInit must leave
 * the arrays as they are. The classes are loaded by name through Launch.classLoader after the
 * loading plugin is joined, so the arrays read are the game's.
 */
package com.galnotra.idfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.lang.reflect.Method;

import net.minecraft.launchwrapper.Launch;

import org.junit.Test;

import cpw.mods.fml.common.event.FMLPreInitializationEvent;

public class MinimalIDFixTest
{
    @Test
    public void preInitWidensTheArraysKeepingTheirEntriesOnce() throws Exception
    {
        Launch.start(new File[0]);
        Launch.loadCorePlugin("com.galnotra.idfix.core.IDFixLoadingPlugin");
        Class<?> potion = Launch.classLoader.loadClass("net.minecraft.potion.Potion");
        Class<?> enchantment = Launch.classLoader.loadClass("net.minecraft.enchantment.Enchantment");
        Class<?> biome = Launch.classLoader.loadClass("net.minecraft.world.biome.BiomeGenBase");
        // One entry per array is filled before preInit: potion slot 5 directly, then enchantment 7
        // and biome 9 through their constructors.
        Object[] potions = arrays(potion, enchantment, biome)[0];
        potions[5] = potion.newInstance();
        Object oldEnchantment = enchantment.getConstructor(int.class).newInstance(7);
        Object oldBiome = biome.getConstructor(int.class).newInstance(9);

        Object mod = Launch.classLoader.loadClass("com.galnotra.idfix.MinimalIDFix").newInstance();
        Method preInit = mod.getClass().getMethod("preInit", FMLPreInitializationEvent.class);
        preInit.invoke(mod, new FMLPreInitializationEvent());
        Object[][] widened = arrays(potion, enchantment, biome);
        assertEquals(256, widened[0].length);
        assertEquals(4096, widened[1].length);
        assertEquals(4096, widened[2].length);
        // assertSame requires the very objects placed earlier, at the same indices in the widened
        // arrays.
        assertSame(potions[5], widened[0][5]);
        assertSame(oldEnchantment, widened[1][7]);
        assertSame(oldBiome, widened[2][9]);

        // A second preInit must not build new arrays: each array must be the same object the first
        // call produced.
        preInit.invoke(mod, new FMLPreInitializationEvent());
        Object[][] again = arrays(potion, enchantment, biome);
        for (int i = 0; i < 3; i++)
        {
            assertSame(widened[i], again[i]);
        }
    }

    /**
     * Reads all three arrays again on each call, since a widened array is a new object and an
     * earlier reference would still point to the old one.
     */
    private static Object[][] arrays(Class<?> potion, Class<?> enchantment, Class<?> biome) throws Exception
    {
        return new Object[][] {
                (Object[]) potion.getField("potionTypes").get(null),
                (Object[]) enchantment.getField("enchantmentsList").get(null),
                (Object[]) biome.getMethod("getBiomeGenArray").invoke(null) };
    }
}
