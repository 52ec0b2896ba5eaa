/*
 * Runs a spectator view of a ranked battle from snapshots pushed in through update, pick and
 * ended. update diffs each snapshot against per-slot state and queues its events as Atk records.
 * Each frame, drawStage plays the queue through advance and begin, emits particles in stepFx and
 * stepMove, offsets the models with off, and draws the field, cards, move lists, log, banner,
 * call-outs and bars. HP changes wait while events play and land on a move's impact frame, or
 * through syncAllHp once the queue is empty. Demo mode sends locally built snapshots through the
 * same update path, and leaving sends one leave action before the screen closes.
 */
package de.brirozo.mirrortrainers.client;

import com.mojang.blaze3d.systems.RenderSystem;

import de.brirozo.mirrortrainers.MirrorTrainers;
import de.brirozo.mirrortrainers.net.ActionPayload;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1068;
import net.minecraft.class_1074;
import net.minecraft.class_1109;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_6880;
import net.minecraft.class_7532;
import net.minecraft.class_8685;

/**
 * Spectator view of a ranked battle: the field with both sides' active Pokémon, their
 * cards and moves, animated move/gimmick effects, the battle log, bets and the audience
 * counter. Everything is drawn in a 427×240 reference space scaled to the screen.
 */
public class RankedSpectateScreen extends class_437 {
    private static final float VW = 427, VH = 240;
    /**
     * IN_MS is the length of the opening transition: introDone, the open progress in the frame
     * method and the demo's first step all wait on it. OUT_MS is how long the closing transition
     * runs before the frame method replaces the screen with null.
     */
    private static final long IN_MS = 1000, OUT_MS = 650;
    /**
     * Letterbox bar height, the y the models stand on,
     * and the card and move-list rows.
     */
    private static final int BAR = 22, FLOOR = 130, CARD_Y = 147, MOVE_Y = 182;
    /**
     * Side 0 rests at ROT_A and side 1 at ROT_B. During a plain move, drawStage adds up to 22
     * degrees to the attacker's yaw and up to 10 to the target's, on top of these values.
     */
    private static final float ROT_A = 340f, ROT_B = 25f;  // resting yaw, one per side
    private static final int CYAN = 8388596;
    private static final float TS = 0.80f;
    /**
     * STAT_ID and STAT_LB are parallel arrays, and STAT_COL and the last index of stages follow
     * the same order. So index i means the same stat in all four. The demo picks boosts only from
     * the first five entries, so it never boosts accuracy or evasion.
     */
    private static final String[] STAT_ID = {"atk","def","spa","spd","spe","accuracy","evasion"};
    private static final String[] STAT_LB = {"ATK","DEF","SPA","SPD","SPE","ACC","EVA"};
    /**
     * key is the species string joined with the aspect list, and a change in it counts as a
     * switch-in. hp and ghost are displayed fractions that ease toward the target at different
     * speeds. lastHp is the last HP turned into a floater, with -1 meaning none yet. since is the
     * arrival time, cryAt is the pending cry time (reset to 0 once played), and lastCry limits
     * cries to one per 900 ms.
     */
    private static final class Slot { String key = ""; float hp = 1, ghost = 1; int lastHp = -1;
        long since, cryAt, lastCry; String species = ""; }

    /**
     * life starts at 1, or 1.2 for stat floaters. It drops by 0.9 per second while y rises by 24
     * reference units per second. arrow is +1 or -1 to draw an up or down arrow before the text,
     * and 0 for none.
     */
    private static final class Float2 { float x, y, life; String text; int col, arrow; }

    /** One queued battle event (move, gimmick, boost, status, faint, weather, terrain). */
    private static final class Atk {
        /**
         * side and slot name the acting Pokémon. tside -1 means "the other side", which tSide
         * resolves. cat 0 is physical, 1 is special and anything else is a status move. flags is a
         * bitmask read in impact and off. amt is the signed stage change for boost events.
         */
        int side, slot, tside = -1, tslot, cat, flags, amt;
        String gim = "", id = "", name = "", type = "normal", stat = "";
        long start;
        /**
         * start is stamped in begin. pre is the Z-move charge time and dur the main phase, both in
         * milliseconds after backlog compression. bits records one-shot effects through fire, so
         * each fires once per event even though stepFx runs every frame.
         */
        int dur, pre, bits;
    }

    private final Slot[][] slots = new Slot[2][2];
    /**
     * Values stay within -6..6 because begin clamps every boost. Switch-ins, faint events and a
     * zero HP seen while idle reset a slot's row to zeros.
     */
    private final int[][][] stages = new int[2][2][7];      // [side][slot][stat] -6..6
    /**
     * Kept at 1 or more even when a side lists no active Pokémon, so cxOf's slot clamp of nAct - 1
     * never goes below 0.
     */
    private final int[] nAct = {1, 1};                     // active count per side
    private final List<Float2> floaters = new ArrayList<>();

    private final Sparks fx = new Sparks(240);
    /**
     * Creation time of the screen. It drives the opening transition, the bar slide-in in drawBars
     * and the idle clock tk (t / 50) in the frame method.
     */
    private final long start = System.currentTimeMillis();
    /**
     * leaveAt 0 means the screen is not closing, and endedAt 0 means the match is still running.
     * Both are set once: beginLeave and ended return early when their field is already non-zero.
     */
    private long leaveAt = 0, endedAt = 0;
    /**
     * winner -1 means no winner was sent, and drawEnd shows that as a draw unless a lost bet takes
     * priority. endKind above 0 adds the forfeit line to the result card.
     */
    private int winner = -1, endKind = 0;
    /**
     * Guards sendLeave so at most one leave action goes out. The constructor sets it to true in
     * demo mode, so a demo never sends one.
     */
    private boolean sentLeave = false;

    private class_2487 st = null;           // latest spectate state
    /**
     * Audience total from the last update (or the demo's count). The next update compares against
     * it to choose between the join effect and the leave effect.
     */
    private int watching = 0;
    private int demoWatch = 0;              // demo audience
    private SpectateBets bets;
    private String nameA = "A", nameB = "B";
    /**
     * Time of the last audience increase. drawBars uses it for a 500 ms eye pop and a 350 ms bump
     * of the counter digits.
     */
    private long eyePop = 0;
    /**
     * Bitset behind once(). drawTransition uses bit 0 for the opening sounds and bit 1 for the
     * card sound 420 ms in.
     */
    private int firedBits = 0;
    /**
     * 0 until the first frame, which then takes a fixed 0.016 s frame time instead of a difference
     * from an unset clock.
     */
    private long lastFrameNs = 0;
    /**
     * update stops adding events once 14 are queued, so events past that point in a snapshot are
     * dropped instead of queued.
     */
    private final ArrayDeque<Atk> queue = new ArrayDeque<>();
    /**
     * Event now playing. null together with an empty queue means idle: syncAllHp runs each frame
     * and the message banner may start to fade.
     */
    private Atk cur = null;
    /**
     * msg1 is the headline set by setMsg. msg2 is the result line (miss, immune, crit, super
     * effective, resisted) that impact writes. drawMsg types both in at one character per 16 ms.
     */
    private String msg1 = "", msg2 = ""; private int msgCol = 0xFFFFFF, msg2Col = 0xFFFFFF;
    private long msgAt = 0, msg2At = 0;
    /**
     * Per slot: which move id flashes in that slot's move list, from when (flashAt, after any Z
     * charge) and in what colour. The flash lasts 1700 ms in drawMoves.
     */
    private final String[][] flashId = new String[2][2];   // move flash in the move list
    private final long[][] flashAt = new long[2][2];
    private final int[][] flashCol = new int[2][2];
    /**
     * Starting at -9999 puts the burst far in the past, so neither the ray burst nor drawImpact
     * draws anything before the first hit.
     */
    private long burstAt = -9999;
    private float burstX, burstY; private int burstCol;
    private boolean burstBig;
    /**
     * Screen shake lasts until shakeUntil. The shake in drawStage fades over the final 420 ms, and
     * impact extends shakeUntil with Math.max so a weaker hit doesn't cut a longer shake short.
     */
    private long shakeUntil = 0; private float shakeMag = 0;
    /**
     * Soft ellipse flash centred on (glowX, glowY). drawFx shows it for 400 ms after glowAt and
     * grows it by 12 units while it fades.
     */
    private long glowAt = -9999;
    private float glowX, glowY; private int glowCol;
    /**
     * Type of the last impact. drawImpact picks its type-specific effect from it, and the empty
     * start value suppresses that effect until the first hit.
     */
    private String burstType = "";
    private String weather = "", terrain = "";                  // "" = clear field
    private float emitAcc = 0;                                  // frame-rate independent particle emission
    /**
     * Filled from each snapshot's "Pick" entry in update and from pick events. drawMoves glows the
     * matching move unless that move is flashing as used.
     */
    private final String[][] chosen = {{"",""},{"",""}};   // the move picked for each slot
    private boolean lowFx = false; private float avgFrame = 0.016f;   // slow machine → fewer ambient effects

    /**
     * The order matters. Slots must exist before update reads them, demo must be read before
     * SpectateBets is built, and bets must exist because update calls bets.read. A snapshot
     * without "BetOn" counts as betting enabled.
     */
    public RankedSpectateScreen(class_2487 first) {
        super(class_2561.method_43473());
        for (int i = 0; i < 2; i++) for (int j = 0; j < 2; j++) slots[i][j] = new Slot();
        demo = first.method_10577("Demo");
        // In demo mode, marking the leave as already sent keeps sendLeave from sending anything.
        sentLeave = demo;
        bets = new SpectateBets(demo, !first.method_10545("BetOn") || first.method_10577("BetOn"));
        update(first);
        // The first demo step comes 3.6 s after construction, and the frame method also waits for
        // introDone. So the demo starts after the opening transition.
        demoNext = System.currentTimeMillis() + 3600;
    }

    /// Demo mode fakes turns locally: random moves, boosts and statuses against the
    /// current state, so the effects can be reviewed without a running battle.
    private boolean demo = false;
    /**
     * demoWinner is -1 while the demo battle runs and a side index once one side is wiped out. The
     * next step then sends the ended event and sets -2, which makes the frame method stop calling
     * demoStep.
     */
    private long demoNext = 0; private int demoTurn = 0, demoWinner = -1;
    private static final String[][] DEMO_MOVES = {          // id, name, type, cat(0 phys,1 spec)
        {"flamethrower","Flamethrower","fire","1"},{"thunderbolt","Thunderbolt","electric","1"},
        {"surf","Surf","water","1"},{"shadowball","Shadow Ball","ghost","1"},{"icebeam","Ice Beam","ice","1"},
        {"closecombat","Close Combat","fighting","0"},{"earthquake","Earthquake","ground","0"},
        {"ironhead","Iron Head","steel","0"},{"dragonclaw","Dragon Claw","dragon","0"},{"tackle","Tackle","normal","0"},
        {"crunch","Crunch","dark","0"},{"poisonjab","Poison Jab","poison","0"},{"rockslide","Rock Slide","rock","0"},
        {"bravebird","Brave Bird","flying","0"},{"xscissor","X-Scissor","bug","0"},{"playrough","Play Rough","fairy","0"},
        {"shadowclaw","Shadow Claw","ghost","0"},{"woodhammer","Wood Hammer","grass","0"},
        {"psychic","Psychic","psychic","1"},{"dazzlinggleam","Dazzling Gleam","fairy","1"},
        {"energyball","Energy Ball","grass","1"},{"sludgebomb","Sludge Bomb","poison","1"},
    };
    /**
     * Builds the next fake snapshot from st, mutates it, and passes it to update exactly as a
     * server snapshot would be passed. The event queue, HP handling and bets therefore run the
     * same path as a live battle.
     */
    private void demoStep(long now) {
        // Winner step: reports the pending winner through ended and marks the demo finished with
        // -2, so no more turns are produced.
        if (demoWinner >= 0) { var e = new class_2487(); e.method_10569("Winner", demoWinner); ended(e); demoWinner = -2; return; }
        // Set before any early return, so a turn that finds no attacker or no living target still
        // waits 2.7 s before the next try.
        demoNext = now + 2700;
        class_2487 d = st.method_10553();
        class_2499 sides = d.method_10554("Sides", 10);
        // Sides alternate by turn parity: turn 0 is side 0 attacking side 1, turn 1 is side 1
        // attacking side 0, and so on.
        final int side = demoTurn % 2, tside = 1 - side;
        class_2499 atk = sides.method_10602(side).method_10554("Active", 10), def = sides.method_10602(tside).method_10554("Active", 10);
        if (atk.isEmpty() || def.isEmpty()) return;
        // The attacking slot moves on every two turns. With two actives, demoTurn 0 and 1 use slot
        // 0 and demoTurn 2 and 3 use slot 1. A fainted attacker falls back to slot 0.
        int slot = (demoTurn / 2) % atk.size();
        if (atk.method_10602(slot).method_10550("Hp") <= 0) slot = 0;
        List<Integer> alive = new ArrayList<>();
        for (int i = 0; i < def.size(); i++) if (def.method_10602(i).method_10550("Hp") > 0) alive.add(i);
        if (alive.isEmpty()) return;
        // The target is drawn uniformly from the defenders still above 0 HP, so a fainted slot is
        // never hit again.
        int tslot = alive.get((int)(Math.random() * alive.size()));
        // 26%: a boost or a status on the attacker instead of a move
        double gp = Math.random();
        // gp splits the turn: below 0.13 a stat boost, from 0.13 to 0.26 a status on the attacker,
        // and otherwise (74%) a damaging move.
        if (gp < 0.26) {
            var e2 = new class_2487();
            var self = atk.method_10602(slot);
            e2.method_10569("Side", side); e2.method_10569("Slot", slot);
            if (gp < 0.13) {
                // The stat comes from the first five STAT_ID entries. The amount is +1 or +2 with
                // 35% each and -1 with 30%.
                e2.method_10582("Gim", "boost"); e2.method_10582("Type", STAT_ID[(int)(Math.random()*5)]);
                e2.method_10569("Amt", Math.random() < 0.7 ? (Math.random() < 0.5 ? 1 : 2) : -1);
            } else {
                String[] sts = {"par","psn","brn","slp","frz","tox"};
                var stn = sts[(int)(Math.random()*sts.length)];
                // Boost and status events both carry their detail in "Type". update later copies
                // it into Atk.stat for boosts, and begin reads a.type for statuses.
                e2.method_10582("Gim", "status"); e2.method_10582("Type", stn);
                self.method_10582("Status", stn);     // the card badge
            }
            var l2 = new class_2499(); l2.add(e2); d.method_10566("Ev", l2);
            // ++demoTurn runs before the division. From demoTurn 0 the turn shown is 1 + 1/2 = 1,
            // and from 1 it is 1 + 2/2 = 2.
            d.method_10569("Turn", 1 + (++demoTurn / 2));
            update(d);
            return;
        }
        var mv = DEMO_MOVES[(int)(Math.random() * DEMO_MOVES.length)];
        var ev = new class_2487();
        ev.method_10569("Side", side); ev.method_10569("Slot", slot); ev.method_10569("TSide", tside); ev.method_10569("TSlot", tslot);
        ev.method_10582("Id", mv[0]); ev.method_10582("Name", mv[1]); ev.method_10582("Type", mv[2]);
        // Category 1 is special and everything else physical. F is set to 1 in 35% of moves, and
        // impact reads that bit as super effective.
        ev.method_10569("Cat", mv[3].equals("1") ? 1 : 0); ev.method_10569("F", Math.random() < 0.35 ? 1 : 0);
        class_2499 evs = new class_2499(); evs.add(ev); d.method_10566("Ev", evs);
        // apply the damage, maybe drop the defender
        var t = def.method_10602(tslot);
        // Damage is 14 to 35 points (14 plus 0..21), clamped at 0. A defender at 20 HP hit for 30
        // ends at 0.
        t.method_10569("Hp", Math.max(0, t.method_10550("Hp") - (14 + (int)(Math.random() * 22))));
        demoTurn++; d.method_10569("Turn", 1 + demoTurn / 2);
        // A side counts as wiped only when every listed active Pokémon is at 0 HP. The winner is
        // then announced on the following step, 3.6 s later instead of 2.7 s.
        boolean wiped = true; for (int i = 0; i < def.size(); i++) if (def.method_10602(i).method_10550("Hp") > 0) wiped = false;
        if (wiped) { demoWinner = side; demoNext = now + 3600; }
        else if (t.method_10550("Hp") <= 0) { bets.demoFaint();
            var fe = new class_2487(); fe.method_10569("Side", tside); fe.method_10569("Slot", tslot); fe.method_10582("Gim", "faint");
            evs.add(fe); sides.method_10602(tside).method_10569("Alive", 1); }
        update(d);
    }

    /**
     * Takes one snapshot: stores it as st, reacts to audience changes, hands it to bets, refreshes
     * names and slot state, and queues its events. The first snapshot sets everything without
     * sounds or join effects.
     */
    public void update(class_2487 d) {
        boolean firstData = st == null;
        st = d;
        // Watch entries are summed with negatives treated as 0, so {3, -1, 2} gives 5.
        int total = 0; for (int v : d.method_10561("Watch")) total += Math.max(0, v);
        if (demo) total = demoWatch;          // the demo's simulated audience
        final long now = System.currentTimeMillis();
        // The join pitch rises with the audience and stops rising at 5: 3 viewers give 1.8 and 5
        // or more give 2.0.
        if (!firstData && total > watching) { eyePop = now; eyeBurst(); snd(class_3417.field_26980, 1.5f + 0.1f * Math.min(total, 5), 0.5f); }
        if (!firstData && total < watching) { poof(); }                       // someone left
        watching = total;
        bets.read(d, firstData, fx);
        {
            class_2499 sn = d.method_10554("Sides", 10);
            // Names change only when both sides are present. With fewer, the previous names (or
            // "A" and "B") stay.
            if (sn.size() >= 2) { nameA = sn.method_10602(0).method_10558("Name"); nameB = sn.method_10602(1).method_10558("Name"); }
        }
        // While events are still playing, HP changes are applied on impact instead
        boolean busy = cur != null || !queue.isEmpty() || !d.method_10554("Ev", 10).isEmpty();
        // busy also counts the events in this very snapshot, so a hit that arrives together with
        // its HP drop still waits for its own impact frame.
        class_2499 sides = d.method_10554("Sides", 10);
        for (int i = 0; i < 2 && i < sides.size(); i++) {
            class_2499 act = sides.method_10602(i).method_10554("Active", 10);
            // Only the first two active entries are shown, and nAct stays at least 1 so position
            // lookups keep a valid slot.
            int n = Math.min(2, act.size());
            nAct[i] = Math.max(1, n);
            for (int j = 0; j < 2; j++) {
                Slot s = slots[i][j];
                // Slots past the active count are cleared: an empty key makes syncAllHp skip them,
                // and -1 marks that no HP has been seen.
                if (j >= n) { s.key = ""; s.lastHp = -1; chosen[i][j] = ""; continue; }
                var m = act.method_10602(j);
                chosen[i][j] = m.method_10558("Pick");
                // Species plus aspects forms the identity key, so a form or aspect change replays
                // the arrival as a switch-in.
                String key = m.method_10558("Species") + m.method_10554("Asp", 8);
                int hp = m.method_10550("Hp"), max = Math.max(1, m.method_10550("Max"));
                float frac = Math.max(0, Math.min(1, hp / (float) max));
                float cx = modelCx(i, j, n);
                if (!key.equals(s.key)) {
                    // On the first snapshot, arrivals start 700 ms late so they land after the
                    // opening transition. The cry is scheduled 350 ms after arrival, and both bars
                    // jump straight to the new fraction.
                    s.key = key; s.since = firstData ? now + 700 : now; s.hp = frac; s.ghost = frac; s.lastHp = hp;
                    s.species = m.method_10558("Species"); s.cryAt = s.since + 350;
                    Arrays.fill(stages[i][j], 0);             // switch-in → fresh boosts/drops
                    if (!firstData) snd(MirrorTrainers.R_WHOOSH, 1.3f, 0.4f);
                } else if (s.lastHp >= 0 && hp != s.lastHp && !busy) {
                    applyHp(i, j);
                }
                // A Pokémon seen at 0 HP while idle loses its stages. While busy, the faint event
                // clears them when it plays.
                if (hp <= 0 && !busy) Arrays.fill(stages[i][j], 0);   // faint → clear stages
            }
        }
        class_2499 ev = d.method_10554("Ev", 10);
        // Events are added until the queue holds 14. With 12 already queued, a snapshot with 5
        // events adds only 2.
        for (int i = 0; i < ev.size() && queue.size() < 14; i++) {
            var e = ev.method_10602(i);
            Atk a = new Atk();
            // Any side or slot value other than 1 becomes 0, so bad values map to the first side
            // or slot instead of indexing out of range.
            a.side = e.method_10550("Side") == 1 ? 1 : 0; a.slot = e.method_10550("Slot") == 1 ? 1 : 0;
            // A missing "TSide" leaves -1, which tSide reads as the side opposite the attacker.
            a.tside = e.method_10545("TSide") ? e.method_10550("TSide") : -1; a.tslot = e.method_10550("TSlot") == 1 ? 1 : 0;
            a.gim = e.method_10558("Gim"); a.id = e.method_10558("Id"); a.name = e.method_10558("Name");
            // An empty type becomes "normal", so colours, strikes and world effects always have a
            // type to switch on.
            a.type = e.method_10558("Type").isEmpty() ? "normal" : e.method_10558("Type");
            a.cat = e.method_10550("Cat"); a.flags = e.method_10550("F"); a.amt = e.method_10550("Amt");
            if (a.gim.equals("boost")) a.stat = a.type;       // boost events carry the stat in Type
            queue.add(a);
        }
    }

    /// A picked move — highlights that slot's move in the list.
    public void pick(class_2487 d) {
        // Out-of-range sides or slots are ignored instead of indexing the 2×2 arrays.
        int side = d.method_10550("Side"), slot = d.method_10550("Slot");
        if (side < 0 || side > 1 || slot < 0 || slot > 1) return;
        String id = d.method_10558("Id");
        // A pick equal to the stored one changes nothing and plays no sound. An empty id clears
        // the highlight without a sound.
        if (id.equals(chosen[side][slot])) return;            // unchanged → quiet
        chosen[side][slot] = id;
        if (!id.isEmpty()) snd(class_3417.field_14793, 1.9f, 0.22f);
    }

