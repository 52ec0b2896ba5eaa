package de.brirozo.mirrortrainers.ranked;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.SuccessfulBattleStart;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;

import de.brirozo.mirrortrainers.MirrorTrainers;
import de.brirozo.mirrortrainers.battle.CloneBattleActor;
import de.brirozo.mirrortrainers.net.DataPayload;
import de.brirozo.mirrortrainers.net.PokeData;
import de.brirozo.mirrortrainers.util.AsyncWriter;
import de.brirozo.mirrortrainers.util.FusionSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Heart of the ranked system: queue, battle launching, turn control, results,
 * Elo, ranks, cooldowns, bans, auto seasons. Every setting is read from
 * {@link RankedConfig}; state lives on {@link RankedData}.
 */
public final class RankedManager {

    public static final String SINGLES = "singles";
    public static final String DOUBLES = "doubles";
    public static final String CASUAL = "casual";

    public static boolean isCasual(String mode) { return CASUAL.equals(mode); }

    private static final class Entry { UUID id; String mode; long since; }

    private static final class Match {
        UUID a, b; String mode;
        int arena; UUID battleId; PokemonBattle battle; long startAt;
        /**
         * Becomes true only when finish runs for a decided ranked result. A draw leaves it false.
         */
        boolean recorded;
        /**
         * leaverKind stays 0 while nobody has left.
         */
        UUID pw, pl; UUID leaver; int leaverKind; // 1 forfeit, 2 disconnect
        class_2487 teamA = new class_2487();
        class_2487 teamB = new class_2487();
        // Team briefs of both sides, for the intro, the history and the result screens.
        class_2499 listA = new class_2499();
        class_2499 listB = new class_2499();
        /**
         * Battle copies built at start and handed to the actors at launch.
         */
        List<BattlePokemon> ta, tb;
        long introMs = 12500;   // intro cinematic length
        boolean casual() { return CASUAL.equals(mode); }
    }

    private static final List<Entry> QUEUE = new ArrayList<>();
    private static final Map<UUID, Match> BY_PLAYER = new HashMap<>();
    private static final Map<UUID, Match> BY_BATTLE = new HashMap<>();
    /**
     * One busy flag per configured arena. It is sized at server start and kept in step by
     * freeArena.
     */
    private static boolean[] arenaBusy = new boolean[0];
    /**
     * Time (ms) at which a player's current choice became due. An entry exists only while that
     * player's turn clock runs.
     */
    private static final Map<UUID, Long> CHOOSE_SINCE = new HashMap<>();
    /**
     * Time (ms) of each player's last match end, read by quietAdvancements.
     */
    private static final Map<UUID, Long> RECENT_END = new HashMap<>();
    // Server-side turn-timer length: casual has its own timer.
    private static long turnMs(Match m) {
        RankedConfig c = RankedConfig.get();
        return (m != null && m.casual() ? c.casualTurnTimerSeconds : c.turnTimerSeconds) * 1000L;
    }
    // Casual-only cooldown (server-side), separate from ranked cooldowns.
    private static final Map<UUID, Long> CASUAL_CD = new HashMap<>();
    private static final long BAN_MS = 30 * 60_000L;
    // UUIDs of ranked battle copies whose loot must never drop. Checked by the
    // LOOT_DROPPED handler below; keying on the Pokémon UUID still works after
    // the match has left BY_BATTLE.
    private static final Set<UUID> NO_DROP = new HashSet<>();

    // Pending matches wait here so the intro animation can play on the
    // client — the battle only starts once the timer expires.
    private static final List<Match> PENDING = new ArrayList<>();
    // Delayed season notices, result payloads and returns home.
    private static final List<Object[]> NOTICES = new ArrayList<>();
    private static final List<Object[]> RESULTS = new ArrayList<>();
    private static final List<Object[]> RETURNS = new ArrayList<>();
    private static int tickCounter = 0;
    private static MinecraftServer SERVER;

    private RankedManager() {}

