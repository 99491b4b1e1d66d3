/*
 * Checks enchantment and biome handling through the loading plugin. A second enchantment on a
 * taken id moves up and keeps that id after a restart. A mod's own conflict checks, including
 * AbyssalCraft's, are expected to return instead of throwing when the id is taken.
 */
package com.galnotra.idfix.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ModClassTest extends GameTest {

    @Test
    public void twoModsEnchantmentsOnOneIdAreSplit() throws Exception {
        create("testmods.FirstModEnchantment", 100);
        assertEquals(101, field(create("testmods.SecondModEnchantment", 100), "effectId"));
        assertEquals("101", aliases("enchantments").getProperty("100"));

        start();
        create("testmods.FirstModEnchantment", 100);
        assertEquals(101, field(create("testmods.SecondModEnchantment", 100), "effectId"));
    }

    @Test
    public void aModsConflictGuardGoesOnInsteadOfThrowing() throws Exception {
        // 80 is filled before the guard runs, so checkBiomeId must still return true, and the
        // cause-wrapping form must also return.
        create("testmods.FirstModBiome", 80);
        assertEquals(true, call("testmods.BiomeGuard", "checkBiomeId", 80));
        call("testmods.BiomeGuard", "checkBiomeIdWithCause", 80);
    }

    @Test
    public void abyssalCraftsCheckPassesAlthoughItsIdIsTaken() throws Exception {
        // 100 is in AbyssalCraft's list and is taken here, yet checkBiomeIds is expected to
        // return.
        create("testmods.FirstModBiome", 100);
        call("com.shinoow.abyssalcraft.AbyssalCraft", "checkBiomeIds");
    }
}