    /** Applies a slot's HP from the current state: floater + log line. */
    private void applyHp(int i, int j) {
        // Compares the snapshot's HP with lastHp and records the new value. A second call for the
        // same snapshot finds them equal and does nothing, so impact and syncAllHp can both call
        // it.
        if (st == null) return;
        class_2499 sides = st.method_10554("Sides", 10);
        if (sides.size() <= i) return;
        class_2499 act = sides.method_10602(i).method_10554("Active", 10);
        if (j >= act.size() || j > 1) return;
        var m = act.method_10602(j);
        Slot s = slots[i][j];
        int hp = m.method_10550("Hp"), max = Math.max(1, m.method_10550("Max"));
        if (s.lastHp < 0 || hp == s.lastHp) return;
        // The floater starts 14 units above the model centre, at y 84, using the same slot
        // position rules as drawStage.
        float cx = modelCx(i, j, Math.min(2, act.size())), cy = 98;
        // The change is a percentage of max HP. From 80 to 50 out of 120 gives 30 * 100 / 120 =
        // 25, shown as "-25%". Healing shows "+".
        int pct = Math.round(Math.abs(hp - s.lastHp) * 100f / max);
        // A change that rounds to 0% or comes when 8 floaters are already shown adds no floater
        // and no log line. lastHp still moves on below.
        if (pct > 0 && floaters.size() < 8) {
            Float2 f = new Float2(); f.x = cx; f.y = cy - 14; f.life = 1;
            f.text = (hp < s.lastHp ? "-" : "+") + pct + "%"; f.col = hp < s.lastHp ? 16734810 : 7143322;
            floaters.add(f); logAdd(f.text + "  " + m.method_10558("Name"), f.col);
            // Only gains (and unchanged HP, which never reaches here) get the extra particle
            // burst. Damage effects come from impact.
            if (hp >= s.lastHp) fx.burst(cx, cy, 7143322, 8, 30);
        }
        s.lastHp = hp;
    }

    /** Applies any pending HP change once no event is playing. */
    private void syncAllHp() {
        // Called each frame while no event is playing. It catches HP changes that skipped impact,
        // such as misses, immunities or status moves.
        for (int i = 0; i < 2; i++)
            for (int j = 0; j < 2; j++)
                if (!slots[i][j].key.isEmpty()) applyHp(i, j);
    }

    /**
     * Only the first call counts. The winner comes from "Winner" if present and is otherwise -1.
     * The sounds and effects then follow the bets outcome: bets.lost() chooses the losing set,
     * anything else the winning set.
     */
    public void ended(class_2487 d) {
        if (endedAt != 0) return;
        endedAt = System.currentTimeMillis();
        winner = d.method_10545("Winner") ? d.method_10550("Winner") : -1;
        endKind = d.method_10550("Kind");
        if (d.method_10545("Bet")) bets.setResult(d.method_10562("Bet"));
        bets.open = false; bets.ended = true;
        bets.settleDemo(winner);
        if (bets.lost()) {
            snd(class_3417.field_15008, 0.9f, 0.6f);
            snd(class_3417.field_14624, 0.55f, 0.6f);
            fx.burst(VW / 2, 110, 8028824, 14, 40);
        } else {
            snd(MirrorTrainers.R_RANKUP, 1.0f, 0.6f);
            snd(MirrorTrainers.R_WIN, 1.0f, 0.4f);
            fx.ring(VW / 2, 110, 16765286, 30, 90);
            fx.burst(VW / 2, 100, 16765286, 40, 110);
        }
    }

    /// Centre x (reference space) of a slot, based on how many are active on that side.
    private static float modelCx(int side, int slot, int n) {
        // Singles place the models at x 105 and 322. Doubles use 54 and 158 on side 0 and 267 and
        // 371 on side 1.
        if (n <= 1) return side == 0 ? 105 : 322;                  // singles — centred on its side
        return side == 0 ? (slot == 0 ? 54 : 158) : (slot == 0 ? 267 : 371);
    }
    /**
     * The slot is clamped to the active count, so slot 1 in singles resolves to slot 0 at x 105 or
     * 322.
     */
    private float cxOf(int side, int slot) { return modelCx(side, Math.min(slot, nAct[side] - 1), nAct[side]); }
    /**
     * Accepts either a class_3414 directly or a class_6880 holding one, unwrapping the latter
     * through comp_349. Any failure, including a wrong type, is swallowed so one sound cannot
     * break a frame.
     */
    private static void snd(Object ev, float pitch, float vol) {
        try {
            class_3414 e = ev instanceof class_6880<?> h ? (class_3414) h.comp_349() : (class_3414) ev;
            class_310.method_1551().method_1483().method_4873(class_1109.method_4757(e, pitch, vol));
        } catch (Throwable ignored) {}
    }
    /**
     * Returns true only the first time a given bit is asked for. It is the screen-wide counterpart
     * of fire, which resets with each event.
     */
    private boolean once(int bit) { if ((firedBits & (1 << bit)) != 0) return false; firedBits |= 1 << bit; return true; }
    /**
     * Returns "?" when there is no state, no such side or no actives. A slot past the end uses the
     * last active entry.
     */
    private String monName(int side, int slot) {
        if (st == null) return "?"; class_2499 sides = st.method_10554("Sides", 10);
        if (sides.size() <= side) return "?"; class_2499 act = sides.method_10602(side).method_10554("Active", 10);
        return act.isEmpty() ? "?" : act.method_10602(Math.min(slot, act.size() - 1)).method_10558("Name");
    }
    /// Translated move name by id, else the fallback, else the capitalised id.
    private static String moveName(String id, String fallback) {
        // Tries the translation key first, then the given name, then the id with its first letter
        // upper-cased. "ironhead" with no translation and no name becomes "Ironhead", and an empty
        // id becomes "?".
        String key = "cobblemon.move." + id;
        try {
            if (class_1074.method_4663(key))
                return class_1074.method_4662(key, new Object[0]);
        } catch (Throwable ignored) {}
        return fallback != null && !fallback.isEmpty() ? fallback
            : Character.toUpperCase(id.isEmpty() ? '?' : id.charAt(0)) + (id.length() > 1 ? id.substring(1) : "");
    }
    /**
     * Every call adds the "mirrortrainers.gui." prefix, so callers pass short keys such as
     * "spec_used".
     */
    private static String tr(String key, Object... a) { return class_2561.method_43469("mirrortrainers.gui." + key, a).getString(); }

    /**
     * Per-event one-shot flag, reset with every new Atk. Bits in use: 0 charge start, 1 the main
     * beat (impact or gimmick peak), 2 charge end, 3 special release, 4 status-move ring.
     */
    private static boolean fire(Atk a, int bit) { if ((a.bits & (1 << bit)) != 0) return false; a.bits |= (1 << bit); return true; }
    private static float clamp01(float v) { return v < 0 ? 0 : Math.min(1, v); }

    /**
     * A new headline always clears the result line, so a crit text from the previous move cannot
     * stay under the next move's name.
     */
    private void setMsg(String s, int col, long now) {
        msg1 = s; msgCol = col; msgAt = now; msg2 = ""; msg2At = 0;
        logAdd(s, col);
    }

    // --- State machine -----------------------------------------------------

    private void advance(long now) {
        // Events with no duration (weather and terrain) are applied inside the loop and the next
        // event starts in the same frame. Anything with a duration becomes cur and stops the loop.
        for (;;) {
            // The current event blocks the queue until its charge and main phase have both passed.
            if (cur != null && now < cur.start + cur.pre + cur.dur) return;
            cur = null;
            Atk n = queue.poll();
            if (n == null) return;
            begin(n, now);
            if (n.dur + n.pre > 0) { cur = n; return; }
        }
    }

    /**
     * Stamps the start time, fixes durations, sets the banner, sounds and state changes for the
     * event type, then shortens the durations when events pile up.
     */
    private void begin(Atk a, long now) {
        a.start = now;
        // Counted after the poll, so it is the number of events still waiting behind this one.
        int backlog = queue.size();                    // speed up when events pile up
        // With 6 waiting, speed is 0.5. With 9 it is 0.35, so a 1300 ms physical move becomes 455
        // ms.
        float speed = backlog >= 8 ? 0.35f : backlog >= 5 ? 0.5f : backlog >= 3 ? 0.7f : 1f;
        String nm = monName(a.side, a.slot);
        float cx = cxOf(a.side, a.slot), cy = 98;
        int tcol = GymTypeColor.of(a.type);
        switch (a.gim) {
            case "mega" -> { a.dur = 1700; setMsg(tr("spec_mega", nm), 16739029, now); snd(class_3417.field_14703, 1.4f, 0.5f); }
            case "tera" -> { a.dur = 1800; setMsg(tr("spec_tera", nm), tcol, now); snd(class_3417.field_26980, 0.7f, 0.8f); }
            case "dyna" -> { a.dur = 1900; setMsg(tr("spec_dyna", nm), 16724821, now); snd(class_3417.field_14671, 1.2f, 0.25f); }
            case "boost" -> {
                // An unknown stat name falls back to index 0, so it changes ATK.
                int idx = 0; for (int i = 0; i < STAT_ID.length; i++) if (STAT_ID[i].equals(a.stat)) idx = i;
                // The slot index is clamped to 1 and the stage to -6..6. +2 on a stage already at
                // +5 gives +6.
                int[] stg = stages[a.side][Math.min(a.slot, 1)]; stg[idx] = Math.max(-6, Math.min(6, stg[idx] + a.amt));
                a.dur = 950;
                // +2 or more uses the sharp-rise key, +1 the normal rise, -2 or less the harsh
                // drop, and anything else the normal drop.
                String key = a.amt > 0 ? (a.amt >= 2 ? "spec_boost2" : "spec_boost") : (a.amt <= -2 ? "spec_drop2" : "spec_drop");
                setMsg(tr(key, nm, tr("spec_stat_" + STAT_ID[idx])), a.amt > 0 ? 7143322 : 16738922, now);
                snd(a.amt > 0 ? class_3417.field_14627 : class_3417.field_15008, a.amt > 0 ? 1.3f : 1f, 0.4f);
                // The stat floater starts 30 units above the centre and lives 1.2 instead of 1, so
                // it stays visible longer than HP floaters.
                Float2 f = new Float2(); f.x = cx; f.y = cy - 30; f.life = 1.2f; f.text = STAT_LB[idx] + (a.amt > 0 ? " +" : " -") + Math.abs(a.amt);
                f.col = a.amt > 0 ? 7143322 : 16738922; f.arrow = a.amt > 0 ? 1 : -1;
                if (floaters.size() < 8) floaters.add(f);
            }
            case "status" -> { a.dur = 900; int sc = statusColor(a.type);
                setMsg(tr("spec_st_" + a.type, nm), sc, now);
                fx.burst(cx, cy, sc, 22, 60); fx.ring(cx, FLOOR - 4, sc, 12, 50);
                statusSound(a.type); }
            case "ability" -> { a.dur = 1000; setMsg(tr("spec_ability", nm, a.name), CYAN, now);
                fx.ring(cx, cy, CYAN, 12, 40); snd(class_3417.field_14793, 1.2f, 0.4f); }
            case "faint" -> { a.dur = 800; setMsg(tr("spec_faint_msg", nm), 16747146, now);
                Arrays.fill(stages[a.side][Math.min(a.slot, 1)], 0);   // fainted Pokémon loses its stages
                if (endedAt == 0 && sideAlive(a.side) > 0) call(a.side, "faint", now);   // the last faint stays silent
                fx.burst(cx, cy, 9082026, 22, 50);
                snd(MirrorTrainers.R_LOSE, 1.2f, 0.3f); }
            // A duration of 0 lets advance apply the change and move straight to the next event.
            // "none" clears the field, since the drawing code treats an empty string as clear.
            case "weather" -> { weather = a.type.equals("none") ? "" : a.type; a.dur = 0; }
            case "terrain" -> { terrain = a.type.equals("none") ? "" : a.type; a.dur = 0; }
            default -> {                                                // a move
                // Physical moves take 1300 ms, special 1450 ms and status moves 1150 ms before
                // backlog compression.
                a.dur = a.cat == 0 ? 1300 : (a.cat == 1 ? 1450 : 1150);
                if ((a.flags & 32) != 0) a.pre = 850;                   // Z-move: charge phase first
                String mv = moveName(a.id, a.name);
                setMsg(a.pre > 0 ? tr("spec_zmove", nm) : tr("spec_used", nm, mv), a.pre > 0 ? 16765286 : tcol, now);
                // The move-list flash starts after the charge, so for a Z-move the list lights up
                // when the move name appears, not when charging starts.
                flashId[a.side][a.slot] = a.id; flashAt[a.side][a.slot] = now + a.pre; flashCol[a.side][a.slot] = tcol;
                // For a Z-move the move sound waits until stepMove ends the charge.
                if (a.pre == 0) moveSound(a);
            }
        }
        // Example with 3 waiting (speed 0.7): charge 850 becomes 595 and a physical dur of 1300
        // becomes 910. dur never drops below 250, while pre has no floor.
        if (speed < 1) {                                 // compress this event to the backlog speed
            if (a.dur > 0) a.dur = Math.max(250, (int)(a.dur * speed));
            if (a.pre > 0) a.pre = (int)(a.pre * speed);
        }
    }

    /// Sound for the move category.
    private void moveSound(Atk a) {
        // Each category gets its own sound: physical, special, and status (the final else).
        if (a.cat == 0)      snd(class_3417.field_14840, 0.9f, 0f);
        else if (a.cat == 1) snd(MirrorTrainers.R_WHOOSH, 1.5f, 0.35f);
        else                 snd(class_3417.field_26980, 1.1f, 0.5f);
    }

    /**
     * An explicit target side wins. Otherwise the opposite side is assumed.
     */
    private int tSide(Atk a) { return a.tside >= 0 ? a.tside : 1 - a.side; }

    /**
     * Called once per move on its impact beat through fire bit 1 in stepMove. A miss or immunity
     * returns before applyHp, so any HP change for that slot is left for syncAllHp.
     */
    private void impact(Atk a, long now) {
        int tcol = GymTypeColor.of(a.type);
        int ts = tSide(a), tl = a.tslot;
        float tx = cxOf(ts, tl), ty = 98;
        // Miss: the call-out, result line, log line and a low whoosh, with no burst, glow or
        // shake.
        if ((a.flags & 8) != 0) { call(a.side, "miss", now); msg2 = tr("spec_miss"); msg2Col = 16756912; msg2At = now; logAdd(msg2, 16756912); snd(MirrorTrainers.R_WHOOSH, 0.7f, 0.3f); return; }
        // Immune: a grey puff at the target and a result line, with no call-out and no world
        // effect.
        if ((a.flags & 16) != 0) {                                  // immune
            msg2 = tr("spec_immune"); msg2Col = 11581644; msg2At = now; logAdd(msg2, 11581644);
            fx.burst(tx, ty, 9082026, 8, 30);
            return;
        }
        applyHp(ts, tl);                                            // the damage lands on the impact frame
        burstType = a.type;
        // 0x25 is bits 1, 4 and 32 together, so super effective, crit or Z-move each give the
        // larger ray burst.
        burstAt = now; burstX = tx; burstY = ty; burstCol = tcol; burstBig = (a.flags & 0x25) != 0;
        glowAt = now; glowX = tx; glowY = ty; glowCol = tcol;
        // Special hits get a bigger burst and a different hit sound than other categories.
        boolean special = a.cat == 1;
        fx.burst(tx, ty, tcol, special ? 28 : 20, 95);
        fx.burst(tx, ty, 16777215, 8, 65);
        fx.ring(tx, ty + 6, tcol, 18, 75);
        if (special) snd(class_3417.field_15152, 1.7f, 0.18f);
        else snd(class_3417.field_14840, 0.85f, 0.55f);
        // Base shake length is 260 ms. A crit raises it to 420 and super effective to 340, and a
        // crit wins over super effective because of the else chain.
        long dur = 260;
        if ((a.flags & 4) != 0) { dur = 420; call(a.side, "crit", now); msg2 = tr("spec_crit"); msg2Col = 16765286; msg2At = now; logAdd(msg2, 16765286); snd(MirrorTrainers.R_CARD, 0.70f, 0.4f); }
        else if ((a.flags & 1) != 0) { dur = 340; call(a.side, "super", now); msg2 = tr("spec_super"); msg2Col = 16742986; msg2At = now; logAdd(msg2, 16742986); snd(MirrorTrainers.R_TICK, 1.40f, 0.4f); }
        else if ((a.flags & 2) != 0) { msg2 = tr("spec_resisted"); msg2Col = 10135234; msg2At = now; logAdd(msg2, 10135234); }
        // A Z-move sets 560 ms even after a crit raised it to 420, and adds a wider ring and an
        // extra sound.
        if ((a.flags & 32) != 0) { dur = 560; fx.ring(tx, ty, 16765286, 26, 120);     // Z-move slam
            snd(class_3417.field_14865, 1.6f, 0.2f); }
        // full-screen reaction to the move type (drawWorld)
        worldAt = now; worldType = a.type; worldPow = (a.flags & 0x25) != 0 ? 1.4f : 1f;
        // heavier types shake longer
        switch (a.type) {
            // Heavy types set a minimum length. A crit ground hit keeps 900, and a non-crit rock
            // hit rises from 260 to 560.
            case "ground" -> dur = Math.max(dur, 900);
            case "rock" -> dur = Math.max(dur, 560);
            case "dragon", "fighting", "steel" -> dur = Math.max(dur, 560);
            default -> {}
        }
        // Only crits, Z-moves or the five heavy types shake. A crit ice hit shakes at 2.6 for 420
        // ms, a plain ground hit at 2.8 for 900 ms, and a super-effective water hit not at all.
        boolean heavy = (a.flags & (4|32)) != 0 || a.type.equals("ground") || a.type.equals("rock")
            || a.type.equals("dragon") || a.type.equals("fighting") || a.type.equals("steel");
        if (heavy) { shakeUntil = Math.max(shakeUntil, now + dur); shakeMag = (a.flags & (4|32)) != 0 ? 2.6f
            : (a.type.equals("ground") ? 2.8f : 1.8f); }
    }

    // --- Particles ---------------------------------------------------------

    private static final int[] MEGA_COLS = {16739029, 13071592, 11373823, 8885736, 9752831};
    /**
     * Picks a random point on an ellipse of radius r around the centre (vertical radius 0.85 r).
     * It passes the reversed direction, scaled by r, to fx.emit, so the values point back toward
     * the centre.
     */
    private void inward(float cx, float cy, float r, int col) {
        double ang = Math.random() * Math.PI * 2;
        float px = cx + (float) Math.cos(ang) * r, py = cy + (float) Math.sin(ang) * r * 0.85f;
        fx.emit(px, py, -(float) Math.cos(ang) * r * 2.6f, -(float) Math.sin(ang) * r * 2.2f, 1f, 2.4f, 0f, col, 2);
    }
    /**
     * Spawns within 17 units left or right of the centre and up to 20 units below cy, with a small
     * random sideways value and an upward value of 28 to 48.
     */
    private void rise(float cx, float cy, int col) {
        fx.emit(cx + (float)(Math.random() - 0.5) * 34, cy + (float) Math.random() * 20,
            (float)(Math.random() - 0.5) * 8, -28 - (float) Math.random() * 20, 1f, 1.5f, -6f, col, 2);
    }

    /**
     * Adds the particles for the current event each frame. It does nothing while idle, and event
     * starts, impacts and one-shot flashes happen here through fire.
     */
    private void stepFx(long now, float dt) {
        final Atk a = cur; if (a == null) return;
        // emit at a fixed rate per second, at most 3 per frame
        emitAcc += dt * 60f; int per = (int) emitAcc; emitAcc -= per; per = Math.min(per, 3);
        float acx = cxOf(a.side, a.slot), acy = 98;
        int tcol = GymTypeColor.of(a.type);
        // Negative while a Z-move is charging, so p stays 0 until the main phase begins.
        long el = now - a.start - a.pre;
        boolean inPre = el < 0;
        // The share of the main phase done, from 0 to 1. Math.max guards a zero duration.
        float p = inPre ? 0 : clamp01(el / (float) Math.max(1, a.dur));
        switch (a.gim) {
            case "mega" -> {    // rainbow vortex → flash
                // Mega: particles pull inward during the first half, then at p 0.52 a single flash
                // with a ring, a burst and a 400 ms shake.
                if (p < 0.5f) for (int i = 0; i < per; i++) inward(acx, acy, 34, MEGA_COLS[(int)(Math.random() * MEGA_COLS.length)]);
                if (p >= 0.52f && fire(a, 1)) { glowAt = now; glowX = acx; glowY = acy; glowCol = 16777215;
                    fx.ring(acx, acy, 16739029, 26, 110); fx.burst(acx, acy, 16777215, 30, 110);
                    shakeUntil = now + 400; shakeMag = 1.6f;
                    snd(class_3417.field_15188, 1.1f, 0.4f); }
            }
            case "tera" -> {
                // Tera: the inward pull runs from p 0.18 to 0.6, alternating the type colour with
                // white, and one crystal burst fires at 0.62.
                if (p >= 0.18f && p < 0.6f) for (int i = 0; i < per; i++) inward(acx, acy, 36, i % 2 == 0 ? tcol : 16777215);
                if (p >= 0.62f && fire(a, 1)) { glowAt = now; glowX = acx; glowY = acy; glowCol = tcol;
                    fx.ring(acx, acy, tcol, 24, 100); fx.burst(acx, acy, tcol, 30, 100);
                    fx.burst(acx, acy, 16777215, 14, 80);
                    snd(class_3417.field_26980, 1.9f, 0.6f); }
            }
            case "dyna" -> {    // energy rises → eruption
                if (p >= 0.2f && p < 0.7f) for (int i = 0; i < per; i++) rise(acx, acy + 10, i % 2 == 0 ? 16724821 : 16751272);
                // Dyna: the rising particles run from p 0.2 to 0.7, and the eruption fires at 0.35
                // with a 700 ms shake at 2.2.
                if (p >= 0.35f && fire(a, 1)) { fx.ring(acx, FLOOR - 2, 16724821, 28, 120); fx.burst(acx, acy, 16724821, 26, 100);
                    shakeUntil = now + 700; shakeMag = 2.2f;
                    snd(class_3417.field_15152, 0.6f, 0.2f); }
            }
            case "boost" -> { int col = a.amt > 0 ? 7143322 : 16738922;
                // Particles start below the model for a boost and above it for a drop, and stop at
                // p 0.8.
                if (p < 0.8f) for (int i = 0; i < per; i++) rise(acx, a.amt > 0 ? acy + 8 : acy - 18, col); }
            case "status", "ability", "faint", "weather", "terrain" -> {}
            default -> stepMove(a, now, p, inPre, per, acx, acy, tcol);
        }
    }

