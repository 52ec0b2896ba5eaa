// Stand-in for Cobblemon's NPCPlayerModelType.
package com.cobblemon.mod.common.entity.npc;

public enum NPCPlayerModelType { DEFAULT, SLIM, NONE }
