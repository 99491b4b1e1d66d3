/*
 * Stand-in for Minecraft's Enchantment (the game, served by no registry here): its id-indexed array, and a
 * constructor that refuses a taken id.
 */
package net.minecraft.enchantment;

public class Enchantment {

    public static final Enchantment[] enchantmentsList = new Enchantment[256];

    public final int effectId;

    /**
     * Takes only the id, unlike Minecraft's, which also takes weight and type.
     */
    public Enchantment(int id) {
        if (enchantmentsList[id] != null) {
            throw new IllegalArgumentException("Duplicate enchantment id! " + id);
        }
        effectId = id;
        enchantmentsList[id] = this;
    }
}