    /**
     * Z charge first (bits 0 and 2), then the category-specific lead-up and impact. The impact
     * points (0.36 physical, 0.62 special) match the contact times that off uses for the models.
     */
    private void stepMove(Atk a, long now, float p, boolean inPre, int per, float acx, float acy, int tcol) {
        if (a.pre > 0) {                                              // charging
            // During the charge, particles rise and one ring and sound fire on the first frame.
            // The return skips the main phase until the charge is over.
            if (inPre) { for (int i = 0; i < per; i++) rise(acx, acy + 6, 16765286);
                if (fire(a, 0)) {
                    fx.ring(acx, FLOOR - 4, 16765286, 26, 90);
                    snd(class_3417.field_14709, 0.7f, 0.5f); } return; }
            // The frame the charge ends, the banner switches from the Z text to the move name and
            // the deferred move sound plays.
            if (fire(a, 2)) {                                  // charge done → the move name
                setMsg(tr("spec_used", monName(a.side, a.slot), moveName(a.id, a.name)), tcol, now); glowAt = now; glowX = acx; glowY = acy; glowCol = 16765286;
                fx.burst(acx, acy, 16765286, 24, 90);
                moveSound(a); }
        }
        if (a.cat == 0) {                                          // PHYSICAL
            // From p 0.2 to 0.36, the dash before contact, dust kicks up at the floor and type
            // sparks trail the attacker.
            if (p >= 0.2f && p < 0.36f) for (int i = 0; i < per; i++) {
                fx.emit(acx + (float)(Math.random()-0.5)*20, FLOOR - 2, (float)(Math.random()-0.5)*24, -8 - (float)Math.random()*10,
                    0.7f, 2.0f, 18f, 15262408, 2);
                fx.emit(acx + (float)(Math.random()-0.5)*10, acy + (float)(Math.random()-0.5)*30, 0f, 0f, 0.5f, 3f, 0f, tcol, 3); }
            // Contact at 0.36 is also where off ends the hop and holds the attacker at the target.
            if (p >= 0.36f && fire(a, 1)) impact(a, now);
        } else if (a.cat == 1) {                                   // SPECIAL — inhale, projectile, impact
            // Special moves gather particles until 0.3, mark the release with a ring and sound,
            // and land at 0.62, just before drawFx's projectile finishes at 0.66.
            if (p < 0.3f) for (int i = 0; i < per; i++) inward(acx, acy, 26, i % 2 == 0 ? tcol : 16777215);
            if (p >= 0.3f && fire(a, 3)) { fx.ring(acx, acy, tcol, 12, 50); snd(class_3417.field_14917, 1.5f, 0.25f); }
            if (p >= 0.62f && fire(a, 1)) impact(a, now);
        } else {                                                   // STATUS
            // Status moves have no impact beat, so any HP change from them is applied by syncAllHp
            // once the event ends.
            if (p < 0.55f) for (int i = 0; i < per; i++) rise(acx, acy + 4, i % 2 == 0 ? tcol : 16777215);
            if (fire(a, 4)) { fx.ring(acx, FLOOR - 4, tcol, 18, 70); glowAt = now; glowX = acx; glowY = acy; glowCol = tcol; }
        }
    }

    // --- Model motion ------------------------------------------------------

    private static float hopOf(String t) {
        // Arc height of the physical hop by type: 22 for flying, 15 for ghost, psychic and fairy,
        // 12 for heavy types, 4 for steel, bug and electric, and 7 otherwise.
        if (t.equals("flying")) return 22; if (t.equals("rock") || t.equals("ground") || t.equals("fighting") || t.equals("dragon")) return 12;
        if (t.equals("steel") || t.equals("bug") || t.equals("electric")) return 4; if (t.equals("ghost") || t.equals("psychic") || t.equals("fairy")) return 15; return 7;
    }

    /// {dx, dy, scale} for one slot's model at time `now` (0/0/1 = identity).
    private float[] off(int side, int slot, long now) {
        // Default of no offset and scale 1. Only the acting slot and, for plain moves, the target
        // get anything else.
        float[] o = {0, 0, 1};
        final Atk a = cur;
        if (a == null) return o;
        long el = now - a.start - a.pre; boolean inPre = el < 0;
        float p = inPre ? 0 : clamp01(el / (float) Math.max(1, a.dur));
        // The attacker match clamps the slot to 1, while the target match applies only to plain
        // moves (empty gim). A gimmick never moves a second model.
        boolean isA = a.side == side && a.slot == Math.min(slot, 1);
        boolean isT = a.gim.isEmpty() && tSide(a) == side && a.tslot == slot;
        if (!isA && !isT) return o;
        // Each gimmick animates only its caster. Any unknown gimmick name leaves the identity
        // values.
        if (isA && !a.gim.isEmpty()) {                       // gimmick casters
            switch (a.gim) {
                case "mega" -> { o[2] = 1 + 0.10f * (float) Math.sin(Math.PI * p) + 0.04f * (float) Math.sin(p * 30) * (1 - p); o[1] = -3 * (float) Math.sin(Math.PI * p); }
                case "tera" -> { o[2] = 1 + 0.07f * (float) Math.sin(Math.PI * p); o[1] = -4 * (float) Math.sin(Math.PI * Math.min(1, p * 1.2f)); }
                // The model swells from p 0.30 over 0.30 of the phase and shrinks back from 0.82
                // over the last 0.18, peaking at 1.35 times its size.
                case "dyna" -> { float grow = Ui.ease((p - 0.30f) / 0.30f), shrink = Ui.ease((p - 0.82f) / 0.18f);
                    o[2] = 1 + 0.35f * grow * (1 - shrink); }                     // swell, shrink back at the end
                case "boost" -> { o[1] = -4 * (float) Math.sin(Math.PI * clamp01(p * 1.6f)); o[2] = 1 + 0.04f * (float) Math.sin(Math.PI * p); }
                case "status", "ability" -> o[1] = -3 * (float) Math.sin(Math.PI * clamp01(p * 1.5f));
                // Fainting shrinks the model to 0.15 of its size and sinks it 6 units by the end.
                case "faint" -> { o[2] = 1 - 0.85f * Ui.ease(p); o[1] = 6 * p; }           // sinks & shrinks
                default -> {}
            }
            return o;
        }
        // Past this point only plain moves remain, so the attacker and target positions are well
        // defined.
        if (!a.gim.isEmpty()) return o;
        float acx = cxOf(a.side, a.slot), tcx = cxOf(tSide(a), a.tslot);
        // The direction from attacker to target. In doubles, a target on the same side at a lower
        // x gives -1.
        float dirX = tcx >= acx ? 1 : -1;
        if (isA) {                                           // attacker
            // During the charge, the attacker rises up to 9 units and grows to 1.10. pp uses time
            // since start because p is held at 0.
            if (inPre) { float pp = clamp01((now - a.start) / (float) a.pre);
                o[1] = -9 * (float) Math.sin(Math.PI * Math.min(1, pp * 1.1f)); o[2] = 1 + 0.10f * pp; return o; }
            if (a.cat == 0) {                                // physical: wind up, hop to the target, return
                // The attacker stops 40 units short of the target. From 105 to 322, dist is 322 -
                // 105 - 40 = 177.
                float dist = tcx - acx - dirX * 40;
                // Wind-up: a 10-unit step back and a slight squash over the first 20% of the move.
                if (p < 0.20f) { float f = Ui.ease(p / 0.20f); o[0] = -dirX * 10 * f; o[2] = 1 - 0.05f * f; }   // hop back
                else if (p < 0.36f) { float f = (p - 0.20f) / 0.16f;
                    // The squared f makes the dash speed up. At f 0 the offset is -10 (the wind-up
                    // point), at f 1 it is dist, and y follows the type's arc.
                    o[0] = -dirX * 10 + (dist + dirX * 10) * f * f;
                    o[1] = -hopOf(a.type) * (float) Math.sin(Math.PI * f);  // arc height by type
                    o[2] = 0.95f + 0.15f * f; }
                else if (p < 0.50f) { o[0] = dist; o[2] = 1.10f; }              // contact
                else { float f = Ui.ease((p - 0.50f) / 0.35f); o[0] = dist * (1 - f); o[2] = 1.1f - 0.1f * f; }   // back to the spot
            } else if (a.cat == 1) {
                // Special: a small swell and 2-unit rise while charging to 0.3, then a 6-unit
                // recoil that fades out by 0.5.
                if (p < 0.30f) { o[2] = 1 + 0.05f * (float) Math.sin(p / 0.30f * Math.PI); o[1] = -2 * (p / 0.30f); }
                else { float f = clamp01((p - 0.30f) / 0.20f); o[0] = -dirX * 6 * (1 - Ui.ease(f)) * (f < 1 ? 1 : 0);     // recoil on release
                       o[1] = -2 * (1 - f); }
            } else { o[1] = -5 * (float) Math.sin(Math.PI * clamp01(p / 0.55f)); o[2] = 1 + 0.05f * (float) Math.sin(Math.PI * clamp01(p / 0.55f)); }
            return o;
        }
        // The defender recoils from the impact beat; misses sway, immunities don't react.
        float imp = a.cat == 0 ? 0.36f : (a.cat == 1 ? 0.62f : 2.0f);
        // On a miss the target sways 20 units away and back, starting 0.06 before the planned
        // impact and lasting 0.30.
        if ((a.flags & 8) != 0) { float f = clamp01((p - imp + 0.06f) / 0.30f); o[0] = dirX * 20 * (float) Math.sin(Math.PI * f); return o; }
        // An immune target does not react at all.
        if ((a.flags & 16) != 0) return o;
        if (p < imp) return o;
        // The knock-back of up to 7 units and the 5% squash both fade over the 0.34 after impact,
        // following (1 - q)².
        float q = clamp01((p - imp) / 0.34f);
        o[0] = dirX * 7 * (1 - q) * (1 - q);                       // knock-back
        o[2] = 1 - 0.05f * (1 - q);                                              // squash at contact
        return o;
    }

    // --- Drawing -----------------------------------------------------------

    /// Filled ellipse from 2px scanlines.
    private static void ellipse(class_332 g, float cx, float cy, float rx, float ry, int col, int alpha) {
        // Draws rows 2 units apart with half-widths from the ellipse equation. With ry 8, rows run
        // from y -8 to +6, eight rows. Alpha below 3 draws nothing.
        if (alpha < 3) return;
        int ir = (int) ry;
        for (int y = -ir; y < ir; y += 2) {
            float k = y / ry, half = rx * (float) Math.sqrt(Math.max(0, 1 - k * k));
            g.method_25294((int)(cx - half), (int)(cy + y), (int)(cx + half), (int)(cy + y) + 2, Ui.argb(col, alpha));
        }
    }

    /// Line of w×w squares every 2px.
    private static void line(class_332 g, float x0, float y0, float x1, float y1, int col, int alpha, int w) {
        // One square every 2 units along the longer axis. From (0,0) to (20,6) that is 10 steps,
        // so 11 squares.
        float dx = x1 - x0, dy = y1 - y0; int steps = Math.max(1, (int)(Math.max(Math.abs(dx), Math.abs(dy)) / 2));
        for (int i = 0; i <= steps; i++) { float k = i / (float) steps; int x = (int)(x0 + dx * k), y = (int)(y0 + dy * k);
            g.method_25294(x, y, x + w, y + w, Ui.argb(col, alpha)); }
    }

    /**
     * Draws the hit burst, the type impact and the glow whenever they are recent, even while idle.
     * Then it draws the current event's overlay: gimmick shapes, stat and status effects, the
     * physical strike, the Z charge or the special projectile.
     */
    private void drawFx(class_332 g, long now, float tk, float dt) {
        // impact burst rays
        long sb = now - burstAt;
        // Ten rays spaced 36° apart and offset 0.3 rad grow outward over 460 ms while fading from
        // alpha 235. Even and odd rays alternate between white and the type colour.
        if (sb >= 0 && sb < 460) {
            float q = sb / 460f; int al = (int)(235 * (1 - q));
            float r0 = 4 + q * 10, r1 = 10 + q * (burstBig ? 46 : 30);
            for (int k = 0; k < 10; k++) {
                double a = k * Math.PI / 5 + 0.3;
                for (float r = r0; r < r1; r += 2) g.method_25294((int)(burstX + Math.cos(a) * r), (int)(burstY + Math.sin(a) * r * 0.8), (int)(burstX + Math.cos(a) * r) + 2, (int)(burstY + Math.sin(a) * r * 0.8) + 2, Ui.argb(k % 2 == 0 ? 16777215 : burstCol, al));
            }
        }
        drawImpact(g, now);
        // The glow ellipse grows by 12 units and fades from alpha 110 over 400 ms.
        long gl = now - glowAt;
        if (gl >= 0 && gl < 400) { float q = gl / 400f;
            ellipse(g, glowX, glowY, 30 + q * 12, 36 + q * 12, glowCol, (int)(110 * (1 - q))); }

        Atk a = cur; if (a == null) return;
        float acx = cxOf(a.side, a.slot), acy = 98;
        long el = now - a.start - a.pre; boolean inPre = el < 0;
        float p = inPre ? 0 : clamp01(el / (float) Math.max(1, a.dur));
        int tcol = GymTypeColor.of(a.type);
        // Slow pulse between 0.2 and 1.0 that the tera crystal, the dyna aura and other overlays
        // use.
        float pulse = 0.6f + 0.4f * (float) Math.sin(tk * 0.5f);
        switch (a.gim) {
            case "mega" -> { if (p > 0.05f && p < 0.55f) {                     // rainbow spiral ring
                // The spiral radius closes from 46 to 6 as p goes from 0 to 0.55, so the ring
                // appears to fall into the model.
                float rr = 40 * (1 - p / 0.55f) + 6;
                for (int k = 0; k < 14; k++) { double ang = tk * 0.35 + k * Math.PI * 2 / 14; float r = rr + k * 0.6f;
                    g.method_25294((int)(acx + Math.cos(ang) * r), (int)(acy + Math.sin(ang) * r * 0.9), (int)(acx + Math.cos(ang) * r) + 3, (int)(acy + Math.sin(ang) * r * 0.9) + 3, Ui.argb(MEGA_COLS[k % MEGA_COLS.length], 220)); } }
                if (p >= 0.5f && p < 0.8f) ellipse(g, acx, acy, 40, 46, 16777215, (int)(150 * (1 - (p - 0.5f) / 0.3f))); }
            case "tera" -> { if (p > 0.1f && p < 0.92f) {   // hexagonal crystal around the model
                // Alpha fades in from p 0.1 to 0.25 and out from 0.77 to 0.92, and in between
                // swings with pulse from 150 to 220.
                int al = (int)((150 + 70 * pulse) * Math.min(1, Math.min((p - 0.1f) / 0.15f, (0.92f - p) / 0.15f)));
                float rx = 34 + (float) Math.sin(tk * 0.3f) * 2, ry = 40;
                float[] vx = new float[6], vy = new float[6];
                for (int k = 0; k < 6; k++) { double ang = Math.PI / 6 + k * Math.PI / 3;
                    vx[k] = acx + (float) Math.cos(ang) * rx; vy[k] = acy + (float) Math.sin(ang) * ry; }
                for (int k = 0; k < 6; k++) { int nx = (k + 1) % 6;
                    line(g, vx[k], vy[k], vx[nx], vy[nx], tcol, al, 2);
                    line(g, acx, acy - 4, vx[k], vy[k], 16777215, al / 4, 1); }
                ellipse(g, acx, acy, rx - 3, ry - 3, tcol, (int)(26 * pulse)); } }
            case "dyna" -> { if (p > 0.1f && p < 0.9f) {                      // dynamax aura
                // The aura fades in over 0.15 after p 0.1 and out over 0.2 before 0.9.
                float fade = Math.min(1, Math.min((p - 0.1f) / 0.15f, (0.9f - p) / 0.2f));
                for (int k = 0; k < 3; k++) ellipse(g, acx, acy - 4, 32 + k * 9 + pulse * 3, 40 + k * 10 + pulse * 3,
                    k == 0 ? 16724821 : 16738944, (int)((46 - k * 12) * fade)); } }
            case "boost" -> {
                drawStatFx(g, a, p, acx, acy, tk);
                if (p < 0.95f) { boolean up = a.amt > 0; int col = up ? 7143322 : 16738922;
                    // One arrow per stage changed, from 1 to 3: a +2 boost draws two, and a -1
                    // drop draws one.
                    int n = Math.min(3, Math.max(1, Math.abs(a.amt)));
                    // Each arrow loops its phase about 1.4 times over the event, offset by 0.28
                    // from the previous arrow, with alpha rising in the first 15% and fading in
                    // the last 30% of each loop.
                    for (int k = 0; k < n; k++) { float ph = (p * 1.4f + k * 0.28f) % 1f; int al = (int)(230 * Math.min(1, Math.min(ph / 0.15f, (1 - ph) / 0.3f)));
                        float x = acx + (k - (n - 1) / 2f) * 16, y = up ? acy + 26 - ph * 62 : acy - 30 + ph * 62;
                        for (int r = 0; r < 4; r++) g.method_25294((int)x - (up ? 1 + r * 2 : 7 - r * 2) / 2 - 1, (int)y + r * 2, (int)x + (up ? 1 + r * 2 : 7 - r * 2) / 2 + 2, (int)y + r * 2 + 2, Ui.argb(col, al));
                        // arrow shaft
                        g.method_25294((int)x - 1, (int)y + 8, (int)x + 2, (int)y + 13, Ui.argb(col, al)); } }
            }
            case "status" -> drawStatusFx(g, a, p, acx, acy, tk);
            case "ability", "faint", "weather", "terrain" -> {}
            default -> {
                // The physical strike shows on the target from p 0.34 to 0.74, mapped to q 0..1,
                // just before and after contact at 0.36.
                if (a.cat == 0 && !inPre && p >= 0.34f && p < 0.74f) drawStrike(g, a.type, (p - 0.34f) / 0.40f, cxOf(tSide(a), a.tslot), 98, cxOf(tSide(a), a.tslot) >= acx ? 1 : -1, tk);
                // While charging, only the aura and the diagonal streaks are drawn. The return
                // skips the projectile until the charge ends.
                if (inPre) { float pp = clamp01((now - a.start) / (float) a.pre);   // charge aura + diagonal streaks
                    int al = (int)(200 * Math.sin(Math.PI * Math.min(1, pp * 1.05f)));
                    for (int t = -26; t <= 26; t += 3) { g.method_25294((int)acx + t, (int)(acy + t * 1.3f), (int)acx + t + 2, (int)(acy + t * 1.3f) + 2, Ui.argb(16765286, al));
                        g.method_25294((int)acx + t, (int)(acy - t * 1.3f), (int)acx + t + 2, (int)(acy - t * 1.3f) + 2, Ui.argb(16765286, al)); }
                    ellipse(g, acx, acy, 26 + pp * 12, 32 + pp * 12, 16765286, (int)(50 * (1 - pp))); return; }
                boolean z = (a.flags & 32) != 0;
                int pc = z ? 16765286 : tcol;
                // The projectile flies from p 0.3 to 0.66, the span between the release ring and
                // shortly after the impact at 0.62.
                if (a.cat == 1 && p >= 0.3f && p < 0.66f) {                         // projectile attacker → target
                    int ts = tSide(a); float tx = cxOf(ts, a.tslot), ty = 98;
                    float dirX = tx >= acx ? 1 : -1;
                    // e is a smoothstep of t, so the projectile starts and ends slowly, while the
                    // arc height uses plain t.
                    float t = (p - 0.3f) / 0.36f, e = t * t * (3 - 2 * t);
                    // Starts 22 units in front of the attacker, 2 up, and ends 26 units before the
                    // target centre.
                    float sx = acx + dirX * 22, sy = acy - 2, ex = tx - dirX * 26, ey = ty;
                    float x = sx + (ex - sx) * e, y = sy + (ey - sy) * e - (float) Math.sin(Math.PI * t) * 16;   // arc
                    // Electric: jagged bolt from the origin to the projectile
                    if (a.type.equals("electric")) {
                        // The seed changes every 55 ms, so the bolt keeps its shape within each 55
                        // ms window instead of changing every frame.
                        Random r = new Random(now / 55L + a.id.hashCode());
                        float px = sx, py = sy; int PSEG = 9;
                        // The last point gets no jitter, so the bolt always ends exactly at the
                        // projectile.
                        for (int k = 1; k <= PSEG; k++) { float kx = sx + (x - sx) * k / (float) PSEG, ky = sy + (y - sy) * k / PSEG + (k < PSEG ? (r.nextFloat() - .5f) * 22 : 0);
                            line(g, px, py, kx, ky, pc, 120, 4); line(g, px, py, kx, ky, 16777215, 235, 2); px = kx; py = ky; }
                    }
                    int sz = z ? 12 : 9; drawProjectile(g, a.type, x, y, sx, sy, pc, sz, tk, z);
                    if (Math.random() < 0.9) fx.emit(x, y, (float)(Math.random()-.5)*20, (float)(Math.random()-.5)*20, 0.8f, 2.2f, 0f, Math.random() < 0.5 ? pc : 16777215, 2);
                    // Every third tick bucket, these four types leave a small ring along the
                    // projectile's path.
                    if ((a.type.equals("psychic") || a.type.equals("fairy") || a.type.equals("ghost") || a.type.equals("dragon")) && (int)(tk * 0.5f) % 3 == 0) fx.ring(x, y, pc, 6, 22);
                }
            }
        }
    }

