// Stand-in for Forge's mod config: a spec of one type stored as config/<modid>-<type>.toml.
package net.minecraftforge.fml.config;

import net.minecraftforge.common.ForgeConfigSpec;

import java.nio.file.Path;
import java.util.Locale;

public final class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER
    }

    private final ForgeConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, ForgeConfigSpec spec, String modId) {
        this.spec = spec;
        this.fileName = modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
    }

    public String getFileName() {
        return fileName;
    }

    /** Creates or reads configFolder/fileName; afterwards spec.isLoaded() is true. */
    public void load(Path configFolder) {
        spec.load(configFolder.resolve(fileName));
    }
}
