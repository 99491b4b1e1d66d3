package com.galnotra.idfix.core;

import java.util.Map;

import cpw.mods.fml.relauncher.IFMLLoadingPlugin;

/**
 * Coremod entry point: FML creates it from the jar manifest's FMLCorePlugin
 * and registers the transformer it names.
 */
public class IDFixLoadingPlugin implements IFMLLoadingPlugin {

    @Override
    public String[] getASMTransformerClass() {
        // FML loads the transformer by this exact string, so renaming or moving that class means
        // changing this name too.
        return new String[] { "com.galnotra.idfix.core.IDFixClassTransformer" };
    }

    @Override
    public String getModContainerClass() {
        return null;
    }

    @Override
    public String getSetupClass() {
        return null;
    }

    @Override
    public void injectData(Map<String, Object> data) {
    }

    @Override
    public String getAccessTransformerClass() {
        return null;
    }
}