    /// The type strike drawn on the target during a physical move.
    private void drawStrike(class_332 g, String type, float q, float x, float y, float dir, float tk) {
        // Alpha falls with q², so the strike stays strong early and is skipped once alpha drops
        // below 8, about q 0.98.
        int al = (int)(240 * (1 - q * q)); if (al < 8) return;
        int tc = GymTypeColor.of(type);
        // e reaches 1 at q 0.625, so most strikes finish growing early and then only fade.
        float e = Ui.ease(Math.min(1, q * 1.6f));
        switch (type) {
            case "fighting" -> { for (int k = 0; k < 8; k++) { double a = k * Math.PI / 4;
                  line(g, x + (float) Math.cos(a) * (6 + e * 6), y + (float) Math.sin(a) * (6 + e * 6), x + (float) Math.cos(a) * (12 + e * 22), y + (float) Math.sin(a) * (12 + e * 22), k % 2 == 0 ? 16769162 : 16742958, al, 3); }
                ellipse(g, x, y, 6 + e * 16, 6 + e * 16, 16777215, al / 3); }
            // Three claw lines start 0.12 apart in q and sit 9 units apart. A wide coloured line
            // is drawn under a thin white one.
            case "dragon" -> { for (int k = 0; k < 3; k++) { float f = clamp01(q * 1.5f - k * 0.12f); float ox = (k - 1) * 9;
                  line(g, x + ox - 12 * dir, y - 22 + k * 2, x + ox - 12 * dir + 22 * f * dir, y - 22 + 44 * f, tc, al, 4);
                  line(g, x + ox - 12 * dir, y - 22 + k * 2, x + ox - 12 * dir + 22 * f * dir, y - 22 + 44 * f, 16777215, al, 1); } }
            case "bug" -> { for (int k = 0; k < 3; k++) { float f = clamp01(q * 1.5f - k * 0.12f); float ox = (k - 1) * 9;
                  line(g, x + ox - 12 * dir, y - 22 + k * 2, x + ox - 12 * dir + 22 * f * dir, y - 22 + 44 * f, tc, al, 4);
                  line(g, x + ox - 12 * dir, y - 22 + k * 2, x + ox - 12 * dir + 22 * f * dir, y - 22 + 44 * f, 16777215, al, 1); } }
            // Two slashes cross; the second starts at q 0.25, once the first is half drawn.
            case "steel" -> { float f = clamp01(q * 2f); line(g, x - 22, y - 22, x - 22 + 44 * f, y - 22 + 44 * f, 13161704, al, 5); line(g, x - 22, y - 22, x - 22 + 44 * f, y - 22 + 44 * f, 16777215, al, 2);
                  float f2 = clamp01(q * 2f - 0.5f); line(g, x + 22, y - 22, x + 22 - 44 * f2, y - 22 + 44 * f2, 13161704, al, 5); line(g, x + 22, y - 22, x + 22 - 44 * f2, y - 22 + 44 * f2, 16777215, al, 2); }
            // Two rows of fangs close by 18 units from above and below, fully closed at q 0.45.
            case "dark" -> { float c = Ui.ease(Math.min(1, q * 2.2f)) * 18;    // closing fangs
                for (int k = -2; k <= 2; k++) { int w = 5 - Math.abs(k); int fx = (int) x + k * 6;
                  for (int r = 0; r < 6; r++) { g.method_25294(fx - (w - r / 2), (int)(y - 24 + c - 6 + r * 2), fx + (w - r / 2) + 1, (int)(y - 24 + c - 4 + r * 2), Ui.argb(15395573, al));
                      g.method_25294(fx - (w - r / 2), (int)(y + 24 - c + 4 - r * 2), fx + (w - r / 2) + 1, (int)(y + 24 - c + 6 - r * 2), Ui.argb(15395573, al)); } }
                ellipse(g, x, y, 22, 26, 2759232, al / 3); }
            // Drops fall through a 56-unit band and wrap back to the top, each offset 11 units
            // from the previous.
            case "poison" -> { for (int k = 0; k < 7; k++) { float fy = y - 26 + ((q * 60 + k * 11) % 56), fx = x - 18 + k * 6;
                  ellipse(g, fx, fy, 3.5f, 4.5f, k % 2 == 0 ? 11820287 : 8007616, al); } }
            case "ghost", "psychic" -> { for (int k = 0; k < 3; k++) { float r = 8 + e * 22 + k * 5;
                  for (int m = 0; m < 10; m++) { double a = tk * 0.5 + m * 0.628 + k * 1.1; g.method_25294((int)(x + Math.cos(a) * r), (int)(y + Math.sin(a) * r * 0.9), (int)(x + Math.cos(a) * r) + 2, (int)(y + Math.sin(a) * r * 0.9) + 2, Ui.argb(k == 0 ? 16777215 : tc, al)); } } }
            case "fairy" -> { for (int k = 0; k < 8; k++) { float fy = y + 16 - ((q * 50 + k * 9) % 46), fx = x - 20 + k * 6 + ((float) Math.sin(tk * .4 + k) * 3);
                  g.method_25294((int)fx - 3, (int)fy, (int)fx + 4, (int)fy + 1, Ui.argb(k % 2 == 0 ? 16756968 : 16777215, al)); g.method_25294((int)fx, (int)fy - 3, (int)fx + 1, (int)fy + 4, Ui.argb(k % 2 == 0 ? 16756968 : 16777215, al)); } }   // twinkling crosses
            case "flying" -> { for (int k = 0; k < 14; k++) { float f = k / 13f, ax = x - 24 * dir + 48 * dir * f, ay = y - 6 - (float) Math.sin(Math.PI * f) * 22 * (1 - q * .4f);
                  if (f > q * 1.4f) continue; g.method_25294((int) ax, (int) ay, (int) ax + 4, (int) ay + 4, Ui.argb(k % 3 == 0 ? 13625087 : 16777215, al)); } } // wind arc
            case "rock" -> { for (int k = 0; k < 4; k++) { float f = clamp01(q * 1.8f - k * 0.18f), bx = x - 18 + k * 12, by = y - 50 + f * 56;
                  g.method_25294((int)bx - 5, (int)by - 5, (int)bx + 6, (int)by + 6, Ui.argb(4864546, al)); g.method_25294((int)bx - 4, (int)by - 4, (int)bx + 5, (int)by + 5, Ui.argb(11048042, al)); } } // falling boulders
            case "ground" -> { for (int k = 0; k < 5; k++) { float len = 8 + e * 26; line(g, x, FLOOR - 2, x + (k - 2) * len * .6f, FLOOR - 2 + (k % 2) * 3, 3811864, al, 3); }
                  ellipse(g, x, FLOOR - 4, 10 + e * 30, 4 + e * 5, 11565630, al / 3); }
            // The seed follows tk, so the two bolts keep their shape within each tick bucket and
            // jump between buckets.
            case "electric" -> { Random r = new Random((long)(tk * 0.6f) * 31L + 5);
                  for (int k = 0; k < 2; k++) { float px = x - 10 + k * 20, py = y - 40;
                      for (int m = 1; m <= 5; m++) { float nx = px + (r.nextFloat() - 0.5f) * 14, ny = py + 14; line(g, px, py, nx, ny, 16769610, al, 4); line(g, px, py, nx, ny, 16777215, al, 1); px = nx; py = ny; } } }
            case "ice" -> { for (int k = 0; k < 5; k++) { float f = clamp01(q * 1.8f - k * 0.10f), bx = x - 20 + k * 10, by = y - 46 + f * 56;
                  for (int r2 = 0; r2 < 10; r2++) g.method_25294((int)bx - (10 - r2) / 4, (int)by + r2, (int)bx + (10 - r2) / 4 + 1, (int)by + r2 + 1, Ui.argb(r2 < 4 ? 16777215 : 8380671, al)); } }
            case "fire" -> { for (int k = 0; k < 9; k++) { float h = 14 + (k % 3) * 6 + e * 14, fx = x - 24 + k * 6;
                  g.method_25294((int) fx, (int)(y + 18 - h), (int) fx + 5, (int) y + 18, Ui.argb(k % 2 == 0 ? 16738842 : 16762938, al)); }
                ellipse(g, x, y, 18, 22, 16742938, al / 4); }
            case "water" -> { for (int k = 0; k < 12; k++) { double a = Math.PI + Math.PI * k / 11; float r = 8 + e * 24;
                  g.method_25294((int)(x + Math.cos(a) * r), (int)(y + 14 + Math.sin(a) * r), (int)(x + Math.cos(a) * r) + 4, (int)(y + 14 + Math.sin(a) * r) + 4, Ui.argb(k % 2 == 0 ? 5224191 : 16777215, al)); } }
            case "grass" -> { for (int k = 0; k < 6; k++) { double a = k * 1.05 + q * 4; float r = 6 + e * 24;
                  int lx = (int)(x + Math.cos(a) * r), ly = (int)(y + Math.sin(a) * r * 0.8);
                  g.method_25294(lx - 1, ly - 3, lx + 2, ly + 4, Ui.argb(5032282, al)); g.method_25294(lx - 3, ly - 1, lx + 4, ly + 2, Ui.argb(3050042, al)); } }
            default -> { for (int k = 0; k < 8; k++) { double a = k * Math.PI / 4 + 0.4;
                  line(g, x + (float) Math.cos(a) * 5, y + (float) Math.sin(a) * 5, x + (float) Math.cos(a) * (8 + e * 20), y + (float) Math.sin(a) * (8 + e * 20), k % 2 == 0 ? 16777215 : 15262408, al, 3); } }
        }
    }

    /**
     * Parallel to STAT_ID: index 0 (atk) takes the first colour, and so on. drawStatFx uses it
     * only for boosts, while drops take one shared colour.
     */
    private static final int[] STAT_COL = {16734794, 4889599, 13071592, 4907208, 16769610, 16777215, 12109032};   // ATK DEF SPA SPD SPE ACC EVA

    /**
     * Anchors the audience eye at (384, 229) in reference space. eyeBurst and poof centre their
     * effects here too.
     */
    private static final float EYE_X = VW - 43, EYE_Y = VH - 11;        // audience eye anchor (bottom-right)

    /** One emblem per stat for boosts and drops. */
    private void drawStatFx(class_332 g, Atk a, float p, float x, float y, float tk) {
        // Looks up the stat index like begin does, with unknown names falling back to ATK.
        int idx = 0; for (int i = 0; i < STAT_ID.length; i++) if (STAT_ID[i].equals(a.stat)) idx = i;
        boolean up = a.amt > 0;
        int col = up ? STAT_COL[idx] : 16738922;
        // k grows from 0 to 1 on a boost and shrinks from 1 to 0 on a drop, so the same shape code
        // builds up or breaks down.
        float k = up ? p : (1 - p);                                   // grow on a boost, shrink on a drop
        // Alpha fades in over the first 15% and out over the last 25%. Below 8 the emblem is
        // skipped.
        int al = (int)(220 * Math.min(1, Math.min(p / 0.15f, (1 - p) / 0.25f)));
        if (al < 8) return;
        switch (idx) {
            case 0 -> { float f = Ui.ease(Math.min(1, k * 1.6f)) * 24;          // ATK: crossed strikes
                line(g, x - f, y - f, x + f, y + f, col, al, 3); line(g, x + f, y - f, x - f, y + f, col, al, 3);
                line(g, x - f, y - f, x + f, y + f, 16777215, al, 1); line(g, x + f, y - f, x - f, y + f, 16777215, al, 1); }
            // The hexagon closes in from 32 to 26 units on a boost and widens from 26 to 32 on a
            // drop.
            case 1 -> { float rr = 26 + (up ? (1 - k) : k) * 6;            // DEF: hexagonal barrier
                for (int m = 0; m < 6; m++) { double a1 = Math.PI / 6 + m * Math.PI / 3, a2 = a1 + Math.PI / 3;
                    line(g, x + (float) Math.cos(a1) * rr, y + (float) Math.sin(a1) * rr * 1.15f, x + (float) Math.cos(a2) * rr, y + (float) Math.sin(a2) * rr * 1.15f, col, al, 3); }
                ellipse(g, x, y, rr - 3, (rr - 3) * 1.15f, col, al / 8); }
            case 2 -> { for (int m = 0; m < 4; m++) { double ang = tk * 0.3 + m * Math.PI / 2;   // SPA: four orbiting orbs
                    float r = 22 * (up ? 1 : 0.6f + 0.4f * k);
                    ellipse(g, x + (float) Math.cos(ang) * r, y + (float) Math.sin(ang) * r * 0.8f, 4, 4, col, al); } }
            case 3 -> { for (int m = 0; m < 2; m++)                        // SPD: rings
                    ellipse(g, x, y, 22 + m * 8 + (float) Math.sin(tk * .4 + m) * 2, 28 + m * 8, col, al / (m == 0 ? 5 : 9)); }
            // Six streaks slide left on a 40-unit loop, each offset by 13.
            case 4 -> { for (int m = 0; m < 6; m++) { float yy = y - 22 + m * 8;               // SPE: motion streaks
                    float off0 = ((tk * 6 + m * 13) % 40); line(g, x + 30 - off0 - 18, yy, x + 30 - off0, yy, col, al, 2); } }
            // The reticle ring shrinks from 30 to 8 units as k rises, tightening on a boost and
            // opening on a drop.
            case 5 -> { float r = 8 + (1 - Ui.ease(k)) * 22;                    // ACC: reticle
                ellipse(g, x, y, r, r, col, al / 6);
                g.method_25294((int)(x - r - 4), (int) y, (int)(x - r + 4), (int) y + 1, Ui.argb(col, al));
                g.method_25294((int)(x + r - 4), (int) y, (int)(x + r + 4), (int) y + 1, Ui.argb(col, al));
                g.method_25294((int) x, (int)(y - r - 4), (int) x + 1, (int)(y - r + 4), Ui.argb(col, al));
                g.method_25294((int) x, (int)(y + r - 4), (int) x + 1, (int)(y + r + 4), Ui.argb(col, al)); }
            default -> { float sh = (float) Math.sin(tk * .6) * 10;        // EVA: afterimages
                ellipse(g, x - 10 - sh, y, 14, 26, col, al / 6); ellipse(g, x + 10 + sh, y, 14, 26, col, al / 6); }
        }
    }

    /** Effect per status condition. */
    private void drawStatusFx(class_332 g, Atk a, float p, float x, float y, float tk) {
        // Alpha fades in over the first 12% and out over the last 30%, at most 230. Unknown
        // statuses draw nothing.
        int al = (int)(230 * Math.min(1, Math.min(p / 0.12f, (1 - p) / 0.3f)));
        if (al < 8) return;
        switch (a.type) {
            // The seed follows tk, so the four bolts keep their shape within a bucket and change
            // between buckets.
            case "par" -> { Random r = new Random((long)(tk * 0.7f) * 17 + 3);     // crackle bursts
                for (int k = 0; k < 4; k++) { double ang = k * Math.PI / 2 + r.nextFloat();
                    float px = x + (float) Math.cos(ang) * 8, py = y + (float) Math.sin(ang) * 10;
                    for (int m = 1; m <= 3; m++) { float nx = x + (float) Math.cos(ang) * (8 + m * 9) + (r.nextFloat() - .5f) * 8, ny = y + (float) Math.sin(ang) * (10 + m * 10) + (r.nextFloat() - .5f) * 8;
                        line(g, px, py, nx, ny, 16769610, al, 3); line(g, px, py, nx, ny, 16777215, al, 1); px = nx; py = ny; } } }
            // Toxic and poison share the same bubbles in two different colours.
            case "psn", "tox" -> { int c = a.type.equals("tox") ? 8007616 : 11820287;   // rising bubbles
                for (int k = 0; k < 7; k++) { float ph = (p * 1.6f + k * 0.15f) % 1f;
                    ellipse(g, x - 16 + k * 5.5f + (float) Math.sin(tk * .3 + k) * 2, y + 20 - ph * 50, 2.5f + k % 3, 2.5f + k % 3, c, (int)(al * (1 - ph))); } }
            case "brn" -> { for (int k = 0; k < 7; k++) { float h = 10 + (k % 3) * 7 + (float) Math.sin(tk * .7 + k) * 3, fx = x - 16 + k * 5;
                    g.method_25294((int) fx, (int)(y + 24 - h), (int) fx + 5, (int) y + 24, Ui.argb(k % 2 == 0 ? 16738842 : 16762938, al));
                    g.method_25294((int) fx + 1, (int)(y + 24 - h * .55f), (int) fx + 4, (int) y + 24, Ui.argb(16773280, al / 2)); } }  // flames
            // Three Zs loop their phase 1.5 times per event, drifting up and right and fading as
            // each loop ends.
            case "slp" -> { for (int k = 0; k < 3; k++) { float ph = (p * 1.5f + k * 0.3f) % 1f;     // drifting Zs
                    tx(g, "Z", Math.round(x + 8 + k * 8 + ph * 6), Math.round(y - 14 - ph * 26), Ui.argb(9413575, (int)(al * (1 - ph))), true, 0.8f + k * 0.25f); } }
            // The ice block is a fixed 45×58 frame around the model with two crack lines.
            case "frz" -> { g.method_25294((int) x - 22, (int) y - 30, (int) x + 23, (int) y + 28, Ui.argb(8382975, al / 4));   // ice block
                g.method_25294((int) x - 22, (int) y - 30, (int) x + 23, (int) y - 28, Ui.argb(16777215, al));
                g.method_25294((int) x - 22, (int) y + 26, (int) x + 23, (int) y + 28, Ui.argb(8382975, al));
                g.method_25294((int) x - 22, (int) y - 30, (int) x - 20, (int) y + 28, Ui.argb(16777215, al)); g.method_25294((int) x + 21, (int) y - 30, (int) x + 23, (int) y + 28, Ui.argb(8382975, al));
                line(g, x - 14, y - 22, x - 4, y - 10, 16777215, al, 2); line(g, x + 6, y + 6, x + 16, y + 18, 16777215, al, 2); }   // cracks
            default -> {}
        }
    }

    private void drawProjectile(class_332 g, String type, float x, float y, float sx, float sy, int pc, int sz, float tk, boolean z) {
        // Rounded once, so every sub-shape of the projectile snaps to the same pixel.
        int ix = Math.round(x), iy = Math.round(y);
        switch (type) {
            case "fire" -> { for (int k = 0; k < 4; k++) { int fl = (int)(Math.sin(tk * .9 + k * 1.7) * 2);
                    int ox = ix - 6 + k * 4, oy = iy + fl - (k % 2) * 3;
                    g.method_25294(ox - 2, oy - 5, ox + 3, oy + 4, Ui.argb(16734740, 230));
                    g.method_25294(ox - 1, oy - 3, ox + 2, oy + 3, Ui.argb(16756782, 240));
                    g.method_25294(ox, oy - 1, ox + 1, oy + 2, -3408); }                            // flame licks
                ellipse(g, x, y, 14, 12, 16742938, 50); }
            case "water" -> { for (int k = 0; k < 5; k++) { int ox = ix - 7 + k * 4, oy = iy + (int)(Math.sin(tk * .7 + k * 1.3) * 3);
                    g.method_25294(ox - 2, oy - 2, ox + 3, oy + 3, Ui.argb(4169968, 235));
                    g.method_25294(ox - 1, oy - 1, ox + 1, oy + 1, -2559233); }                       // water blobs
                ellipse(g, x, y, 13, 11, 5224191, 45); }
            case "grass", "bug" -> { int c1 = type.equals("grass") ? 5032282 : 10930491;     // tumbling leaves
                for (int k = 0; k < 4; k++) { double ang = tk * .35 + k * 1.57;
                    int ox = ix + (int)(Math.cos(ang) * 8), oy = iy + (int)(Math.sin(ang) * 6);
                    g.method_25294(ox - 1, oy - 3, ox + 2, oy + 4, Ui.argb(c1, 235)); g.method_25294(ox - 3, oy - 1, ox + 4, oy + 2, Ui.argb(c1, 235));
                    g.method_25294(ox, oy - 1, ox + 1, oy + 2, -1507376); } }
            // The shard is a 15-row diamond whose half-width grows to 3 at the centre.
            case "ice" -> { for (int r = -7; r <= 7; r++) { int hw = 7 - Math.abs(r);          // ice shard
                    g.method_25294(ix - Math.max(1, hw / 2), iy + r, ix + Math.max(1, hw / 2) + 1, iy + r + 1, Ui.argb(r < 0 ? 13629183 : 8380671, 240)); }
                g.method_25294(ix, iy - 7, ix + 1, iy + 8, -1); ellipse(g, x, y, 12, 12, 10481663, 50); }
            // Ghost, dark and poison share the orb and differ only in outer and spark colour.
            case "ghost", "dark", "poison" -> {          // dark orb with orbiting sparks
                int c1 = type.equals("poison") ? 11820287 : (type.equals("dark") ? 3811925 : 8016584);
                ellipse(g, x, y, 11, 11, c1, 110); ellipse(g, x, y, 7, 7, 1708080, 235);
                for (int k = 0; k < 3; k++) { double ang = tk * .4 + k * 2.09;
                    int ox = ix + (int)(Math.cos(ang) * 11), oy = iy + (int)(Math.sin(ang) * 9);
                    g.method_25294(ox - 1, oy - 1, ox + 2, oy + 2, Ui.argb(type.equals("poison") ? 14723327 : 13150463, 235)); } }
            // Rock and ground share the chunk shape and differ only in fill colour.
            case "rock", "ground" -> { int c1 = type.equals("rock") ? 11048042 : 11565630;      // pixel chunk
                g.method_25294(ix - 6, iy - 5, ix + 6, iy + 6, Ui.argb(4864546, 255));
                g.method_25294(ix - 5, iy - 4, ix + 5, iy + 5, Ui.argb(c1, 255)); g.method_25294(ix - 4, iy - 3, ix, iy + 1, Ui.argb(14206106, 255)); g.method_25294(ix + 1, iy + 1, ix + 4, iy + 4, Ui.argb(8018480, 255)); }
            // The steel bullet draws a trail from its start point to its current position.
            case "steel" -> { line(g, sx, sy, x, y, 13161704, 150, 5); line(g, sx, sy, x, y, 16777215, 240, 2); ellipse(g, x, y, 8, 8, 15266047, 200); }   // chrome bullet
            case "flying" -> { for (int k = 0; k < 3; k++) { int ox = ix - k * 5, oy = iy - 6 + k * 6;   // wind chevrons
                    for (int r = 0; r < 7; r++) g.method_25294(ox - 7 + Math.abs(r - 3) * 2, oy + r - 3, ox - 5 + Math.abs(r - 3) * 2, oy + r - 2, Ui.argb(k == 0 ? 16777215 : 13625087, 220 - k * 50)); } }
            case "fighting" -> { ellipse(g, x, y, 12, 12, 16742973, 90);                       // fist
                g.method_25294(ix - 6, iy - 5, ix + 6, iy + 6, -8770032); g.method_25294(ix - 5, iy - 4, ix + 5, iy + 5, -1013187); g.method_25294(ix - 4, iy - 3, ix + 4, iy - 1, -14192); }
            // Any other type uses a plain square of size sz: 12 for a Z-move and 9 otherwise.
            default -> { ellipse(g, x, y, sz + 2, sz + 2, pc, 70); g.method_25294(ix - sz / 2, iy - sz / 2, ix + sz / 2 + 1, iy + sz / 2 + 1, Ui.argb(pc, 235)); g.method_25294(ix - sz / 4, iy - sz / 4, ix + sz / 4 + 1, iy + sz / 4 + 1, -1); }
        }
    }

