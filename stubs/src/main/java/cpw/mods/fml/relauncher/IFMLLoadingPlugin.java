/*
 * Stand-in for FML's IFMLLoadingPlugin (Forge, served by no registry here): a coremod's entry point,
 * named by FMLCorePlugin in its jar's manifest.
 */
package cpw.mods.fml.relauncher;

import java.util.Map;

public interface IFMLLoadingPlugin {

    String[] getASMTransformerClass();

    String getModContainerClass();

    String getSetupClass();

    void injectData(Map<String, Object> data);

    String getAccessTransformerClass();
}
