// Stand-in for Cobblemon's PokemonBattle: a plain battle engine holding actors, active Pokémon, turns and a Showdown-style log (nothing is simulated).
package com.cobblemon.mod.common.api.battles.model;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleEndedEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.battles.*;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.class_3222;

public class PokemonBattle {
    private final UUID battleId = UUID.randomUUID();
    private final BattleFormat format;
    private final BattleSide side1, side2;
    private final List<String> showdownMessages = new CopyOnWriteArrayList<>();
    private final List<BattleActor> winners = new ArrayList<>(), losers = new ArrayList<>();
    private int turn;
    private boolean ended;

    public PokemonBattle(BattleFormat format, BattleSide side1, BattleSide side2) {
        this.format = format;
        this.side1 = side1;
        this.side2 = side2;
    }

    public UUID getBattleId() { return battleId; }
    public BattleFormat getFormat() { return format; }
    public BattleSide getSide1() { return side1; }
    public BattleSide getSide2() { return side2; }
    public int getTurn() { return turn; }
    public boolean getEnded() { return ended; }
    public List<BattleActor> getWinners() { return winners; }
    public List<BattleActor> getLosers() { return losers; }
    /** Every Showdown line of the battle so far. */
    public List<String> getShowdownMessages() { return showdownMessages; }

    public List<BattleActor> getActors() {
        List<BattleActor> l = new ArrayList<>(Arrays.asList(side1.getActors()));
        l.addAll(Arrays.asList(side2.getActors()));
        return l;
    }

    /** The online players among the actors. */
    public List<class_3222> getPlayers() {
        List<class_3222> l = new ArrayList<>();
        for (BattleActor a : getActors()) if (a instanceof PlayerBattleActor p && p.getEntity() != null) l.add(p.getEntity());
        return l;
    }

    /** Adds a Showdown line; it is also printed as {@code [showdown] line} (what the battlers would see). */
    public void log(String line) {
        showdownMessages.add(line);
        host.Console.out("[showdown] " + line);
    }

    /** Runs the turn once no actor has a choice pending. */
    public void checkForInputDispatch() {
        if (ended) return;
        for (BattleActor a : getActors()) if (a.getMustChoose()) return;
        runTurn();
    }

    // ---- the plain engine (stand-in) ----

    /** Sets up actors and active slots, sends out the leads and asks for the first choices. */
    public void start() {
        side1.setBattle(this);
        side2.setBattle(this);
        log("|init|battle");
        log("|gametype|" + format.getBattleType().getName());
        for (String rule : new TreeSet<>(format.getRuleSet())) log("|rule|" + rule);
        int[] n = {1, 2};
        for (BattleSide side : List.of(side1, side2)) {
            int k = side == side1 ? 0 : 1;
            for (BattleActor a : side.getActors()) {
                a.setup(this, side, "p" + n[k]);
                n[k] += 2;
                log("|player|" + a.getShowdownId() + "|" + a.getName().getString());
            }
        }
        log("|start");
        for (BattleActor a : getActors()) {
            Iterator<BattlePokemon> healthy = a.getPokemonList().stream().filter(p -> p.getHealth() > 0).iterator();
            for (int i = 0; i < format.getBattleType().getSlotsPerActor(); i++) {
                ActiveBattlePokemon active = new ActiveBattlePokemon(a, i);
                a.getActivePokemon().add(active);
                if (healthy.hasNext()) switchIn(active, healthy.next());
            }
        }
        nextTurn();
    }

    private void switchIn(ActiveBattlePokemon active, BattlePokemon bp) {
        if (active.getBattlePokemon() != null) PokemonEntity.recall(active.getBattlePokemon());
        active.setBattlePokemon(bp);
        int level = format.getAdjustLevel() > 0 ? format.getAdjustLevel() : bp.getEffectedPokemon().getLevel();
        log("|switch|" + active.showdownRef() + "|" + bp.getEffectedPokemon().getSpecies().getName() + ", L"
                + level + "|" + bp.getHealth() + "/" + bp.getMaxHealth());
        PokemonEntity.sendOut(this, active);
    }

    private void nextTurn() {
        turn++;
        log("|turn|" + turn);
        for (BattleActor a : getActors()) a.setRequest(request(a));
    }

    private ShowdownActionRequest request(BattleActor a) {
        List<ShowdownMoveset> sets = new ArrayList<>();
        List<Boolean> force = new ArrayList<>();
        for (ActiveBattlePokemon ap : a.getActivePokemon()) {
            BattlePokemon bp = ap.getBattlePokemon();
            List<InBattleMove> moves = new ArrayList<>();
            if (bp != null) for (Move m : bp.getEffectedPokemon().getMoveSet()) {
                moves.add(new InBattleMove(m.getName(), m.getCurrentPp(), m.getCurrentPp() <= 0, null));
            }
            sets.add(bp == null ? null : new ShowdownMoveset(moves));
            force.add(bp != null && bp.getHealth() <= 0);
        }
        return new ShowdownActionRequest(sets, force);
    }