    /** Type-flavoured effect on the target at impact. */
    private void drawImpact(class_332 g, long now) {
        // Runs 620 ms from the hit, longer than the 460 ms rays in drawFx, and draws nothing
        // before the first hit.
        long sb = now - burstAt;
        if (sb < 0 || sb > 620 || burstType.isEmpty()) return;
        // q goes from 0 to 1 over the 620 ms, and alpha falls linearly from 235.
        float q = sb / 620f;
        int al = (int)(235 * (1 - q));
        int x = Math.round(burstX), y = Math.round(burstY);
        switch (burstType) {
            case "fire" -> { for (int k = 0; k < 7; k++) { float h = 10 + (k % 3) * 7.0f + q * 20; int fx = x - 18 + k * 6;
                    g.method_25294(fx, (int)(y + 16 - h), fx + 5, y + 16, Ui.argb(k % 2 == 0 ? 16738842 : 16762938, al));
                    g.method_25294(fx + 1, (int)(y + 16 - h * 0.6f), fx + 4, y + 16, Ui.argb(16773280, al / 2)); } }
            case "water" -> { for (int k = 0; k < 11; k++) { double a = -Math.PI * k / 10; float r = 6 + q * 28;
                    int px = (int)(x + Math.cos(a) * r), py = (int)(y + 14 + Math.sin(a) * r * 0.9 + q * q * 18);
                    g.method_25294(px, py, px + 3, py + 3, Ui.argb(k % 2 == 0 ? 6998271 : 16777215, al)); } }
            case "grass", "bug" -> { int c = burstType.equals("grass") ? 5032282 : 10930491;
                for (int k = 0; k < 8; k++) { double a = k * 0.785 + q * 3; float r = 8 + q * 26;
                    int px = (int)(x + Math.cos(a) * r), py = (int)(y + Math.sin(a) * r * 0.8);
                    g.method_25294(px - 1, py - 2, px + 2, py + 3, Ui.argb(c, al)); g.method_25294(px - 2, py - 1, px + 3, py + 2, Ui.argb(c, al)); } }
            case "ice" -> { for (int k = 0; k < 7; k++) { double a = k * 0.9 + 0.4; float r1 = 6, r2 = 8 + Math.min(1, q * 2.5f) * 24;
                    line(g, (float)(x + Math.cos(a) * r1), (float)(y + Math.sin(a) * r1), (float)(x + Math.cos(a) * r2), (float)(y + Math.sin(a) * r2),
                        k % 2 == 0 ? 16777215 : 8380671, al, 3); } }
            // The seed changes every 70 ms of impact age, so the sparks hold still within each 70
            // ms window.
            case "electric" -> { Random r = new Random(sb / 70 + 7);
                for (int k = 0; k < 5; k++) { double a = k * 1.256 + r.nextFloat(); float px = x, py = y;
                    for (int m = 1; m <= 4; m++) { float nx = x + (float) Math.cos(a) * m * 8 + (r.nextFloat() - 0.5f) * 8, ny = y + (float) Math.sin(a) * m * 8 + (r.nextFloat() - 0.5f) * 8;
                        line(g, px, py, nx, ny, 16769610, al, 3); line(g, px, py, nx, ny, 16777215, al, 1); px = nx; py = ny; } } }
            // Nine chunks jump up in an arc peaking at q 0.5, three different heights in turn, and
            // settle 6 units lower.
            case "ground", "rock" -> { for (int k = 0; k < 9; k++) { int px = x - 24 + k * 6, py = (int)(y + 14 - Math.sin(Math.PI * q) * (12 + (k % 3) * 8) + q * 6);
                    g.method_25294(px, py, px + 4, py + 4, Ui.argb(k % 2 == 0 ? 11043930 : 7229488, al)); } }
            // Three starbursts start 0.12 apart and each runs for half the impact. Outside its own
            // window each burst is skipped.
            case "fighting" -> { for (int k = 0; k < 3; k++) { float lq = Math.max(0, Math.min(1, (q - k * 0.12f) / 0.5f));   // staggered starbursts
                    if (lq <= 0 || lq >= 1) continue; int cx = x + (k - 1) * 14, cy = y + (k == 1 ? -8 : 4);
                    int r = 3 + (int)(lq * 9), a2 = (int)(235 * (1 - lq));
                    g.method_25294(cx - r, cy - 1, cx + r + 1, cy + 2, Ui.argb(16769162, a2)); g.method_25294(cx - 1, cy - r, cx + 2, cy + r + 1, Ui.argb(16769162, a2));
                    g.method_25294(cx - r / 2, cy - r / 2, cx + r / 2 + 1, cy + r / 2 + 1, Ui.argb(16742958, a2)); } }
            // These types share one expanding ring in the stored burst colour, with eight sparks
            // turning around it.
            case "ghost", "dark", "poison", "psychic", "fairy", "dragon" -> { int c = burstCol;   // expanding ring
                ellipse(g, x, y, 8 + q * 34, 10 + q * 34, c, al / 5);
                for (int k = 0; k < 8; k++) { double a = k * 0.785 + q * 6; float r = q * 32 + 4;
                    int px = (int)(x + Math.cos(a) * r), py = (int)(y + Math.sin(a) * r * 0.85);
                    g.method_25294(px, py, px + 3, py + 3, Ui.argb(k % 2 == 0 ? c : 16777215, al)); } }
            // Claw slashes are the fallback for normal and any type without its own case.
            default -> { float grow = Math.min(1, q * 3.2f); for (int k = 0; k < 3; k++) { float ox = x - 14 + k * 9;   // claw slashes
                    line(g, ox, y - 20, ox + 14 * grow, y - 20 + 38 * grow, 16777215, al, 3); line(g, ox + 1, y - 20, ox + 1 + 14 * grow, y - 20 + 38 * grow, burstCol, al / 2, 2); } }
        }
    }

    // --- Screen ------------------------------------------------------------

    @Override protected void method_25426() { GymScreenBase.opening = false; MenuMusic.enter("mirrortrainers:music.spectate"); }
    @Override public boolean method_25421() { return false; }
    @Override public boolean method_25422() { return false; }
    @Override public void method_25420(class_332 g, int mx, int my, float pt) {}

    /**
     * A key code of 256 goes to bets.escape first, and only when that declines does the screen
     * begin to leave. Returning true keeps the key from reaching the super class.
     */
    @Override public boolean method_25404(int key, int scan, int mods) {
        if (key == 256) { if (!bets.escape()) beginLeave(false); return true; }   // ESC: bet UI first, then leave
        return super.method_25404(key, scan, mods);
    }

    /**
     * The demo waits for this before its first step.
     */
    private boolean introDone(long now) { return now - start > IN_MS; }

    /** Mouse position in reference coords. */
    private float[] mouseV() {
        // Inverts the letterbox transform the frame method applies: subtract the offset, divide by
        // the scale. On a 1000×480 screen the scale is 2 and the x offset 73, so a cursor at x 286
        // maps to 106.5.
        class_310 mc = class_310.method_1551();
        double mx = mc.field_1729.method_1603() * field_22789 / mc.method_22683().method_4480();
        double my = mc.field_1729.method_1604() * field_22790 / mc.method_22683().method_4507();
        float sc = Math.min(field_22789 / VW, field_22790 / VH);
        float ox = (field_22789 - VW * sc) / 2, oy = (field_22790 - VH * sc) / 2;
        return new float[]{(float)((mx - ox) / sc), (float)((my - oy) / sc)};
    }

    @Override public boolean method_25402(double smx, double smy, int b) {
        // Same scale and offset as the frame method, so bets.click gets reference coordinates that
        // match what it draws.
        float sc = Math.min(field_22789 / VW, field_22790 / VH);
        float ox = (field_22789 - VW * sc) / 2, oy = (field_22790 - VH * sc) / 2;
        // Clicks don't reach the bet UI once leaving has begun.
        if (leaveAt == 0) {
            int used = bets.click((float)((smx - ox) / sc), (float)((smy - oy) / sc), b);
            // bets.click returns 2 for a confirmed leave, which skips the warning through force,
            // and 1 when it consumed the click.
            if (used == 2) { beginLeave(true); return true; }   // confirmed leave
            if (used == 1) return true;                         // handled by the bet UI
        }
        return super.method_25402(smx, smy, b);
    }

    public void myBet(class_2487 d)        { bets.setMine(d); }
    /** Bet was refused → shows the reason. */
    public void betDenied(class_2487 d)    { bets.denied(d == null ? "" : d.method_10558("Msg")); }
    /**
     * Passes the demo balance and diagnostic text straight to bets.
     */
    public void demoBalance(long bal, String diag) { bets.setDemoBalance(bal, diag); }

    /**
     * Without force, a needed warning is shown by bets instead of leaving, and a second call after
     * confirming comes in with force. Once leaveAt is set, every later call returns at once.
     */
    private void beginLeave(boolean force) {
        if (leaveAt != 0) return;
        if (!force && bets.needsLeaveWarning()) { bets.askLeave(); return; }   // confirm before leaving
        leaveAt = System.currentTimeMillis();
        sendLeave();
        snd(class_3417.field_14879, 1.5f, 0.5f);
        snd(MirrorTrainers.R_WHOOSH, 0.8f, 0.5f);
    }

    /**
     * Can run from beginLeave and from the close hook. sentLeave makes sure only the first call
     * sends anything, and a send failure is ignored.
     */
    private void sendLeave() {
        if (sentLeave) return;
        sentLeave = true;
        try { ClientPlayNetworking.send(new ActionPayload("r_spec_leave")); } catch (Throwable ignored) {}
    }

    /**
     * Covers closes that did not start in beginLeave. The sentLeave guard keeps it to one leave
     * action either way.
     */
    @Override public void method_25432() { sendLeave(); MenuMusic.leave(); }

    /**
     * Join effect at the eye anchor. poof below is the smaller effect for a viewer leaving.
     */
    private void eyeBurst() { fx.burst(EYE_X, EYE_Y, 10481663, 10, 36); fx.ring(EYE_X, EYE_Y, CYAN, 8, 22); }
    private void poof() { fx.burst(EYE_X, EYE_Y, 6978201, 5, 18); }
    /**
     * Builds the cry id from the species id: a species "ns:name" plays "ns:pokemon.name.cry".
     * Cries for one slot are at least 900 ms apart, and parse or playback errors are dropped.
     */
    private void cry(Slot s, long now, float pitch) {    // species cry
        if (s.species.isEmpty() || now - s.lastCry < 900) return; s.lastCry = now;
        try { class_2960 sp = class_2960.method_60654(s.species);
            snd(class_3414.method_47908(class_2960.method_60655(sp.method_12836(), "pokemon." + sp.method_12832() + ".cry")), pitch, 0.45f); }
        catch (Throwable ignored) {}
    }

    /** Sound per status condition. */
    private void statusSound(String st) {
        // Each status plays two sounds, and any other type plays a single fallback sound.
        switch (st) {
            case "brn" -> { snd(class_3417.field_15013, 1.0f, 0.5f); snd(class_3417.field_14970, 1.4f, 0.25f); }
            case "par" -> { snd(class_3417.field_14956, 2.0f, 0.3f); snd(class_3417.field_19344, 2.0f, 0.3f); }
            case "psn", "tox" -> { snd(class_3417.field_14565, 0.8f, 0.5f); snd(class_3417.field_15095, 0.6f, 0.5f); }
            case "slp" -> { snd(class_3417.field_18062, 0.8f, 0.6f); snd(class_3417.field_14624, 0.6f, 0.3f); }
            case "frz" -> { snd(class_3417.field_27853, 1.2f, 0.6f); snd(class_3417.field_14843, 1.5f, 0.5f); }
            default -> { snd(class_3417.field_14622, 0.7f, 0.4f); }
        }
    }

    /** Pixel eye for the audience counter: o = how far open, look shifts the pupil. */
    private static void eye(class_332 g, float cx, float cy, float s, int col, float o, float look, int alpha) {
        // Alpha below 6 draws nothing, so the eye is skipped while fading.
        if (alpha < 6) return;
        // Half-widths per row for the white and the outline. The outline is one unit wider on
        // every row.
        int[] in = {1, 3, 4, 3, 1}, out = {2, 4, 5, 4, 2};
        g.method_51448().method_22903();
        g.method_51448().method_46416(cx, cy, 0);
        // o squashes only the height, and never below 0.35, so a blink at open 0.4 still keeps a
        // thin eye.
        g.method_51448().method_22905(s, s * Math.max(0.35f, o), 1);
        for (int r = -2; r <= 2; r++) g.method_25294(-out[r + 2], r, out[r + 2] + 1, r + 1, Ui.argb(col, alpha));
        g.method_25294(-1, -3, 2, -2, Ui.argb(col, alpha));
        g.method_25294(-1, 3, 2, 4, Ui.argb(col, alpha));
        for (int r = -2; r <= 2; r++) g.method_25294(-in[r + 2], r, in[r + 2] + 1, r + 1, Ui.argb(15398655, alpha));
        // The pupil moves 1.5 units per unit of look, so look 1 shifts it 2 units right after
        // rounding.
        int px = Math.round(look * 1.5f);
        g.method_25294(px - 1, -1, px + 2, 2, Ui.argb(1056826, alpha));
        g.method_25294(px, -1, px + 1, 0, Ui.argb(16777215, alpha));
        g.method_51448().method_22909();
    }
    /**
     * Above half HP, between 20% and half, and at 20% or less each get their own colour. Exactly
     * 0.5 falls in the middle band.
     */
    private static int hpColor(float f) { return f > 0.5f ? 5036388 : (f > 0.2f ? 16763955 : 16731469); }
    /**
     * Unknown or empty status strings give an empty label, and drawCard then shows no badge.
     */
    private static String statusLabel(String s) {
        return switch (s) { case "brn" -> "BRN"; case "par" -> "PAR"; case "psn" -> "PSN"; case "tox" -> "TOX";
            case "slp" -> "SLP"; case "frz" -> "FRZ"; default -> ""; };
    }
    private static int statusColor(String s) { return switch (s) {
        case "brn" -> 16747069; case "par" -> 16767293; case "psn", "tox" -> 11820287;
        case "slp" -> 9413575; case "frz" -> 8382975; default -> 8947848; }; }

    /**
     * Each frame in order: frame timing and low-effects switching, HP sync while idle, demo ticks,
     * leave and auto-leave checks, then the letterboxed stage, vignettes, and the transition on
     * top.
     */
    @Override public void method_25394(class_332 g, int rawX, int rawY, float delta) {
        PokeView.beginFrame();
        final long now = System.currentTimeMillis();
        final long t = now - start;
        // Real time since the last frame in seconds. The first frame uses 0.016 because no earlier
        // timestamp exists.
        final float real = lastFrameNs == 0 ? 0.016f : (System.nanoTime() - lastFrameNs) / 1e9f;
        // Animations and timers get at most 0.05 s per frame, so a stall doesn't make particles or
        // HP bars jump.
        final float dt = Math.min(0.05f, real);   // cap for motion/timers
        lastFrameNs = System.nanoTime();
        // moving average of the frame time switches the low-effects mode (with hysteresis)
        avgFrame += ((Math.min(0.25f, real) - avgFrame) * 0.04f);
        // Low-effects mode turns on above a 36 ms average and off below 24 ms. Between the two the
        // mode stays as it is, so it doesn't flicker near one limit. Each frame moves the average
        // 4% toward the newest time (capped at 0.25 s).
        if (!lowFx && avgFrame > 0.036f) lowFx = true; else if (lowFx && avgFrame < 0.024f) lowFx = false;
        // About 20 units per second, used as the clock for idle motion.
        final float tk = t / 50f;                 // ~ game ticks for idle motion

        // Runs before the demo step and drawStage, so pending HP from an earlier snapshot is
        // applied before a new event can start.
        if (cur == null && queue.isEmpty()) syncAllHp();

        // Demo: bets tick + audience joins
        if (demo && leaveAt == 0) {
            // When bets reports more joined viewers, the demo audience and watching jump to that
            // count, with the same eye effect and rising pitch as a live join.
            int dj = bets.demoJoined(now);
            if (dj > demoWatch) { demoWatch = dj; watching = dj; eyePop = now; eyeBurst();
                snd(class_3417.field_26980, 1.5f + 0.1f * dj, 0.5f); }
            bets.demoTick(now, fx);
        }
        // The demo steps only while not leaving, after the intro, and until demoWinner becomes -2.
        if (demo && leaveAt == 0 && now >= demoNext && demoWinner != -2 && introDone(now)) demoStep(now);
        // Leave transition finished → close the screen
        if (leaveAt != 0 && now - leaveAt > OUT_MS) { class_310.method_1551().method_1507(null); return; }
        // End screen → auto-leave (longer when a bet result is shown)
        if (endedAt != 0 && now - endedAt > (bets.hasResult() ? 10500 : 6500) && leaveAt == 0) beginLeave(true);

        // inP goes from 0 to 1 over IN_MS, and outP does the same over OUT_MS after leaveAt. q is
        // near 1 while the screen is open and falls toward 0 while it closes.
        final float inP = Math.min(1, t / (float) IN_MS);
        final float outP = leaveAt == 0 ? 0 : Math.min(1, (now - leaveAt) / (float) OUT_MS);
        final float q = leaveAt != 0 ? (1 - Ui.ease(outP)) : Ui.ease(inP);   // open → 1, close → 0
        // When opening, the scene fades in while inP goes from 0.25 to 0.75, so at 500 ms sceneA
        // is 0.5. When closing, it fades out linearly with outP.
        final float sceneA = leaveAt != 0 ? (1 - outP) : Math.min(1, Math.max(0, (inP - 0.25f) / 0.5f));

        g.method_25296(0, 0, field_22789, field_22790, -16513524, -15656919);

        // the stage in reference space, fit to the screen
        final float sc = Math.min(field_22789 / VW, field_22790 / VH);
        // The largest scale that fits 427×240, centred. On 1000×480 the scale is 2 with 73 units
        // of side bars.
        final float ox = (field_22789 - VW * sc) / 2, oy = (field_22790 - VH * sc) / 2;
        g.method_51448().method_22903();
        g.method_51448().method_46416(ox, oy, 0);
        g.method_51448().method_22905(sc, sc, 1);

        // The stage is skipped while nearly invisible, and with it advance and stepFx. So events
        // don't start during the first part of the opening.
        if (sceneA > 0.02f) drawStage(g, now, tk, dt, sceneA, q);

        g.method_51448().method_22909();

        // screen-space vignettes + open/close transition
        final int vg = Math.max(18, field_22790 / 6);
        // Dark gradients along the top and bottom edges, at least 18 pixels or a sixth of the
        // screen height.
        g.method_25296(0, 0, field_22789, vg, 0x66000000, 0x00000000);
        g.method_25296(0, field_22790 - vg, field_22789, field_22790, 0x00000000, 0x66000000);
        // The transition is drawn only while q is below 0.999. It is flushed first and moved 400
        // forward in depth so it sits on top of everything drawn before.
        if (q < 0.999f) {
            g.method_51452();
            g.method_51448().method_22903();
            g.method_51448().method_46416(0, 0, 400);
            drawTransition(g, q, t, leaveAt != 0);
            g.method_51448().method_22909();
        }
    }

    // --- Weather tint + particles between the bars ---
    private void drawWeather(class_332 g, float tk, float a) {
        // a scales every alpha. Low-effects mode cuts the particle counts, for example 46 rain
        // streaks down to 16.
        if (weather.isEmpty()) return;
        // Effects fill the band between the top bar and the bottom field edge at y 217.
        final int top = BAR + 1, bot = 217;
        switch (weather) {
            case "raindance", "primordialsea" -> {
                g.method_25296(0, top, 427, bot, Ui.argb(2771594, (int)(46 * a)), Ui.argb(1714773, (int)(30 * a)));
                for (int i = 0; i < (lowFx ? 16 : 46); i++) {                        // rain streaks at varied speeds
                    // Five speed groups with phases offset by 0.173, so the streaks don't fall in
                    // step. Each phase wraps from the top again.
                    float sp = 0.8f + (i % 5) * 0.12f, ph = (tk * 0.11f * sp + i * 0.173f) % 1f;
                    int x = (int)((i * 97) % 440 - 6 + ph * 10), y = (int)(top + ph * (bot - top));
                    g.method_25294(x, y, x + 1, y + 6, Ui.argb(10274047, (int)(110 * a))); } }
            case "sunnyday", "desolateland" -> {
                g.method_25296(0, top, 427, bot, Ui.argb(16756800, (int)(34 * a)), Ui.argb(16738848, (int)(14 * a)));
                float pu = 0.6f + 0.4f * (float) Math.sin(tk * 0.1f);
                for (int k = 0; k < 7; k++) { g.method_25294(310 + k * 14, top, 316 + k * 14, bot, Ui.argb(16769162, (int)(6 * pu * a))); }   // sun rays
                ellipse(g, 391, top + 10, 18, 18, 16765286, (int)(60 * pu * a)); }
            case "sandstorm" -> {
                g.method_25296(0, top, 427, bot, Ui.argb(13148256, (int)(40 * a)), Ui.argb(10123840, (int)(28 * a)));
                for (int i = 0; i < (lowFx ? 14 : 40); i++) {                       // grains blown across
                    float sp = 0.7f + (i % 4) * 0.2f, ph = (tk * 0.16f * sp + i * 0.137f) % 1f;
                    // Grains cross from x -20 to 440, and rows are spread by i * 37 modulo the
                    // band height.
                    int x = (int)(ph * 460) - 20, y = top + (i * 37) % (bot - top);
                    g.method_25294(x, y, x + 8 + i % 5 * 3, y + 1, Ui.argb(15256720, (int)(120 * a))); } }
            case "hail", "snow", "snowscape" -> {
                g.method_25296(0, top, 427, bot, Ui.argb(12448767, (int)(26 * a)), Ui.argb(8368336, (int)(14 * a)));
                for (int i = 0; i < (lowFx ? 16 : 44); i++) {                        // drifting flakes
                    // Flakes fall slower than rain (0.045 vs 0.11 per tick) and sway 5 units
                    // sideways.
                    float sp = 0.7f + (i % 5) * 0.12f, ph = (tk * 0.045f * sp + i * 0.171f) % 1f;
                    int x = (int)((i * 89) % 430 + Math.sin(tk * 0.07f + i) * 5), y = (int)(top + ph * (bot - top));
                    g.method_25294(x, y, x + 2, y + 2, Ui.argb(16777215, (int)(170 * a))); } }
            case "deltastream" -> { g.method_25296(0, top, 427, bot, Ui.argb(10135807, (int)(22 * a)), Ui.argb(5925576, (int)(12 * a))); }
            default -> {}
        }
    }
    // --- Terrain: a glowing band along the ground ---
    private void drawTerrain(class_332 g, float tk, float a) {
        // Known terrain names get their own colour, and any other name gets the fallback colour.
        if (terrain.isEmpty()) return;
        int col = switch (terrain) { case "electric" -> 16767293; case "grassy" -> 7143322;
            case "misty" -> 16753632; case "psychic" -> 16739029; default -> 8949928; };
        float pu = 0.6f + 0.4f * (float) Math.sin(tk * 0.15f);
        g.method_25296(0, 116, 427, 140, Ui.argb(col, 0), Ui.argb(col, (int)(44 * pu * a)));
        g.method_25294(0, 140, 427, 141, Ui.argb(col, (int)(90 * pu * a)));
        // Ten motes drift right across the full width and wrap, spread over an 8-unit band near
        // the floor.
        for (int i = 0; i < 10; i++) { float f = (tk * 0.03f + i * 0.19f) % 1f;                          // drifting motes
            g.method_25294((int)(f * 427), 132 + (i * 7) % 8, (int)(f * 427) + 2, 134 + (i * 7) % 8, Ui.argb(col, (int)(130 * a))); }
    }

