// Stand-in for Brigadier's Message: only what this mod and the host use.
package com.mojang.brigadier;

/** A message shown to a command source; Minecraft's Text extends it. */
public interface Message {
    String getString();
}
