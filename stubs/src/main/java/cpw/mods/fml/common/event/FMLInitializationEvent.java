/*
 * Stand-in for FML's initialization event (Forge, served by no registry here).
 */
package cpw.mods.fml.common.event;

public class FMLInitializationEvent {
}