    /**
     * Advances the event queue and particles first, so an event that starts this frame is drawn
     * this frame. Then it draws the scene in back-to-front order inside a matrix push that the
     * shake offset moves.
     */
    private void drawStage(class_332 g, long now, float tk, float dt, float a, float q) {
        advance(now);
        stepFx(now, dt);
        // screen shake after heavy impacts
        float camX = 0, camY = 0;
        // k is 1 until the last 420 ms of the shake and then eases to 0. The vertical shake is
        // half as strong as the horizontal.
        if (now < shakeUntil) { float k = Math.min(1f, (shakeUntil - now) / 420f); k = k * k * (3 - 2 * k);
            camX += (float) Math.sin(now * 0.035) * shakeMag * k;
            camY += (float) Math.cos(now * 0.05) * shakeMag * 0.5f * k; }
        final float breathe = 1;
        g.method_51448().method_22903();
        g.method_51448().method_46416(427 / 2f + camX, 120 + camY, 0);
        g.method_51448().method_22905(breathe, breathe, 1);
        g.method_51448().method_46416(-427 / 2f, -120, 0);

        // Fallback accent colours for when the state has fewer than two sides.
        int accA = 6080767, accB = 16747100;
        class_2499 sides = st == null ? new class_2499() : st.method_10554("Sides", 10);
        if (sides.size() >= 2) { accA = Ui.hex(sides.method_10602(0).method_10558("Color"));
            accB = Ui.hex(sides.method_10602(1).method_10558("Color")); }
        // After the match: dimmed field + result card
        if (endedAt != 0) {
            // After the match the field is dimmed by 62%, weather runs at half strength, and
            // terrain, models and cards are no longer drawn.
            drawScene(g, tk, a, 0.62f);
            drawWeather(g, tk, a * 0.5f);
            // While leaving, the result card shrinks away over the first 200 ms instead of
            // following the full close.
            final float lv = leaveAt == 0 ? 1 : 1 - Ui.ease(Math.min(1f, (now - leaveAt) / 200f));
            // The bet result is drawn only while the screen is not leaving.
            if (lv > 0.04f) { drawEnd(g, now, sides, tk, lv); if (leaveAt == 0) bets.drawResult(g, field_22793, now, endedAt, fx); }
            drawBars(g, a, tk);
            fx.draw(g, dt); g.method_51448().method_22909(); return;
        }

        drawScene(g, tk, a, 0);
        drawWeather(g, tk, a);
        drawTerrain(g, tk, a);
        // Before any snapshot, only the connecting text and the bars appear.
        if (st == null) {
            String c = class_2561.method_43471("mirrortrainers.gui.spec_connecting").getString();
            ctr(g, c, 213, 108, -15064000, 1f);
            drawBars(g, a, tk); fx.draw(g, dt); g.method_51448().method_22909(); return;
        }

        for (int side = 0; side < 2; side++) {
            class_2487 sd = sides.size() > side ? sides.method_10602(side) : new class_2487();
            class_2499 act = sd.method_10554("Active", 10);
            // At most two actives per side are drawn, matching update.
            int n = Math.min(2, act.size());
            int col = Ui.hex(sd.method_10558("Color"));
            for (int j = 0; j < n; j++) {
                class_2487 m = act.method_10602(j);
                Slot s = slots[side][j];
                final int max = Math.max(1, m.method_10550("Max"));
                // The bar and text use lastHp when known, so a hit that hasn't landed yet doesn't
                // move the bar early.
                final int hp = (s.lastHp >= 0) ? s.lastHp : m.method_10550("Hp");
                final float tgt = Math.max(0, Math.min(1, hp / (float) max));
                // Exponential smoothing. At 0.016 s frames the bar covers about 10.6% of the
                // remaining gap per frame, and the ghost about 2.5%, so the ghost lags behind and
                // shows the recent damage.
                s.hp += (tgt - s.hp) * (1 - (float) Math.exp(-dt * 7f));   // smooth HP bar
                s.ghost += (tgt - s.ghost) * (1 - (float) Math.exp(-dt * 1.6f));
                final float cx = modelCx(side, j, n), cy = 98;

                // the model pops in once the ball has landed (~40% of the arrival)
                final float pop = Math.max(0, Math.min(1, (now - s.since) / 700f));
                // While the ball flies (pop below 0.4) the model is near zero size, then it grows
                // with an overshoot. At pop 0.7 the value is 0.2 + 0.8 * 1.0875 ≈ 1.07.
                final float popK = pop >= 1 ? 1 : (pop < 0.4f ? 0.01f : 0.2f + 0.8f * backOut((pop - 0.4f) / 0.6f));
                // out turns true once the ball lands. Before that, neither the model nor the cry
                // plays.
                final boolean out = now >= s.since && pop >= 0.4f;
                final float sizeK = n > 1 ? 0.8f : 1f;                        // doubles: a bit smaller each
                // Singles use a 118×72 model box, doubles 92×60 after truncation.
                final int bw = (int)(118 * (n > 1 ? 0.78f : 1f)), bh = (int)(72 * (n > 1 ? 0.84f : 1f));
                final boolean faint = hp <= 0;
                // A fainted model's alpha is at most 0.45, which stays under the 0.55 drawing
                // limit below.
                final float fa = a * (faint ? 0.45f : 1f);
                final float[] o = off(side, j, now);

                drawPlatform(g, cx, n, col, a);
                g.method_51448().method_22903();
                // Moves the origin to the model's foot plus the motion offset and scales around
                // that point, so shrinking or hopping keeps the model on its platform.
                g.method_51448().method_46416(cx + o[0], FLOOR + o[1], 0);
                g.method_51448().method_22905(popK * sizeK * o[2], popK * sizeK * o[2], 1);
                g.method_51448().method_46416(-cx, -FLOOR, 0);

                // species cry once the model is out
                if (s.cryAt != 0 && now >= s.cryAt && out) { s.cryAt = 0; cry(s, now, 1f); }

                final float breath = 1f;
                // Each side starts at its resting yaw, and the move reactions below add to it.
                float yaw = side == 0 ? ROT_A : ROT_B;
                // the attacker turns with its move, the target turns away on the hit
                if (cur != null && cur.gim.isEmpty()) {
                    // Same progress as in off: 0 during a charge, then 0 to 1 over the main phase.
                    final long el2 = now - cur.start - cur.pre;
                    final float pp2 = el2 < 0 ? 0 : clamp01(el2 / (float) Math.max(1, cur.dur));
                    // The attacker turns up to 22 degrees toward the action, in opposite
                    // directions per side. The target turns up to 10 degrees once p passes 0.3.
                    if (cur.side == side && cur.slot == Math.min(j, 1))
                        yaw += (side == 0 ? -1 : 1) * 22 * (float) Math.sin(Math.PI * clamp01(pp2 * 1.4f));
                    else if (tSide(cur) == side && cur.tslot == j && pp2 > 0.3f)
                        yaw += (float) Math.sin(Math.PI * clamp01((pp2 - 0.3f) / 0.5f)) * 10;
                }
                // Models are drawn only when out and when fa is above 0.55, so fainted models and
                // the dim early opening show only the platform, card and text.
                if (fa > 0.55f && out) {
                    g.method_51448().method_22903();
                    g.method_51448().method_46416(cx, FLOOR, 0);
                    g.method_51448().method_22905(1 / breath, breath, 1);
                    g.method_51448().method_46416(-cx, -FLOOR, 0);
                    PokeView.drawModel(g, m, (int) cx - bw / 2, FLOOR - bh + 4, bw, bh, tk,
                        true, false, yaw, 3f, Math.max(0, FLOOR - bh + 4 - BAR - 1));
                    g.method_51448().method_22909();
                    // flush and clear depth so the next model isn't occluded
                    g.method_51452();
                    // Without this depth clear the next model could be hidden behind this one's
                    // depth values. The flush before it keeps draw order intact.
                    RenderSystem.clear(256, class_310.field_1703);
                }
                g.method_51448().method_22909();

                // The ball is shown only for the first 40% of the arrival, then the model takes
                // over.
                if (now >= s.since && pop < 0.4f) drawBallNear(g, cx, side, pop / 0.4f, col, a, tk);

                if (faint) {
                    String f = class_2561.method_43471("mirrortrainers.gui.spec_fainted").getString();
                    g.method_25300(field_22793, f, (int)cx, 90, -38294);
                }

                // Cards are 150 wide in singles and 100 in doubles, centred under the model.
                final int cw = n > 1 ? 100 : 150, cardX = (int) cx - cw / 2;
                drawChips(g, side, j, cardX, cw, a);
                drawCard(g, m, s, cardX, cw, a);
                drawMoves(g, m, side, j, cardX, cw, n > 1, a, now);
                // A white flash over the card fades as the arrival completes.
                if (pop < 1f) g.method_25294(cardX, CARD_Y, cardX + cw, CARD_Y + 32, Ui.argb(16777215, (int)(70 * (1 - pop) * a)));
            }
            // The trainer plate is drawn after the side's slots.
            drawPlate(g, sd, side, col, a, tk, now);
        }
        // Effects are drawn after all models and cards, so bursts appear on top of them.
        drawFx(g, now, tk, dt);
        // floating HP / stat numbers
        for (int i = floaters.size() - 1; i >= 0; i--) {
            // Iterates backwards so removing an expired floater doesn't skip the next one.
            Float2 f = floaters.get(i);
            f.life -= dt * 0.9f; f.y -= dt * 24f;
            if (f.life <= 0) { floaters.remove(i); continue; }
            // Fully opaque until life drops below 0.625, then fading linearly. An HP floater lasts
            // about 1.1 s and a stat floater about 1.33 s.
            int al = (int)(Math.min(1, f.life * 1.6f) * 255);
            if (al > 8) {
                // Stat floaters draw an arrow to the left of the centred text. HP floaters centre
                // the text alone.
                if (f.arrow != 0) { int tw = tw(f.text, 1f);
                        int fx = Math.round(f.x) - tw / 2 + 4; int fy = Math.round(f.y) + 1;
                        arrow(g, fx - 9, fy, f.arrow > 0, f.col, al); tx(g, f.text, fx, Math.round(f.y), Ui.argb(f.col, al), true, 1f); }
                else tx(g, f.text, Math.round(f.x) - tw(f.text, 1f) / 2, Math.round(f.y), Ui.argb(f.col, al), true, 1f);
            }
        }

        // The full-field type reaction is skipped in low-effects mode.
        if (!lowFx) drawWorld(g, now, tk);

        // Log, banner, bars and call-out come last, in that order, so the call-out bubble sits on
        // top of the bars.
        drawLog(g, now, a);
        drawMsg(g, now, a);
        drawBars(g, a, tk);
        drawCall(g, now);

        fx.draw(g, dt);

        g.method_51448().method_22909();
    }

    /**
     * Overshooting ease: 0 at x 0, 1 at x 1, above 1 in between. At x 0.5 it is 1 - 2.7 * 0.125 +
     * 1.7 * 0.25 = 1.0875.
     */
    private static float backOut(float x) { final float c1 = 1.7f, c3 = c1 + 1; float p = x - 1; return 1 + c3 * p * p * p + c1 * p * p; }

    /** Shrink-to-fit text (max 0.8 scale), typed in up to `shown` characters. */
    private void fit(class_332 g, String str, int cx, int cy, int maxW, int col, int shown, boolean shadow) {
        // The width is clamped to 1, so an empty string doesn't divide by zero.
        final int fw = Math.max(1, field_22793.method_1727(str));
        // Scale is 0.8 at most, and smaller when the text is wider. 200-wide text in 110 units
        // gets 0.55.
        final float k = Math.min(0.80f, maxW / (float) fw);
        // Typing shows the first shown characters. 999 or more shows the whole string.
        final String part = shown >= str.length() ? str : str.substring(0, Math.max(0, shown));
        g.method_51448().method_22903();
        // Smaller text is shifted down by (1 - k) * 3.5 to stay roughly centred: 1.575 units at
        // scale 0.55.
        g.method_51448().method_46416(cx, cy + (1 - k) * 3.5f, 0);
        g.method_51448().method_22905(k, k, 1);
        g.method_51439(field_22793, class_2561.method_43470(part), 0, 0, col, shadow);
        g.method_51448().method_22909();
    }

    /** Move category glyph: physical / special / status. */
    private static void catGlyph(class_332 g, int cx, int y, int cat, int al) {
        // Category 0 and 1 each get their own glyph, and anything else gets two bars.
        if (cat == 0) {
            int c = Ui.argb(16747069, al);
            g.method_25294(cx+3,y,cx+5,y+8, c); g.method_25294(cx,y+3,cx+8,y+5, c); g.method_25294(cx+1,y+1,cx+7,y+7, Ui.argb(16756848, al/2)); }
        else if (cat == 1) {
            g.method_25294(cx+2,y,cx+6,y+8, Ui.argb(6072575, al)); g.method_25294(cx,y+2,cx+8,y+6, Ui.argb(6072575, al)); g.method_25294(cx+3,y+2,cx+5,y+4, Ui.argb(16777215, al)); }
        else { int c = Ui.argb(11055816, al); g.method_25294(cx,y+1,cx+8,y+3, c); g.method_25294(cx,y+5,cx+8,y+7, c); }
    }

    /** Scaled text helpers */
    private int tw(String str, float k) { return (int) Math.ceil(field_22793.method_1727(str) * k); }
    /**
     * The text is drawn at the origin of a moved and scaled matrix, so cx and y are in unscaled
     * units while the text itself is scaled by k.
     */
    private void tx(class_332 g, String str, int cx, int y, int col, boolean shadow, float k) {
        g.method_51448().method_22903(); g.method_51448().method_46416(cx, y, 0); g.method_51448().method_22905(k, k, 1);
        g.method_51439(field_22793, class_2561.method_43470(str), 0, 0, col, shadow); g.method_51448().method_22909(); }
    /**
     * Draws bold text coloured through its style. The -1 passed as the draw colour leaves the
     * style colour in charge.
     */
    private void txBold(class_332 g, String str, int cx, int y, int col, float k) {
        g.method_51448().method_22903(); g.method_51448().method_46416(cx, y, 0); g.method_51448().method_22905(k, k, 1);
        g.method_51439(field_22793, class_2561.method_43470(str)
            .method_27694(st2 -> st2.method_10982(true).method_36139(col)), 0, 0, -1, true);
        g.method_51448().method_22909(); }
    /**
     * Centres using tw at the same scale, so the centring holds for any k.
     */
    private void ctr(class_332 g, String str, int cx, int y, int col, float k) { tx(g, str, cx - tw(str, k) / 2, y, col, true, k); }
    /**
     * The width limit is divided by the scale before trimming. A 100-unit limit at 0.85 allows
     * about 117 units of unscaled text.
     */
    private String trim(String str, int maxW, float k) { return field_22793.method_27523(str, Math.max(1, (int)(maxW / k))); }

    private static void arrow(class_332 g, int cx, int y, boolean up, int col, int al) {   // ▲ / ▼
        // A 5-unit triangle of three rows, pointing up or down.
        int c = Ui.argb(col, al);
        if (up) { g.method_25294(cx+2,y,cx+3,y+1, c); g.method_25294(cx+1,y+1,cx+4,y+2, c); g.method_25294(cx,y+2,cx+5,y+3, c); }
        else    { g.method_25294(cx,y,cx+5,y+1, c); g.method_25294(cx+1,y+1,cx+4,y+2, c); g.method_25294(cx+2,y+2,cx+3,y+3, c); }
    }

    /** Sky, drifting clouds, hills, grass and the dark band under the field; `pct` dims it. */
    private void drawScene(class_332 g, float tk, float a, float pct) {
        // The sky runs from the top bar to the horizon at 100, the grass from 100 to 141, and the
        // dark band from 141 to 218. pct above 0 dims all of it.
        final int x1 = 427;
        final int al = (int)(255 * a);
        final int horizon = 100;
        int skyTop = 6269160, skyGlow = 13495295;
        g.method_25296(0, BAR, x1, horizon, Ui.argb(skyTop, al), Ui.argb(skyGlow, al));

        // clouds drifting across, wrapping at the edges
        for (int i = 0; i < 3; i++) {
            // Each cloud moves at its own speed and wraps over 517 units, so its x runs from -45
            // to 471 and it enters and leaves fully off the edge.
            final float sp = 0.06f + i * 0.02f, ph = tk * sp + i * 160f;
            final int cxp = Math.round(ph % (x1 + 90) - 45), y = BAR + 22 + i * 13 + (i % 2) * 5;
            // a simple pixel cloud: 3 blocks
            final int ca = (int)(150 * a);
            g.method_25294(cxp - 18, y, cxp + 18, y + 6, Ui.argb(16777215, ca));
            g.method_25294(cxp - 12, y - 4, cxp + 8, y, Ui.argb(16777215, ca));
            g.method_25294(cxp - 4, y - 7, cxp + 14, y - 4, Ui.argb(16777215, ca));
        }

        // two layers of hills
        for (int x = 0; x < x1; x += 6) {
            // Two sums of sines in 6-unit columns give the far and near hill rows without any
            // random data.
            final int h1 = 12 + (int)(Math.sin(x * 0.035) * 5 + Math.sin(x * 0.013 + 1.2) * 6);
            g.method_25294(x, horizon - h1, x + 6, horizon, Ui.argb(8372102, al));
            final int h2 = 6 + (int)(Math.sin(x * 0.05 + 2) * 3 + Math.sin(x * 0.021) * 4);
            g.method_25294(x, horizon - h2, x + 6, horizon, Ui.argb(5151322, al));
        }

        // ground the platforms sit on
        final int floor = horizon + 41;
        g.method_25296(0, horizon, x1, floor, Ui.argb(7325801, al), Ui.argb(4168267, al));
        g.method_25294(0, horizon, x1, horizon + 1, Ui.argb(3045950, al));
        // Five faint light stripes, 8 units apart, across the grass.
        for (int i = 0; i < 5; i++) g.method_25294(0, horizon + 4 + i * 8, x1, horizon + 8 + i * 8, Ui.argb(16777215, (int)(14 * a)));   // grass stripes

        g.method_25294(0, floor, x1, 218, Ui.argb(725282, al));
        g.method_25294(0, floor, x1, floor + 1, Ui.argb(3820152, al));

        // The dim covers everything between the bars. The ended view passes 0.62.
        if (pct > 0) g.method_25294(0, BAR, x1, 218, Ui.argb(0, (int)(255 * pct * a)));
    }

    /** Platform under one model, tinted in the side's colour. */
    private void drawPlatform(class_332 g, float cx, int n, int col, float a) {
        // Doubles use smaller platforms, 36×6 instead of 50×8.
        final int rx = n > 1 ? 36 : 50, ry = n > 1 ? 6 : 8;
        ellipse(g, cx, FLOOR + 1, rx + 3, ry + 1, 2449455, (int)(200 * a));   // shadow
        ellipse(g, cx, FLOOR - 1, rx, ry, 9427828, (int)(255 * a));        // top
        ellipse(g, cx, FLOOR - 1, rx - 9, ry - 2, col, (int)(80 * a));     // side colour
    }

    /** The ball thrown in from the side; the last 20% is the opening flash. */
    private void drawBallNear(class_332 g, float cx, int side, float p, int col, float a, float tk) {
        // The ball starts 70 units outside the model on its own side at y 52 and lands at the
        // model's foot at y 116.
        final float sx = cx + (side == 0 ? -70 : 70), sy = 52, ex = cx, ey = 116;
        // The flight takes the first 80% of p and peaks 26 units above the straight path. The
        // flash takes the last 20%.
        final float u = Math.min(1f, p / 0.8f);
        final int bx = Math.round(sx + (ex - sx) * u), by = Math.round(sy + (ey - sy) * u - (float) Math.sin(Math.PI * u) * 26);
        if (p < 0.8f) {                                                          // ball in flight
            final int al = (int)(255 * a);
            // A radius-5 outline drawn row by row, with a radius-4 fill inside it in top, middle
            // and bottom colours.
            for (int r2 = -5; r2 <= 5; r2++) { int hw = (int) Math.round(Math.sqrt(30 - r2 * r2)); g.method_25294(bx - hw - 1, by + r2, bx + hw + 2, by + r2 + 1, Ui.argb(1052688, al)); }   // outline
            for (int r2 = -4; r2 <= 4; r2++) { int hw = (int) Math.round(Math.sqrt(21 - r2 * r2)); int c = r2 < 0 ? 14826299 : (r2 == 0 ? 2105376 : 15921906); g.method_25294(bx - hw, by + r2, bx + hw + 1, by + r2 + 1, Ui.argb(c, al)); }
            g.method_25294(bx - 1, by - 1, bx + 2, by + 2, Ui.argb(2105376, al));            // button
            g.method_25294(bx, by, bx + 1, by + 1, Ui.argb(16777215, al));
        } else {                                                                  // opening flash
            final float o = (p - 0.8f) / 0.2f;
            final int al = (int)(200 * (1 - o) * a);
            final int hw = 6 + (int)(o * 26);
            g.method_25294(Math.round(cx) - hw, 78, Math.round(cx) + hw, 126, Ui.argb(16777215, al));
            ellipse(g, cx, FLOOR - 1, 20 + o * 40, 4 + o * 6, 16777215, (int)(150 * (1 - o) * a));               // expanding ring
            // Half the flash frames add one particle near the floor in the side colour.
            if (Math.random() < 0.5) fx.emit(cx + (float)(Math.random() - 0.5) * 16, 116, (float)(Math.random() - 0.5) * 50, -30 - (float)Math.random() * 30, 0.8f, 1.4f, 20, col, 1);
        }
    }