    public static void register() {
        RankedConfig.load();
        BetManager.init();
        ServerLifecycleEvents.SERVER_STARTED.register(server -> { SERVER = server; RankedData.load(server); RankedConfig.load(); arenaBusy = new boolean[RankedConfig.get().battleArenas.size()]; });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> { RankedData.save(); AsyncWriter.flush(); });
        ServerTickEvents.END_SERVER_TICK.register(RankedManager::tick);
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
            server.execute(() -> onJoin(handler.method_32311())));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID id = handler.method_32311().method_5667();
            // Leaving the queue comes first. A player in a running match is flagged as leaver only
            // if no result is recorded yet and nobody else was flagged first.
            leave(id);
            SpectateNet.drop(id);
            Match m = BY_PLAYER.get(id);
            if (m != null && m.battleId != null && !m.recorded && m.leaver == null) {   // disconnect during a running battle = leaver
                m.leaver = id;
                m.leaverKind = 2;
            }
        });
        // Ranked: never drop loot. Runs at HIGHEST priority so we cancel
        // before other handlers see the drop.
        com.cobblemon.mod.common.api.events.CobblemonEvents.LOOT_DROPPED
            .subscribe(com.cobblemon.mod.common.api.Priority.HIGHEST, e -> {
            // Any error here lets the drop go ahead.
            try {
                net.minecraft.class_1309 entity = e.getEntity();
                if (!(entity instanceof com.cobblemon.mod.common.entity.pokemon.PokemonEntity pe)) return;
                // Pokémon-UUID check: cancel even after BY_BATTLE has been cleaned up by onEnded.
                if (NO_DROP.contains(pe.getPokemon().getUuid())) {
                    e.cancel();
                    return;
                }
                // Fallback: whole-battle check. Cancel for our matches, battles
                // with a CloneBattleActor, and any battle with at least two
                // player actors.
                PokemonBattle b = pe.getBattle();
                if (b == null) return;
                boolean ours = BY_BATTLE.containsKey(b.getBattleId());
                int players = 0;
                for (var a : b.getActors()) {
                    if (a instanceof CloneBattleActor) ours = true;
                    if (a instanceof PlayerBattleActor) players++;
                }
                if (ours || players >= 2) e.cancel();
            } catch (Throwable ignored) { }
        });
        com.cobblemon.mod.common.api.events.CobblemonEvents.BATTLE_VICTORY
            .subscribe(com.cobblemon.mod.common.api.Priority.NORMAL, RankedManager::onVictory);
        com.cobblemon.mod.common.api.events.CobblemonEvents.BATTLE_ENDED
            .subscribe(com.cobblemon.mod.common.api.Priority.LOW, RankedManager::onEnded);
    }

    // === Live match list for the spectator hub =============================
    // One brief per live match (Id, Mode, names, Elo, ranks, turn, casual flag).

    /** Summary of all live matches. */
    public static class_2499 liveMatches() {
        class_2499 l = new class_2499();
        RankedConfig cfg = RankedConfig.get();
        for (Match m : BY_BATTLE.values()) {
            // Only launched battles are listed. A is the first matched player and B the second.
            if (m.battleId == null || m.battle == null) continue;
            class_2487 c = new class_2487();
            c.method_10582("Id", m.battleId.toString());
            c.method_10582("Mode", m.mode);
            c.method_10556("Casual", m.casual());
            c.method_10569("Turn", m.battle.getTurn());
            int i = 0;
            for (UUID id : new UUID[]{m.a, m.b}) {
                RankedData.PlayerData pd = RankedData.player(id, null);
                RankedConfig.RankDef r = cfg.rankFor(pd.elo, pd.champion);
                String k = i++ == 0 ? "A" : "B";
                c.method_10582("Name" + k, pd.name == null ? "?" : pd.name);
                c.method_10569("Elo" + k, pd.elo);
                c.method_10582("Rank" + k, r.name);
                c.method_10582("Color" + k, r.color);
            }
            l.add(c);
        }
        return l;
    }

    // === API for the spectator system ======================================

    public static MinecraftServer server() { return SERVER; }

    /** True when the battle belongs to a casual match. Unknown IDs default to casual. */
    public static boolean isCasualBattle(UUID battleId) {
        Match m = BY_BATTLE.get(battleId);
        // Unknown battle (e.g. just ended) → treat as casual.
        return m == null || m.casual();
    }

    /** Fainted Pokémon across both teams, or -1 if the battle is unknown. */
    public static int faintedTotal(UUID battleId) {
        try {
            Match m = BY_BATTLE.get(battleId);
            if (m == null || m.battle == null) return -1;
            int n = 0;
            for (var a : m.battle.getActors())
                for (var bp : a.getPokemonList())
                    if (bp.getHealth() <= 0) n++;
            return n;
        } catch (Throwable t) { return -1; }
    }

    /** How long this battle has been running (ms). */
    public static long sinceStart(UUID battleId) {
        Match m = BY_BATTLE.get(battleId);
        // startAt is the planned battle start, i.e. the end of the intro, so this stays 0 while
        // the intro plays.
        return m != null && m.startAt > 0 ? Math.max(0, System.currentTimeMillis() - m.startAt) : 0;
    }

    /** Is this battle currently being tracked by the ranked system? */
    public static boolean isLive(UUID battleId) { return battleId != null && BY_BATTLE.containsKey(battleId); }

    /** The two fighters of a live battle (a, b), or null if unknown/over. */
    public static UUID[] fighters(UUID battleId) {
        Match m = BY_BATTLE.get(battleId);
        return m == null ? null : new UUID[]{m.a, m.b};
    }

    /** Live snapshot for a spectator: one side per trainer plus new events. Null if the battle is unknown. */
    public static class_2487 snapshot(UUID battleId) {
        Match m = BY_BATTLE.get(battleId);
        if (m == null || m.battle == null) return null;
        class_2487 c = new class_2487();
        c.method_10569("Turn", m.battle.getTurn());
        c.method_10582("Mode", m.mode);
        class_2499 ev = drainEvents(m);
        class_2499 sides = new class_2499();
        int si = 0;
        for (UUID id : new UUID[]{m.a, m.b}) sides.add(sideSnapshot(m, id, si++));
        c.method_10566("Sides", sides);
        if (!ev.isEmpty()) c.method_10566("Ev", ev);
        return c;
    }

    /** Per-battle cursor into the Showdown log for {@link #drainEvents}. */
    private static final Map<UUID, Integer> EV_CURSOR = new HashMap<>();

    /** Match ended — drop its log cursor so the map can't grow forever. */
    public static void forgetEvents(UUID battleId) { EV_CURSOR.remove(battleId); }

    /** How many showdown log entries a battle has. -1 = unknown. */
    public static int logSize(UUID battleId) {
        try {
            Match m = BY_BATTLE.get(battleId);
            return m == null || m.battle == null ? -1 : m.battle.getShowdownMessages().size();
        } catch (Throwable t) { return -1; }
    }

    /** Battle events logged since the last snapshot of this battle (cursor-based, at most 10). */
    private static class_2499 drainEvents(Match m) {
        class_2499 out = new class_2499();
        try {
            List<String> log = m.battle.getShowdownMessages();
            int size = log.size();
            Integer cur = EV_CURSOR.get(m.battleId);
            // On the first poll of a battle the cursor only moves to the end, so a spectator never
            // gets the backlog. A cursor past the log size means the log got shorter, and it
            // restarts at the end as well.
            if (cur == null || cur > size) { EV_CURSOR.put(m.battleId, size); return out; }   // first poll / log reset: start here
            // The cursor moves to the end before parsing. Events past the 10-entry cap, and lines
            // after a parse error, are dropped and never replayed on the next poll.
            EV_CURSOR.put(m.battleId, size);
            class_2487 last = null;
            boolean pendingZ = false;
            for (int i = cur; i < size; i++) {
                String raw = log.get(i); if (raw == null) continue;
                for (String line : raw.split("\\n")) {
                    if (!line.startsWith("|")) continue;
                    // Showdown lines look like "|move|p1a: Pikachu|Thunderbolt|p2a: Eevee". So
                    // p[0] is "", p[1] is the verb and p[2] is the acting slot. split drops
                    // trailing empty fields.
                    String[] p = line.split("\\|");          // ["", verb, args...]
                    if (p.length < 3) continue;
                        // Inside this arrow switch, continue goes on to the next line of the same
                        // log entry. break in the move case only leaves the switch.
                        switch (p[1]) {
                        case "move" -> {
                            if (p.length < 4 || p[2].length() < 3) break;
                            class_2487 e = new class_2487();
                            // A slot string is "p<side><slot>": "p1a" gives Side 0 Slot 0, and
                            // "p2b" gives Side 1 Slot 1. Any side digit other than '1' maps to
                            // side 1.
                            e.method_10569("Side", p[2].charAt(1) == '1' ? 0 : 1);
                            e.method_10569("Slot", p[2].charAt(2) == 'b' ? 1 : 0);
                            int ts = -1, tl = 0;                                      // |move|a|Move|target
                            // A target is stored only when the fourth field is a slot string.
                            // Otherwise TSide stays -1 and TSlot 0.
                            if (p.length > 4 && p[4].length() >= 3 && p[4].charAt(0) == 'p') {
                                ts = p[4].charAt(1) == '1' ? 0 : 1; tl = p[4].charAt(2) == 'b' ? 1 : 0;
                            }
                            e.method_10569("TSide", ts); e.method_10569("TSlot", tl);
                            // Turns the move name into a lookup id: "Thunder Punch" becomes
                            // "thunderpunch". An unknown id falls back to type normal and category
                            // status below.
                            String id = p[3].toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]", "");
                            var tpl = com.cobblemon.mod.common.api.moves.Moves.getByName(id);
                            e.method_10582("Id", id);
                            // The move is out — clear this slot's shown pick.
                            SpectateNet.clearPick(m.battleId, p[2].charAt(1) == '1' ? 0 : 1, p[2].charAt(2) == 'b' ? 1 : 0);
                            e.method_10582("Name", p[3]);
                            e.method_10582("Type", tpl == null ? "normal"
                                : tpl.getElementalType().getName().toLowerCase(java.util.Locale.ROOT));
                            String cat = tpl == null ? "status" : tpl.getDamageCategory().getName().toLowerCase(java.util.Locale.ROOT);
                            // Category code: physical 0, special 1, anything else 2.
                            e.method_10569("Cat", cat.equals("physical") ? 0 : cat.equals("special") ? 1 : 2);
                            // F is the flag field that the modifier lines below OR into: 1 super
                            // effective, 2 resisted, 4 crit, 8 miss, 16 immune, 32 Z-Move. A
                            // super-effective critical Z-Move ends up as 37.
                            e.method_10569("F", pendingZ ? 32 : 0);   // bit5 = Z-Move
                            // The Z flag covers exactly one move.
                            pendingZ = false;
                            // last points only at a move that was actually stored. Once the cap is
                            // reached it is null, so later modifier lines can't mark an earlier
                            // move.
                            if (out.size() < 10) { out.add(e); last = e; } else last = null;
                        }
                        // Gimmick activations; -zpower only flags the next move.
                        case "-mega", "-burst", "-terastallize", "-zpower" -> {
                            // The length check comes before the -zpower shortcut, so a malformed
                            // -zpower line flags nothing.
                            if (p[2].length() < 3) continue;
                            if (p[1].equals("-zpower")) { pendingZ = true; continue; }   // flag the next move as a Z-Move
                            class_2487 e = new class_2487();
                            e.method_10569("Side", p[2].charAt(1) == '1' ? 0 : 1);
                            e.method_10569("Slot", p[2].charAt(2) == 'b' ? 1 : 0);
                            // Everything except -terastallize, -burst included, is reported as
                            // "mega".
                            e.method_10582("Gim", p[1].equals("-terastallize") ? "tera" : "mega");
                            e.method_10582("Type", p[1].equals("-terastallize") && p.length > 3
                                ? p[3].toLowerCase(java.util.Locale.ROOT) : "normal");
                            if (out.size() < 10) out.add(e);
                            // A gimmick line cuts the link to the previous move. Modifiers that
                            // follow are ignored until the next move.
                            last = null;
                        }
                        case "-start" -> {   // a volatile started — Dynamax is the one we show
                            if (p.length > 3 && p[3].toLowerCase(java.util.Locale.ROOT).contains("dynamax")
                                    && p[2].length() >= 3 && out.size() < 10) {
                                class_2487 e = new class_2487();
                                e.method_10569("Side", p[2].charAt(1) == '1' ? 0 : 1);
                                e.method_10569("Slot", p[2].charAt(2) == 'b' ? 1 : 0);
                                e.method_10582("Gim", "dyna");
                                e.method_10582("Type", "normal");
                                out.add(e);
                            }
                        }
                        case "-boost", "-unboost" -> {   // a stat rose or fell
                            if (p.length < 5 || p[2].length() < 3 || out.size() >= 10) continue;
                            class_2487 e = new class_2487();
                            e.method_10569("Side", p[2].charAt(1) == '1' ? 0 : 1);
                            e.method_10569("Slot", p[2].charAt(2) == 'b' ? 1 : 0);
                            e.method_10582("Gim", "boost");
                            e.method_10582("Type", p[3]);
                            // Showdown gives the size and the verb gives the sign, e.g.
                            // "-unboost|p2a: X|atk|2" gives Amt -2. An amount that doesn't parse
                            // counts as 1.
                            int amt = 1; try { amt = Integer.parseInt(p[4].trim()); } catch (NumberFormatException ignored) {}
                            e.method_10569("Amt", p[1].equals("-unboost") ? -Math.abs(amt) : Math.abs(amt));
                            out.add(e);
                        }
                        case "-status" -> {   // newly acquired status
                            if (p.length < 4 || p[2].length() < 3 || out.size() >= 10) continue;
                            class_2487 e = new class_2487();
                            e.method_10569("Side", p[2].charAt(1) == '1' ? 0 : 1);
                            e.method_10569("Slot", p[2].charAt(2) == 'b' ? 1 : 0);
                            e.method_10582("Gim", "status");
                            e.method_10582("Type", p[3]);   // brn/par/frz/slp/psn/tox
                            out.add(e);
                        }
                        case "-ability" -> {   // ability activated
                            if (p.length < 4 || p[2].length() < 3 || out.size() >= 10) continue;
                            class_2487 e = new class_2487();
                            e.method_10569("Side", p[2].charAt(1) == '1' ? 0 : 1);
                            e.method_10569("Slot", p[2].charAt(2) == 'b' ? 1 : 0);
                            e.method_10582("Gim", "ability");
                            e.method_10582("Name", p[3]);
                            out.add(e);
                        }
                        case "faint" -> {   // a Pokémon fainted
                            if (p[2].length() < 3 || out.size() >= 10) continue;
                            class_2487 e = new class_2487();
                            e.method_10569("Side", p[2].charAt(1) == '1' ? 0 : 1);
                            e.method_10569("Slot", p[2].charAt(2) == 'b' ? 1 : 0);
                            e.method_10582("Gim", "faint");
                            out.add(e);
                        }
                        case "-weather" -> {   // weather set or cleared; [upkeep] repeats are skipped
                            if (line.contains("[upkeep]") || out.size() >= 10) continue;
                            class_2487 e = new class_2487();
                            e.method_10582("Gim", "weather");
                            e.method_10582("Type", p[2].toLowerCase(java.util.Locale.ROOT));   // showdown id, or "none"
                            out.add(e);
                        }
                        case "-fieldstart", "-fieldend" -> {   // only terrains (move: electric terrain etc.)
                            String f = p[2].toLowerCase(java.util.Locale.ROOT);
                            if (!f.contains("terrain") || out.size() >= 10) continue;
                            class_2487 e = new class_2487();
                            e.method_10582("Gim", "terrain");
                            // Example: "move: Electric Terrain" becomes "move: electric terrain",
                            // then "electric terrain", then "electric". The end of a terrain
                            // always reports "none".
                            e.method_10582("Type", p[1].equals("-fieldend") ? "none"
                                : f.replace("move:", "").trim().replace(" terrain", ""));
                            out.add(e);
                        }
                        case "-supereffective" -> { if (last != null) last.method_10569("F", last.method_10550("F") | 1); }
                        case "-resisted"       -> { if (last != null) last.method_10569("F", last.method_10550("F") | 2); }
                        case "-crit"           -> { if (last != null) last.method_10569("F", last.method_10550("F") | 4); }
                        case "-miss"           -> { if (last != null) last.method_10569("F", last.method_10550("F") | 8); }
                        case "-immune"         -> { if (last != null) last.method_10569("F", last.method_10550("F") | 16); }
                        default -> { }   // other lines are ignored
                    }
                }
            }
        } catch (Throwable ignored) { }
        // After a parse error this still returns the events gathered before it.
        return out;
    }

    /**
     * One side's pane holds the player's rank data, alive/total counts and each active slot. A
     * player without an actor in this battle gets counts of 0 and an empty Active list.
     */
    private static class_2487 sideSnapshot(Match m, UUID id, int sideIdx) {
        RankedConfig cfg = RankedConfig.get();
        RankedData.PlayerData pd = RankedData.player(id, null);
        RankedConfig.RankDef r = cfg.rankFor(pd.elo, pd.champion);
        class_2487 s = new class_2487();
        s.method_10582("Name", pd.name == null ? "?" : pd.name);
        s.method_10569("Elo", pd.elo);
        s.method_10582("Rank", r.name);
        s.method_10582("Color", r.color);
        s.method_10556("Champ", r.champion);
        int alive = 0, total = 0;
        class_2499 act = new class_2499();
        try {
            for (var a : m.battle.getActors()) {
                if (!id.equals(a.getUuid())) continue;
                for (var bp : a.getPokemonList()) { total++; if (bp.getHealth() > 0) alive++; }
                // sl counts every active position, empty ones included. The index passed to
                // SpectateNet.pick therefore matches the battle position even when a slot has no
                // Pokémon.
                int sl = -1;
                for (var ap : a.getActivePokemon()) {
                    sl++;
                    var bp = ap.getBattlePokemon();
                    if (bp == null) continue;
                    var mon = bp.getEffectedPokemon();
                    class_2487 e = PokeData.brief(mon);
                    e.method_10569("Hp", Math.max(0, bp.getHealth()));
                    // Hp is at least 0 and Max at least 1, so Hp divided by Max never divides by
                    // zero.
                    e.method_10569("Max", Math.max(1, bp.getMaxHealth()));
                    class_2499 mv = new class_2499();
                    for (var mo : mon.getMoveSet().getMoves()) {
                        class_2487 mc = new class_2487();
                        mc.method_10582("Id", mo.getName());
                        mc.method_10582("Type", mo.getType().getName().toLowerCase(java.util.Locale.ROOT));
                        String cn = mo.getDamageCategory().getName().toLowerCase(java.util.Locale.ROOT);
                        mc.method_10569("Cat", cn.equals("physical") ? 0 : cn.equals("special") ? 1 : 2);
                        mv.add(mc);
                    }
                    e.method_10566("Moves", mv);
                    // This turn's chosen move for the slot, if any.
                    String picked = SpectateNet.pick(m.battleId, m.battle.getTurn(), sideIdx, sl);
                    // An empty pick means no move has been chosen for this slot this turn. The key
                    // is then left out.
                    if (!picked.isEmpty()) e.method_10582("Pick", picked);
                    var st = mon.getStatus();
                    if (st != null && st.getStatus() != null)
                        e.method_10582("Status", st.getStatus().getShowdownName());
                    act.add(e);
                }
            }
        } catch (Throwable ignored) { }
        s.method_10569("Alive", alive);
        s.method_10569("Total", total);
        s.method_10566("Active", act);
        return s;
    }

    /** True exactly while the battle is a ranked match. */
    public static boolean isRankedBattle(UUID battleId) {
        if (battleId == null) return false;
        Match m = BY_BATTLE.get(battleId);
        return m != null && !m.casual();
    }

    public static int queueCount(String mode) {
        int n = 0; for (Entry e : QUEUE) if (e.mode.equals(mode)) n++; return n;
    }
    public static boolean inQueue(UUID id) { return QUEUE.stream().anyMatch(e -> e.id.equals(id)); }
    /** Mode a player is queued for ("singles"/"doubles"/"casual"), or "" if not queued. */
    public static String queueMode(UUID id) {
        for (Entry e : QUEUE) if (e.id.equals(id)) return e.mode;
        return "";
    }
    /** When the player joined the queue (epoch ms), or 0 if they're not queued. */
    public static long queueSince(UUID id) {
        for (Entry e : QUEUE) if (e.id.equals(id)) return e.since;
        return 0;
    }
    /** Players currently waiting across all queues. */
    public static int queueSize() { return QUEUE.size(); }
    // === Metrics getters =====================================================
    /** Battles running right now (each occupies one arena). */
    public static int activeMatches() { return BY_BATTLE.size(); }
    /** Whether a player is in a starting or running match. */
    public static boolean inMatch(UUID id) { return BY_PLAYER.containsKey(id); }

    // === Team helpers ======================================================

    /** Team size required for a mode. */
    public static int teamSize(String mode) {
        if (CASUAL.equals(mode)) return RankedConfig.get().casualMaxTeamSize;   // casual: up to N
        RankedConfig c = RankedConfig.get();
        return DOUBLES.equals(mode) ? c.doublesTeamSize : c.singlesTeamSize;
    }

    // A saved slot is "uuid|fingerprint" — the fingerprint is a hash of the
    // Pokémon's data at save time. A mismatch means the Pokémon has changed.
    private static String savedId(String entry) {
        // "abc|ff" gives "abc". An entry without '|' is taken whole as the UUID.
        int k = entry.indexOf('|'); return k < 0 ? entry : entry.substring(0, k); }
    /** The saved slot's stored fingerprint, or "" when there is none. */
    private static String savedPrint(String entry) {
        // "abc|ff" gives "ff". With no '|' the result is "", which teamFor treats as "no
        // fingerprint yet".
        int k = entry.indexOf('|'); return k < 0 ? "" : entry.substring(k + 1); }
    /** Hash of the Pokémon's full data (PokeData) — any change to it
     *  produces a different fingerprint. */
    private static String fingerprint(Pokemon mon) {
        // The fingerprint is the hex String hashCode of the full data, e.g. a hash of -1 gives
        // "ffffffff". Only equality is ever checked.
        return Integer.toHexString(de.brirozo.mirrortrainers.net.PokeData
            .of(mon).toString().hashCode()); }

    /** Snapshot of a player's party by UUID string. With {@code withPc} the
     *  PC is folded in too. */
    private static Map<String, Pokemon> ownedMap(class_3222 p, boolean withPc) {
        Map<String, Pokemon> m = new HashMap<>();
        try {
            for (Pokemon mon :
                    com.cobblemon.mod.common.Cobblemon.INSTANCE.getStorage().getParty(p))
                if (mon != null) m.put(mon.getUuid().toString(), mon);
            // putIfAbsent keeps the party object when the same UUID also turns up in the PC.
            if (withPc)
                for (Pokemon mon :
                        com.cobblemon.mod.common.Cobblemon.INSTANCE.getStorage().getPC(p))
                    if (mon != null) m.putIfAbsent(mon.getUuid().toString(), mon);
        } catch (Throwable t) {
            // A storage failure returns whatever was collected before it. Callers then treat
            // everything else as not owned.
            MirrorTrainers.LOGGER.warn("Could not read the Pok\u00e9mon storage of {}",
                p.method_5477().getString(), t);
        }
        return m;
    }

    private static List<String> savedList(RankedData.PlayerData d, String mode) {
        return CASUAL.equals(mode) ? d.casualTeam
            : DOUBLES.equals(mode) ? d.doublesTeam : d.singlesTeam;
    }

    /**
     * Saved Pokémon of the player that are still owned (party, PC as fallback)
     * and match their saved fingerprint. A mismatch skips the slot but keeps it
     * saved. With team auto-update enabled, or without a stored fingerprint,
     * the fingerprint is refreshed and the Pokémon accepted.
     */
    public static List<Pokemon> teamFor(class_3222 p, String mode) {
        // Returns at most teamSize(mode) Pokémon, in saved order. Entries that are gone or have
        // changed stay in the saved list untouched.
        RankedData.PlayerData d = RankedData.player(p.method_5667(), p.method_5477().getString());
        List<String> saved = savedList(d, mode);
        int n = teamSize(mode);
        boolean auto = RankedConfig.get().teamAutoUpdate;
        List<Pokemon> out = new ArrayList<>();
        if (saved.isEmpty()) return out;
        // Party-only snapshot first (the common case); widen to party+PC at most
        // once, for slots that moved into the PC.
        Map<String, Pokemon> own = ownedMap(p, false);
        // Any saved UUID missing from the party triggers a single party+PC lookup. The loop stops
        // at the first miss.
        for (String s : saved) if (!own.containsKey(savedId(s))) { own = ownedMap(p, true); break; }
        // Skipped entries don't count toward n, so later saved entries can still fill the team.
        for (int i = 0; i < saved.size() && out.size() < n; i++) {
            String id = savedId(saved.get(i)), fp = savedPrint(saved.get(i));
            Pokemon mon = own.get(id);
            if (mon == null) continue;   // gone — keep waiting
            String now = fingerprint(mon);
            if (fp.isEmpty() || auto) {
                // This rewrites the entry inside the player's saved list itself. A bare "uuid"
                // entry gets its fingerprint the first time it is read, and with teamAutoUpdate
                // every read refreshes it.
                saved.set(i, id + "|" + now);   // refresh/establish the fingerprint → accepted
            } else if (!fp.equals(now)) {
                continue;   // changed Pokémon: stays saved, skipped until re-saved
            }
            // A UUID saved twice is returned once.
            if (!out.contains(mon)) out.add(mon);
        }
        return out;
    }

    /** Team as shown in the GUI: Pokémon breaking the rules are excluded. */
    public static List<Pokemon> selectionFor(class_3222 p, String mode) {
        List<Pokemon> out = new ArrayList<>();
        for (Pokemon mon : teamFor(p, mode))
            if (RankedRules.check(mon) == null) out.add(mon);
        return out;
    }

    /** Rewrite the selection. Casual: 1..max, no rule checks. Ranked: exact size + rules. */
    public static String saveTeam(class_3222 p, String mode, List<UUID> ids) {
        int n = teamSize(mode);
        boolean cas = CASUAL.equals(mode);
        // Casual accepts 1..teamSize entries and ranked needs exactly teamSize. Both fail with the
        // same key.
        if (cas ? (ids.isEmpty() || ids.size() > n) : ids.size() != n) return "mirrortrainers.msg.r_team_size";
        Map<String, Pokemon> own = ownedMap(p, true);   // slots may reference PC entries
        List<String> out = new ArrayList<>();
        java.util.Set<UUID> seen = new java.util.HashSet<>();
        for (UUID id : ids) {
            Pokemon found = own.get(id.toString());
            // Duplicate UUIDs in the request are rejected with the not-in-party key too.
            if (found == null || !seen.add(id)) return "mirrortrainers.msg.r_not_in_party";
            // A "!" prefix marks a literal reason instead of a Lang key.
            if (!cas) { String why = RankedRules.check(found); if (why != null) return "!" + why; }
            out.add(id + "|" + fingerprint(found));   // fingerprint on save
        }
        RankedData.PlayerData d = RankedData.player(p.method_5667(), p.method_5477().getString());
        // The list is replaced only after every entry has passed. Any rejection leaves the old
        // team as it was.
        if (cas) d.casualTeam = out; else if (DOUBLES.equals(mode)) d.doublesTeam = out; else d.singlesTeam = out;
        RankedData.save();
        return null;
    }

    /** null = allowed, otherwise a Lang key (or "!literal[:args]"). */
    public static String validateTeam(class_3222 p, String mode) {
        List<Pokemon> team = teamFor(p, mode);
        // The fusion check runs for casual too, before the casual early return.
        if (!RankedConfig.get().fusionmonEnabled)
            for (Pokemon mon : team)
                if (FusionSupport.isFusion(mon))
                    return "mirrortrainers.msg.r_fusion_off";   // fusion disabled server-wide
        // Casual skips the rule and duplicate-species checks.
        if (CASUAL.equals(mode))
            return team.isEmpty() ? "mirrortrainers.msg.r_not_enough"
                : team.size() > teamSize(mode) ? "mirrortrainers.msg.r_team_size" : null;
        // Counts the team as filtered by teamFor. One changed or missing Pokémon makes a full
        // saved team count as not enough.
        if (team.size() != teamSize(mode)) return "mirrortrainers.msg.r_not_enough";
        Set<String> species = new HashSet<>();
        // Species are compared by resource identifier; a second one of the same species rejects
        // the team.
        for (Pokemon mon : team) {
            String err = RankedRules.check(mon);
            if (err != null) return "!" + err;
            if (!species.add(mon.getSpecies().getResourceIdentifier().toString()))
                return "!" + PokeData.nameOf(mon) + ": duplicate species";
        }
        return null;
    }
    public static String join(class_3222 p, String mode) {
        boolean cas = CASUAL.equals(mode);
        // The order of these checks decides which message a player sees. It goes mode first, then
        // the global switches, then queue and match state, then cooldowns, then the team.
        if (!SINGLES.equals(mode) && !DOUBLES.equals(mode) && !cas) return "mirrortrainers.msg.r_bad_mode";
        if (!RankedConfig.get().rankedEnabled) return "mirrortrainers.msg.r_off";
        if (cas && !RankedConfig.get().casualEnabled) return "mirrortrainers.msg.c_off";   // casual switched off independent of ranked
        if (RankedConfig.get().rankedDisabled) return "mirrortrainers.msg.r_disabled";
        if (RankedConfig.get().battleArenas.isEmpty()) return "mirrortrainers.msg.r_no_arena";
        UUID id = p.method_5667();
        if (inQueue(id)) return "mirrortrainers.msg.r_already_queue";
        // Already in a cutscene or battle? No new queue. (Same for casual.)
        if (inMatch(id) || BattleRegistry.getBattleByParticipatingPlayer(p) != null)
            return "mirrortrainers.msg.r_in_battle";
        RankedData.PlayerData d = RankedData.player(id, p.method_5477().getString());
        if (cas) {
            // Casual: only its own cooldown matters; ranked cooldowns/bans don't apply.
            Long cu = CASUAL_CD.get(id);
            long cl = cu == null ? 0 : cu - System.currentTimeMillis();
            // Seconds are rounded up: 1 ms left shows 1, 1000 ms shows 1 and 1001 ms shows 2.
            if (cl > 0) return "!ccooldown:" + ((cl + 999) / 1000);
            // Drops an expired casual cooldown so the map doesn't keep it.
            if (cu != null) CASUAL_CD.remove(id);
        } else {
            long left = d.cooldownUntil - System.currentTimeMillis();
            long banLeft = d.banUntil - System.currentTimeMillis();
            // The ban is checked before the cooldown, so a banned player sees the ban time even
            // when the cooldown is longer.
            if (banLeft > 0) return "!ban:" + ((banLeft + 999) / 1000);
            if (left > 0) return "!cooldown:" + ((left + 999) / 1000);
        }
        String err = validateTeam(p, mode);
        if (err != null) return err;
        Entry e = new Entry();
        e.id = id; e.mode = mode; e.since = System.currentTimeMillis();
        QUEUE.add(e);
        if (cas) {
            if (RankedConfig.get().broadcastQueue) broadcastCasualJoin(p, d);
            else p.method_7353(class_2561.method_43471("mirrortrainers.msg.c_queued")
                .method_27692(class_124.field_1060), true);
        } else {
            if (RankedConfig.get().broadcastQueue) broadcastJoin(p, d, mode);
            else p.method_7353(class_2561.method_43471("mirrortrainers.msg.r_queued")
                .method_27692(class_124.field_1060), true);
        }
        return null;
    }
    public static void leave(UUID id) { QUEUE.removeIf(e -> e.id.equals(id)); }

    /** Casual queue announcement (literal text, no Lang key) with W/L stats. */
    private static void broadcastCasualJoin(class_3222 p, RankedData.PlayerData d) {
        class_2561 msg = class_2561.method_43470("[Casual] ")
            .method_27692(class_124.field_1060)
            .method_10852(class_2561.method_43470(p.method_5477().getString())
                .method_27692(class_124.field_1068))
            .method_10852(class_2561.method_43470(" [" + d.casualWins + "W \u00b7 " + d.casualLosses + "L]")
                .method_27692(class_124.field_1075))
            .method_10852(class_2561.method_43470(" is looking for a casual match ("
                + queueCount(CASUAL) + " waiting)").method_27692(class_124.field_1080));
        p.method_5682().method_3760().method_43514(msg, false);
    }

    /** Prominent queue announcement, colored in the player's rank color. */
    private static void broadcastJoin(class_3222 p, RankedData.PlayerData d, String mode) {
        RankedConfig.RankDef r = RankedConfig.get().rankFor(d.elo, d.champion);
        class_2561 msg = class_2561.method_43470("[Ranked] ")
            .method_27692(class_124.field_1065)
            .method_10852(class_2561.method_43470(p.method_5477().getString())
                .method_27692(class_124.field_1068))
            .method_10852(class_2561.method_43470(" [" + r.name + " \u00b7 " + d.elo + " Elo]")
                .method_27694(s -> s.method_36139(color(r.color))))
            .method_10852(class_2561.method_43470(" joined the ").method_27692(class_124.field_1080))
            .method_10852(class_2561.method_43470(DOUBLES.equals(mode) ? "Doubles" : "Singles")
                .method_27692(class_124.field_1075))
            .method_10852(class_2561.method_43470(" queue (" + QUEUE.size() + " waiting)")
                .method_27692(class_124.field_1080));
        p.method_5682().method_3760().method_43514(msg, false);
    }

    public static int color(String hex) {
        // "#FFAA00" gives 0xFFAA00. Null or unparsable text gives 0xAAAAAA.
        try { return Integer.parseInt(hex.replace("#", ""), 16); }
        catch (Exception e) { return 0xAAAAAA; }
    }

    // === Matchmaking / result tick =========================================

    private static void tick(MinecraftServer server) {
        long now = System.currentTimeMillis();

        // 1) First the result payloads, then teleport home, then the season notice.
        if (!RESULTS.isEmpty()) { var ri = RESULTS.iterator(); while (ri.hasNext()) {
            // Entries are {due ms, player UUID, payload, optional type}. An entry for an offline
            // player is dropped without sending.
            Object[] r = ri.next(); if ((Long) r[0] > now) continue; ri.remove();
            class_3222 rp = server.method_3760().method_14602((UUID) r[1]);
            if (rp != null) ServerPlayNetworking.send(rp,
                new DataPayload(r.length > 3 ? (String) r[3] : "r_result", (class_2487) r[2]));
        } }
        if (!RETURNS.isEmpty()) {
            var it = RETURNS.iterator();
            while (it.hasNext()) {
                Object[] r = it.next();
                // The entry is consumed even when sendBack skips the player.
                if ((Long) r[0] <= now) { it.remove(); sendBack(server, (UUID) r[1]); }
            }
        }
        if (!NOTICES.isEmpty()) { var ni = NOTICES.iterator(); while (ni.hasNext()) {
            Object[] n = ni.next(); if ((Long) n[0] > now) continue;
            class_3222 pl = server.method_3760().method_14602((UUID) n[1]);
            if (pl == null || showSeasonNotice(pl)) ni.remove();
            else { n[0] = now + 15_000; } // cutscene/fight still running — retry later
        } }

        // 2) Pending matches whose intro has finished: start the battle.
        if (!PENDING.isEmpty()) for (Match m : new ArrayList<>(PENDING)) {
            // Iterates a copy because abort and launch remove from PENDING.
            boolean gone = server.method_3760().method_14602(m.a) == null
                || server.method_3760().method_14602(m.b) == null;
            if (gone) { abort(server, m); continue; }        // someone left during the cutscene
            if (m.startAt <= now) { PENDING.remove(m); launch(server, m); }
        }
        // Action timer: checked every 10 ticks.
        tickCounter++;
        // At the standard 20 ticks per second, every 10 ticks is twice a second. Matchmaking
        // (every 20) runs about once a second.
        if (!BY_BATTLE.isEmpty() && tickCounter % 10 == 0) turnTimers(server, now);
        // Live spectator feeds, every other tick.
        if (tickCounter % 2 == 0) SpectateNet.tick(server);

        // 3) If ranked is (now) disabled, drop the WHOLE queue once — otherwise players stay queued forever with matchmaking gated off.
        if (RankedConfig.get().rankedDisabled && !QUEUE.isEmpty()) {
            // Every queued player still online is told before the queue is cleared.
            for (Entry e : new ArrayList<>(QUEUE)) {
                class_3222 pl = server.method_3760().method_14602(e.id);
                if (pl != null) pl.method_7353(class_2561.method_43471("mirrortrainers.msg.r_disabled")
                    .method_27692(class_124.field_1061), false);
            }
            QUEUE.clear();
        }
        // 4) Expire queue entries (queue time limit) + match-make.
        if (tickCounter % 20 == 0 && !QUEUE.isEmpty()) matchmake(server, now);
        // 5) Season end (only checked every ~60s).
        if (tickCounter % 1200 == 0) checkSeason(server, now);
    }

    private static void matchmake(MinecraftServer server, long now) {
        // Cleanup runs before pairing, so no offline or timed-out entry is ever matched.
        RankedConfig cfg = RankedConfig.get();
        // Drop entries of offline players and those whose queue time ran out.
        for (var it = QUEUE.iterator(); it.hasNext(); ) {
            Entry e = it.next();
            class_3222 pl = server.method_3760().method_14602(e.id);
            if (pl == null) { it.remove(); continue; }
            // A maxQueueTime of 0 or less turns the time limit off.
            if (cfg.maxQueueTime > 0 && now - e.since > cfg.maxQueueTime * 1000L) {
                it.remove();
                pl.method_7353(class_2561.method_43471("mirrortrainers.msg.r_queue_timeout")
                    .method_27692(class_124.field_1054), false);
            }
        }
        // Same mode + Elo within range, earliest entries first.
        for (int i = 0; i < QUEUE.size(); i++) {
            // Pairs by queue order: each entry takes the earliest later entry of the same mode
            // within maxEloDifference, not the closest Elo.
            Entry a = QUEUE.get(i);
            for (int j = i + 1; j < QUEUE.size(); j++) {
                Entry b = QUEUE.get(j);
                if (!a.mode.equals(b.mode)) continue;
                if (!CASUAL.equals(a.mode)) { // Elo gap only applies to ranked
                    int ea = RankedData.player(a.id, null).elo;
                    int eb = RankedData.player(b.id, null).elo;
                    if (Math.abs(ea - eb) > cfg.maxEloDifference) continue;
                }
                int arena = freeArena(server);
                // Without a free arena the whole pass stops. Nobody is paired until an arena frees
                // up.
                if (arena < 0) return;      // no free arena — everyone waits
                class_3222 pa = server.method_3760().method_14602(a.id);
                class_3222 pb = server.method_3760().method_14602(b.id);
                if (pa == null || pb == null) continue;
                // j is removed first because j > i. Removing i first would shift j down by one.
                QUEUE.remove(j); QUEUE.remove(i);
                // If start() refuses the pair, neither player is put back in the queue.
                if (!start(server, pa, pb, a.mode, arena)) {
                    // Match couldn't start — both have already been removed from the queue above.
                }
                // The list shifted left at i, so --i plus the loop's i++ looks at the new entry at
                // the same index.
                --i; break;
            }
        }
    }

    private static int freeArena(MinecraftServer server) {
        List<RankedConfig.Arena> arenas = RankedConfig.get().battleArenas;
        // Keeps the flags in step after a config reload. New arenas start free and flags of
        // removed arenas are dropped.
        if (arenaBusy.length != arenas.size()) arenaBusy = java.util.Arrays.copyOf(arenaBusy, arenas.size());
        for (int i = 0; i < arenas.size(); i++) {
            RankedConfig.Arena ar = arenas.get(i);
            // An arena needs at least two player positions and a world that resolves on this
            // server.
            if (arenaBusy[i] || ar.playerPositions.size() < 2) continue;
            if (server.method_3847(class_5321.method_29179(class_7924.field_41223,
                    class_2960.method_60654(ar.world))) == null) continue;
            return i;
        }
        return -1;
    }

    // === Match launch + cleanup ============================================

    /** Battle copies of the player's team at the mode's forced level; their briefs go into {@code brief}. */
    private static List<BattlePokemon> battleTeam(class_3222 p, String mode, class_2499 brief) {
        int level = RankedConfig.get().levelFor(CASUAL.equals(mode));
        List<BattlePokemon> out = new ArrayList<>();
        for (Pokemon mon : teamFor(p, mode)) {
            // Everything below applies to the copy. The owned Pokémon keeps its level, health and
            // held item.
            BattlePokemon bp = BattlePokemon.Companion.safeCopyOf(mon);
            Pokemon copy = bp.getEffectedPokemon();
            // A levelFor of 0 or less keeps each copy's own level.
            if (level > 0) copy.setLevel(level);
            copy.setCanDropHeldItem$common(false); // never drop the held item
            // Registered per copy so the loot handler can cancel by Pokémon UUID alone.
            NO_DROP.add(copy.getUuid()); // checked by the loot handler
            copy.heal();                    // fight at full health
            brief.add(PokeData.brief(copy));
            out.add(bp);
        }
        return out;
    }

    private static boolean start(MinecraftServer server, class_3222 pa, class_3222 pb,
                                 String mode, int arenaIdx) {
        // Last-moment re-check: if something changed in the meantime (team saved
        // mid-queue, battle started, …), cancel for BOTH.
        for (class_3222 p : List.of(pa, pb)) {
            // One failing player cancels the match for both, and both get the message. The caller
            // has already taken both out of the queue.
            String err = validateTeam(p, mode);
            if (err != null || inMatch(p.method_5667())
                || BattleRegistry.getBattleByParticipatingPlayer(p) != null) {
                pa.method_7353(class_2561.method_43471("mirrortrainers.msg.r_match_cancelled")
                    .method_27692(class_124.field_1061), false);
                pb.method_7353(class_2561.method_43471("mirrortrainers.msg.r_match_cancelled")
                    .method_27692(class_124.field_1061), false);
                return false;
            }
        }
        RankedConfig cfg = RankedConfig.get();
        Match m = new Match();
        m.a = pa.method_5667(); m.b = pb.method_5667(); m.mode = mode; m.arena = arenaIdx;
        // Team snapshot (for the history) — copies, so the level is forced
        // on the clones only and the saved teams keep their own levels.
        List<BattlePokemon> ta = battleTeam(pa, mode, m.listA);
        List<BattlePokemon> tb = battleTeam(pb, mode, m.listB);
        RankedConfig.Arena ar = cfg.battleArenas.get(arenaIdx);
        // Saved before the teleport, so "back" is where each player stood when matched.
        rememberPosition(pa); rememberPosition(pb);   // back position BEFORE the fight
        // Player1 and Player2: each spawns facing the other.
        RankedConfig.Pos p0 = ar.playerPositions.get(0), p1 = ar.playerPositions.get(1);
        // Each spawn faces the other position.
        float yaw0 = yawTo(p0, p1), yaw1 = yawTo(p1, p0);
        teleport(server, pa, ar.world, p0, yaw0);
        teleport(server, pb, ar.world, p1, yaw1);
        m.ta = ta; m.tb = tb;
        // Intro length depends on the team size (fixed for casual), plus a
        // ~150ms buffer. Both players stay frozen until the battle begins.
        m.introMs = m.casual() ? 7400L
            : IntroTiming.end(Math.max(m.listA.size(), m.listB.size())) + 150L;
        // Casual uses a fixed intro, ranked one depends on the larger team. The battle starts once
        // this time has passed.
        m.startAt = System.currentTimeMillis() + m.introMs;
        // The arena is reserved while the intro plays, before any battle exists.
        arenaBusy[arenaIdx] = true;
        // BY_PLAYER has to be filled before sendIntro, which reads it for the casual flag and the
        // intro length.
        BY_PLAYER.put(m.a, m);
        BY_PLAYER.put(m.b, m);
        PENDING.add(m);
        for (class_3222 p : List.of(pa, pb)) {
            // Each player sees the other as rival and gets the opponent's team brief.
            class_3222 other = p == pa ? pb : pa;
            freeze(server, p);   // frozen for the whole cinematic
            de.brirozo.mirrortrainers.net.MusicNet.send(p, cfg.battleMusic);   // intro starts → music starts
            sendIntro(p, other, p == pa ? m.listB : m.listA);
        }
        return true;
    }

    /** Freeze for the cinematic: slowness, jump boost 250 (no jumping) and
     *  resistance, 22 seconds each. */
    private static void freeze(MinecraftServer server, class_3222 p) {
        String id = p.method_5667().toString();
        // These 22-second effects are cleared again by unfreeze at launch or abort.
        run(server, "effect give " + id + " minecraft:slowness 22 255 true");
        run(server, "effect give " + id + " minecraft:jump_boost 22 250 true");
        run(server, "effect give " + id + " minecraft:resistance 22 255 true");
    }
    private static void unfreeze(MinecraftServer server, UUID id) {
        for (String e : new String[]{"slowness", "jump_boost", "resistance"})
            run(server, "effect clear " + id + " minecraft:" + e);
    }

    /** Player info pane for the intro screen (no teams yet). */
    static class_2487 rankInfo(class_3222 p) {
        RankedConfig cfg = RankedConfig.get();
        RankedData.PlayerData d = RankedData.player(p.method_5667(), p.method_5477().getString());
        RankedConfig.RankDef r = cfg.rankFor(d.elo, d.champion);
        class_2487 c = new class_2487();
        c.method_10582("Name", p.method_5477().getString());
        c.method_25927("Uuid", p.method_5667()); // server-attested — lets the client tell ME and RIVAL apart
        c.method_10569("Elo", d.elo);
        c.method_10582("Rank", r.name);
        c.method_10582("Color", r.color);
        c.method_10556("Champ", r.champion);
        c.method_10569("Tier", Math.max(0, cfg.ranks.indexOf(r)));   // for the ladder pips
        c.method_10569("Tiers", cfg.ranks.size());
        return c;
    }

    /** Intro payload: MY + opponent info pane plus my opponent's team. */
    private static void sendIntro(class_3222 p, class_3222 other, class_2499 oppTeam) {
        Match cm = BY_PLAYER.get(p.method_5667());
        if (cm != null && cm.casual()) {
            // Casual intro — no ranks: opponent + MY + opponent's team.
            class_2487 c = new class_2487();
            c.method_10582("Name", other.method_5477().getString());
            c.method_25927("Uuid", other.method_5667()); // opponent handle, server-attested
            c.method_10582("Me", p.method_5477().getString());
            c.method_25927("MeUuid", p.method_5667());
            c.method_10566("Team", oppTeam.method_10612());
            c.method_10569("MyCount", (p.method_5667().equals(cm.a) ? cm.listA : cm.listB).size());
            c.method_10544("Dur", cm.introMs - 150L);
            ServerPlayNetworking.send(p, new DataPayload("c_intro", c));
            return;
        }
        class_2487 d = rankInfo(other);   // opponent info
        d.method_10566("Me", rankInfo(p));           // MY info
        d.method_10566("Team", oppTeam.method_10612());  // opponent's team
        Match mm = BY_PLAYER.get(p.method_5667());
        if (mm != null) d.method_10544("Dur", mm.introMs - 150L);   // intro length for the client
        ServerPlayNetworking.send(p, new DataPayload("r_intro", d));
    }

    private static void launch(MinecraftServer server, Match m) {
        class_3222 pa = server.method_3760().method_14602(m.a);
        class_3222 pb = server.method_3760().method_14602(m.b);
        RankedConfig.get();
        String mode = m.mode;
        // Covers a player who logged out right at start time. Everything is released as for a
        // cancelled match.
        if (pa == null || pb == null) { abort(server, m); return; }
        unfreeze(server, m.a); unfreeze(server, m.b);   // battle begins → controls back
        BattleFormat base = DOUBLES.equals(mode) ? BattleFormat.Companion.getGEN_9_DOUBLES()
            : BattleFormat.Companion.getGEN_9_SINGLES();
        // Ranked adds its clauses (RankedRules.addClauses); casual keeps the base rule set.
        Set<String> rules = new HashSet<>(base.getRuleSet());
        if (!m.casual()) RankedRules.addClauses(rules);
        // Ranked clauses go into a new set copied from the base rules, so the base format's own
        // rule set stays unchanged.
        BattleFormat format = base.copy(base.getMod(), base.getBattleType(), rules, base.getGen(), base.getAdjustLevel());

        PlayerBattleActor actA = new PlayerBattleActor(pa.method_5667(), m.ta);
        PlayerBattleActor actB = new PlayerBattleActor(pb.method_5667(), m.tb);
        // Silent battle theme, so the default battle music doesn't play over ours.
        var theme = net.minecraft.class_2960.method_12829("mirrortrainers:battle.silent");
        // Both actors get the same theme or neither does.
        if (theme != null) { actA.setBattleTheme(theme); actB.setBattleTheme(theme); }

        var result = BattleRegistry.startBattle(format, new BattleSide(actA), new BattleSide(actB), false);
        if (result instanceof SuccessfulBattleStart s) {
            m.battleId = s.getBattle().getBattleId();
            m.battle = s.getBattle();
            // Only from here is the battle live. onEnded handles only battles found in BY_BATTLE.
            BY_BATTLE.put(m.battleId, m);
        } else {
            pa.method_7353(class_2561.method_43471("mirrortrainers.msg.battle_failed")
                .method_27692(class_124.field_1061), false);
            pb.method_7353(class_2561.method_43471("mirrortrainers.msg.battle_failed")
                .method_27692(class_124.field_1061), false);
            abort(server, m);
        }
    }

    /** Free everything when the battle can't start. */
    private static void abort(MinecraftServer server, Match m) {
        // Works for a match still in its intro and for one whose battle failed to start. Removing
        // an absent entry changes nothing.
        PENDING.remove(m);
        BY_PLAYER.remove(m.a); BY_PLAYER.remove(m.b);
        CHOOSE_SINCE.remove(m.a); CHOOSE_SINCE.remove(m.b);
        clearTimers(server, m);
        // Bounds check because a config reload may have shrunk arenaBusy in the meantime.
        if (m.arena >= 0 && m.arena < arenaBusy.length) arenaBusy[m.arena] = false;
        unfreeze(server, m.a); unfreeze(server, m.b);
        for (UUID id : List.of(m.a, m.b)) {
            class_3222 pl = server.method_3760().method_14602(id);
            if (pl != null) de.brirozo.mirrortrainers.net.MusicNet.send(pl, ""); // stop intro music
            // The BY_PLAYER entries were removed above, and they must be, because sendBack skips
            // anyone still in it.
            sendBack(server, id);
        }
    }

    private static float yawTo(RankedConfig.Pos from,
                                         RankedConfig.Pos to) {
        double dx = to.x - from.x, dz = to.z - from.z;
        // Minecraft yaw 0 faces +Z and -90 faces +X, and atan2(-dx, dz) gives exactly that angle.
        // Example: a target one block east (dx 1, dz 0) gives -90.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    // === "Back" position (return after the fight) ==========================

    private static void rememberPosition(class_3222 p) {
        RankedData.PlayerData d = RankedData.player(p.method_5667(), p.method_5477().getString());
        class_2487 b = new class_2487();
        b.method_10582("Dim", p.method_37908().method_27983().method_29177().toString());
        b.method_10549("X", p.method_23317());
        b.method_10549("Y", p.method_23318());
        b.method_10549("Z", p.method_23321());
        b.method_10548("Yaw", p.method_36454());
        b.method_10548("Pitch", p.method_36455());
        d.back = b;
        RankedData.save();
    }

    private static void teleport(MinecraftServer server, class_3222 p,
                                 String dim, RankedConfig.Pos pos, float yaw) {
        // Teleports by command in the arena dimension, with pitch 0.
        run(server, "execute in " + dim + " run tp " + p.method_5667()
            + " " + pos.x + " " + pos.y + " " + pos.z + " " + yaw + " 0");
    }

    /** Bring a player back to the saved position, unless they're offline or in a match. */
    private static void sendBack(MinecraftServer server, UUID id) {
        RankedData.PlayerData d = RankedData.find(id);
        // An empty back position means there is nowhere to return to, and the player stays put.
        if (d == null || d.back.method_33133()) return;
        class_3222 p = server.method_3760().method_14602(id);
        if (p == null) return;   // offline — onJoin will return him next time
        // The saved position is kept for a later return.
        if (BY_PLAYER.containsKey(id)) return;   // already up for a match again — don't drop him mid-intro
        class_2487 b = d.back;
        run(server, "execute in " + b.method_10558("Dim") + " run tp " + id
            + " " + b.method_10574("X") + " " + b.method_10574("Y") + " "
            + b.method_10574("Z") + " " + b.method_10583("Yaw") + " "
            + b.method_10583("Pitch"));
        // Cleared after use, so a second return for the same player does nothing.
        d.back = new class_2487();
        RankedData.save();
    }

    /** On rejoin: deliver open reward commands + return him home. */
    private static void onJoin(class_3222 p) {
        MinecraftServer server = p.method_5682();
        RankedData.PlayerData d = RankedData.find(p.method_5667());
        if (d == null) return;
        d.name = p.method_5477().getString();   // keep the name current for later commands
        if (!d.pending.isEmpty()) {
            // Stored commands still hold {player}, which is filled with the name the player has
            // now.
            for (String c : new ArrayList<>(d.pending))
                run(server, c.replace("{player}", d.name));
            d.pending.clear();
            RankedData.save();
        }
        if (!d.back.method_33133() && !BY_PLAYER.containsKey(p.method_5667()))
            sendBack(server, p.method_5667());
        if (!d.rankName.isEmpty()) // re-apply the rank suffix on login
            setSuffix(server, d, RankedConfig.get().rankFor(d.elo, d.champion));
        // Season ended while he was offline → show the result panel after a short delay.
        if (d.noticeSeason != 0)
            NOTICES.add(new Object[]{System.currentTimeMillis() + 4000L, p.method_5667()});
    }

    private static void onVictory(
            com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent event) {
        try {
            Match m = BY_BATTLE.get(event.getBattle().getBattleId());
            if (m == null) return;
            UUID winner = null, loser = null;
            // Only player actors count. If several are listed, the last one found is kept.
            for (var w : event.getWinners()) if (w instanceof PlayerBattleActor) winner = w.getUuid();
            for (var l : event.getLosers()) if (l instanceof PlayerBattleActor) loser = l.getUuid();
            // Stored for onEnded, which uses them when no leaver is found.
            m.pw = winner; m.pl = loser;
            // The battle is decided with this event — from here on both count
            // as "just fought" for advancement suppression.
            RECENT_END.put(m.a, System.currentTimeMillis());
            RECENT_END.put(m.b, System.currentTimeMillis());
        } catch (Exception e) {
            MirrorTrainers.LOGGER.error("Error while handling ranked result", e);
        }
    }

    /**
     * True while a player is in a match and for 10s after its end, so
     * advancement messages can be muted during the result sequence.
     */
    public static boolean quietAdvancements(UUID id) {
        if (BY_PLAYER.containsKey(id)) return true;  // still in cinematic/battle
        // Pruning only runs once the map holds more than 64 entries, and removes those older than
        // 10 s.
        if (RECENT_END.size() > 64) {                // bound the map — drop expired entries
            long n0 = System.currentTimeMillis();
            RECENT_END.values().removeIf(v -> n0 - v > 10_000);
        }
        Long t = RECENT_END.get(id);
        return t != null && System.currentTimeMillis() - t < 10_000;
    }

    // === Action timer =====================================================

    private static UUID otherOf(Match m, UUID id) { return id.equals(m.a) ? m.b : m.a; }

    private static boolean offline(MinecraftServer server, UUID id) {
        class_3222 p = server.method_3760().method_14602(id);
        return p == null || p.method_14239();
    }

    /** Submits default actions for a player whose choice exceeds the turn timer. */
    private static void turnTimers(MinecraftServer server, long now) {
        for (Match m : new ArrayList<>(BY_BATTLE.values())) {
            // Once a result is recorded, the clock stops for that match.
            if (m.recorded || m.battleId == null) continue;   // result already recorded
            // Casual with a timer of 0 or less is skipped entirely and shows no clock.
            if (m.casual() && RankedConfig.get().casualTurnTimerSeconds <= 0) continue;   // casual: timer off
            for (UUID id : List.of(m.a, m.b)) {
                class_3222 p = server.method_3760().method_14602(id);
                if (p == null) continue;
                try {
                    BattleActor self = null;
                    var battle = BattleRegistry.getBattleByParticipatingPlayer(p);
                    if (battle == null) continue;
                    for (var a : battle.getActors())
                        if (a instanceof PlayerBattleActor && a.getUuid().equals(id)) self = a;
                    if (self == null) continue;
                    boolean must = self.getMustChoose();
                    Long since = CHOOSE_SINCE.get(id);
                    // Each player is in one of three states. A choice just became due: start the
                    // clock and show it. The choice was made: clear it. Time ran out: submit
                    // defaults. No turn is skipped once a leaver has been flagged.
                    if (must && since == null) { CHOOSE_SINCE.put(id, now); sendTimer(p, turnMs(m)); }
                    else if (!must && since != null) { CHOOSE_SINCE.remove(id); sendTimer(p, 0); }
                    else if (must && now - since >= turnMs(m) && m.leaver == null) {
                        // Time's up: submit a default action for every active slot.
                        CHOOSE_SINCE.remove(id);
                        sendTimer(p, 0);
                        try {
                            com.cobblemon.mod.common.battles.ShowdownActionRequest req = self.getRequest();
                            // One default response per active slot, so 2 in doubles. It is at
                            // least 1 when the request lists no active slots.
                            int n = req != null && req.getActive() != null ? Math.max(1, req.getActive().size()) : 1;
                            List<com.cobblemon.mod.common.battles.ShowdownActionResponse> rs = new ArrayList<>();
                            for (int i = 0; i < n; i++) rs.add(new com.cobblemon.mod.common.battles.DefaultActionResponse());
                            self.setActionResponses(rs);
                            // Dispatches right away instead of waiting for further input.
                            battle.checkForInputDispatch();
                            p.method_7353(class_2561.method_43471("mirrortrainers.msg.r_turn_skipped")
                                .method_27692(class_124.field_1054), true);
                        } catch (Throwable e) {
                            MirrorTrainers.LOGGER.warn("Ranked turn skip failed", e);
                        }
                    }
                } catch (Throwable e) {
                    MirrorTrainers.LOGGER.warn("Ranked turn timer failed", e);
                }
            }
        }
    }

    private static void clearTimers(MinecraftServer server, Match m) {
        if (server == null) return;
        for (UUID id : List.of(m.a, m.b)) {
            class_3222 pl = server.method_3760().method_14602(id);
            if (pl == null) continue;
            try { sendTimer(pl, 0); } catch (Throwable ignored) {}   // timer GUI off at match end
        }
    }

    private static void sendTimer(class_3222 p, long ms) {
        class_2487 d = new class_2487();
        d.method_10544("Ms", ms);
        ServerPlayNetworking.send(p, new DataPayload("r_timer", d));
    }

    public static void adminClearBan(MinecraftServer server, UUID id) {
        RankedData.PlayerData d = RankedData.player(id, null);
        d.banUntil = 0; d.cooldownUntil = 0; d.forfeits = 0;
        notify(server, id, class_2561.method_43471("mirrortrainers.msg.r_unbanned")
            .method_27692(class_124.field_1060));
        RankedData.save();
    }

    public static void adminMakeChampion(MinecraftServer server, UUID id) {
        RankedConfig cfg = RankedConfig.get();
        RankedData.PlayerData d = RankedData.player(id, null);
        d.elo = Math.max(d.elo, cfg.normalTop().minElo);
        d.champStreak = Math.max(d.champStreak, cfg.championStreak);
        // won=true also runs the win commands of the rank the player ends up with.
        applyRank(server, d, true);   // rewards + champion logic under the usual rules
        RankedData.save();
    }

    public static void adminSetElo(MinecraftServer server, UUID id, int elo) {
        RankedConfig cfg = RankedConfig.get();
        RankedData.PlayerData d = RankedData.player(id, null);
        // Clamped to 0..20000.
        d.elo = Math.max(0, Math.min(20000, elo));
        if (d.champion && d.elo < cfg.normalTop().minElo) d.champion = false;
        if (d.elo < cfg.normalTop().minElo) d.champStreak = 0;   // champion streak restarts below top
        applyRank(server, d, false);
        notify(server, id, class_2561.method_43469("mirrortrainers.msg.r_elo_set", d.elo)
            .method_27692(class_124.field_1065));
        RankedData.save();
    }

    /** After a config change: active cooldowns take the current minute
     *  value, measured from this moment. Bans untouched. */
    public static void applyCooldownChange() {
        long now = System.currentTimeMillis();
        // Example: with cooldownMinutes 5, every active cooldown ends 5 minutes from now, whether
        // 1 or 20 minutes were left. Expired cooldowns are left alone.
        long cd = now + RankedConfig.get().cooldownMinutes * 60_000L;
        for (RankedData.PlayerData d : RankedData.players())
            if (d.cooldownUntil > now) d.cooldownUntil = cd;
        RankedData.save();
    }

    private static void onEnded(
            com.cobblemon.mod.common.api.events.battles.BattleEndedEvent event) {
        UUID bid0 = null; int winSide = -1, endKind = 0;
        try {
            UUID bid = event.getBattle().getBattleId();
            // remove, not get, so each battle is handled once even if the end event repeats.
            Match m = BY_BATTLE.remove(bid);
            if (m == null) return;
            // Set only for battles of this system, so the finally block reports to spectators only
            // for those.
            bid0 = bid;
        MinecraftServer server = SERVER;
        BY_PLAYER.remove(m.a); BY_PLAYER.remove(m.b);
        if (m.arena >= 0 && m.arena < arenaBusy.length) arenaBusy[m.arena] = false;
        long now = System.currentTimeMillis();
        // Casual: no Elo, no ranked cooldown, no bans — separate win/loss
        // ledger, own history and cooldown, then back home.
        if (m.casual()) {
            winSide = endCasual(server, m, event, now);
            CHOOSE_SINCE.remove(m.a); CHOOSE_SINCE.remove(m.b);
            RECENT_END.put(m.a, now); RECENT_END.put(m.b, now);   // suppress the end advancements
            // Casual players return after 9 s, ranked players after 15 s.
            RETURNS.add(new Object[]{now + 9_000L, m.a});
            RETURNS.add(new Object[]{now + 9_000L, m.b});
            return;
        }
        // Both players get the cooldown, after a draw too.
        long cd = now + RankedConfig.get().cooldownMinutes * 60_000L;
        RankedData.player(m.a, null).cooldownUntil = cd;
        RankedData.player(m.b, null).cooldownUntil = cd;
        CHOOSE_SINCE.remove(m.a); CHOOSE_SINCE.remove(m.b);
        clearTimers(server, m);
        // Clearing everything can also drop UUIDs of a match still running. Its loot then falls
        // back to the whole-battle check in the loot handler.
        if (NO_DROP.size() > 200) NO_DROP.clear();   // keep the set from growing forever
        // Keep both trainers "just fought" for 10s, covering the end sequence.
        RECENT_END.put(m.a, now); RECENT_END.put(m.b, now);

        if (!m.recorded) {
            UUID win = m.pw, los = m.pl, lv = m.leaver; int kind = m.leaverKind;
            try {
                // A disconnect flag comes first; otherwise a forfeit names the
                // leaver; otherwise an offline player counts as the leaver.
                if (lv == null && event.getWasForfeit() && event.getForfeitedBy() != null) {
                    lv = event.getForfeitedBy().getUuid(); kind = 1;
                }
                if (lv == null && server != null) {
                    // Safety net independent of the disconnect flag's timing:
                    // a player offline at battle end counts as the leaver.
                    if (offline(server, m.a)) { lv = m.a; kind = 2; }
                    else if (offline(server, m.b)) { lv = m.b; kind = 2; }
                }
                // The winner and loser from onVictory are used as they are. The battle's own
                // winner lists are read only when one is missing and no leaver is known.
                if (lv == null && (win == null || los == null)) {
                    for (var w : event.getBattle().getWinners())
                        if (w instanceof PlayerBattleActor) win = w.getUuid();
                    for (var l : event.getBattle().getLosers())
                        if (l instanceof PlayerBattleActor) los = l.getUuid();
                }
            } catch (Exception ex) { MirrorTrainers.LOGGER.warn("Ranked result could not be read", ex); }
            // A leaver always loses.
            if (lv != null) {
                // A forfeiting player who is offline counts as a disconnect.
                if (kind == 1 && server != null && offline(server, lv)) kind = 2;
                // A leaver loses even if they were ahead or already named winner.
                los = lv;
                win = otherOf(m, lv);
            }
            MirrorTrainers.LOGGER.info(
                "Ranked match ended: result={}, winner={}, loser={}, penalty={}",
                event.getResult(), win, los, kind);
            // Winner side is 0 for a, 1 for b, and -1 when undecided.
            winSide = win == null ? -1 : win.equals(m.a) ? 0 : win.equals(m.b) ? 1 : -1;
            endKind = kind;
            // A missing winner or loser, or the same UUID for both, counts as a draw. No Elo
            // changes, but the cooldowns set above stay.
            if (win != null && los != null && !win.equals(los)) {
                m.recorded = true;
                finish(server, m, win, los, kind);
            }
        }
        if (!m.recorded && server != null) for (UUID id : List.of(m.a, m.b)) {
            class_3222 pl = server.method_3760().method_14602(id);
            if (pl != null) pl.method_7353(class_2561.method_43471("mirrortrainers.msg.r_draw")
                .method_27692(class_124.field_1054), false);
        }
        RankedData.save();
        // Teleport home after the result screens.
        RETURNS.add(new Object[]{now + 15_000L, m.a});
        RETURNS.add(new Object[]{now + 15_000L, m.b});
        } catch (Exception e) {
            MirrorTrainers.LOGGER.error("Error while closing ranked match", e);
        } finally {
            // Runs even after an exception, so spectators always learn that a tracked battle
            // ended.
            if (bid0 != null) SpectateNet.battleEnded(bid0, winSide, endKind);
        }
    }

    /** Apply a casual result: no Elo, no ranked cooldown, no bans — only the
     *  casual win/loss columns, casual history and the casual cooldown.
     *  A draw counts for nobody.
     *  Returns the winner side (0=a,1=b) or -1 for a draw. */
    private static int endCasual(MinecraftServer server, Match m,
                                  com.cobblemon.mod.common.api.events.battles.BattleEndedEvent event, long now) {
        UUID win = m.pw, los = m.pl;
        try {
            // Forfeit: the forfeiting player loses.
            if (event.getWasForfeit() && event.getForfeitedBy() != null) {
                // A forfeit overrides whatever the victory event recorded.
                los = event.getForfeitedBy().getUuid();
                win = otherOf(m, los);
            }
            if (win == null || los == null) {
                for (var w : event.getBattle().getWinners())
                    if (w instanceof PlayerBattleActor) win = w.getUuid();
                for (var l : event.getBattle().getLosers())
                    if (l instanceof PlayerBattleActor) los = l.getUuid();
            }
        } catch (Exception e) { MirrorTrainers.LOGGER.warn("Casual result could not be read", e); }
        // Without a server nothing is recorded and the result counts as a draw.
        if (server == null) return -1;
        // Casual-only cooldown after a casual match, independent of ranked.
        int ccd = RankedConfig.get().casualCooldownSeconds;
        // Both players get the cooldown, even after a draw.
        if (ccd > 0) { long until = now + ccd * 1000L; CASUAL_CD.put(m.a, until); CASUAL_CD.put(m.b, until); }
        boolean decided = win != null && los != null && !win.equals(los);
        if (decided) {
            RankedData.PlayerData cw = RankedData.player(win, null), cl = RankedData.player(los, null);
            // casualStreak counts consecutive casual wins, and a casual loss resets it.
            cw.casualWins++; cw.casualStreak++;
            cw.casualBest = Math.max(cw.casualBest, cw.casualStreak);   // longest winning streak
            cl.casualLosses++; cl.casualStreak = 0;
            // Casual history entry: both teams + who won.
            boolean aWon = win.equals(m.a);
            class_2487 h = new class_2487();
            h.method_10544("Time", now);
            h.method_10582("Mode", CASUAL);
            h.method_25927("A", m.a); h.method_25927("B", m.b);
            h.method_10582("AName", RankedData.player(m.a, null).name);
            h.method_10582("BName", RankedData.player(m.b, null).name);
            h.method_10566("ATeam", m.listA.method_10612());
            h.method_10566("BTeam", m.listB.method_10612());
            h.method_10569("Winner", aWon ? 0 : 1);
            RankedData.addCasualHistory(h);
            RankedData.save();
        }
        // Casual result payload per trainer: won/lost/draw + both teams —
        // like ranked, just without Elo/ranks.
        for (UUID me : List.of(m.a, m.b)) {
            UUID opp = otherOf(m, me);
            boolean iAmA = me.equals(m.a);
            class_2487 c = new class_2487();
            c.method_10556("Draw", !decided);
            c.method_10556("Won", decided && me.equals(win));
            c.method_10582("Me", RankedData.player(me, null).name);
            c.method_10582("Opp", RankedData.player(opp, null).name);
            c.method_25927("MeUuid", me); c.method_25927("OppUuid", opp);   // server-attested, pin the client to the right slot
            c.method_10566("MyTeam", (iAmA ? m.listA : m.listB).method_10612());
            c.method_10566("OppTeam", (iAmA ? m.listB : m.listA).method_10612());
            // The fourth element picks the payload type. Ranked entries leave it out and ship as
            // "r_result".
            RESULTS.add(new Object[]{now + 1300L, me, c, "c_result"});
        }
        return !decided ? -1 : win.equals(m.a) ? 0 : 1;
    }

    private static void finish(MinecraftServer server, Match m,
                               UUID winner, UUID loser, int penalty) {
        RankedConfig cfg = RankedConfig.get();
        RankedData.PlayerData w = RankedData.player(winner, null);
        RankedData.PlayerData l = RankedData.player(loser, null);
        // Elo works on the standard logistic curve. Example: winner 1000 and loser 1200 give the
        // winner an expected score of 1/(1+10^0.5) ≈ 0.24, so an upset win is worth about 76% of
        // the K factor before any multiplier.
        int ew = w.elo, el = l.elo;
        String oldW = w.rankName;      // for the emblem change on the result screen
        String oldL = l.rankName;
        // Elo: expected score via the logistic curve.
        double expW = 1.0 / (1.0 + Math.pow(10, (el - ew) / 400.0));
        // Gain side: upset wins get an extra multiplier, capped.
        double mult = Math.min(cfg.maxEloMultiplier, Math.max(1.0, 1.0 + Math.max(0, el - ew) / 500.0));
        // Only a lower-rated winner gets a multiplier above 1, namely 1 + gap/500, capped at
        // maxEloMultiplier. Continuing the example with eloKFactor 32: 1 + 200/500 = 1.4, so base
        // is 32 × 0.76 × 1.4 ≈ 34. An equal or favoured winner gets exactly 1.0.
        double base = cfg.eloKFactor * (1.0 - expW) * mult;
        // Even a heavy favourite gains at least K × minEloGainRate.
        base = Math.max(base, cfg.eloKFactor * cfg.minEloGainRate);   // floor for the gain
        // Counts the streak from before this win, capped at streakBonusMax. A negative streak
        // counts as 0.
        double streakBonus = 1.0 + cfg.streakBonusPerWin * Math.min(Math.max(0, w.streak), cfg.streakBonusMax);
        // Any recorded win is worth at least 1 point.
        int gain = Math.max(1, (int) Math.round(base * streakBonus));
        // The loss uses the winner's expected score too, scaled by loserProtectionRate. It leaves
        // out the upset multiplier, the floor and the streak bonus, and is at least 1.
        int loss = Math.max(1, (int) Math.round(cfg.eloKFactor * (1.0 - expW) * cfg.loserProtectionRate));

        // A disconnect win leaves the winner's Elo where it was. The leaver still loses Elo below
        // and gets banned.
        if (penalty == 2) gain = 0;   // disconnect during the fight: no Elo for the winner
        w.elo = ew + gain;
        // Elo never drops below minElo.
        l.elo = Math.max(cfg.minElo, el - loss);
        // This is the real amount lost after the minElo floor, and it is what history, chat and
        // the result screen show. Example: minElo 0, el 10 and loss 25 give lossReal 10.
        int lossReal = el - l.elo;

        // Top-rank streak: consecutive wins at the top normal rank. Disconnect wins don't count.
        if (penalty != 2) {
            // The streak is judged on the pre-match Elo ew. The win that first lifts a player into
            // the top rank therefore does not count toward it.
            if (!w.champion && ew >= cfg.normalTop().minElo) w.champStreak++;   // at the top rank
            else if (!w.champion) w.champStreak = 0; // below the top rank
            // already champion → streak is meaningless, keep as is
        }

        if (penalty != 2) {   // a win by disconnect doesn't count as a win
            w.wins++; w.games++; w.streak++;
            w.bestStreak = Math.max(w.bestStreak, w.streak);
        }
        // The loser's champion streak always resets, even when the loser is champion.
        l.losses++; l.games++; l.streak = 0; l.champStreak = 0;
        // Forfeit (1) and disconnect (2) both ban. The ban runs from now and replaces any earlier
        // ban end.
        if (penalty > 0) {
            l.banUntil = System.currentTimeMillis() + cfg.forfeitBanMinutes * 60_000L;
            l.forfeits++;   // admins are warned from 3 on
        }

        // Match history: both teams, Elo before and the deltas, winner side.
        class_2487 h = new class_2487();
        h.method_10544("Time", System.currentTimeMillis());
        h.method_10582("Mode", m.mode);
        h.method_25927("A", m.a); h.method_25927("B", m.b);
        boolean aWon = winner.equals(m.a);
        h.method_10582("AName", RankedData.player(m.a, null).name);
        h.method_10582("BName", RankedData.player(m.b, null).name);
        h.method_10569("AElo", aWon ? ew : el);
        h.method_10569("BElo", aWon ? el : ew);
        h.method_10569("ADelta", aWon ? gain : -lossReal);
        h.method_10569("BDelta", aWon ? -lossReal : gain);
        h.method_10566("ATeam", m.listA);
        h.method_10566("BTeam", m.listB);
        h.method_10569("Winner", aWon ? 0 : 1);
        RankedData.addHistory(h);

        if (server != null) {
            // Winner's rank and rewards only for a real win.
            if (penalty != 2) applyRank(server, w, true);
            applyRank(server, l, false);
            if (penalty == 2)
                notify(server, winner, class_2561.method_43471("mirrortrainers.msg.r_opp_left")
                    .method_27692(class_124.field_1054));
            else notify(server, winner, class_2561.method_43469("mirrortrainers.msg.r_won", gain, w.elo)
                .method_27692(class_124.field_1060));
            notify(server, loser, class_2561.method_43469("mirrortrainers.msg.r_lost",
                lossReal, l.elo).method_27692(class_124.field_1061));
            if (penalty > 0) {
                notify(server, loser, class_2561.method_43471("mirrortrainers.msg.r_forfeit_warn")
                    .method_27695(new class_124[]{class_124.field_1061, class_124.field_1067}));
                // Only online players with permission level 2 or higher get this warning.
                if (l.forfeits >= 3) {
                    class_2561 adm = class_2561.method_43470("[Ranked] ")
                        .method_27692(class_124.field_1065)
                        .method_10852(class_2561.method_43470(l.name + " has already forfeited "
                            + l.forfeits + " times").method_27692(class_124.field_1061));
                    for (class_3222 op : server.method_3760().method_14571())
                        if (op.method_5687(2)) op.method_7353(adm, false);
                }
            }
            broadcastResult(server, w, l, ew, el, gain, lossReal, penalty);
            // Both get the result payload: ME/opponent with ranks and teams.
            queueResult(m, winner, loser, true, w, ew, oldW, penalty);
            queueResult(m, loser, winner, false, l, el, oldL, penalty);
        }
        RankedData.save();
    }

    // ==== Rank emblem model ====
    // emblem = position 0..7 spread over the ranks list; champion is always 7.
    private static int emblemOf(RankedConfig cfg, RankedConfig.RankDef r) {
        if (r == null) return 0;
        if (r.champion) return 7;
        int n = cfg.ranks.size();
        int i = Math.max(0, cfg.ranks.indexOf(r));
        // Example with 5 ranks: index 2 gives round(2 × 7 / 4 = 3.5) = 4, the first rank 0 and the
        // last 7. A rank not in the list counts as index 0.
        return n <= 1 ? 0 : Math.max(0, Math.min(7, Math.round(i * 7f / (n - 1))));
    }

    /** Current and previous emblem plus the previous rank's color. An
     *  unknown or empty old rank name counts as the current rank. */
    public static void putEmblems(class_2487 c, RankedConfig cfg, RankedConfig.RankDef now, String oldName) {
        // An old name not found in the list also falls back to the current rank.
        RankedConfig.RankDef old = now;   // default: unchanged → same rank
        if (oldName != null && !oldName.isEmpty())
            for (RankedConfig.RankDef r : cfg.ranks) if (oldName.equals(r.name)) { old = r; break; }
        c.method_10569("Emb", emblemOf(cfg, now));
        c.method_10569("OldEmb", emblemOf(cfg, old));
        c.method_10582("OldColor", old.color == null ? "" : old.color);   // ladder pip of the old rank
    }

    // === Result display to both participants ================================

    /** Queues a side's result payload; it ships ~1.3s later via RESULTS. */
    private static void queueResult(Match m, UUID me, UUID opp, boolean won,
                                    RankedData.PlayerData d, int from, String oldRank, int penalty) {
        RankedConfig cfg = RankedConfig.get();
        RankedConfig.RankDef r = cfg.rankFor(d.elo, d.champion);
        boolean iAmA = me.equals(m.a);
        class_2487 c = new class_2487();
        c.method_10556("Won", won);
        c.method_10569("Penalty", penalty);
        c.method_10569("From", from);   // pre-match Elo
        c.method_10569("To", d.elo);    // post-match Elo
        c.method_10582("Me", RankedData.player(me, null).name);
        c.method_10582("Opp", RankedData.player(opp, null).name);
        // Server-attested identities — the client binds ME vs OPPONENT to these.
        c.method_25927("MeUuid", me);
        c.method_25927("OppUuid", opp);
        c.method_10582("Rank", r.name);
        c.method_10582("OldRank", oldRank == null ? "" : oldRank);
        c.method_10582("Color", r.color);
        putEmblems(c, cfg, r, oldRank);
        c.method_10566("MyTeam", (iAmA ? m.listA : m.listB).method_10612());
        c.method_10566("OppTeam", (iAmA ? m.listB : m.listA).method_10612());
        // Win text and icons only for a real win (not by disconnect).
        if (won && penalty != 2) {
            c.method_10582("WinText", plainText(r.winText));
            class_2499 ic = new class_2499();
            for (String s : r.icons) ic.add(class_2519.method_23256(s));
            c.method_10566("Icons", ic);
        }
        // The payload ships about 1.3 s later through RESULTS, for an online player only.
        RESULTS.add(new Object[]{System.currentTimeMillis() + 1300L, me, c});
    }

    /** Strips formatting (&#hex, &-codes, <tags>) from a win text — the
     *  client shows plain text. */
    private static String plainText(String s) {
        // Example: "&#FFAA00&lWell <b>done</b>" becomes "Well done". Hex colours go first;
        // otherwise "&." would eat "&#" and leave the hex digits behind.
        return s == null ? "" : s.replaceAll("&#[0-9A-Fa-f]{6}", "")
            .replaceAll("&.", "").replaceAll("<[^>]+>", "").trim();
    }

    private static void broadcastResult(MinecraftServer server,
            RankedData.PlayerData w, RankedData.PlayerData l,
            int ew, int el, int gain, int lossReal, int penalty) {
        RankedConfig cfg = RankedConfig.get();
        // Ranks come from the pre-match Elo, matching the starting number shown in the message.
        RankedConfig.RankDef rw = cfg.rankFor(ew, w.champion);
        RankedConfig.RankDef rl = cfg.rankFor(el, l.champion);
        class_2561 msg;
        if (penalty == 2) {   // disconnect — only the loser is announced
            msg = class_2561.method_43470("[Ranked] ")
                .method_27692(class_124.field_1065)
                .method_10852(class_2561.method_43470(l.name)
                    .method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470(" [" + rl.name + " \u00b7 " + el + " Elo]")
                    .method_27694(st -> st.method_36139(color(rl.color))))
                .method_10852(class_2561.method_43470(" left the match - no Elo for " + w.name)
                    .method_27692(class_124.field_1080));
        } else {   // full result
            msg = class_2561.method_43470("[Ranked] ").method_27692(class_124.field_1065)
                .method_10852(class_2561.method_43470(w.name).method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470(" [" + rw.name + " \u00b7 " + ew + " \u2192 " + (ew + gain) + " Elo]")
                    .method_27694(st -> st.method_36139(color(rw.color))))
                .method_10852(class_2561.method_43470(" defeated ").method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470(l.name).method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470(" [" + rl.name + " \u00b7 " + el + " \u2192 " + (el - lossReal) + " Elo]")
                    .method_27694(st -> st.method_36139(color(rl.color))))
                .method_10852(class_2561.method_43470(penalty == 1 ? " (forfeit)" : "")
                    .method_27692(class_124.field_1063));
        }
        server.method_3760().method_43514(msg, false);
    }

    private static void notify(MinecraftServer server, UUID id,
            class_2561 text) {
        class_3222 pl = server.method_3760().method_14602(id);
        if (pl != null) pl.method_7353(text, false);
    }

    // === Ranks + rewards ===================================================

    private static void applyRank(MinecraftServer server,
                                  RankedData.PlayerData d, boolean won) {
        RankedConfig cfg = RankedConfig.get();
        // Losing the title is checked before promotion. A champion who fell below the top line
        // loses it here and, with the streak reset, can't regain it in the same call.
        RankedConfig.RankDef top = cfg.normalTop();   // top non-champion rank
        // Lost the top-rank Elo → champion automatically off again.
        if (d.champion && d.elo < top.minElo) {
            d.champion = false;
            d.champStreak = 0;
            notify(server, d.id, class_2561.method_43471("mirrortrainers.msg.r_champion_lost")
                .method_27695(new class_124[]{class_124.field_1061, class_124.field_1067}));
        }
        // Won with enough top-rank Elo and streak → champion.
        if (won && !d.champion && d.elo >= top.minElo && d.champStreak >= cfg.championStreak) {
            d.champion = true;
            notify(server, d.id, class_2561.method_43471("mirrortrainers.msg.r_champion")
                .method_27695(new class_124[]{class_124.field_1076, class_124.field_1067}));
            // championRewarded survives season ends; only resetAll clears it.
            if (!d.championRewarded) {   // champion commands only ever once per player
                d.championRewarded = true;
                for (String c : cfg.championOneTimeCommands) runFor(server, d, c, 0);
            }
        }
        RankedConfig.RankDef now = cfg.rankFor(d.elo, d.champion);
        // An empty rankName (new player or new season) always counts as a change.
        if (!now.name.equals(d.rankName)) {         // rank changed
            String old = d.rankName;
            d.rankName = now.name;
            if (now.suffix.isEmpty()) runFor(server, d, cfg.suffixClearCommand, 0);  // rank without suffix → clear it
            else setSuffix(server, d, now);
            // No message for the first rank after a reset or for a new player.
            if (!old.isEmpty())
                notify(server, d.id, class_2561.method_43469("mirrortrainers.msg.r_rank_changed", now.name)
                    .method_27694(s -> s.method_36139(color(now.color)).method_10982(true)));
        }
        // Runs the win commands of the rank after this update, so a promotion pays the new rank's
        // commands.
        if (won) {   // win commands on EVERY ranked win
            for (String c : now.winCommands) runFor(server, d, c, 0);
        }
    }

    private static void setSuffix(MinecraftServer server, RankedData.PlayerData d,
                                  RankedConfig.RankDef r) {
        RankedConfig cfg = RankedConfig.get();
        if (r == null || r.suffix.isEmpty()) return;   // empty suffix → nothing
        // Example with the default spacer: "[Gold]" becomes "&r [Gold]", while " [Gold]" stays as
        // it is.
        String sp = cfg.suffixSpacer == null ? "&r " : cfg.suffixSpacer;
        // spacer + suffix, unless the suffix already starts with the spacer or a space.
        String suf = (r.suffix.startsWith(sp) || r.suffix.startsWith(" ")) ? r.suffix : sp + r.suffix;
        runFor(server, d, cfg.suffixSetCommand.replace("{suffix}", suf), 0);
    }

    private static void run(MinecraftServer server, String cmd) {
        try { server.method_3734().method_44252(server.method_3739().method_9217(), cmd); }
        catch (Exception e) { MirrorTrainers.LOGGER.warn("Command failed: {}", cmd, e); }
    }

    private static void runFor(MinecraftServer server, RankedData.PlayerData d,
                               String cmd, int amount) {
        if (cmd == null || cmd.isBlank()) return;
        String c = cmd.replace("{amount}", String.valueOf(amount));
        // {amount} is filled now. For an offline player {player} stays for onJoin to fill.
        if (server.method_3760().method_14602(d.id) != null)
            run(server, c.replace("{player}", d.name));
        else d.pending.add(c);   // offline → deliver on next join
    }

    // === Season ============================================================

    /** When the current season ends (epoch ms). Days take precedence over months. */
    public static long seasonEnd() {
        java.time.ZonedDateTime s = java.time.Instant.ofEpochMilli(RankedData.seasonStart())
            .atZone(java.time.ZoneId.systemDefault());
        int days = RankedConfig.get().seasonDays;
        // seasonDays wins whenever it is above 0. With both at 0 a season lasts one month. The
        // server's time zone drives month lengths.
        if (days > 0)
            return s.plusDays(days).toInstant().toEpochMilli();
        return s.plusMonths(Math.max(1, RankedConfig.get().seasonMonths)).toInstant().toEpochMilli();
    }

    private static void checkSeason(MinecraftServer server, long now) {
        if (now >= seasonEnd()) endSeason(server);
    }

    /** Archive → rewards → ranks/suffix/Elo reset → new season. */
    public static void endSeason(MinecraftServer server) { endSeason(server, 1); }

    /** Ends the current season; for {@code skip > 1} the season counter is
     *  advanced additionally {@code skip - 1} times without further resets. */
    public static void endSeason(MinecraftServer server, int skip) {
        RankedConfig cfg = RankedConfig.get();
        int ended = RankedData.season();
        // Archived before the reset below, while Elo and wins still hold the final values.
        archiveSeason(ended);
        for (RankedData.PlayerData d : RankedData.players()) {
            // Players who played get the reward of their final rank and a summary notice.
            if (d.games > 0) {
                RankedConfig.RankDef r = cfg.rankFor(d.elo, d.champion);
                // Rewards add up across seasons until claimed.
                d.seasonReward += Math.max(0, r.seasonAmount);
                d.noticeSeason = ended; d.noticeRank = r.name; d.noticeColor = r.color;
                d.noticeElo = d.elo; d.noticeWins = d.wins; d.noticeLosses = d.losses;
            }
            if (!d.rankName.isEmpty() || d.games > 0)
                runFor(server, d, cfg.suffixClearCommand, 0);
            d.elo = cfg.initialElo;
            d.wins = 0; d.losses = 0; d.streak = 0; d.games = 0;
            d.champion = false; d.champStreak = 0; d.rankName = "";
        }
        // Each extra step only moves the season counter on; skip 3 means two extra steps.
        RankedData.newSeason(System.currentTimeMillis());
        // Missed seasons: advance the counter only.
        for (int i = 1; i < skip; i++)
            RankedData.newSeason(System.currentTimeMillis());
        RankedData.save();
        server.method_3760().method_43514(class_2561.method_43469("mirrortrainers.msg.r_season_end", ended)
            .method_27695(new class_124[]{class_124.field_1065, class_124.field_1067}), false);
        // Show the season panel to everyone online.
        for (class_3222 p : server.method_3760().method_14571()) showSeasonNotice(p);
    }

    /** Admin reset: wipes the ranked stats of all players and restarts the seasons. */
    public static void resetAll(MinecraftServer server) {
        RankedConfig cfg = RankedConfig.get();
        for (RankedData.PlayerData d : RankedData.players()) {
            if (!d.rankName.isEmpty() || d.games > 0)
                runFor(server, d, cfg.suffixClearCommand, 0);
            d.elo = cfg.initialElo;
            d.wins = 0; d.losses = 0; d.streak = 0;
            d.bestStreak = 0; d.games = 0;
            d.champion = false; d.champStreak = 0;
            // Unlike a season end, this also clears best streak, the one-time champion reward
            // flag, unclaimed rewards, bans and cooldowns.
            d.championRewarded = false;
            d.rankName = "";
            d.seasonReward = 0; d.noticeSeason = 0;
            d.cooldownUntil = 0; d.banUntil = 0; d.forfeits = 0;
        }
        NOTICES.clear();   // pending season notices go too
        RankedData.resetSeasons(System.currentTimeMillis());
        RankedData.save();
    }

    /** Final standings of everyone who played, sorted by Elo, into the season archive. */
    private static void archiveSeason(int number) {
        RankedConfig cfg = RankedConfig.get();
        List<RankedData.PlayerData> ps = new ArrayList<>();
        for (RankedData.PlayerData d : RankedData.players()) if (d.games > 0) ps.add(d);
        ps.sort((x, y) -> Integer.compare(y.elo, x.elo));
        class_2487 c = new class_2487();
        c.method_10569("Season", number);
        c.method_10544("End", System.currentTimeMillis());
        class_2499 list = new class_2499();
        for (RankedData.PlayerData d : ps) {
            RankedConfig.RankDef r = cfg.rankFor(d.elo, d.champion);
            class_2487 e = new class_2487();
            e.method_10582("Name", d.name == null ? "?" : d.name);
            e.method_10569("Elo", d.elo);
            e.method_10569("Wins", d.wins);
            e.method_10569("Losses", d.losses);
            e.method_10582("Rank", r.name);
            e.method_10582("Color", r.color);
            list.add(e);
        }
        c.method_10566("Players", list);
        RankedData.addSeason(c);
    }

    /** One-time season result panel for the player. Only sent when the
     *  player is not in a match or battle — otherwise it waits. */
    public static boolean showSeasonNotice(class_3222 p) {
        RankedData.PlayerData d = RankedData.find(p.method_5667());
        // false keeps a NOTICES entry for a retry 15 s later. true, or an offline player, drops
        // it.
        if (d == null || d.noticeSeason == 0) return false;
        if (inMatch(p.method_5667())
            || BattleRegistry.getBattleByParticipatingPlayer(p) != null)
            return false;   // cinematic/fight still running — keep waiting
        class_2487 c = new class_2487();
        c.method_10569("Season", d.noticeSeason);
        c.method_10582("Rank", d.noticeRank);
        c.method_10582("Color", d.noticeColor);
        c.method_10569("Elo", d.noticeElo);
        c.method_10569("Wins", d.noticeWins);
        c.method_10569("Losses", d.noticeLosses);
        c.method_10569("Reward", d.seasonReward);
        c.method_10582("Label", RankedConfig.get().seasonLabel);
        c.method_10569("NextSeason", RankedData.season());
        c.method_10569("StartElo", RankedConfig.get().initialElo);
        ServerPlayNetworking.send(p, new DataPayload("r_season", c));
        d.noticeSeason = 0;   // once only
        RankedData.save();
        return true;
    }

    /** The reward button: runs the reward command with the accumulated
     *  season reward as amount. */
    public static void claimSeasonReward(MinecraftServer server, class_3222 p) {
        RankedData.PlayerData d = RankedData.player(p.method_5667(), p.method_5477().getString());
        if (d.seasonReward <= 0) return;
        int amount = d.seasonReward;
        // Zeroed before the command runs, so a repeated click finds 0 and does nothing.
        d.seasonReward = 0;
        runFor(server, d, RankedConfig.get().seasonRewardCommand, amount);
        p.method_7353(class_2561.method_43469("mirrortrainers.msg.r_season_claimed",
            amount + " " + RankedConfig.get().seasonLabel)
            .method_27692(class_124.field_1060), false);
        RankedData.save();
    }
}
