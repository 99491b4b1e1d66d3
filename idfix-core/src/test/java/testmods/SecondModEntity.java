package testmods;

import net.minecraft.entity.Entity;
import net.minecraft.world.World;

/** An entity of a mod of the tests'. */
public class SecondModEntity extends Entity {

    /**
     * No id is given here; ids belong to the registered class.
     */
    public SecondModEntity(World world) {
        super(world);
    }
}
