/*
 * Checks dimension ids through the loading plugin. A repeated registration moves to a free id,
 * saved as an alias, and a player travelling to the requested id arrives in the moved world. The
 * game's own ids are not moved, and a saved alias is applied on the next start while its target
 * stays out of the free pool.
 */
package com.galnotra.idfix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class DimensionTest extends GameTest {

    private static final String DIMENSIONS = "net.minecraftforge.common.DimensionManager";

    @Test
    public void aTakenIdMovesToAFreeOneAndThePlayerFollowsIt() throws Exception {
        call(DIMENSIONS, "registerDimension", 7, 0);
        call(DIMENSIONS, "registerDimension", 7, 0);
        assertEquals("8", aliases("dimensions").getProperty("7"));

        // The player starts in dimension 0's world and asks for 7; the world it ends in must
        // report 8, the moved id.
        Object server = create("net.minecraft.server.MinecraftServer");
        Object player = create("net.minecraft.entity.player.EntityPlayerMP", server,
                callOn(server, "worldServerForDimension", 0));
        callOn(player, "travelToDimension", 7);
        assertEquals(8, field(field(player, "worldObj"), "dimensionId"));
    }

    @Test
    public void theGamesOwnDimensionsAreNeverMoved() throws Exception {
        // These ids are taken before any test registration, so each call must still throw instead
        // of being moved, and no alias may be written.
        for (int id : new int[] { -1, 0, 1 }) {
            try {
                call(DIMENSIONS, "registerDimension", id, 0);
                fail("dimension " + id + " was moved");
            } catch (IllegalArgumentException expected) {
            }
        }
        assertTrue(aliases("dimensions").isEmpty());
    }

    @Test
    public void theNextStartAppliesASavedAliasAndKeepsItsTargetFree() throws Exception {
        // Alias 9=2 claims 2 before anything registers it, so getNextFreeDimId must skip 2 and
        // return 3.
        writeAliases("dimensions", "9=2\n");
        start();
        assertEquals(3, call(DIMENSIONS, "getNextFreeDimId"));

        // Registering the requested 9 must produce a world whose id is the alias target, 2.
        call(DIMENSIONS, "registerDimension", 9, 0);
        Object world = callOn(create("net.minecraft.server.MinecraftServer"), "worldServerForDimension", 9);
        assertEquals(2, field(world, "dimensionId"));
    }
}
