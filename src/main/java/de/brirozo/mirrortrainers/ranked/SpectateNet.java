/*
 * Tracks which players watch which ranked battle and streams live state to them. Join and list
 * requests arrive through handle, and each watcher's battle is kept in SPECS. Each tick, every
 * watched battle's snapshot is sent at most once, and only when it is new, dirty or due for a
 * keepalive. Move choices come in through moveChosen, are resolved on the server thread into
 * per-turn slot picks, and are pushed to that battle's watchers right away. Bet requests go to
 * BetManager with the watcher's current battle, and each outcome is confirmed back with the
 * player's own bet row. When a battle ends, bets are settled first, then its per-battle state is
 * dropped and each of its watchers is removed and told the result.
 */
package de.brirozo.mirrortrainers.ranked;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;

import de.brirozo.mirrortrainers.net.DataPayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.server.MinecraftServer;

// Server-seitiges Spectating fuer Ranked-Battles (inkl. Zuschauer-Wetten).
public final class SpectateNet {

    private SpectateNet() {}

    /**
     * Limits the number of distinct watchers across all battles; join applies it only to players
     * not yet in SPECS.
     */
    private static final int MAX_SPECTATORS = 64;
    /**
     * One watcher's target battle.
     */
    private static final class Spec { UUID battle; int side; }
    /**
     * Keyed by watcher UUID, so a player watches at most one battle at a time; join overwrites the
     * entry.
     */
    private static final Map<UUID, Spec> SPECS = new HashMap<>();
    /**
     * Watchers in OPEN are skipped by pick broadcasts. In send they get a copy of their first
     * snapshot flagged Open and are then taken out of the set.
     */
    private static final Set<UUID> OPEN = new HashSet<>();     // wartet auf das erste Bild (kommt ueber Snapshot)

    /**
     * Last snapshot sent per battle; tick resends when it is too old, when the event log has
     * grown, or when the rebuilt content differs.
     */
    private static final class Sent {
        final class_2487 snap;     // gesendeter Snapshot (identisch => nicht erneut senden)
        final long at;             // Sendezeit (Keepalive)
        final int log;             // LogSize beim Senden (neue Events => neues Bild)
        Sent(class_2487 s, long a, int l) { snap = s; at = a; log = l; }
    }
    /**
     * Battles whose next tick must rebuild the snapshot even without new events; tick consumes the
     * flag by removing it.
     */
    private static final Set<UUID> DIRTY = new HashSet<>();
    /**
     * (++pruneCtr & 255) == 0 holds on calls 256, 512 and so on; after int overflow the mask still
     * keeps a period of 256.
     */
    private static int pruneCtr = 0;
    private static final Map<UUID, Sent> LAST = new HashMap<>();
    /**
     * An unchanged snapshot is still resent once 2500 ms have passed since the last send to that
     * battle.
     */
    private static final long KEEPALIVE_MS = 2500L;

    // Zuletzt gewaehlte Attacke je Kaempfer-Slot in der aktuellen Runde (Index 0..3 = A0,A1,B0,B1).
    private static final class Pick { int turn = -1; final String[] id = new String[4]; }
    /**
     * Keyed by battle id; entries go on battle end, when nobody watches at all, or in the prune
     * pass once the battle is no longer live.
     */
    private static final Map<UUID, Pick> PICKS = new HashMap<>();

    /**
     * Returns the stored move only if it was recorded for the asked turn. Any other turn, a side
     * outside 0..1 or a slot outside 0..1 gives "". The index is side*2+slot, so side 1 slot 0
     * reads id[2].
     */
    public static String pick(UUID bid, int turn, int side, int slot) {
        Pick p = PICKS.get(bid);
        return p == null || p.turn != turn || side < 0 || side > 1 || slot < 0 || slot > 1
                ? "" : p.id[side * 2 + (slot & 1)] == null ? "" : p.id[side * 2 + (slot & 1)];
    }
    /**
     * Clears one slot and leaves the stored turn alone; an out-of-range side or slot is ignored.
     */
    public static void clearPick(UUID bid, int side, int slot) {
        Pick p = PICKS.get(bid);
        if (p != null && side >= 0 && side <= 1 && slot >= 0 && slot <= 1) p.id[side * 2 + (slot & 1)] = null;
    }

