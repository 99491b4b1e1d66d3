/*
 * Stand-in for LaunchWrapper's IClassTransformer (Minecraft's launcher, served by no registry here):
 * a transformer gets the bytes of every class the LaunchClassLoader loads after it is registered.
 */
package net.minecraft.launchwrapper;

public interface IClassTransformer {

    byte[] transform(String name, String transformedName, byte[] basicClass);
}
