// Stand-in for Cobblemon's PartyStore: six slots of Pokémon; iteration skips empty slots.
package com.cobblemon.mod.common.api.storage.party;

import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.*;

public class PartyStore implements Iterable<Pokemon> {
    private final UUID uuid;
    private final Pokemon[] slots = new Pokemon[6];

    public PartyStore(UUID uuid) { this.uuid = uuid; }

    public UUID getUuid() { return uuid; }
    public synchronized Pokemon get(int slot) { return slot >= 0 && slot < 6 ? slots[slot] : null; }

    public synchronized boolean set(int slot, Pokemon pokemon) {
        if (slot < 0 || slot >= 6) return false;
        slots[slot] = pokemon;
        return true;
    }

    /** Puts the Pokémon in the first free slot; false when full. */
    public synchronized boolean add(Pokemon pokemon) {
        for (int i = 0; i < 6; i++) if (slots[i] == null) { slots[i] = pokemon; return true; }
        return false;
    }

    public synchronized int occupied() { return (int) Arrays.stream(slots).filter(Objects::nonNull).count(); }

    public synchronized List<Pokemon> toList() {
        List<Pokemon> l = new ArrayList<>();
        for (Pokemon p : slots) if (p != null) l.add(p);
        return l;
    }

    @Override public Iterator<Pokemon> iterator() { return toList().iterator(); }

    public void heal() { toList().forEach(Pokemon::heal); }

    /** Battle Pokémon of the party: battle copies when {@code clone}, healed when asked, a given lead first. */
    public List<BattlePokemon> toBattleTeam(boolean clone, boolean healPokemon, UUID leadingPokemon) {
        List<BattlePokemon> team = new ArrayList<>();
        for (Pokemon p : toList()) {
            BattlePokemon bp = clone ? BattlePokemon.Companion.safeCopyOf(p) : new BattlePokemon(p);
            if (healPokemon) bp.getEffectedPokemon().heal();
            if (p.getUuid().equals(leadingPokemon)) team.add(0, bp); else team.add(bp);
        }
        return team;
    }
}