    /** Carries out every actor's choices (switches first, then moves by priority and speed) and starts the next turn. */
    private void runTurn() {
        record Act(ActiveBattlePokemon active, ShowdownActionResponse r, int order, int speed) {}
        List<Act> acts = new ArrayList<>();
        for (BattleActor a : getActors()) {
            for (int i = 0; i < a.getActivePokemon().size(); i++) {
                ActiveBattlePokemon ap = a.getActivePokemon().get(i);
                if (ap.getBattlePokemon() == null) continue;
                ShowdownActionResponse r = i < a.getResponses().size() ? a.getResponses().get(i) : new DefaultActionResponse();
                int order = r instanceof SwitchActionResponse ? 100 : r instanceof MoveActionResponse m ? priority(m.getMoveName()) : 0;
                acts.add(new Act(ap, r, order, ap.getBattlePokemon().getEffectedPokemon().getSpeed()));
            }
        }
        // Ties in both order and speed keep actor order, since List.sort is stable; Showdown,
        // which runs Cobblemon's real battles, breaks speed ties at random.
        acts.sort(Comparator.comparingInt((Act x) -> -x.order()).thenComparingInt(x -> -x.speed()));
        for (Act x : acts) perform(x.active(), x.r());
        nextTurn();
    }

    private static int priority(String move) {
        var t = com.cobblemon.mod.common.api.moves.Moves.getByName(move);
        return t == null ? 0 : t.getPriority();
    }

    private void perform(ActiveBattlePokemon ap, ShowdownActionResponse r) {
        BattlePokemon bp = ap.getBattlePokemon();
        if (r instanceof SwitchActionResponse s) {
            for (BattlePokemon p : ap.getActor().getPokemonList()) if (p.getUuid().equals(s.getNewPokemonId())) switchIn(ap, p);
            return;
        }
        if (r instanceof BagItemActionResponse b) {
            log("|bagitem|" + ap.showdownRef() + "|" + b.getItemName());
            return;
        }
        String name = r instanceof MoveActionResponse m ? m.getMoveName() : null;
        Move move = null;
        for (Move m : bp.getEffectedPokemon().getMoveSet()) {
            if (name == null ? m.getCurrentPp() > 0 : m.getName().equals(name)) { move = m; break; }
        }
        if (move == null) { log("|cant|" + ap.showdownRef() + "|nopp"); return; }
        move.setCurrentPp(move.getCurrentPp() - 1);
        if (r instanceof MoveActionResponse m && m.getGimmickID() != null) {
            String g = m.getGimmickID();
            log(g.equals("terastal") ? "|-terastallize|" + ap.showdownRef() + "|" + bp.getEffectedPokemon().getPrimaryType().getName()
                    : g.equals("zmove") ? "|-zpower|" + ap.showdownRef() : g.equals("max") ? "|-start|" + ap.showdownRef() + "|Dynamax"
                    : "|-" + (g.equals("ultra") ? "burst" : "mega") + "|" + ap.showdownRef());
        }
        ActiveBattlePokemon target = target(ap, r instanceof MoveActionResponse m ? m.getTargetPnx() : null);
        // Only PP and the log change here: no damage, faint or win is worked out, so turns follow
        // one another until end is called, whereas in Cobblemon Showdown ends a battle itself once
        // one side has no Pokémon left.
        log("|move|" + ap.showdownRef() + "|" + move.getTemplate().englishName() + (target == null ? "" : "|" + target.showdownRef()));
    }

    private ActiveBattlePokemon target(ActiveBattlePokemon user, String pnx) {
        ActiveBattlePokemon first = null;
        for (BattleActor a : user.getActor().getSide().getOppositeSide().getActors()) {
            for (ActiveBattlePokemon ap : a.getActivePokemon()) {
                if (ap.getBattlePokemon() == null) continue;
                if (ap.getPNX().equals(pnx)) return ap;
                if (first == null) first = ap;
            }
        }
        return first;
    }

    /**
     * Ends the battle: with {@code result} VICTORY the losing side's Pokémon faint (their wild/NPC entities drop loot),
     * then BATTLE_VICTORY and BATTLE_ENDED are posted and the battle is closed. A null {@code winnerSide} is a tie: nobody wins.
     */
    public void end(BattleSide winnerSide, BattleEndResult result, BattleActor forfeitedBy) {
        if (ended) return;
        BattleSide loserSide = winnerSide == side1 ? side2 : side1;
        if (forfeitedBy != null) log("|-message|" + forfeitedBy.getName().getString() + " forfeited.");
        if (result == BattleEndResult.VICTORY) {
            for (BattleActor a : loserSide.getActors()) {
                for (BattlePokemon bp : a.getPokemonList()) bp.getEffectedPokemon().setCurrentHealth(0);
                for (ActiveBattlePokemon ap : a.getActivePokemon()) {
                    if (ap.getBattlePokemon() == null) continue;
                    log("|faint|" + ap.showdownRef());
                    PokemonEntity.faint(ap.getBattlePokemon(), a instanceof PlayerBattleActor);
                }
            }
        }
        if (winnerSide != null) {
            winners.addAll(Arrays.asList(winnerSide.getActors()));
            losers.addAll(Arrays.asList(loserSide.getActors()));
            log("|win|" + String.join(" & ", winners.stream().map(a -> a.getName().getString()).toList()));
        } else log("|tie");
        ended = true;
        for (BattleActor a : getActors()) a.setRequest(null);
        CobblemonEvents.BATTLE_VICTORY.post(new BattleVictoryEvent(this, new ArrayList<>(winners), new ArrayList<>(losers)));
        CobblemonEvents.BATTLE_ENDED.post(new BattleEndedEvent(this, result, forfeitedBy));
        BattleRegistry.closeBattle(this);
        for (BattleActor a : getActors()) {
            if (a instanceof EntityBackedBattleActor<?> e && e.getEntity() instanceof NPCEntity npc) npc.removeBattleId(battleId);
            if (a instanceof PlayerBattleActor) for (BattlePokemon bp : a.getPokemonList()) PokemonEntity.recall(bp);
        }
    }
}