    /** Stat-stage chips above the card; those that don't fit are counted as "+n". */
    private void drawChips(class_332 g, int side, int slot, int x, int w, float a) {
        // Chips are hidden while the scene alpha is below 0.4.
        if (a < 0.4f) return;
        int cx = x, y = 136;
        int hidden = 0;
        final int[] stg = stages[side][slot];
        // Stages at 0 get no chip. A chip that doesn't fit is counted as hidden, and later
        // narrower chips may still fit after it.
        for (int i = 0; i < 7; i++) {
            if (stg[i] == 0) continue;
            final boolean up = stg[i] > 0; final String lb = STAT_LB[i], nm = (up ? "+" : "-") + Math.abs(stg[i]);
            // Width is 8 for the arrow, plus the label, a 2-unit gap, the value, and 3 of padding,
            // all at 0.7 scale.
            int cw = 8 + tw(lb, 0.7f) + 2 + tw(nm, 0.7f) + 3;                        // arrow + "DEF +2"
            if (cx + cw > x + w) { hidden++; continue; }
            final int col = up ? 3059019 : 12597547;
            g.method_25294(cx - 1, y - 1, cx + cw + 1, y + 10, Ui.argb(0, (int)(200 * a)));
            g.method_25294(cx, y, cx + cw, y + 9, Ui.argb(col, (int)(240 * a)));
            g.method_25294(cx, y, cx + cw, y + 1, 0x40FFFFFF);
            arrow(g, cx + 2, y + 3, up, 16777215, 255);
            tx(g, lb, cx + 8, y + 2, -1, true, 0.7f);
            tx(g, nm, cx + 10 + tw(lb, 0.7f), y + 2, -1, true, 0.7f);
            cx += cw + 2;
        }
        // A "+n" marker shows how many chips didn't fit, placed after the last chip drawn.
        if (hidden > 0) tx(g, "+" + hidden, cx + 1, y + 2, -3616020, true, 0.7f);
    }

    /** Card with name, level, HP bar, HP numbers and status tag. */
    private void drawCard(class_332 g, class_2487 m, Slot s, int x, int w, float a) {
        // Card height is fixed at 32 on the row at CARD_Y. Text appears only once alpha passes
        // 0.3.
        final int y = CARD_Y, h = 32;
        g.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, Ui.argb(12109032, (int)(170 * a)));
        g.method_25294(x, y, x + w, y + h, Ui.argb(725024, (int)(240 * a)));
        g.method_25296(x, y, x + w, y + 11, Ui.argb(16777215, (int)(16 * a)), 0);
        final String lv = "Lv" + m.method_10550("Level"), nm = m.method_10558("Name");
        // The name is trimmed so it leaves room for the level on the right.
        final int lvw = tw(lv, 0.75f);
        if (a > 0.3f) {
            tx(g, trim(nm, w - lvw - 12, 0.85f), x + 4, y + 3, -1, true, 0.85f);
            tx(g, lv, x + w - lvw - 4, y + 4, -5589292, false, 0.75f); }

        // The bar starts 18 units in so the "HP" label fits before it.
        final int bx = x + 18, bw = w - 22, by = y + 14;
        if (a > 0.3f) tx(g, "HP", x + 4, by + 1, -14246, true, 0.7f);
        g.method_25294(bx - 1, by - 1, bx + bw + 1, by + 8, Ui.argb(3818072, (int)(255 * a)));
        g.method_25294(bx, by, bx + bw, by + 7, Ui.argb(0, (int)(230 * a)));
        // The part of the bar between hp and ghost is the recent loss still draining away.
        final int gw = Math.round(bw * s.ghost), hw = Math.round(bw * s.hp);
        if (gw > hw) g.method_25294(bx, by, bx + gw, by + 7, Ui.argb(16777215, (int)(150 * a)));   // recent damage
        final int hc = hpColor(s.hp);
        g.method_25294(bx, by, bx + hw, by + 7, Ui.argb(hc, (int)(255 * a)));
        g.method_25294(bx, by, bx + hw, by + 2, Ui.argb(16777215, (int)(60 * a)));
        // At less than 20% HP (but above 0) the card edges pulse, from the system clock since no
        // time is passed in.
        if (s.hp < 0.2f && s.hp > 0) { float p = 0.5f + 0.5f * (float) Math.sin(System.currentTimeMillis() * 0.012);
            g.method_25294(x, y, x + w, y + 1, Ui.argb(16724016, (int)(200 * p * a)));    // low-HP pulse on the frame
            g.method_25294(x, y + h - 1, x + w, y + h, Ui.argb(16724016, (int)(200 * p * a))); }