    /** Movewahl eines ActiveBattlePokemon. Der Name wird per Reflection ueber `getMoveName()` aus `response` gelesen. */
    public static void moveChosen(ActiveBattlePokemon active, Object response) {
        if (SPECS.isEmpty()) return;                        // Hot-Path: ohne Zuschauer nichts dekodieren
        String mv = "";
        try {
            // The name is lower-cased and stripped to a-z0-9, so "Will-O-Wisp" becomes
            // "willowisp". A reflection failure or a non-String result leaves it empty.
            Object v = response.getClass().getMethod("getMoveName").invoke(response);
            if (v instanceof String s) mv = s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        } catch (Throwable ignored) {}
        if (mv.isEmpty()) return;                           // kein Move lesbar (Wechsel etc.)
        MinecraftServer srv = server();
        if (srv == null) return;
        // mv is reassigned above, so it is copied into an effectively final local for the lambda.
        String move = mv;
        srv.execute(() -> registerPick(srv, active, move));  // auf dem Server-Thread aufloesen
    }

    /** Movewahl einem Kaempfer-Slot zuordnen und an die Zuschauer des Matches senden. */
    private static void registerPick(MinecraftServer srv, ActiveBattlePokemon active, String mv) {
        try {
            PokemonBattle pb = active.getBattle();
            UUID bid = pb.getBattleId();
            // A null result means the battle is not a ranked match. Otherwise f[0] and f[1] are
            // the actor UUIDs for side 0 and side 1.
            UUID[] f = RankedManager.fighters(bid);
            if (f == null) return;                          // kein Ranked-Match → uns egal
            int side = -1, slot = 0;
            // Finds the actor holding this exact active instance (identity compare) and its
            // position j among that actor's active Pokemon. side stays -1 if no actor holds it, or
            // if the holder is neither fighter.
            for (BattleActor a : pb.getActors()) {
                int j = 0;
                for (ActiveBattlePokemon ap : a.getActivePokemon()) {
                    if (ap == active) { side = f[0].equals(a.getUuid()) ? 0 : f[1].equals(a.getUuid()) ? 1 : -1; slot = j; }
                    j++;
                }
            }
            // Only the first two active positions fit the four-slot array, so slot 2 and higher is
            // dropped.
            if (side < 0 || slot > 1) return;
            int turn = pb.getTurn();
            Pick p = PICKS.computeIfAbsent(bid, k -> new Pick());
            if (p.turn != turn) { p.turn = turn; Arrays.fill(p.id, null); }   // neue Runde → alles leer
            if (mv.equals(p.id[side * 2 + slot])) return;                     // unveraendert → kein neues Senden
            p.id[side * 2 + slot] = mv;
            DIRTY.add(bid);                                                   // Livebild neu senden
            class_2487 out = new class_2487();
            // The pick payload carries only side, slot and the normalized id.
            out.method_10569("Side", side); out.method_10569("Slot", slot); out.method_10582("Id", mv);
            DataPayload p2 = new DataPayload("r_spec_pick", out);
            for (Map.Entry<UUID, Spec> e : SPECS.entrySet()) {
                if (!e.getValue().battle.equals(bid)) continue;
                if (OPEN.contains(e.getKey())) continue;      // wartet noch auf das erste Bild
                // Offline watchers are skipped, but their entry stays in SPECS.
                class_3222 sp = srv.method_3760().method_14602(e.getKey());
                if (sp != null) ServerPlayNetworking.send(sp, p2);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Unknown actions do nothing. Every handled action starts with r_spec, so with spectating
     * switched off all of them are refused with a red message.
     */
    public static void handle(class_3222 p, String action, class_2487 in) {
        // Kill-Switch: aus = keine Spectate-Aktionen.
        if (!RankedConfig.get().allowSpectate && action.startsWith("r_spec")) {
            p.method_7353(class_2561.method_43471("mirrortrainers.msg.r_spec_off").method_27692(class_124.field_1061), true);
            return;
        }
        switch (action) {
            case "r_spec_list", "r_spec_switch" -> list(p, action.equals("r_spec_switch"));
            case "r_spec_join" -> {
                UUID bid;
                // A malformed Battle string throws IllegalArgumentException and the request is
                // dropped without a message.
                try { bid = java.util.UUID.fromString(in.method_10558("Battle")); } catch (IllegalArgumentException e) { return; }
                join(p, bid);
            }
            case "r_spec_bal" -> {           // Wallet-Stand fuer das Wett-Panel
                class_2487 out = new class_2487();
                long bal = BetManager.balance(p.method_5682(), p);
                out.method_10544("Bal", bal);
                if (bal < 0) out.method_10582("Diag", BetManager.lastDiag);   // Wallet nicht lesbar → Ursache ans Panel
                ServerPlayNetworking.send(p, new DataPayload("r_spec_bal", out));
            }
            case "r_spec_bet" -> bet(p, in);
            case "r_spec_prop" -> betAction(p, 0, in);
            case "r_spec_resp" -> betAction(p, 1, in);
            case "r_spec_cancel" -> betAction(p, 2, in);
            default -> {}
        }
    }

    /** Wette eines Zuschauers platzieren (Seite + Tier). */
    private static void bet(class_3222 p, class_2487 in) {
        // The bet goes to the battle the player currently watches, not to an id from the request,
        // so a non-watcher is ignored.
        Spec s = SPECS.get(p.method_5667());
        if (s == null) return;           // kein Zuschauer
        // place returns null on success. Otherwise it returns an error string: a leading "!" marks
        // literal text, anything else is a translation key. For example, "!Too late" is shown as
        // "Too late".
        String err = BetManager.place(p, s.battle, in.method_10550("Side"), in.method_10550("Tier"));
        if (err != null) {
            // The error is shown as a red player message and also on the bet panel through denyTo.
            p.method_7353((err.startsWith("!") ? class_2561.method_43470(err.substring(1)) : class_2561.method_43471(err))
                    .method_27661().method_27692(class_124.field_1061), true);
            denyTo(p, err);
            return;
        }
        sendMine(p, BetManager.mine(s.battle, p.method_5667()));   // sofortige Bestaetigung, kein Warten auf das naechste Bild
        // Marks the battle dirty, and pushCounts sends a fresh snapshot and fighter notice right
        // away.
        DIRTY.add(s.battle);
        pushCounts(s.battle);
    }

    /** Server lehnt ab → Meldung aufs Wett-Panel. Fehler mit "!" sind Klartext, sonst Uebersetzungsschluessel. */
    private static void denyTo(class_3222 p, String err) {
        class_2487 out = new class_2487();
        // Translation keys are resolved on the server with getString, so the panel receives plain
        // text in both cases.
        out.method_10582("Msg", err.startsWith("!") ? err.substring(1) : class_2561.method_43471(err).getString());
        ServerPlayNetworking.send(p, new DataPayload("r_spec_betno", out));
    }

    /** 0=prop / 1=resp / 2=cancel, danach sofortige eigene Bestaetigung. */
    private static void betAction(class_3222 p, int what, class_2487 in) {
        Spec s = SPECS.get(p.method_5667());
        if (s == null) return;
        // what picks the call: 0 proposes with Tier, 1 responds with the Accept flag, and any
        // other value cancels.
        String err = what == 0 ? BetManager.propose(p, s.battle, in.method_10550("Tier"))
                : what == 1 ? BetManager.respond(p, s.battle, in.method_10577("Accept"))
                : BetManager.cancel(p, s.battle);
        if (err != null) {               // Meldung; die Bestaetigung unten haelt die Zeile richtig
            p.method_7353((err.startsWith("!") ? class_2561.method_43470(err.substring(1)) : class_2561.method_43471(err))
                    .method_27661().method_27692(class_124.field_1061), true);
            denyTo(p, err);
        }
        // Unlike bet, the confirmation is sent even after an error, so the panel row matches the
        // server's state again.
        sendMine(p, BetManager.mine(s.battle, p.method_5667()));
        pushBet(s.battle);
    }

    /** Wettstand geaendert → Bild als dirty markieren und sofort senden. */
    public static void pushBet(UUID bid) { DIRTY.add(bid); pushCounts(bid); }

    /** Eigenen Wettstand an einen Spieler senden, falls er online ist. */
    public static void sendMineTo(net.minecraft.server.MinecraftServer srv, UUID bid, UUID player) {
        // Nothing is sent when the server is null or the player is offline.
        class_3222 sp = srv == null ? null : srv.method_3760().method_14602(player);
        if (sp != null) sendMine(sp, BetManager.mine(bid, player));
    }

    /**
     * mine returns a fixed-index row, or null for no bet. The indexes are side, amount, live, out,
     * proposal, proposal stake, left and stake; flags count as true only when equal to 1. A null
     * row sends side -1 and zeros.
     */
    private static void sendMine(class_3222 p, long[] my) {
        class_2487 out = new class_2487();
        out.method_10569("Side", my == null ? -1 : (int) my[0]);
        out.method_10544("Amt", my == null ? 0 : my[1]);
        out.method_10556("Live", my != null && my[2] == 1);
        out.method_10556("Out", my != null && my[3] == 1);
        out.method_10569("Prop", my == null ? 0 : (int) my[4]);
        out.method_10544("PropStake", my == null ? 0 : my[5]);
        out.method_10544("Left", my == null ? 0 : my[6]);
        out.method_10544("Stake", my == null ? 0 : my[7]);
        ServerPlayNetworking.send(p, new DataPayload("r_spec_mybet", out));
    }

    /**
     * Sends the match list, or joins directly when exactly one match runs and the player is not
     * switching.
     */
    private static void list(class_3222 p, boolean switching) {
        class_2499 matches = RankedManager.liveMatches();
        if (switching) {
            // Moegliche Ziele = nur die ANDEREN laufenden Matches.
            Spec cur = SPECS.get(p.method_5667());
            if (cur != null) {
                // Runs backwards so that removing index i does not shift entries still to be
                // checked.
                for (int i = matches.size() - 1; i >= 0; i--)
                    if (matches.method_10602(i).method_10558("Id").equals(cur.battle.toString()))
                        matches.method_10536(i);
            }
            if (matches.isEmpty()) {
                p.method_7353(class_2561.method_43471("mirrortrainers.msg.r_spec_no_other").method_27692(class_124.field_1054), true);
                return;
            }
        }
        // In switch mode an empty list has already returned, so emptiness here matters only for
        // plain listing. A player who is in a match is refused either way.
        if (matches.isEmpty() || RankedManager.inMatch(p.method_5667())) {
            p.method_7353(class_2561.method_43471(matches.isEmpty() ? "mirrortrainers.msg.r_spec_none" : "mirrortrainers.msg.r_spec_busy").method_27692(class_124.field_1061), true);
            return;
        }
        if (matches.size() == 1 && !switching) {          // einziges Match → Direkt-Beitritt (kein Listenklick noetig)
            try { join(p, java.util.UUID.fromString(matches.method_10602(0).method_10558("Id"))); }
            catch (IllegalArgumentException ignored) {}
            return;
        }
        for (class_2520 t : matches) {                    // Zuschauerzahl pro Match
            class_2487 c = (class_2487) t;
            // Watcher counts are written into each list entry in place; an entry with a bad Id
            // gets no counts.
            try { int[] w = counts(java.util.UUID.fromString(c.method_10558("Id"))); c.method_10569("WatchA", w[0]); c.method_10569("WatchB", w[1]); }
            catch (IllegalArgumentException ignored) {}
        }
        class_2487 out = new class_2487();
        out.method_10566("Matches", matches);
        ServerPlayNetworking.send(p, new DataPayload("r_spec_list", out));
    }

    private static void join(class_3222 p, java.util.UUID bid) {
        // Players in a match cannot watch, and this check runs before any Spec is created.
        if (RankedManager.inMatch(p.method_5667())) {
            p.method_7353(class_2561.method_43471("mirrortrainers.msg.r_spec_busy").method_27692(class_124.field_1061), true);
            return;
        }
        if (!RankedManager.isLive(bid)) {
            p.method_7353(class_2561.method_43471("mirrortrainers.msg.r_spec_none").method_27692(class_124.field_1061), true);
            return;
        }
        // Players already in SPECS skip the cap, so switching still works when it is reached. With
        // 64 watchers, a newcomer is refused, but any of the 64 can move.
        if (!SPECS.containsKey(p.method_5667()) && SPECS.size() >= MAX_SPECTATORS) {
            p.method_7353(class_2561.method_43471("mirrortrainers.msg.r_spec_full").method_27692(class_124.field_1061), true);
            return;
        }
        Spec old = SPECS.get(p.method_5667());
        UUID oldBattle = old == null ? null : old.battle;
        Spec s = new Spec();
        s.battle = bid;
        s.side = 0;
        // Rejoining the same battle replaces the Spec and sets OPEN again, so the player gets a
        // new first snapshot. Bets are kept, because onLeave runs only when the battle changes.
        SPECS.put(p.method_5667(), s);
        OPEN.add(p.method_5667());   // oeffnen beim naechsten Bild
        if (oldBattle != null && !oldBattle.equals(bid)) {
            BetManager.onLeave(server(), oldBattle, p.method_5667());   // Match-Wechsel = Verlassen des alten Matches
            pushCounts(oldBattle);
        }
        // Plays a join sound at the player's block position with volume 0.5 and pitch 1.6.
        p.method_37908().method_8396(null, p.method_24515(), class_3417.field_14879, class_3419.field_15248, 0.5f, 1.6f);
        // pushCounts sends the snapshot now. It reaches this player while still in OPEN, which
        // opens the view without waiting for tick.
        pushCounts(bid);
        long[] my = BetManager.mine(bid, p.method_5667());    // bestehende Wette sofort bestaetigen
        if (my != null) sendMine(p, my);
    }

    /**
     * Clears OPEN and SPECS and lets BetManager handle any bet on the old battle. It then
     * refreshes that battle's remaining watchers and its fighters' counts.
     */
    public static void leave(class_3222 p) {
        OPEN.remove(p.method_5667());
        Spec s = SPECS.remove(p.method_5667());
        if (s != null) { BetManager.onLeave(server(), s.battle, p.method_5667()); pushCounts(s.battle); }
    }

    /**
     * Same steps as leave, keyed only by UUID, so no player object is needed.
     */
    public static void drop(UUID id) {
        OPEN.remove(id);
        Spec s = SPECS.remove(id);
        if (s != null) { BetManager.onLeave(server(), s.battle, id); pushCounts(s.battle); }
    }

    /** Match ist zu Ende → Ergebnis + Wett-Abrechnung an die Zuschauer. */
    public static void battleEnded(UUID bid, int winnerSide, int kind) {
        // Wetten zuerst abrechnen, BEVOR die Zusammenfassung rausgeht
        Map<UUID, class_2487> bets = BetManager.settle(server(), bid, winnerSide);
        // Per-battle stream state is cleared before the early return, so it goes even when nobody
        // watches.
        RankedManager.forgetEvents(bid);
        LAST.remove(bid);
        PICKS.remove(bid);
        DIRTY.remove(bid);
        if (SPECS.isEmpty()) return;
        MinecraftServer srv = server();
        // The explicit iterator allows removal during the loop. Offline watchers are removed too
        // but receive nothing.
        Iterator<Map.Entry<UUID, Spec>> it = SPECS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Spec> e = it.next();
            if (!e.getValue().battle.equals(bid)) continue;
            it.remove();
            OPEN.remove(e.getKey());
            class_3222 sp = srv == null ? null : srv.method_3760().method_14602(e.getKey());
            if (sp != null) {
                class_2487 out = new class_2487();
                out.method_10569("Winner", winnerSide);
                out.method_10569("Kind", kind);
                // bets maps watcher UUIDs to their settled result; a watcher missing from it gets
                // no Bet entry.
                class_2487 b = bets.get(e.getKey());
                if (b != null) out.method_10566("Bet", b);
                ServerPlayNetworking.send(sp, new DataPayload("r_spec_end", out));
            }
        }
    }

    private static MinecraftServer server() {
        return RankedManager.server();
    }

    /** Zuschauerzahl [A, B] eines Matches; alle Zuschauer zaehlen auf A. */
    private static int[] counts(UUID bid) {
        // A linear scan over all watchers, which join keeps at 64 or fewer.
        int a = 0;
        for (Spec s : SPECS.values()) {
            if (s.battle.equals(bid)) a++;
        }
        return new int[]{a, 0};
    }

    /**
     * Sends a fresh snapshot to the battle's watchers. It then tells each online fighter the
     * watcher count, adding their side's pool when it is positive.
     */
    private static void pushCounts(UUID bid) {
        MinecraftServer srv = server();
        if (srv == null || bid == null) return;
        // push ignores a null snapshot, so nothing is sent here when there is no snapshot.
        push(srv, bid, RankedManager.snapshot(bid));       // Zuschauer bekommen das Bild sofort
        UUID[] f = RankedManager.fighters(bid);
        // Returns before notifying fighters when fighters gives null.
        if (f == null) return;                      // Kampf vorbei
        int[] w = counts(bid);
        if (w[0] <= 0) return;                      // keine Zuschauer, nichts zu melden
        // Kaempfer sehen Zuschauerzahl und, falls vorhanden, den Wett-Pool auf ihre Seite
        for (int s = 0; s < 2; s++) {
            class_3222 sp = srv.method_3760().method_14602(f[s]);
            if (sp == null) continue;
            // Side 0 reads pool key A and side 1 reads key B.
            long pool = BetManager.state(bid).method_10537(s == 0 ? "A" : "B");
            sp.method_7353((pool > 0 ? class_2561.method_43469("mirrortrainers.msg.r_watchers_bet", w[0], BetManager.fmt(pool))
                    : class_2561.method_43469("mirrortrainers.msg.r_watchers", w[0])).method_27692(class_124.field_1075), true);
        }
    }

    /**
     * BetManager.tick runs on every call, even when nobody watches.
     */
    public static void tick(MinecraftServer server) {
        BetManager.tick(server);
        // With no watchers at all, the per-battle stream state is dropped, so the next watcher's
        // battle starts with a first send.
        if (SPECS.isEmpty()) {
            if (!LAST.isEmpty()) LAST.clear();
            if (!PICKS.isEmpty()) PICKS.clear();
            if (!DIRTY.isEmpty()) DIRTY.clear();
            return;
        }
        long now = System.currentTimeMillis();
        if ((++pruneCtr & 255) == 0) {                          // selten verwaiste Matches entsorgen
            LAST.keySet().removeIf(b -> !RankedManager.isLive(b));
            PICKS.keySet().removeIf(b -> !RankedManager.isLive(b));
            DIRTY.removeIf(b -> !RankedManager.isLive(b));
        }
        Set<UUID> done = new HashSet<>();
        for (Spec s : new ArrayList<>(SPECS.values())) {
            // done makes sure each battle is handled only once per tick, however many watchers it
            // has.
            if (!done.add(s.battle)) continue;                  // Match schon diesen Tick behandelt
            Sent prev = LAST.get(s.battle);
            // The || chain stops early. When keepalive or a log change already makes the battle
            // due, DIRTY.remove is not reached, so the flag stays and forces one more rebuild on
            // the next tick.
            boolean due = prev == null || now - prev.at >= KEEPALIVE_MS   // Keepalive
                    || prev.log != RankedManager.logSize(s.battle)          // neue Events seit dem letzten Bild
                    || DIRTY.remove(s.battle);                      // Stand geaendert → frisches Bild
            if (!due) continue;
            class_2487 snap = RankedManager.snapshot(s.battle);   // einmal pro Match & Tick schnappen
            if (snap == null) continue;
            prepare(s.battle, snap);
            // Both snapshots have been through prepare, so changes to Watch or Bet also count.
            // Example: sent at 1000 ms and unchanged at 2000 ms, nothing is sent; at 3600 ms the
            // battle is due and is sent anyway.
            if (prev != null && now - prev.at < KEEPALIVE_MS && prev.snap.equals(snap)) continue;   // unveraendert UND frisch → kein Senden
            send(server, s.battle, snap, now);
        }
    }

    /** Zuschauerzahl, Battle-Id und Wettstand in den Snapshot schreiben (veraendert snap direkt). */
    private static void prepare(UUID bid, class_2487 snap) {
        // Watch is stored as the two-element array [A, B] from counts.
        snap.method_10539("Watch", counts(bid));
        snap.method_10582("Battle", bid.toString());
        snap.method_10566("Bet", BetManager.state(bid));
    }

    /**
     * Sends outside tick's throttle but still updates LAST, so the next keepalive is measured from
     * this send.
     */
    private static void push(MinecraftServer server, UUID bid, class_2487 snap) {
        if (snap == null) return;
        prepare(bid, snap);
        send(server, bid, snap, System.currentTimeMillis());
    }

    private static void send(MinecraftServer server, UUID bid, class_2487 snap, long now) {
        // Open watchers share one payload; the Open variant is a separate copy, so the flag never
        // reaches them.
        DataPayload plain = new DataPayload("r_spec_state", snap);
        DataPayload open = null;                        // nur gebaut, wenn ein Zuschauer auf das erste Bild wartet
        for (Map.Entry<UUID, Spec> e : SPECS.entrySet()) {
            if (!e.getValue().battle.equals(bid)) continue;
            class_3222 sp = server.method_3760().method_14602(e.getKey());
            if (sp == null) continue;
            // remove both tests and clears the mark, so each watcher gets the Open copy once. An
            // offline watcher keeps its OPEN mark, because the null check runs first.
            if (OPEN.remove(e.getKey())) {
                if (open == null) {
                    class_2487 o = snap.method_10553();
                    o.method_10556("Open", true);
                    open = new DataPayload("r_spec_state", o);
                }
                ServerPlayNetworking.send(sp, open);
            } else {
                ServerPlayNetworking.send(sp, plain);
            }
        }
        // LAST stores the prepared snapshot and the current log size for tick to compare against,
        // even when no watcher was online.
        LAST.put(bid, new Sent(snap, now, RankedManager.logSize(bid)));
    }
}
