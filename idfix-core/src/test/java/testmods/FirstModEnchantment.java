package testmods;

import net.minecraft.enchantment.Enchantment;

/** An enchantment of a mod of the tests'. */
public class FirstModEnchantment extends Enchantment {

    /**
     * The parent constructor throws IllegalArgumentException when id is already taken.
     */
    public FirstModEnchantment(int id) {
        super(id);
    }
}