        final int max = Math.max(1, m.method_10550("Max"));
        // Same value as the bar, so the numbers wait for the impact too.
        final int hp = (s.lastHp >= 0) ? s.lastHp : m.method_10550("Hp");
        if (a > 0.3f) tx(g, hp + " / " + max, x + 4, y + 24, -3616020, false, 0.75f);
        // Status comes straight from the snapshot, so the badge updates at once even while events
        // play.
        final String stat = statusLabel(m.method_10558("Status"));
        if (!stat.isEmpty() && a > 0.3f) {
            final int sw = tw(stat, 0.7f) + 6, sx = x + w - sw - 4;
            g.method_25294(sx, y + 22, sx + sw, y + 30, Ui.argb(statusColor(m.method_10558("Status")), (int)(230 * a)));
            tx(g, stat, sx + 3, y + 24, -15724528, false, 0.7f);
        }
    }

    private void drawMoves(class_332 g, class_2487 m, int side, int slot, int x, int w, boolean dbl, float a, long now) {
        class_2499 mv = m.method_10554("Moves", 10);
        if (mv.isEmpty() || a < 0.4f) return;
        // Two columns with a 2-unit gap. A 150-wide card gets 74-unit cells.
        final int cw = (w - 2) / 2;
        // At most four moves in a 2×2 grid with 16-unit rows.
        for (int i = 0; i < Math.min(4, mv.size()); i++) {
            class_2487 mo = mv.method_10602(i);
            // Even indices go left and odd right, and indices 2 and 3 form the second row.
            int cx = x + (i % 2) * (cw + 2), cy = MOVE_Y + (i / 2) * 16;
            final String id = mo.method_10558("Id"), type = mo.method_10558("Type");
            final int tcol = GymTypeColor.of(type);
            // The flash holds from flashAt for 1700 ms, and uk fades from 1 to 0 over that time. A
            // flashAt in the future (during a charge) doesn't count yet.
            boolean used = id.equals(flashId[side][slot]) && now - flashAt[side][slot] >= 0 && now - flashAt[side][slot] < 1700;
            float uk = used ? 1f - (now - flashAt[side][slot]) / 1700f : 0;
            // the picked move glows
            boolean picked = !used && !id.isEmpty() && id.equals(chosen[side][slot]);
            // The pick glow pulses from the system time. Used and picked never apply together,
            // since picked requires not used.
            float pul = picked ? 0.5f + 0.5f * (float) Math.sin(now * 0.012) : 0;
            g.method_25294(cx - 1, cy - 1, cx + cw + 1, cy + 15, picked
                ? Ui.argb(16765286, (int)((170 + 85 * pul) * a))
                : Ui.argb(used ? 16777215 : 3818072, (int)((used ? 120 + 110 * uk : 150) * a)));
            g.method_25294(cx, cy, cx + cw, cy + 14, Ui.argb(725024, (int)(235 * a)));
            if (used) g.method_25294(cx, cy, cx + cw, cy + 14, Ui.argb(tcol, (int)(90 * uk * a)));   // used flash
            if (picked) g.method_25294(cx, cy, cx + cw, cy + 14, Ui.argb(16765286, (int)((40 + 40 * pul) * a)));   // pick tint
            g.method_25294(cx, cy, cx + 3, cy + 14, Ui.argb(tcol, (int)(255 * a)));     // type colour rail
            // type icon only in singles (no room in doubles)
            int nx = cx + 6;
            // Singles show a type icon and category glyph. Doubles drop both and give the name the
            // whole cell.
            if (!dbl) { Ui.typeIcon(g, type, cx + 5, cy + 1, 12); nx = cx + 20; }
            final int right = dbl ? cx + cw - 3 : cx + cw - 12;
            // 999 as shown characters draws the full name with no typing effect.
            fit(g, moveName(id, ""), nx, cy + 3, right - nx, picked ? -5720 : -1, 999, false);
            if (!dbl) catGlyph(g, cx + cw - 10, cy + 3, mo.method_10550("Cat"), (int)(230 * a));
        }
    }

    /** Trainer plate: name, rank · Elo and the team dots. */
    private void drawPlate(class_332 g, class_2487 sd, int side, int col, float a, float tk, long now) {
        // Side 0's plate is at x 8 and side 1's at x 279, each 140×32, just under the top bar.
        final int w = 140, h = 32, y = 25, x = side == 0 ? 8 : (419 - w);
        g.method_25294(x-1, y-1, x+w+1, y+h+1, Ui.argb(col, (int)(110 * a)));
        g.method_25294(x, y, x+w, y+h, Ui.argb(659228, (int)(238 * a)));
        // The accent strip sits on the outer edge: left for side 0, right for side 1.
        g.method_25294(side == 0 ? x : x+w-3, y, side == 0 ? x+3 : x+w, y+h, Ui.argb(col, (int)(255 * a)));
        g.method_25296(x, y, x+w, y+13, Ui.argb(col, (int)(50 * a)), 0);
        int tx = x + 8;
        if (a > 0.3f) {
            txBold(g, trim(sd.method_10558("Name"), w - 16, 0.85f), tx, y + 4, col, 0.85f);
            tx(g, trim(sd.method_10558("Rank") + " \u00b7 " + sd.method_10550("Elo"), w - 16, 0.75f), tx, y + 15, -5589292, false, 0.75f);
        }
        // team dots: green = alive
        final int alive = sd.method_10550("Alive"), total = Math.max(0, sd.method_10550("Total"));
        // At most six dots. Dots below the "Alive" count use the alive colour.
        for (int i = 0; i < total && i < 6; i++) {
            int dx = x + 12 + i * 8, c = i < alive ? 7143322 : 3818072;
            g.method_25294(dx-2, y+24, dx+3, y+29, Ui.argb(0, (int)(180 * a)));
            g.method_25294(dx-1, y+25, dx+2, y+28, Ui.argb(c, (int)(255 * a)));
        }
    }

    // Battle log: the last 24 lines with their colours.
    private final ArrayList<String> logTxt = new ArrayList<>();
    /**
     * Kept in step with logTxt. Both lists grow and shrink together in logAdd.
     */
    private final ArrayList<Integer> logCol = new ArrayList<>();
    /**
     * Null or empty lines are ignored. Past 24 lines, the oldest is dropped from both lists.
     */
    private void logAdd(String s, int col) { if (s == null || s.isEmpty()) return; logTxt.add(s); logCol.add(col); if (logTxt.size() > 24) { logTxt.remove(0); logCol.remove(0); } }

    /**
     * True when any active Pokémon in the snapshot lists moves. drawLog uses it to choose between
     * the one-line and three-line layouts.
     */
    private boolean anyMoves() {        // any active Pokémon shows a move list
        if (st == null) return false;
        for (var s : st.method_10554("Sides", 10)) for (var m : ((class_2487) s).method_10554("Active", 10))
            if (!((class_2487) m).method_10554("Moves", 10).isEmpty()) return true;
        return false;
    }
    /**
     * Falls back to 1 when the count is unknown, so a faint with missing data still counts as
     * leaving Pokémon alive and gets its call-out.
     */
    private int sideAlive(int side) {
        if (st == null) return 1;
        class_2499 sd = st.method_10554("Sides", 10);
        return side < sd.size() ? sd.method_10602(side).method_10550("Alive") : 1;
    }
    private void drawLog(class_332 g, long now, float a) {
        // Hidden when empty or while the scene alpha is below 0.4.
        if (logTxt.isEmpty() || a < 0.4f) return;
        final int n = logTxt.size();
        // With move lists showing, only the last line fits at the bottom.
        if (anyMoves()) {
            // Only the newest line, centred at y 226 below the move lists and scaled to fit 230
            // units.
            final String last = logTxt.get(n - 1);
            final int lw = Math.min(230, field_22793.method_1727(last) + 4), cx2 = 213;
            // Scale is at most 0.8 and shrinks for wide lines: a 300-unit line gets 230/300 ≈
            // 0.77.
            final float k = Math.min(0.80f, 230 / (float) Math.max(1, field_22793.method_1727(last)));
            g.method_51448().method_22903();
            g.method_51448().method_46416(cx2 - field_22793.method_1727(last) * k / 2f, 226, 0);
            g.method_51448().method_22905(k, k, 1);
            g.method_51439(field_22793, class_2561.method_43470(last), 0, 0, 0xFF000000 | logCol.get(n - 1), false);
            g.method_51448().method_22909();
            return;
        }
        // Without move lists, a 407×32 panel shows the newest three lines.
        final int x0 = 10, y0 = 184, w = 407, h = 32;
        g.method_25294(x0, y0, x0 + w, y0 + h, Ui.argb(659488, (int)(150 * a)));
        g.method_25294(x0, y0, x0 + 2, y0 + h, Ui.argb(CYAN, (int)(140 * a)));   // accent rail
        // The newest line sits at the bottom (y0 + 23), and older lines above it fade to 170 and
        // 100 alpha.
        for (int i = 0; i < 3; i++) {
            final int idx = n - 1 - i; if (idx < 0) break;
            final int al = i == 0 ? 255 : (i == 1 ? 170 : 100);
            final String line = logTxt.get(idx);
            final float k = Math.min(0.80f, (w - 14f) / Math.max(1, field_22793.method_1727(line)));
            g.method_51448().method_22903();
            g.method_51448().method_46416(x0 + 7, y0 + 3 + (2 - i) * 10, 0);
            g.method_51448().method_22905(k, k, 1);
            g.method_51439(field_22793, class_2561.method_43470(line), 0, 0, Ui.argb(logCol.get(idx), al), i == 0);
            g.method_51448().method_22909();
        }
    }

    // --- Trainer call-out: the trainer's head + a speech bubble with a quote ---
    private long callAt = -99999, lastCallAt = -99999; private int callSide;
    /**
     * callAt and lastCallAt start far in the past, so the first call passes the cooldown and no
     * bubble shows at start.
     */
    private int lastQuote = -1; private String callText = ""; private int callCol; private class_8685 callSkin;

    /**
     * Shows a trainer call-out for one side, with a head picture and a quote. It is limited by the
     * match state, a cooldown shared by all kinds, and a chance check.
     */
    private void call(int side, String kind, long now) {
        // No call-outs once the match has ended.
        if (endedAt != 0) return;
        // After any call, a faint call needs 2.8 s and every other kind 6.5 s.
        if (now - lastCallAt < (kind.equals("faint") ? 2800 : 6500)) return;  // cooldown, shorter for faints
        // Faints always pass. Super-effective calls pass 70% of the time and the rest 50%.
        if (!kind.equals("faint") && Math.random() > (kind.equals("super") ? 0.7 : 0.5)) return;
        // Without state or a matching side, an empty compound gives an empty name.
        final class_2499 sl = st == null ? new class_2499() : st.method_10554("Sides", 10);
        final class_2487 sd = side < sl.size() ? sl.method_10602(side) : new class_2487();
        final String name = sd.method_10558("Name");
        // head = the trainer's skin from the player list, else a default skin from the name
        callSkin = null;
        // The head uses the skin of a listed player whose name matches, ignoring case. Otherwise
        // it uses a default skin from a UUID built from the name bytes, so the same name gets the
        // same head. Any failure leaves callSkin null and the frame empty.
        try {
            class_634 nh = class_310.method_1551().method_1562();
            if (nh != null) for (class_640 pi : nh.method_2880())
                if (pi.method_2966().getName().equalsIgnoreCase(name)) { callSkin = pi.method_52810(); break; }
            if (callSkin == null) callSkin = class_1068.method_4648(UUID.nameUUIDFromBytes(name.getBytes()));
        } catch (Throwable ignored) {}
        // The cooldown and the display clock start together.
        callSide = side; callAt = now; lastCallAt = now;
        // one of 8 quotes per kind, usually not the same as last time
        int pick; do { pick = (int)(Math.random() * 8); } while (pick == lastQuote && Math.random() < 0.9);
        // The loop redraws when the pick equals the last quote, with 90% chance per try, so
        // repeats are rare but possible.
        lastQuote = pick;
        // The key joins the kind and an index 0..7, such as "spec_q_crit3".
        callText = tr("spec_q_" + kind + pick);
        // Super, crit and miss get their own colour, and faint and any other kind share the last
        // one.
        callCol = switch (kind) { case "super" -> 16742986; case "crit" -> 16765286; case "miss" -> 10135234; default -> 9413575; };
        // The burst sits near each side's head position at the top bar.
        int hx = side == 0 ? 60 : 367;
        fx.burst(hx, 11, callCol, 10, 40);
        snd(kind.equals("super") ? MirrorTrainers.R_CARD : MirrorTrainers.R_WHOOSH, kind.equals("super") ? 1.1f : 0.7f, 0.5f);
    }
    /**
     * The call-out lives 2600 ms. The bubble pops open over 260 ms with an overshoot and fades out
     * from 2250 to 2600 ms.
     */
    private void drawCall(class_332 g, long now) {
        // Negative age, with callAt still in its far-past start, or ages past 2600 draw nothing.
        final long age = now - callAt; if (age < 0 || age > 2600) return;
        final float in = backOut(Math.min(1, age / 260f));
        final float out = age > 2250 ? 1f - (age - 2250) / 350f : 1f;
        final int al = (int)(255 * Math.max(0, Math.min(1, out)));
        if (al < 4) return;
        final boolean left = callSide == 0;
        // The head is 14 units square at y 4, and the bubble is 14 high at the same y and at most
        // 104 wide.
        final int hs = 14, hy = 4, maxBw = 104, pad = 6, bh = 14, by = hy;
        // small wobble while the head lands
        final int hx = (left ? 56 : 357) + Math.round(age < 380 ? (float) Math.sin(age * 0.09) * 1.2f * (1f - age / 380f) : 0f);
        // The head lands with a small wobble that fades out over 380 ms.
        g.method_25294(hx - 1, hy - 1, hx + hs + 1, hy + hs + 1, Ui.argb(callCol, al));   // head frame
        g.method_25294(hx, hy, hx + hs, hy + hs, Ui.argb(658968, al));
        try { if (callSkin != null) class_7532.method_52722(g, callSkin, hx, hy, hs); } catch (Throwable ignored) {}
        // shrink long quotes to fit, cut them with an ellipsis below 0.62 scale
        String text0 = callText;
        // Measures the bold text, since bold glyphs take more width than plain ones.
        class_2561 bold = class_2561.method_43470(text0).method_27694(s2 -> s2.method_10982(true));
        int tw0 = Math.max(1, field_22793.method_27525(bold));
        // Quote scale is at most 0.85 and set to fit 92 units.
        float ts = Math.min(0.85f, 92f / tw0);
        // Below 0.62 the scale stays at 0.62 and the quote is cut. At 200 units for 40 characters,
        // keep = 40 * (92 / 0.62) / 200 - 1 = 28 characters plus an ellipsis, at least 4.
        if (ts < 0.62f) { ts = 0.62f; int keep = Math.max(4, (int)(text0.length() * (92f / ts) / tw0) - 1); text0 = text0.substring(0, Math.min(text0.length(), keep)).trim() + "\u2026"; bold = class_2561.method_43470(text0).method_27694(s2 -> s2.method_10982(true)); tw0 = Math.max(1, field_22793.method_27525(bold)); }
        final String text = text0;
        // The bubble is the scaled text plus 6 units of padding per side, capped at 104.
        final int full = Math.min(maxBw, Math.round(tw0 * ts) + pad * 2);
        // The bubble widens with the pop-in, capped at its full width, and stays at least 6 wide.
        final int bw = Math.max(6, Math.round(full * Math.min(1f, in)));   // bubble pops open
        // Left-side bubbles grow right from the head, and right-side ones grow left.
        final int bx = left ? hx + hs + pad + 1 : hx - pad - 1 - bw;
        g.method_25294(bx - 1, hy - 1, bx + bw + 1, hy + bh + 1, Ui.argb(callCol, al));
        g.method_25294(bx, hy, bx + bw, hy + bh, Ui.argb(16054015, al));
        // A three-row tail at y 11 points toward the head on the matching side.
        for (int r = 0; r < 3; r++) {                                       // bubble tail towards the head
            if (left) g.method_25294(bx - 1 - r, 11 - r, bx, 11 + r + 1, Ui.argb(16054015, al));
            else g.method_25294(bx + bw, 11 - r, bx + bw + 1 + r, 11 + r + 1, Ui.argb(16054015, al)); }
        // Text waits until the pop-in reaches 90%, so it doesn't overflow a half-open bubble.
        if (in < 0.9f) return;                  // text only once the bubble is open
        // typed in character by character
        final int shown = Math.min(text.length(), (int) Math.max(0, (age - 140) / 26));
        // Typing starts at 140 ms with one character per 26 ms, so a 20-character quote is
        // complete at 660 ms.
        if (shown <= 0) return;
        final class_2561 part = class_2561.method_43470(text.substring(0, shown)).method_27694(s2 -> s2.method_10982(true));
        g.method_51448().method_22903();
        g.method_51448().method_46416(bx + pad, hy + (bh - 8 * ts) / 2f + 0.5f, 0);
        g.method_51448().method_22905(ts, ts, 1);
        if (al >= 4) g.method_51439(field_22793, part, 0, 0, Ui.argb(1053736, al), false);
        g.method_51448().method_22909();
    }

    // --- Full-field reaction to the last move's type, for 900ms after the impact ---
    private long worldAt = -99999; private String worldType = ""; private float worldPow = 1;
    /**
     * Shows a full-field effect for the type for 900 ms after the last impact. env rises and falls
     * as a sine, peaking at 450 ms, and is scaled by worldPow.
     */
    private void drawWorld(class_332 g, long now, float tk) {
        long age = now - worldAt; if (age < 0 || age > 900 || worldType.isEmpty()) return;
        float q = age / 900f, env = (float)Math.sin(Math.PI * q) * worldPow;   // rise and fade
        // The effect area is the band between the top and bottom bars.
        final int W = 427, H = 240, y0 = BAR, y1 = H - BAR;
        switch (worldType) {
            case "fire" -> {       // heat wash from below + flames along the bottom
                g.method_25296(0, y0, W, y1, Ui.argb(16734740, 0), Ui.argb(16734740, (int)(80 * env)));
                for (int k = 0; k < 14; k++) { float fx0 = k * 31f + (float)Math.sin(tk*0.5+k)*4;
                    g.method_25294((int)fx0, y1 - (int)(10 + 22*env*((k*7)%5)/4f), (int)fx0 + 6, y1, Ui.argb(k%2==0 ? 16747034 : 16762938, (int)(150*env))); } }
            case "water" -> {      // blue wash + rain streaks
                g.method_25294(0, y0, W, y1, Ui.argb(2783952, (int)(50 * env)));
                for (int k = 0; k < 26; k++) { int rx = (k*17 + (int)(age/4)) % W, ry = y0 + (int)((age*0.5f + k*23) % (y1-y0));
                    g.method_25294(rx, ry, rx + 1, ry + 7, Ui.argb(12576511, (int)(150*env))); } }
            case "electric" -> {   // flicker
                // Electric flashes on and off every 70 ms until 520 ms, then only the dark tint
                // fades.
                boolean flick = (age/70) % 2 == 0 && age < 520; g.method_25294(0, y0, W, y1, flick ? Ui.argb(16777184, (int)(110*worldPow)) : Ui.argb(1054760, (int)(70*env))); }
            case "ice" -> {        // frost at the edges
                int a2 = (int)(110 * env); g.method_25296(0, y0, W, y0 + 34, Ui.argb(14678271, a2), 14678271);
                g.method_25296(0, y1 - 34, W, y1, 14678271, Ui.argb(14678271, a2));
                g.method_25294(0, y0, 22, y1, Ui.argb(14678271, a2 / 2)); g.method_25294(W - 22, y0, W, y1, Ui.argb(14678271, a2 / 2)); }
            case "psychic", "fairy" -> {   // expanding rings
                int c = worldType.equals("psychic") ? 12607743 : 16751320;
                // Four rings spread from the centre, each farther and fainter than the one before.
                for (int k = 0; k < 4; k++) { float r = 20 + q * 150 + k*22; ellipse(g, W/2f, 118, r, r * 0.45f, c, (int)(28*env/(1+k*0.4f))); }
                g.method_25294(0, y0, W, y1, Ui.argb(c, (int)(26*env))); }
            case "dark", "ghost" -> {      // darkening
                g.method_25294(0, y0, W, y1, Ui.argb(worldType.equals("ghost") ? 1706552 : 263180, (int)(150*env))); }
            case "grass", "bug" -> {       // drifting leaves
                g.method_25294(0, y0, W, y1, Ui.argb(3050042, (int)(36*env)));
                for (int k = 0; k < 10; k++) { int lx = (int)((k*47 + age*0.35f) % W), ly = y0 + (int)((k*29 + age*0.12f) % (y1-y0));
                    g.method_25294(lx, ly, lx+3, ly+5, Ui.argb(7135370, (int)(190*env))); } }
            case "poison" -> {     // violet from the bottom
                g.method_25296(0, y1-60, W, y1, 11820287, Ui.argb(11820287, (int)(110*env))); }
            case "flying" -> {     // wind streaks
                for (int k = 0; k < 10; k++) { int ly = y0 + 12 + k*14, lx = (int)((age*1.1f + k*61) % (W+60)) - 60;
                    g.method_25294(lx, ly, lx+50, ly+1, Ui.argb(16777215, (int)(120*env))); } }
            case "ground", "rock" -> {     // dust rising from the floor
                g.method_25294(0, y0, W, y1, Ui.argb(8018480, (int)(44*env)));
                for (int k = 0; k < 16; k++) { int dx = (k*29 + 11) % W, dy = y1 - 4 - (int)((age*0.08f + k*7) % 40);
                    g.method_25294(dx, dy, dx+3, dy+3, Ui.argb(12097640, (int)(150*env))); } }
            case "dragon" -> {
                g.method_25294(0, y0, W, y1, Ui.argb(6957760, (int)(50*env)));
                ellipse(g, W/2f, 120, 40 + q*220, 30 + q*90, 16730730, (int)(26*env)); }
            case "fighting", "steel", "normal" -> {     // short white flash
                if (age < 120) g.method_25294(0, y0, W, y1, Ui.argb(16777215, (int)(80*worldPow))); }
            default -> {}
        }
    }

    // --- Message banner: the current event and its result, typed in ---
    private void drawMsg(class_332 g, long now, float a) {
        // The banner is 124×32 and centred at x 213, between the two trainer plates.
        final int w = 124, h = 32, x = 213 - w / 2, y = 25;
        // A message colour of 0 falls back to the default colour.
        final int col = msgCol == 0 ? 16777215 : msgCol;
        if (msg1.isEmpty()) return;
        // fades out after 3.6s without new events
        if (cur == null && queue.isEmpty()) { long idle = now - Math.max(msgAt, msg2At);
            // Once idle, the banner stays for 3.6 s after the newer of the two message times, then
            // fades over 0.7 s. At 3950 ms idle the alpha factor is 0.5.
            a *= idle < 3600 ? 1f : Math.max(0, 1f - (idle - 3600) / 700f); }
        if (a < 0.02f) return;
        g.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, Ui.argb(8161450, (int)(190 * a)));
        g.method_25294(x, y, x + w, y + h, Ui.argb(659488, (int)(242 * a)));
        g.method_25294(x + 1, y + 1, x + w - 1, y + 2, Ui.argb(col, (int)(170 * a)));
        g.method_25294(x, y, x + 3, y + h, Ui.argb(col, (int)(255 * a)));
        // The frame may fade to very low alpha, but text appears only above 0.4.
        if (a < 0.4f) return;
        final String t1 = msg1;
        // One character per 16 ms, so a 30-character headline is fully typed after 480 ms.
        final int shown1 = msg1.isEmpty() ? 999 : (int)((now - msgAt) / 16);
        fit(g, t1, x + 8, y + 6, w - 14, msg1.isEmpty() ? -7826772 : -1, shown1, true);
        // msg2 shows only when it has text and its time has come.
        if (!msg2.isEmpty() && now >= msg2At)
            fit(g, msg2, x + 8, y + 18, w - 14, 0xFF000000 | msg2Col, (int)((now - msg2At) / 16), true);
    }

    // --- Result card: the lost bet, a draw, or the winner ---
    private void drawEnd(class_332 g, long now, class_2499 sides, float tk, float leaveK) {
        // The card pops in over 550 ms with an overshoot, and leaveK shrinks it when leaving. The
        // scale never goes below 0.05.
        float p = Math.min(1, (now - endedAt) / 550f);
        float k = backOut(p) * leaveK;                // pop in, shrink out when leaving
        final int pw = 250, ph = 112;
        // The card moves 26 units up when a bet result is shown under it.
        final int liftY = bets.hasResult() ? -26 : 0;   // make room for the bet result
        g.method_51448().method_22903();
        g.method_51448().method_46416(VW / 2f, VH / 2f + liftY, 0);
        g.method_51448().method_22905(Math.max(0.05f, k), Math.max(0.05f, k), 1);
        g.method_51448().method_46416(-VW / 2f, -VH / 2f, 0);
        final int x = (int)(VW - pw) / 2, y = (int)(VH - ph) / 2;
        // The bet outcome decides the card first: a valid lost-bet side shows the loser card, no
        // matter who won.
        final int ls = bets.lostSide();
        final boolean lostBet = ls >= 0 && ls < sides.size() && sides.size() >= 2;
        // Without a lost bet, a missing winner or fewer than two sides shows a draw.
        final boolean draw = !lostBet && (winner < 0 || sides.size() < 2);
        // The frame colour comes from the lost-bet or draw cases, and otherwise from the winning
        // side's colour.
        final int wc = lostBet ? 16730714 : (draw ? 16765286 : Ui.hex(sides.method_10602(winner).method_10558("Color")));
        final int cx = x + pw / 2;
        g.method_25294(x - 2, y - 2, x + pw + 2, y + ph + 2, Ui.argb(wc, 230));
        g.method_25294(x, y, x + pw, y + ph, -16117728);
        g.method_25296(x, y, x + pw, y + 46, Ui.argb(wc, 70), 659488);   // header tint
        ctr(g, tr("spec_ended").toUpperCase(), cx, y + 7, -9846, 0.85f);
        g.method_25294(x + 20, y + 18, x + pw - 20, y + 19, Ui.argb(16765286, 120));
            if (lostBet) {                                // the side the viewer bet on lost
                final class_2487 l = sides.method_10602(ls);
                int cy = y + 26;
                // ✕
                for (int i = 0; i < 9; i++) { g.method_25294(cx - 5 + i, cy - 4 + i, cx - 3 + i, cy - 2 + i, -46502); g.method_25294(cx + 3 - i, cy - 4 + i, cx + 5 - i, cy - 2 + i, -46502); }
                String ln = l.method_10558("Name");
                // The loser's name is scaled to fit 210 units and at most 1.4. The winner's name
                // below may go to 1.5.
                float nk = Math.min(1.4f, (pw - 40f) / Math.max(1, field_22793.method_1727(ln)));
                int nw = (int)(field_22793.method_1727(ln) * nk);
                g.method_51448().method_22903(); g.method_51448().method_46416(cx - nw / 2, y + 40, 0); g.method_51448().method_22905(nk, nk, 1);
                g.method_51439(field_22793, class_2561.method_43470(ln).method_27694(st2 -> st2.method_10982(true).method_36139(16743046)), 0, 0, -1, true);
                g.method_51448().method_22909();
                ctr(g, tr("spec_loser_label"), cx, y + 58, -34170, 0.85f);
                ctr(g, trim(l.method_10558("Rank") + " \u00b7 " + l.method_10550("Elo"), pw - 24, 0.8f), cx, y + 70, -5589292, 0.8f);
                g.method_25294(x + 20, y + 84, x + pw - 20, y + 85, 0x30FFFFFF);
                ctr(g, trim(tr("spec_pick_lost"), pw - 24, 0.8f), cx, y + 91, -7826772, 0.8f);
                if (endKind > 0) ctr(g, tr("spec_forfeit"), cx, y + 101, -34182, 0.8f);
            } else if (draw) {
                // A draw shows both trainer names under the text, each centred in its half of the
                // card.
                ctr(g, tr("spec_draw"), cx, y + 36, -8054, 1.6f);
                for (int i = 0; i < 2 && i < sides.size(); i++) { var sd = sides.method_10602(i);
                    ctr(g, trim(sd.method_10558("Name"), pw / 2 - 12, 0.85f), x + pw / 4 + i * pw / 2, y + 78, Ui.argb(Ui.hex(sd.method_10558("Color")), 255), 0.85f); } }
            else {
                // Index 1 - winner gives the other side. The winner is 0 or 1 here, since the draw
                // case takes care of -1.
                class_2487 w = sides.method_10602(winner), l = sides.method_10602(1 - winner);
                // small bobbing trophy
                int cy = y + 24; int cb = (int)(Math.sin(tk * 0.2f) * 1.2f);
                g.method_25294(cx - 7, cy + 5 + cb, cx + 8, cy + 8 + cb, -14278);       // base
                g.method_25294(cx - 7, cy + 0 + cb, cx - 4, cy + 5 + cb, -14278);       // left
                g.method_25294(cx - 1, cy - 2 + cb, cx + 2, cy + 5 + cb, -14278);       // middle
                g.method_25294(cx + 5, cy + 0 + cb, cx + 8, cy + 5 + cb, -14278);       // right
                g.method_25294(cx - 1, cy + 5 + cb, cx + 2, cy + 7 + cb, -2078676);     // stem
                // winner name scaled to fit the card
                String wn = w.method_10558("Name");
                float nk = Math.min(1.5f, (pw - 40f) / Math.max(1, field_22793.method_1727(wn)));
                int nw = (int)(field_22793.method_1727(wn) * nk);
                g.method_51448().method_22903(); g.method_51448().method_46416(cx - nw / 2, y + 38, 0); g.method_51448().method_22905(nk, nk, 1);
                g.method_51439(field_22793, class_2561.method_43470(wn).method_27694(st2 -> st2.method_10982(true).method_36139(wc)), 0, 0, -1, true);
                g.method_51448().method_22909();
                ctr(g, tr("spec_winner_label"), cx, y + 56, -9846, 0.8f);
                ctr(g, trim(w.method_10558("Rank") + " \u00b7 " + w.method_10550("Elo"), pw - 24, 0.8f), cx, y + 68, -5589292, 0.8f);
                g.method_25294(x + 20, y + 82, x + pw - 20, y + 83, 0x30FFFFFF);
                ctr(g, trim(tr("spec_vs", l.method_10558("Name")), pw - 24, 0.8f), cx, y + 88, -7826772, 0.8f);
                if (endKind > 0) ctr(g, tr("spec_forfeit"), cx, y + 99, -34182, 0.8f);
            }
        g.method_51448().method_22909();
    }

    // --- Letterbox bars with LIVE, mode, turn, bets and the audience counter ---
    private void drawBars(class_332 g, float a, float tk) {
        // The bars slide in over the first 700 ms after the screen opens.
        long now = System.currentTimeMillis();
        float in = Ui.ease(Math.min(1f, (now - start) / 700f));
        // The height also follows the scene alpha but keeps at least 15% of it, so the bars stay
        // partly visible while the scene fades out.
        final int h = (int)(BAR * in * Math.max(0.15f, a));
        g.method_25294(0, 0, 427, h, 0xFF000000);
        g.method_25294(0, 240 - h, 427, 240, 0xFF000000);
        // Bar contents are drawn only once the bars are nearly full height (21 of 22).
        if (h < BAR - 1) return;

        g.method_25294(0, BAR, 427, BAR + 1, Ui.argb(CYAN, 60));
        g.method_25294(0, 217, 427, 218, Ui.argb(CYAN, 60));

        // blinking LIVE dot
        boolean blink = (int)(tk * 0.06f) % 2 == 0;
        // The LIVE dot toggles about every 833 ms, since tk * 0.06 is the elapsed milliseconds
        // divided by about 833.
        g.method_25294(10, 8, 16, 14, Ui.argb(16724016, blink ? 255 : 110));
        tx(g, tr("spec_live"), 21, 8, -1, true, 0.85f);

        if (st != null) {
            // The mode label shows doubles only for "doubles" and singles for any other value.
            String mode = tr("doubles".equals(st.method_10558("Mode")) ? "spec_mode_doubles" : "spec_mode_singles");
            tx(g, mode, 417 - tw(mode, 0.8f), 8, -5589292, false, 0.8f);
            ctr(g, tr("spec_turn", st.method_10550("Turn")), 213, 8, -1, 0.85f);
        }

        // Fallback side colours when the state has fewer than two sides, the same as in drawStage.
        int bA = 6080767, bB = 16747100;
        if (st != null) { var sd = st.method_10554("Sides", 10); if (sd.size() >= 2) { bA = Ui.hex(sd.method_10602(0).method_10558("Color")); bB = Ui.hex(sd.method_10602(1).method_10558("Color")); } }
        // bets gets the calling side while a call-out is visible (up to 2600 ms), and -1
        // otherwise.
        bets.drawTop(g, field_22793, bA, bB, now, tk, now - callAt >= 0 && now - callAt <= 2600 ? callSide : -1);
        // The cursor goes to bets in reference coordinates for hover handling in the bottom bar.
        float[] mv = mouseV();
        bets.drawBottom(g, field_22793, nameA, nameB, bA, bB, mv[0], mv[1], now);
        tx(g, tr("spec_hint"), 10, 226, -7826772, false, 0.8f);

        // audience panel: eye + count
        final int n = watching;
        // The audience panel is 44×14 in the bottom-right corner of the bottom bar.
        final int pxr = 417, pw0 = 44, pyt = 222, ph0 = 14;
        final int pxl = pxr - pw0;
        final float glow = 0.5f + 0.5f * (float) Math.sin(now * 0.004);
        // The frame colour and its glow change with whether anyone is watching.
        final int fc = n > 0 ? 7330032 : 3818848;
        g.method_25294(pxl, pyt, pxr, pyt + ph0, Ui.argb(726052, 235));
        g.method_25294(pxl, pyt, pxr, pyt + 1, Ui.argb(fc, n > 0 ? (int)(110 + 90 * glow) : 120));
        g.method_25294(pxl, pyt + ph0 - 1, pxr, pyt + ph0, Ui.argb(fc, n > 0 ? (int)(70 + 60 * glow) : 80));
        g.method_25294(pxl, pyt, pxl + 1, pyt + ph0, Ui.argb(fc, 200));
        g.method_25294(pxr - 1, pyt, pxr, pyt + ph0, Ui.argb(fc, 90));
        g.method_25294(pxl + 21, pyt + 3, pxl + 22, pyt + ph0 - 3, Ui.argb(fc, 70));   // divider
        // An empty audience shows a dim eye at 0.35 open with the pupil centred.
        if (n == 0) { eye(g, EYE_X, EYE_Y, 1f, 5595258, 0.35f, 0, 170); }   // nobody watching: half-closed
        else {
            float since = now - eyePop;
            // After a join, the eye pops with an overshoot for 500 ms.
            float pop = since < 500 ? backOut(since / 500f) : 1f;
            // blink every 3.6s
            long ph = now % 3600;
            // The eye blinks in the last 160 ms of every 3.6 s, closing to 0.4 at its lowest.
            float open = ph > 3440 ? (1f - 0.6f * (float) Math.sin(Math.PI * (ph - 3440) / 160.0)) : 1f;
            int ta = (int)(60 + 120 * glow);
            g.method_25294(383, pyt + 1, 386, pyt + 2, Ui.argb(10481663, ta));
            g.method_25294(377, pyt + 3, 379, pyt + 4, Ui.argb(10481663, ta / 2));
            g.method_25294(390, pyt + 3, 392, pyt + 4, Ui.argb(10481663, ta / 2));
            // The pupil looks around along a product of two slow sines, so its path doesn't repeat
            // soon.
            eye(g, EYE_X, EYE_Y + 1, 1.05f * Math.min(1.1f, pop), 10481663, open,
                (float) Math.sin(now * 0.0016) * (0.6f + 0.4f * (float) Math.sin(now * 0.0007)), 255);   // looking around
        }
        String ns = String.valueOf(n);
        // The count grows up to 1.45 times its size right after a join and shrinks back over 350
        // ms.
        float bump = 1f + 0.45f * Math.max(0, 1 - (now - eyePop) / 350f);
        // Three or more digits use a smaller base scale so they fit the 22-unit area.
        float nsc = (ns.length() > 2 ? 0.8f : 1.05f) * bump;   // smaller for 3+ digits, bump on change
        g.method_51448().method_22903();
        g.method_51448().method_46416(pxl + 22 + (pw0 - 22) / 2f, pyt + ph0 / 2f, 0);
        g.method_51448().method_22905(nsc, nsc, 1);
        g.method_51439(field_22793, class_2561.method_43470(ns)
            .method_27694(s -> s.method_10982(true)), -field_22793.method_1727(ns) / 2 - 1, -4, n > 0 ? -4198401 : -10852737, true);
        g.method_51448().method_22909();
    }

    // --- Open/close transition: stripes closing from the sides, bars and a flash ---
    private void drawTransition(class_332 g, float q, long t, boolean leaving) {
        // Full-width stripes 12 pixels tall cover the whole screen height: 480 pixels give 40
        // stripes. The stripes close and open from the centre line outward.
        final int sh = 12, n = (field_22790 + sh - 1) / sh, cx = field_22789 / 2;
        for (int k = 0; k < n; k++) {
            // Odd stripes start 0.10 later, and every stripe is offset by up to 0.16 more by row.
            // Row 39 of 40 starts at 0.256 and is fully open at q 0.806.
            final float delay = ((k & 1) == 0 ? 0 : 0.10f) + (k / (float) n) * 0.16f;
            final float cov = 1 - Math.max(0, Math.min(1, (q - delay) / 0.55f));   // 1 closed → 0 open
            if (cov <= 0) continue;
            // The half-width shrinks with the coverage, and the edges get accent lines once wider
            // than 3 pixels.
            final int half = (int)(cx * cov), y = k * sh;
            g.method_25294(cx - half, y, cx + half, Math.min(field_22790, y + sh), -16248801);
            if (half > 3) {
                g.method_25294(cx - half, y, cx - half + 2, Math.min(field_22790, y + sh), Ui.argb(CYAN, 230));
                g.method_25294(cx + half - 2, y, cx + half, Math.min(field_22790, y + sh), Ui.argb(CYAN, 230));
            }
        }
        // rising vertical bars
        final float bell = (float) Math.sin(Math.PI * Math.min(1, q * 1.15f));
        // The bars rise and fall as a sine of q and are fully gone once q passes about 0.87.
        if (bell > 0.02f) {
            for (int i = 0; i < 30; i++) {
                // Multiplying by 7919 and taking the rest modulo 1000 spreads the 30 bars across
                // the width with fixed positions.
                final int bx = (int)(((i * 7919L) % 1000) / 1000f * field_22789);
                // Each bar gets a fixed height factor from 0.5 to 1.4, so the bars rise unevenly.
                final float sp = 0.5f + ((i * 31) % 10) / 10f;
                // The height is capped at the full screen height.
                final int bh = (int)(field_22790 * Math.min(1f, bell * sp * 1.3f));
                final int al = (int)(150 * bell);
                g.method_25294(bx, field_22790 - bh, bx + 1 + (i % 3 == 0 ? 1 : 0), field_22790, Ui.argb(i % 2 == 0 ? CYAN : 16777215, al));
            }
        }
        // flash: at the end of the close, at the start of the open
        final float fl = leaving ? (Math.max(0, (0.35f - q) / 0.35f) * (q < 0.35f ? 1 : 0))
            : Math.max(0, 1 - q * 3.4f);
        // When opening, the flash is full at q 0 and gone by q 0.29. When leaving, it builds as q
        // falls below 0.35 and is strongest at the end of the close.
        if (fl > 0.02f) {
            // The flash covers everything drawn so far this frame, which is why the batch is
            // flushed first.
            Ui.flush(g);
            g.method_25294(0, 0, field_22789, field_22790, Ui.argb(14680063, (int)((leaving ? 90 : 230) * fl)));
        }
        // The opening sounds and rings play once, on the first transition frame.
        if (!leaving && once(0)) {
            snd(class_3417.field_14879, 1.2f, 0.7f);
            snd(MirrorTrainers.R_WHOOSH, 1.1f, 0.6f);
            fx.ring(VW / 2, 110, CYAN, 36, 120);
            fx.burst(VW / 2, 110, 16777215, 30, 90);
        }
        // One more sound 420 ms into the opening, also only once.
        if (!leaving && t > 420 && once(1)) snd(MirrorTrainers.R_CARD, 1.5f, 0.4f);
    }
}
