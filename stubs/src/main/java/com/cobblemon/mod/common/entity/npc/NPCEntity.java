// Stand-in for Cobblemon's NPCEntity: an NPC with class, skill, party, battle settings, battle ids and a player skin (tracked data); all but the skin and battle ids are kept over a restart.
package com.cobblemon.mod.common.entity.npc;

import com.cobblemon.mod.common.api.npc.NPCClass;
import com.cobblemon.mod.common.api.npc.NPCClasses;
import com.cobblemon.mod.common.api.npc.configuration.NPCBattleConfiguration;
import com.cobblemon.mod.common.api.storage.party.NPCPartyStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import net.minecraft.class_1308;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2583;
import net.minecraft.class_2940;
import net.minecraft.class_2960;
import net.minecraft.class_5250;

public class NPCEntity extends class_1308 {
    private static final class_2940<NPCPlayerTexture> NPC_PLAYER_TEXTURE = new class_2940<>("npc_player_texture");
    private static final class_2940<Set<UUID>> BATTLE_IDS = new class_2940<>("battle_ids");
    public static final Companion Companion = new Companion();

    private final Set<String> appliedAspects = new HashSet<>();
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
    public void setNpc(NPCClass npc) { this.npc = npc; }
    public void setSkill(Integer skill) { this.skill = skill; }
    public NPCPartyStore getParty() { return party; }
    public void setParty(NPCPartyStore party) { this.party = party; }
    public NPCBattleConfiguration getBattle() { return battle; }
    public void setBattle(NPCBattleConfiguration battle) { this.battle = battle; }
    public void setMovable(Boolean b) { movable = b; }
    public void setInvulnerable(Boolean b) { invulnerable = b; }
    public void setLeashable(Boolean b) { leashable = b; }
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

    /** Publishes the applied aspects (nothing reads them in the stand-in). */
    public void updateAspects() {}

    /** Kept with the entity: class, level, skill, party, battle settings, flags and the name's colour/bold (the host keeps the plain name). Skin and aspects are not kept. */
    @Override
    public void writeHostNbt(class_2487 nbt) {
        if (npc != null) nbt.method_10582("Class", npc.getResourceIdentifier().toString());
        nbt.method_10569("Level", level);
        if (skill != null) nbt.method_10569("Skill", skill);
        if (party != null) {
            class_2499 list = new class_2499();
            for (int i = 0; i < 6; i++) {
                Pokemon p = party.get(i);
                if (p == null) continue;
                class_2487 t = p.saveToNBT(method_37908().method_30349(), new class_2487());
                t.method_10569("Slot", i);
                list.add(t);
            }
            nbt.method_10566("Party", list);
        }
        if (battle != null) {
            class_2487 b = new class_2487();
            b.method_10556("CanChallenge", battle.getCanChallenge());
            b.method_10556("HealAfterwards", battle.getHealAfterwards());
            b.method_10556("SimultaneousBattles", battle.getSimultaneousBattles());
            nbt.method_10566("Battle", b);
        }
        if (movable != null) nbt.method_10556("Movable", movable);
        if (invulnerable != null) nbt.method_10556("Invulnerable", invulnerable);
        if (leashable != null) nbt.method_10556("Leashable", leashable);
        if (allowProjectileHits != null) nbt.method_10556("AllowProjectileHits", allowProjectileHits);
        class_2583 st = customName() == null ? null : customName().method_10866();
        if (st != null && st.method_10973() != null) nbt.method_10569("NameColor", st.method_10973().method_27716());
        if (st != null && st.bold()) nbt.method_10556("NameBold", true);
    }

    @Override
    public void readHostNbt(class_2487 nbt) {
        if (nbt.method_10545("Class")) npc = NPCClasses.getByIdentifier(class_2960.method_12829(nbt.method_10558("Class")));
        if (nbt.method_10545("Level")) level = nbt.method_10550("Level");
        if (nbt.method_10545("Skill")) skill = nbt.method_10550("Skill");
        if (nbt.method_10545("Party")) {
            party = new NPCPartyStore(this);
            class_2499 list = nbt.method_10554("Party", 10);
            for (int i = 0; i < list.size(); i++) {
                class_2487 t = list.method_10602(i);
                party.set(t.method_10550("Slot"), new Pokemon().loadFromNBT(method_37908().method_30349(), t));
            }
        }
        if (nbt.method_10545("Battle")) {
            class_2487 b = nbt.method_10562("Battle");
            battle = new NPCBattleConfiguration();
            battle.setCanChallenge(b.method_10577("CanChallenge"));
            battle.setHealAfterwards(b.method_10577("HealAfterwards"));
            battle.setSimultaneousBattles(b.method_10577("SimultaneousBattles"));
        }
        if (nbt.method_10545("Movable")) movable = nbt.method_10577("Movable");
        if (nbt.method_10545("Invulnerable")) invulnerable = nbt.method_10577("Invulnerable");
        if (nbt.method_10545("Leashable")) leashable = nbt.method_10577("Leashable");
        if (nbt.method_10545("AllowProjectileHits")) allowProjectileHits = nbt.method_10577("AllowProjectileHits");
        if (customName() instanceof class_5250 n) n.method_27694(st -> {
            if (nbt.method_10545("NameColor")) st = st.method_36139(nbt.method_10550("NameColor"));
            return nbt.method_10577("NameBold") ? st.method_10982(true) : st;
        });
    }

    public static final class Companion {
        private Companion() {}

        public class_2940<Set<UUID>> getBATTLE_IDS() { return BATTLE_IDS; }
    }
}
