/*
 * Stand-in for FML's EntityRegistry (Forge, served by no registry here): global entity ids.
 */
package cpw.mods.fml.common.registry;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityList;

public class EntityRegistry {

    /**
     * Unlike FML, which skips a class that is already registered, this stub always passes straight
     * to addMapping.
     */
    public static void registerGlobalEntityID(Class<? extends Entity> entityClass, String entityName, int id) {
        EntityList.addMapping(entityClass, entityName, id);
    }

    public static void registerGlobalEntityID(Class<? extends Entity> entityClass, String entityName, int id,
            int backgroundEggColour, int foregroundEggColour) {
        EntityList.addMapping(entityClass, entityName, id, backgroundEggColour, foregroundEggColour);
    }

    public static int findGlobalUniqueEntityId() {
        for (int id = 0; id < 256; id++) {
            if (EntityList.getClassFromID(id) == null) return id;
        }
        throw new RuntimeException("No more entity indices left");
    }
}
