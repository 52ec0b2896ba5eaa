// Stand-in for Cobblemon's ActorType.
package com.cobblemon.mod.common.api.battles.model.actor;

/**
 * Cobblemon's own ActorType also has WILD, which this stub leaves out.
 */
public enum ActorType { PLAYER, NPC }
