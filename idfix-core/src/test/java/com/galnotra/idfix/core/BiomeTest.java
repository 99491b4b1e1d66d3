/*
 * Checks biome ids through the loading plugin. Two biomes on one id are split and the move is
 * saved as an alias. A free low id is kept. A class in an unscanned package is left alone while
 * its mod subclass is moved. Alias files are parsed leniently and followed in chains.
 */
package com.galnotra.idfix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BiomeTest extends GameTest {

    @Test
    public void twoModsBiomesOnOneIdAreSplit() throws Exception {
        assertEquals(50, field(create("testmods.FirstModBiome", 50), "biomeID"));
        assertEquals(51, field(create("testmods.SecondModBiome", 50), "biomeID"));
        assertEquals("51", aliases("biomes").getProperty("50"));
    }

    @Test
    public void belowFortyAFreeIdIsKeptAndATakenOneMoves() throws Exception {
        assertEquals(5, field(create("testmods.FirstModBiome", 5), "biomeID"));
        assertTrue(aliases("biomes").isEmpty());
        assertEquals(6, field(create("testmods.SecondModBiome", 5), "biomeID"));

        // The config folder is kept across start(), so the second SecondModBiome must again land
        // on 6 through the saved alias.
        start();
        create("testmods.FirstModBiome", 5);
        assertEquals(6, field(create("testmods.SecondModBiome", 5), "biomeID"));
    }

    @Test
    public void anUnscannedClassIsLeftAndAGrandchildIsPatched() throws Exception {
        // Both UnscannedBiome objects are expected to keep 70, while SubBiome, which extends it,
        // is expected at 71.
        create("com.galnotra.idfix.core.UnscannedBiome", 70);
        assertEquals(70, field(create("com.galnotra.idfix.core.UnscannedBiome", 70), "biomeID"));
        assertEquals(71, field(create("testmods.SubBiome", 70), "biomeID"));
    }

    @Test
    public void anAliasFileSkipsMalformedLinesAndChainsAreFollowed() throws Exception {
        // "abc" is not a number and must be skipped; 60 maps to 61 and 61 to 62, so
        // remapBiomeID(60) must give the end of the chain, 62.
        writeAliases("biomes", "abc=41\n60=61\n61=62\n");
        start();
        assertEquals(62, call("com.galnotra.idfix.core.IDFixHooks", "remapBiomeID", 60));
    }
}
