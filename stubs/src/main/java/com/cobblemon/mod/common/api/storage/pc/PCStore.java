// Stand-in for Cobblemon's PCStore: a player's PC, boxes of 30 kept as one list.
package com.cobblemon.mod.common.api.storage.pc;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class PCStore implements Iterable<Pokemon> {
    public static final int BOX_SIZE = 30;
    private final UUID uuid;
    private final List<Pokemon> pokemon = new ArrayList<>();

    public PCStore(UUID uuid) { this.uuid = uuid; }

    public UUID getUuid() { return uuid; }
    /**
     * Here add always succeeds and gives no box position; Cobblemon's PCStore instead places the
     * Pokémon in the first free slot of its boxes.
     */
    public synchronized boolean add(Pokemon p) { return pokemon.add(p); }
    public synchronized List<Pokemon> toList() { return new ArrayList<>(pokemon); }
    @Override public Iterator<Pokemon> iterator() { return toList().iterator(); }
}
