package testmods;

import net.minecraft.entity.Entity;
import net.minecraft.world.World;

/** An entity of a mod of the tests'. */
public class FirstModEntity extends Entity {

    /**
     * No id is given here; ids belong to the registered class.
     */
    public FirstModEntity(World world) {
        super(world);
    }
}
