// Stand-in for Fabric Loader's main entrypoint interface: only what this mod uses.
package net.fabricmc.api;

/** A {@code main} entrypoint from fabric.mod.json; the launcher calls it first. */
public interface ModInitializer {
    void onInitialize();
}
