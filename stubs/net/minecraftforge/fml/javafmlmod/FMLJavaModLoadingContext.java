// Stand-in for Forge's per-mod loading context: registers the mod's config files in the config folder.
package net.minecraftforge.fml.javafmlmod;

import java.nio.file.Path;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class FMLJavaModLoadingContext {
    private final String modId;
    private final Path configFolder;

    public FMLJavaModLoadingContext(String modId, Path configFolder) {
        this.modId = modId;
        this.configFolder = configFolder;
    }

    /** Creates or reads config/<modid>-<type>.toml right away, so the spec's values are readable after this. */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        new ModConfig(type, spec, modId).load(configFolder);
    }
}
