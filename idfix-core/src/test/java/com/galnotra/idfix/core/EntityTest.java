/*
 * Checks entity ids through the loading plugin. A clashing addMapping moves to a free id and is
 * saved as an alias, yet lookups and creation by the requested id reach the moved class. Reserved
 * ids are neither moved nor returned by findGlobalUniqueEntityId, and the registry form and the
 * colour-taking form move a taken id too.
 */
package com.galnotra.idfix.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import net.minecraft.launchwrapper.Launch;

import org.junit.Test;

public class EntityTest extends GameTest {

    private static final String ENTITIES = "net.minecraft.entity.EntityList";
    private static final String REGISTRY = "cpw.mods.fml.common.registry.EntityRegistry";

    @Test
    public void aTakenIdMovesToAFreeOneAndLookupsByTheRequestedIdFindIt() throws Exception {
        call(ENTITIES, "addMapping", mod("First"), "First", 40);
        call(ENTITIES, "addMapping", mod("Second"), "Second", 40);
        assertEquals("41", aliases("entities").getProperty("40"));

        // First still holds 40, yet class, name and new entity looked up by 40 must all be
        // Second's, so the mod that asked for 40 finds its own entity.
        assertEquals(mod("Second"), call(ENTITIES, "getClassFromID", 40));
        assertEquals("Second", call(ENTITIES, "getStringFromID", 40));
        Object entity = call(ENTITIES, "createEntityByID", 40, create("net.minecraft.world.WorldServer", 0));
        assertEquals(mod("Second"), entity.getClass());
    }

    @Test
    public void theReservedIdsAreNeitherMovedNorHandedOut() throws Exception {
        // Id 1 is reserved: a clash there must throw IllegalArgumentException rather than move.
        call(ENTITIES, "addMapping", mod("First"), "First", 1);
        try {
            call(ENTITIES, "addMapping", mod("Second"), "Second", 1);
            fail("entity id 1 was moved");
        } catch (IllegalArgumentException expected) {
        }

        // The id handed out must be above 1, so 0 and 1 are never offered, and no class may
        // already sit on it.
        int free = (Integer) call(REGISTRY, "findGlobalUniqueEntityId");
        assertTrue(free > 1);
        assertNull(call(ENTITIES, "getClassFromID", free));
    }

    @Test
    public void theOtherRegistrationFormsMoveATakenIdToo() throws Exception {
        call(ENTITIES, "addMapping", mod("First"), "First", 50);
        call(REGISTRY, "registerGlobalEntityID", mod("Second"), "Second", 50);
        assertEquals(mod("Second"), call(ENTITIES, "getClassFromID", 51));

        // Second asks for 60 with egg colours, is moved to 61, and its colours must be stored
        // under 61.
        call(ENTITIES, "addMapping", mod("First"), "First", 60);
        call(ENTITIES, "addMapping", mod("Second"), "Second", 60, 0x112233, 0x445566);
        Map<?, ?> eggs = (Map<?, ?>) Launch.classLoader.loadClass(ENTITIES).getField("entityEggs").get(null);
        assertArrayEquals(new int[] { 0x112233, 0x445566 }, (int[]) eggs.get(61));
    }

    /**
     * Loads through Launch.classLoader so the class is the one EntityList sees; for example
     * "First" gives testmods.FirstModEntity.
     */
    private static Class<?> mod(String name) throws Exception {
        return Launch.classLoader.loadClass("testmods." + name + "ModEntity");
    }
}
