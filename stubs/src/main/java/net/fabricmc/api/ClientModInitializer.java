// Stand-in for Fabric Loader's client entrypoint interface: only what this mod uses.
package net.fabricmc.api;

/** A {@code client} entrypoint from fabric.mod.json; the launcher calls it after the main ones. */
public interface ClientModInitializer {
    void onInitializeClient();
}
