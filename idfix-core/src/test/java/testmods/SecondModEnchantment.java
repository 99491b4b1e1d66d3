package testmods;

import net.minecraft.enchantment.Enchantment;

/** An enchantment of a mod of the tests'. */
public class SecondModEnchantment extends Enchantment {

    /**
     * Fails on an id any other enchantment already holds.
     */
    public SecondModEnchantment(int id) {
        super(id);
    }
}
