/*
 * Runs the shared game tests with the transformer registered directly by class name rather than
 * through the loading plugin. It checks three things: entity egg colours follow a moved id, a
 * saved biome alias survives a restart, and a guard whose exception has a cause still lets the
 * call return.
 */
package com.galnotra.idfix.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Map;

import net.minecraft.launchwrapper.Launch;

import org.junit.Test;

/**
 * The earlier transformer and hooks on the stand-in game. They have no loading plugin of their own, so the
 * transformer is registered with the class loader by name, as a loading plugin's transformers are.
 */
public class EarlierCoreTest extends GameTest {

    private static final String ENTITIES = "net.minecraft.entity.EntityList";

    /**
     * Overrides the hook that start() calls after building each new class loader, so every restart
     * registers the transformer again on the fresh loader.
     */
    @Override
    protected void loadIDFix() throws Exception {
        Launch.classLoader.registerTransformer("com.galnotra.idfix.core.IDFixClassTransformer");
    }

    @Test
    public void aMovedEntityKeepsItsEggColoursInBothForms() throws Exception {
        Class<?> first = Launch.classLoader.loadClass("testmods.FirstModEntity");
        Class<?> second = Launch.classLoader.loadClass("testmods.SecondModEntity");
        // In each pair, First takes the id first and Second then asks for the same one. The test
        // expects Second one above, at 61 for the colour-taking addMapping and 71 for the registry
        // form.
        call(ENTITIES, "addMapping", first, "First", 60);
        call(ENTITIES, "addMapping", second, "Second", 60, 0x112233, 0x445566);
        call(ENTITIES, "addMapping", first, "First", 70);
        call("cpw.mods.fml.common.registry.EntityRegistry", "registerGlobalEntityID", second, "Second", 70,
                0x778899, 0xAABBCC);

        // Read by reflection from the class in Launch.classLoader, because the game's classes
        // there are not the ones this test class links against.
        Map<?, ?> eggs = (Map<?, ?>) Launch.classLoader.loadClass(ENTITIES).getField("entityEggs").get(null);
        assertArrayEquals(new int[] { 0x112233, 0x445566 }, (int[]) eggs.get(61));
        assertArrayEquals(new int[] { 0x778899, 0xAABBCC }, (int[]) eggs.get(71));
    }

    @Test
    public void theNextStartKeepsASavedBiomeAlias() throws Exception {
        create("testmods.FirstModBiome", 5);
        assertEquals(6, field(create("testmods.SecondModBiome", 5), "biomeID"));

        // The new loader starts with empty static arrays but keeps the config folder, so 5 is free
        // again and the expected 6 depends on the alias saved in the first round.
        start();
        create("testmods.FirstModBiome", 5);
        assertEquals(6, field(create("testmods.SecondModBiome", 5), "biomeID"));
    }

    @Test
    public void aGuardWhoseExceptionWrapsAnotherGoesOn() throws Exception {
        // Biome 80 is filled before the guard runs, so its check finds a taken slot; the test
        // passes only if the call returns normally.
        create("testmods.FirstModBiome", 80);
        call("testmods.BiomeGuard", "checkBiomeIdWithCause", 80);
    }
}
