// Stand-in for Cobblemon's NPCEntity: an NPC with class, skill, party, battle settings, battle ids and a player skin (tracked data).
package com.cobblemon.mod.common.entity.npc;

import com.cobblemon.mod.common.api.npc.NPCClass;
import com.cobblemon.mod.common.api.npc.configuration.NPCBattleConfiguration;
import com.cobblemon.mod.common.api.storage.party.NPCPartyStore;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import net.minecraft.class_1308;
import net.minecraft.class_1937;
import net.minecraft.class_2940;

public class NPCEntity extends class_1308 {
    private static final class_2940<NPCPlayerTexture> NPC_PLAYER_TEXTURE = new class_2940<>("npc_player_texture");
    private static final class_2940<Set<UUID>> BATTLE_IDS = new class_2940<>("battle_ids");
    public static final Companion Companion = new Companion();

    private final Set<String> appliedAspects = new HashSet<>();
    private Set<String> aspects = Set.of();
    private NPCClass npc;
    private Integer skill;
    private int level = 1;
    private NPCPartyStore party;
    private NPCBattleConfiguration battle;
    private Boolean movable, invulnerable, leashable, allowProjectileHits;

    public NPCEntity(class_1937 world) {
        super(world);
        method_5841().method_12778(BATTLE_IDS, new HashSet<>());
        method_5841().method_12778(NPC_PLAYER_TEXTURE, new NPCPlayerTexture(new byte[0], NPCPlayerModelType.NONE));
    }

    public void initialize(int level) { this.level = level; }
    public int getLevel() { return level; }
    public NPCClass getNpc() { return npc; }
    public void setNpc(NPCClass npc) { this.npc = npc; }
    public Integer getSkill() { return skill; }
    public void setSkill(Integer skill) { this.skill = skill; }
    public NPCPartyStore getParty() { return party; }
    public void setParty(NPCPartyStore party) { this.party = party; }
    public NPCBattleConfiguration getBattle() { return battle; }
    public void setBattle(NPCBattleConfiguration battle) { this.battle = battle; }
    public Boolean isMovable() { return movable; }
    public void setMovable(Boolean b) { movable = b; }
    public Boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(Boolean b) { invulnerable = b; }
    public Boolean isLeashable() { return leashable; }
    public void setLeashable(Boolean b) { leashable = b; }
    public Boolean getAllowProjectileHits() { return allowProjectileHits; }
    public void setAllowProjectileHits(Boolean b) { allowProjectileHits = b; }

    /** The ids of the battles this NPC is in (tracked data BATTLE_IDS). */
    public Set<UUID> getBattleIds() {
        Set<UUID> s = method_5841().get(BATTLE_IDS);
        return s == null ? Set.of() : s;
    }

    public boolean isInBattle() { return !getBattleIds().isEmpty(); }

    /** Engine hooks (stand-in): the battle registry adds and removes battle ids. */
    public void addBattleId(UUID id) {
        Set<UUID> s = new HashSet<>(getBattleIds());
        s.add(id);
        method_5841().method_12778(BATTLE_IDS, s);
    }

    public void removeBattleId(UUID id) {
        Set<UUID> s = new HashSet<>(getBattleIds());
        s.remove(id);
        method_5841().method_12778(BATTLE_IDS, s);
    }

    /** The player skin currently set (tracked data NPC_PLAYER_TEXTURE). */
    public NPCPlayerTexture getTexture() { return method_5841().get(NPC_PLAYER_TEXTURE); }

    /** Reads a PNG skin from a file URI and applies it with its model aspect. */
    public void loadTexture(URI uri, NPCPlayerModelType model) {
        try {
            byte[] png = Files.readAllBytes(Path.of(uri));
            appliedAspects.removeIf(a -> a.startsWith("model-"));
            appliedAspects.add("model-" + model.name().toLowerCase(Locale.ROOT));
            method_5841().method_12778(NPC_PLAYER_TEXTURE, new NPCPlayerTexture(png, model));
            updateAspects();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load NPC texture " + uri, e);
        }
    }

    /** Publishes the applied aspects. */
    public void updateAspects() { aspects = Set.copyOf(appliedAspects); }

    public Set<String> getAspects() { return aspects; }

    public static final class Companion {
        private Companion() {}

        public class_2940<Set<UUID>> getBATTLE_IDS() { return BATTLE_IDS; }
        public class_2940<NPCPlayerTexture> getNPC_PLAYER_TEXTURE() { return NPC_PLAYER_TEXTURE; }
    }
}
