/* Stand-in for Forge 1.20.1's IModInfo (stubs/): one mod's id and version from its mods.toml. */
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    String getModId();

    /** Forge gives a maven ArtifactVersion; only its text is used, so here it is the version string. */
    String getVersion();
}
