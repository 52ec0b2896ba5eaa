// Stand-in for Cobblemon's BattleHealthChangePacket: a battler's new health, handed to AIs.
package com.cobblemon.mod.common.net.messages.client.battle;

/**
 * Carries no fields, unlike Cobblemon's packet.
 */
public class BattleHealthChangePacket {}
