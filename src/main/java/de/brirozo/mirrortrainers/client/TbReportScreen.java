/*
 * Builds a post-battle report screen from a finished MiniBattle. The constructor analyses the
 * battle once. That produces a list of coaching tips and a verdict code for each team member. Each
 * frame then draws the verdicts on the left, a paged list of tips on the right, and a row of
 * action buttons. analyse sorts tips into four buckets (bad, warn, good, info), and coachDeep adds
 * estimate-based findings to the same buckets before they are joined in that order. click and
 * scroll share the page index and recompute the coordinates drawContent uses, so layout changes
 * must be made in both places.
 */
package de.brirozo.mirrortrainers.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_1074;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public class TbReportScreen extends TbScreen {

    /**
     * Number of tips per page; pages(), the tip loop and the pager position all derive from it.
     */
    private static final int PAGE = 4;
    /**
     * Each tip card plus its 2-pixel gap takes 48 pixels, so the pager sits at py + 44 + 12 + 4 *
     * 48 + 2 = py + 250.
     */
    private static final int TIP_H = 46;

    private final int teamIdx;
    private final int count;
    private final class_2487 teamNbt;
    private final List<class_2487> foesNbt;
    private final MiniBattle battle;

    private final List<Tip> tips;     // sorted bad → warn → good → info

    private static final class Tip {
        final int kind;   // 0 good, 1 warn, 2 bad, 3 info
        final String text;
        Tip(int kind, String text) { this.kind = kind; this.text = text; }
    }

    /**
     * Last mouse position, stored by drawContent and read by in() for hover; it is -1 until the
     * first frame.
     */
    private int hx = -1, hy = -1;
    private final Sparks fx = new Sparks(120);
    /**
     * Makes the win burst fire once instead of every frame after the delay.
     */
    private boolean sparked = false;
    /**
     * Optional screen for the back button. When it is null the back button is hidden and the
     * rematch button moves left and widens.
     */
    private class_437 parent;

    /**
     * Returns this so callers can chain it onto the constructor.
     */
    TbReportScreen from(class_437 p) {
        parent = p;
        return this;
    }

    @Override
    protected String menuTrack() { return "mirrortrainers:music.arena"; }

    /**
     * verdict must be allocated before analyse runs, because analyse writes one entry per player
     * mon into it.
     */
    public TbReportScreen(int teamIdx, List<class_2487> foes, class_2487 team, MiniBattle battle) {
        super(class_2561.method_43471("mirrortrainers.gui.bt_rep_title"), 520, 300);
        this.accent = battle.won ? 0xFFD166 : 0xFF7A7A;
        this.teamIdx = teamIdx;
        this.foesNbt = foes; this.count = foes.size();
        this.teamNbt = team;
        this.battle = battle;
        this.verdict = new int[battle.player.size()];
        this.tips = analyse();
    }

    @Override
    protected void build() { /* custom layout */ }
    @Override
    protected boolean hideBaseTitle() { return true; }   // we lay out the header ourselves

    /**
     * Closing goes to a fresh TbArenaScreen for the same team index rather than to parent; the
     * arena button also calls this.
     */
    @Override
    public void method_25419() {
        if (field_22787 != null) field_22787.method_1507(new TbArenaScreen(teamIdx));
    }

    // -------------------------------------------------------------------
    // Analysis
    // -------------------------------------------------------------------

    private static String names(List<String> l, int max) {
        // Joins up to max names and appends the overflow count, e.g. five names with max 4 give
        // "A, B, C, D +1"; an empty list gives an empty string.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < l.size() && i < max; i++) { if (i > 0) b.append(", "); b.append(l.get(i)); }
        if (l.size() > max) b.append(" +").append(l.size() - max);
        return b.toString();
    }

    private static String ty(String t) { return TbData.capName(t); }

    private List<Tip> analyse() {
        List<Tip> bad = new ArrayList<>();
        List<Tip> warn = new ArrayList<>();
        List<Tip> good = new ArrayList<>();
        List<Tip> info = new ArrayList<>();
        List<MiniBattle.Mon> team = battle.player;
        // Only the first enemy is analysed, so enemies must not be empty or get(0) throws.
        MiniBattle.Mon d = battle.enemies.get(0);

        // Total team damage; the per-mon verdict uses each member's share of it.
        int teamDmg = 0; for (MiniBattle.Mon m : team) teamDmg += m.dealt;

        good.add(new Tip(battle.won ? 0 : 2,
                tr(battle.won ? "bt_t_win" : "bt_t_lose", battle.turn,
                        battle.alive(team), team.size())));
        {   StringBuilder mvs = new StringBuilder();
            // The dummy's moves are comma-joined, and an empty ability or item name is shown as
            // "-".
            for (int i = 0; i < d.nMv; i++) { if (i > 0) mvs.append(", "); mvs.append(d.mv[i].name); }
            info.add(new Tip(3, tr("bt_t_dummy", d.name, joinTypes(d.types),
                    d.abName.isEmpty() ? "-" : d.abName,
                    d.itemName.isEmpty() ? "-" : d.itemName, mvs.toString()))); }

        // 1) Offensive coverage
        List<String> cover = new ArrayList<>();
        // A member counts toward coverage if any damaging, non-status move has a multiplier above
        // 1 against the dummy; break makes sure it is added only once.
        for (MiniBattle.Mon m : team) {
            for (int i = 0; i < m.nMv; i++) {
                TbData.Mv mo = m.mv[i];
                if (mo.pow > 0 && !"status".equals(mo.cat) && TbData.mult(mo.type, d.types) > 1f) { cover.add(m.name); break; }
            }
        }
        // No coverer gives a bad tip. Exactly one coverer in a team of two or more gives a
        // warning. Otherwise the tip is good, so a one-member team whose only member covers also
        // lands here.
        if (cover.isEmpty()) bad.add(new Tip(2, tr("bt_t_nocover", joinTypes(d.types))));
        else if (cover.size() == 1 && team.size() > 1) warn.add(new Tip(1, tr("bt_t_onecover", cover.get(0))));
        else good.add(new Tip(0, tr("bt_t_cover", names(cover, 3), cover.size())));

        // 2) Does the team resist the dummy's attacking types?
        Set<String> seen = new HashSet<>();
        // seen.add skips repeated attack types, so each damaging type of the dummy is checked
        // once; a multiplier of exactly 1 counts as neither weak nor resistant.
        for (int i = 0; i < d.nMv; i++) {
            TbData.Mv mo = d.mv[i];
            if (mo.pow <= 0 || "status".equals(mo.cat) || !seen.add(mo.type)) continue;
            int weak = 0, res = 0;
            for (MiniBattle.Mon m : team) {
                float e = TbData.mult(mo.type, m.types);
                if (e > 1f) weak++; else if (e < 1f) res++;
            }
            // Bad when at least half the team is weak: 2 of 4 gives 4 >= 4, but 1 of 3 gives 2 < 3
            // and falls through to the no-resist warning, which fires only when nobody resists.
            if (weak * 2 >= team.size() && weak > 0) bad.add(new Tip(2, tr("bt_t_weakteam", ty(mo.type), weak, team.size(), mo.name)));
            else if (res == 0) warn.add(new Tip(1, tr("bt_t_nores", ty(mo.type), mo.name)));
        }

        // 3) Speed control
        int fast = 0, best = 0;
        // st[5] is compared against the dummy's. Only strictly higher values count toward fast,
        // which is also passed to coachDeep for the priority check.
        for (MiniBattle.Mon m : team) { best = Math.max(best, m.st[5]); if (m.st[5] > d.st[5]) fast++; }
        if (fast == 0) warn.add(new Tip(1, tr("bt_t_slow", d.st[5], best)));
        else good.add(new Tip(0, tr("bt_t_fast", fast, d.st[5])));

        // ---- per-mon findings ----
        List<String> bench = new ArrayList<>();
        // idx matches verdict and battle.player, because team is battle.player.
        for (int idx = 0; idx < team.size(); idx++) {
            MiniBattle.Mon m = team.get(idx);
            int usedMoves = 0; for (int i = 0; i < m.nMv; i++) usedMoves += m.used[i];
            // A member that was never out, never used a move and did not faint is benched with
            // verdict 0 and skips every other finding.
            if (m.turnsOut == 0 && usedMoves == 0 && !m.fainted) { bench.add(m.name); verdict[idx] = 0; continue; }

            boolean quick = m.fainted && m.turnsOut <= 2;
            // The order decides the code: no damage (3) beats a quick faint (4). Because && binds
            // tighter than ||, two KOs give 1 even when teamDmg is 0. Example: 70 dealt of 200
            // gives 7000 / 200 = 35, so 1.
            if (m.dealt == 0) verdict[idx] = 3;
            else if (quick) verdict[idx] = 4;
            else if (teamDmg > 0 && m.dealt * 100 / teamDmg >= 35 || m.kos >= 2) verdict[idx] = 1;
            else verdict[idx] = 2;

            // Math.max keeps the reported turn count at least 1 for a mon that fainted at 0 turns
            // out.
            if (quick)        bad.add(new Tip(2, tr("bt_t_quickko", m.name, Math.max(1, m.turnsOut))));
            // This tip needs moves to have been used; a mon out with no damage and no moves still
            // gets verdict 3 but no tip.
            if (m.dealt == 0 && usedMoves > 0)
                                bad.add(new Tip(2, tr("bt_t_nodmg", m.name)));
            if (m.immuneHits > 0) bad.add(new Tip(2, tr("bt_t_imm", m.name, d.name)));
            if (m.superHits > 0)  good.add(new Tip(0, tr("bt_t_se", m.name, m.superHits)));
            // Resisted hits warn only from two upward and only when they outnumber super-effective
            // hits.
            if (m.resistHits >= 2 && m.resistHits > m.superHits)
                                warn.add(new Tip(1, tr("bt_t_res", m.name, m.resistHits)));
            if (m.misses >= 2)    warn.add(new Tip(1, tr("bt_t_miss", m.name, m.misses)));
            if (m.kos >= 2)       good.add(new Tip(0, tr("bt_t_ko", m.name, m.kos)));
            if (m.statusGiven > 0) good.add(new Tip(0, tr("bt_t_status", m.name, m.statusGiven)));

            boolean said = false;   // only report the first move that never landed
            for (int i = 0; i < m.nMv && !said; i++) {
                // A damaging move counts as dead when it was used, never hit, and either struck an
                // immunity or missed on every use.
                if (m.used[i] > 0 && !m.mvHit[i] && !"status".equals(m.mv[i].cat)
                        && (m.mvImm[i] > 0 || m.mvMiss[i] >= m.used[i])) {
                    warn.add(new Tip(1, tr("bt_t_deadmove", m.name, m.mv[i].name)));
                    said = true;
                }
            }
            // Unused moves are only mentioned for mons out at least three turns, and only the
            // first such move.
            if (m.turnsOut >= 3) {
                for (int i = 0; i < m.nMv; i++) if (m.used[i] == 0) {
                    info.add(new Tip(3, tr("bt_t_unused", m.name, m.mv[i].name))); break;
                }
            }
            if (m.fainted) {   // first super-effective attack of the dummy against the fainted mon
                for (int i = 0; i < d.nMv; i++) {
                    TbData.Mv mo = d.mv[i];
                    if (mo.pow > 0 && !"status".equals(mo.cat) && TbData.mult(mo.type, m.types) > 1f) {
                        warn.add(new Tip(1, tr("bt_t_wk", m.name, mo.name, ty(mo.type))));
                        break;
                    }
                }
            }
        }

        // ---- deep analysis: calc ranges, abilities, items, priority ----
        coachDeep(team, d, bad, warn, good, info, fast);

        // Bench and unsimulated entries are added after coachDeep, so they close the info bucket.
        if (!bench.isEmpty()) info.add(new Tip(3, tr("bt_t_bench", names(bench, 4))));
        if (!battle.unsim.isEmpty()) info.add(new Tip(3, tr("bt_t_unsim", names(new ArrayList<>(battle.unsim), 4))));

        // Concatenation fixes the display order bad, warn, good, info regardless of insertion
        // order within coachDeep.
        List<Tip> all = new ArrayList<>(bad); all.addAll(warn); all.addAll(good); all.addAll(info);
        return all;
    }

    // -------------------------------------------------------------------
    // Deep analysis — the coach actually *reads* moves, abilities and items
    // -------------------------------------------------------------------

    private static final String[] ST_KEY = {"", "par", "brn", "psn", "tox", "slp", "frz"};

    /**
     * Newlines become spaces. A text longer than max is cut to max - 1 characters plus an
     * ellipsis, e.g. 200 characters with max 150 give 149 plus the ellipsis.
     */
    private static String shorten(String t, int max) {
        t = t == null ? "" : t.replace('\n', ' ').trim();
        return t.length() <= max ? t : t.substring(0, max - 1).trim() + "\u2026";
    }

    /** Talk about specific numbers instead of "something resisted that". */
    private void coachDeep(List<MiniBattle.Mon> team, MiniBattle.Mon d,
                           List<Tip> bad, List<Tip> warn, List<Tip> good, List<Tip> info, int fast) {

        // --- the dummy's ability: what it silently does every battle ---
        MiniBattle.AbFx fx = battle.fx(d);
        // The display name falls back to the raw ability id when no name is set.
        String an = d.abName.isEmpty() ? d.ability : d.abName;
        if (!d.ability.isEmpty()) {
            boolean said = false;
            // offSt and conSt index ST_KEY; 0 and out-of-range values are skipped, and the key
            // builds both the status-name and the hint translation keys.
            if (fx.offSt > 0 && fx.offSt < ST_KEY.length) {
                String sk = ST_KEY[fx.offSt];
                warn.add(new Tip(1, tr("bt_t_ab_off", an, tr("bt_t_sn_" + sk),
                        fx.offChance, tr("bt_t_h_" + sk)))); said = true;
            }
            if (fx.conSt > 0 && fx.conSt < ST_KEY.length) {
                String sk = ST_KEY[fx.conSt];
                warn.add(new Tip(1, tr("bt_t_ab_con", an, tr("bt_t_sn_" + sk),
                        fx.conChance, tr("bt_t_h_" + sk)))); said = true;
            }
            // A boost other than 1.0 is reported as bad. The loop looks for the dummy's move whose
            // id, lower-cased and stripped of '-', spaces and '_', equals boostMove.
            if (fx.boost != 1.0) {
                String what = "";
                for (int i = 0; i < d.nMv && what.isEmpty(); i++)
                    if (!fx.boostMove.isEmpty() && fx.boostMove.equals(d.mv[i].id.toLowerCase(Locale.ROOT)
                            .replace("-", "").replace(" ", "").replace("_", "")))
                        what = d.mv[i].name;
                // Fallback order: capitalised boostMove, then boostType, then boostCat 0 as
                // physical, 1 as special, and any other value as all moves.
                if (what.isEmpty())
                    what = !fx.boostMove.isEmpty() ? TbData.capName(fx.boostMove)
                            : !fx.boostType.isEmpty() ? ty(fx.boostType)
                            : fx.boostCat == 0 ? tr("bt_t_physical")
                            : fx.boostCat == 1 ? tr("bt_t_special") : tr("bt_t_allmoves");
                // String.valueOf(2.0) is "2.0", which the replace shortens to "2"; 1.5 stays
                // "1.5".
                bad.add(new Tip(2, tr("bt_t_ab_boost", an, what,
                        String.valueOf(fx.boost).replace(".0", "")))); said = true;
            }
            // Short hand-written note for the famous ones …
            String hk = "mirrortrainers.gui.bt_t_abh_" + d.ability;
            // The hand-written note is added when class_1074.method_4663 accepts hk, and setting
            // said suppresses the description fallback.
            if (class_1074.method_4663(hk)) {
                info.add(new Tip(3, tr("bt_t_ab_known", an,
                        class_1074.method_4662(hk, new Object[0])))); said = true;
            }
            // The ability description is shown only when none of the findings above said anything
            // about the ability.
            if (!said) {   // … otherwise show the ability's description, shortened
                String desc = battle.abDesc(d);
                if (!desc.isEmpty()) info.add(new Tip(3, tr("bt_t_ab_text", an, shorten(desc, 150))));
            }
        }
        // damaging priority moves on the dummy
        for (int i = 0; i < d.nMv; i++)
            if (d.mv[i].pri > 0 && d.mv[i].pow > 0) {
                warn.add(new Tip(1, tr("bt_t_dpri", d.mv[i].name))); break;
            }

        // --- concrete numbers: the dummy's best hit against each team member ---
        for (MiniBattle.Mon m : team) {
            // For each member this keeps the dummy's highest max estimate as a percentage of the
            // member's maxHp. Null, status, immune and zero results are skipped.
            int best = 0; String bm = "";
            for (int i = 0; i < d.nMv; i++) {
                TbData.Mv mo = d.mv[i];
                if (mo.pow <= 0 && !"status".equals(mo.cat)) {}
                MiniBattle.Calc c = battle.estimate(d, m, mo);
                if (c == null || c.status || c.immune || c.max <= 0) continue;
                // Example: max 120 against maxHp 100 gives 120 * 1 * 100 / 100 = 120, which
                // reaches the one-hit threshold below; Math.max(1, ...) guards a zero maxHp.
                int pct = (c.max * Math.max(1, c.hits > 1 ? 1 : 1)) * 100 / Math.max(1, m.maxHp);
                if (pct > best) { best = pct; bm = mo.name; }
            }
            // At 100% or more the tip is bad. Otherwise a fainted member warns from 40% with hits
            // = ceil(100 / best), never below 2; best 45 gives ceil(2.22) = 3.
            if (best >= 100 && !bm.isEmpty())
                bad.add(new Tip(2, tr("bt_t_ohko", m.name, bm, best)));
            else if (m.fainted && best >= 40 && !bm.isEmpty())
                warn.add(new Tip(1, tr("bt_t_kill", m.name, bm, best,
                        Math.max(2, (int) Math.ceil(100.0 / best)))));
        }
        // --- our best hit against the dummy ---
        for (MiniBattle.Mon m : team) {
            // best and bmin are the max and min percentages of the same move, the one with the
            // highest max.
            int best = 0, bmin = 0; String bm = "";
            for (int i = 0; i < m.nMv; i++) {
                TbData.Mv mo = m.mv[i];
                if (mo.pow <= 0 && !"status".equals(mo.cat)) {}
                MiniBattle.Calc c = battle.estimate(m, d, mo);
                if (c == null || c.status || c.immune || c.max <= 0) continue;
                int pct = c.max * 100 / Math.max(1, d.maxHp);
                if (pct > best) { best = pct; bmin = c.min * 100 / Math.max(1, d.maxHp); bm = mo.name; }
            }
            if (bm.isEmpty()) continue;
            // Hits come from the midpoint of the range: min 20 and max 30 give 25, so 4 hits and
            // no tip; the 1.0 floor keeps a 0% midpoint at 100 hits instead of dividing by zero.
            int hits = (int) Math.ceil(100.0 / Math.max(1.0, (best + bmin) / 2.0));
            // Seven or more hits warns, two or fewer is good, and anything in between adds
            // nothing.
            if (hits >= 7) warn.add(new Tip(1, tr("bt_t_weakoff", m.name, bm, bmin, best, hits)));
            else if (hits <= 2) good.add(new Tip(0, tr("bt_t_strongoff", m.name, bm, bmin, best, hits)));
        }

        // --- items: members without a held item ---
        List<String> noItem = new ArrayList<>();
        for (MiniBattle.Mon m : team)
            if (m.item.isEmpty()) noItem.add(m.name);
        if (!noItem.isEmpty()) info.add(new Tip(3, tr("bt_t_noitem", names(noItem, 4))));

        // --- type-shared weakness: one bad set crushes most of the team ---
        for (String t : new String[]{"normal", "fire", "water", "electric", "grass", "ice",
                "fighting", "poison", "ground", "flying", "psychic", "bug", "rock", "ghost",
                "dragon", "dark", "steel", "fairy"}) {
            int w = 0;
            for (MiniBattle.Mon m : team) if (TbData.mult(t, m.types) > 1f) w++;
            // A type is flagged when at least three members are weak and they are a strict
            // majority of three or more: 3 of 5 passes, 3 of 6 fails since 6 > 6 is false. break
            // stops after the first type in list order.
            if (w >= 3 && team.size() >= 3 && w * 2 > team.size()) {
                warn.add(new Tip(1, tr("bt_t_shared", w, team.size(), ty(t))));
                break;
            }
        }
        // --- no damaging priority move and nobody outspeeds the dummy ---
        boolean pri = false;
        // Any damaging move with positive priority on any member sets pri; the warning needs both
        // no such move and fast == 0.
        for (MiniBattle.Mon m : team) for (int i = 0; i < m.nMv; i++)
            if (m.mv[i].pri > 0 && m.mv[i].pow > 0) pri = true;
        if (!pri && fast == 0)
            warn.add(new Tip(1, tr("bt_t_nopri")));
    }

    /**
     * Types are joined with "/" using capitalised names; an empty array gives an empty string.
     */
    private static String joinTypes(String[] t) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < t.length; i++) { if (i > 0) b.append("/"); b.append(ty(t[i])); }
        return b.toString();
    }

    // Anim: only for buttons
    private final float[] hv = new float[6];
    /**
     * Each call moves the value 30% of the way toward 1 or 0, so it must run once per frame per
     * slot. A hot button goes 0.3, 0.51, 0.657. Slots 0–1 are the pager, 2 rematch, 3 arena and 4
     * back.
     */
    private float hov(int i, boolean hot) { hv[i] += ((hot ? 1f : 0f) - hv[i]) * 0.3f; return hv[i]; }
    private boolean in(int x, int y, int w, int h) { return Ui.inside(hx, hy, x, y, w, h); }

    private int page = 0;
    /**
     * Ceiling division with a floor of 1: 9 tips give (9 + 3) / 4 = 3 pages, and 0 tips still give
     * 1.
     */
    private int pages() { return Math.max(1, (tips.size() + PAGE - 1) / PAGE); }

    /**
     * Codes from analyse: 0 benched, 1 at least 35% of team damage or two KOs, 2 other damage
     * dealers, 3 no damage, 4 fainted within two turns; also used as the bt_v_ key suffix.
     */
    private final int[] verdict;              // per team mon, see drawContent

    /**
     * Code 0 and any unlisted value get the grey fallback.
     */
    private static int vCol(int v) { return v == 1 ? 0xFFD166 : v == 2 ? 0x4FA3FF : v == 3 ? 0xFF6A6A : v == 4 ? 0xFF9A4D : 0x6B7494; }
    private static int kCol(int k) { return k == 0 ? 0x6CFF9A : k == 1 ? 0xFFD166 : k == 2 ? 0xFF6A6A : 0x8FB4FF; }
    private static String kSym(int k) { return k == 0 ? "+" : k == 1 ? "!" : k == 2 ? "x" : "i"; }

    @Override
    protected void drawContent(class_332 g, int mx, int my, float t) {
        // fx.dt() is read every frame, before the early-return-free drawing, so particle time
        // keeps advancing.
        hx = mx; hy = my;
        float fdt = fx.dt();

        if (!sparked && t > 6) {   // let the panel pop in first
            sparked = true;
            // Three bursts spaced 190 pixels apart along the header fire only on a win.
            if (battle.won) {
                int[] gold = {0xFFD166, 0x6CFF9A, 0x4FA3FF};
                for (int i = 0; i < 3; i++)
                    fx.burst(px + 60 + i * 190, py + 40, gold[i], 16, 90f);
            }
        }

        // ---------- header ----------
        ctr(g, tr("bt_rep_title"), px + pw / 2, py + 12, -1, 1.5f, true);
        String sub = tr(battle.won ? "bt_rep_won" : "bt_rep_lost", battle.turn);
        ctr(g, sub, px + pw / 2, py + 30, battle.won ? 0xFFFFE08A : 0xFFFFB0B0, 0.85f, true);

        // ---------- left: team verdicts ----------
        int lx = px + 14, ly = py + 46, lw = 244;
        tx(g, tr("bt_rep_team"), lx, ly - 2, 0xFFB0B8D8, 0.75f, true);
        // Starting at 1 avoids a division by zero when nobody dealt damage; bars are scaled to the
        // top dealer.
        int maxDmg = 1; for (MiniBattle.Mon m : battle.player) maxDmg = Math.max(maxDmg, m.dealt);
        // At most six rows are drawn, each starting two ticks after the previous one and sliding
        // in from 16 pixels left as k eases to 1.
        for (int i = 0; i < battle.player.size() && i < 6; i++) {
            MiniBattle.Mon m = battle.player.get(i);
            float k = Ui.ease((t - 3 - i * 2f) / 10f);
            if (k <= 0) continue;
            int al = (int) (255 * k);
            int y = ly + 10 + i * 31, x = lx + Math.round((1 - k) * -16);
            int vc = vCol(verdict[i]);
            g.method_25294(x - 1, y - 1, x + lw + 1, y + 28, Ui.argb(vc, (int) (90 * k)));
            g.method_25294(x, y, x + lw, y + 27, Ui.argb(0x10162A, al));
            g.method_25296(x, y, x + lw, y + 27, Ui.argb(vc, (int) (36 * k)), 0x10162A);
            g.method_25294(x, y, x + 3, y + 27, Ui.argb(vc, al));

            // A member with no types uses the "normal" icon.
            String ty0 = m.types.length > 0 ? m.types[0] : "normal";
            Ui.typeIcon(g, ty0, x + 8, y + 3, 12);
            fit(g, m.name, x + 24, y + 4, Ui.argb(0xFFFFFF, al), 0.85f, 96, true);

            String vt = tr("bt_v_" + verdict[i]);
            int vw = tw(vt, 0.7f) + 8;
            g.method_25294(x + lw - 6 - vw, y + 3, x + lw - 6, y + 13, Ui.argb(vc, (int) (200 * k)));
            ctr(g, vt, x + lw - 6 - vw / 2, y + 5, Ui.argb(0x0B0F1C, al), 0.7f, false);

            // damage contribution bar
            float f = m.dealt / (float) maxDmg;
            // The 0.02 floor leaves a visible sliver for zero damage.
            bar(g, x + 24, y + 16, 96, 4, Math.max(0.02f, f), 0xFF8A4D);
            String st = tr("bt_rep_stats", m.dealt, m.taken, m.kos);
            fit(g, st, x + 126, y + 15, Ui.argb(0xC8D0E8, al), 0.65f, lw - 132, false);
            if (m.fainted) tx(g, tr("bt_fainted_tag"), x + 24, y + 21, Ui.argb(0xFF6A6A, al), 0.55f, false);
        }

        // ---------- right: the actual coaching ----------
        int rx = px + 270, ry = py + 44, rw = 236;
        tx(g, tr("bt_rep_tips"), rx, ry - 0, 0xFFB0B8D8, 0.75f, true);
        int start = page * PAGE;
        for (int i = 0; i < PAGE; i++) {
            int idx = start + i;
            if (idx >= tips.size()) break;
            Tip tp = tips.get(idx);
            float k = Ui.ease((t - 4 - i * 2.5f) / 10f);
            if (k <= 0) continue;
            int al = (int) (255 * k);
            // Tips slide in from 16 pixels right, staggered by 2.5 ticks each.
            int y = ry + 12 + i * (TIP_H + 2), x = rx + Math.round((1 - k) * 16);
            int c = kCol(tp.kind);
            g.method_25294(x - 1, y - 1, x + rw + 1, y + TIP_H + 1, Ui.argb(c, (int) (80 * k)));
            g.method_25294(x, y, x + rw, y + TIP_H, Ui.argb(0x10162A, al));
            g.method_25296(x, y, x + rw, y + TIP_H, Ui.argb(c, (int) (30 * k)), 0x10162A);
            g.method_25294(x, y, x + 3, y + TIP_H, Ui.argb(c, al));
            // a small colored badge
            g.method_25294(x + 8, y + 5, x + 20, y + 17, Ui.argb(c, al));
            ctr(g, kSym(tp.kind), x + 14, y + 8, Ui.argb(0x0B0F1C, al), 0.9f, false);

            // Up to four wrapped lines at 10-pixel spacing fit inside the 46-pixel card.
            List<String> lines = wrapTx(tp.text, rw - 34, 0.72f, 4);
            for (int j = 0; j < lines.size(); j++)
                tx(g, lines.get(j), x + 26, y + 5 + j * 10, Ui.argb(0xE8ECFF, al), 0.72f, true);
        }

        // pager
        int py2 = py + 44 + 12 + PAGE * (TIP_H + 2) + 2;
        // py2 must match the value computed in click, or clicks miss the drawn pager.
        if (pages() > 1) {
            float h0 = hov(0, in(rx, py2, 40, 14)), h1 = hov(1, in(rx + rw - 40, py2, 40, 14));
            // Each arrow is disabled at its end of the range, which greys it out; click checks the
            // same bounds.
            pagerBtn(g, rx, py2, "<", h0, page > 0);
            pagerBtn(g, rx + rw - 40, py2, ">", h1, page < pages() - 1);
            ctr(g, (page + 1) + " / " + pages(), rx + rw / 2, py2 + 3, 0xFFDDE4FF, 0.8f, true);
        }

        // ---------- action row ----------
        int by = py + 268;
        if (parent != null) {
            float h4 = hov(4, in(px + 14, by, 120, 24));
            btn(g, px + 14, by, 120, 24, 0x6CC8FF, h4, tr("bt_back_battle"));
        }
        // With a back button, rematch starts at +140 and is 170 wide; without one it takes the
        // back button's place at 244 wide.
        int rmX = px + (parent != null ? 140 : 14), rmW = parent != null ? 170 : 244;
        float h2 = hov(2, in(rmX, by, rmW, 24));
        btn(g, rmX, by, rmW, 24, 0x4CD964, h2, tr("bt_rematch"));
        // The arena button always ends at px + 506: it is 190 wide with a back button and 236
        // without.
        int arX = parent != null ? px + 316 : px + 270, arW = px + 506 - arX;
        float h3 = hov(3, in(arX, by, arW, 24));
        btn(g, arX, by, arW, 24, 0xFF7A45, h3, tr("bt_arena"));

        // The buffer is flushed and cleared before the sparks are drawn, so they layer above the
        // panel.
        g.method_51452();
        RenderSystem.clear(256, class_310.field_1703);
        fx.draw(g, fdt);   // on top of everything
    }

    /**
     * Fixed 40x14 button. When enabled, its border alpha rises from 110 to 250 with hover; when
     * disabled it stays at 60 with a grey label.
     */
    private void pagerBtn(class_332 g, int x, int y, String s, float h, boolean on) {
        int c = on ? 0x8FB4FF : 0x4A5270;
        g.method_25294(x - 1, y - 1, x + 41, y + 15, Ui.argb(c, on ? 110 + (int) (h * 140) : 60));
        g.method_25294(x, y, x + 40, y + 14, 0xFF10162A);
        ctr(g, s, x + 20, y + 3, on ? -1 : 0xFF6B7494, 0.9f, true);
    }

    /**
     * Past half hover the button lifts one pixel. Border alpha runs 120 to 255, and the gradient
     * mixes more of rgb as hover grows.
     */
    private void btn(class_332 g, int x, int y, int w, int h, int rgb, float hov, String label) {
        if (hov > 0.5f) y--;
        g.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, Ui.argb(rgb, 120 + (int) (hov * 135)));
        g.method_25296(x, y, x + w, y + h,
                mix(0x2B3556, rgb, 0.30f + hov * 0.30f), mix(0x0E1325, rgb, 0.08f + hov * 0.16f));
        g.method_25294(x, y, x + 4, y + h, Ui.argb(rgb, 255));
        ctr(g, label, x + w / 2, y + 8, -1, 1.0f, true);
    }

    @Override
    protected boolean click(double mx, double my, int button) {
        // Only button 0 is handled; other buttons return false without reaching super.click.
        if (button != 0) return false;
        int x = (int) mx, y = (int) my;
        int rx = px + 270, rw = 236;
        int py2 = py + 44 + 12 + PAGE * (TIP_H + 2) + 2;
        if (pages() > 1) {
            // Page bounds are checked here too, so a click on a disabled arrow falls through to
            // the later checks.
            if (Ui.inside(x, y, rx, py2, 40, 14) && page > 0)
            { page--; Ui.click(); return true; }
            if (Ui.inside(x, y, rx + rw - 40, py2, 40, 14) && page < pages() - 1)
            { page++; Ui.click(); return true; }
        }
        int by = py + 268;
        if (parent != null && Ui.inside(x, y, px + 14, by, 120, 24))
        { Ui.click(); field_22787.method_1507(parent); return true; }
        int rmX = px + (parent != null ? 140 : 14), rmW = parent != null ? 170 : 244;
        // Rematch builds a new TbBattleScreen from the stored team index, foe list and team data.
        if (Ui.inside(x, y, rmX, by, rmW, 24))
        { Ui.click(); field_22787.method_1507(new TbBattleScreen(teamIdx, foesNbt, teamNbt)); return true; }
        int arX = parent != null ? px + 316 : px + 270;
        if (Ui.inside(x, y, arX, by, px + 506 - arX, 24))
        { Ui.click(); method_25419(); return true; }
        // Clicks outside every button go to the base screen.
        return super.click(mx, my, button);
    }

    @Override
    protected boolean scroll(double mx, double my, double amount) {
        // Only the sign of amount matters, so each scroll event moves at most one page, and a
        // positive amount goes back. Example: page 0 with amount 1 clamps -1 to 0, so nothing
        // changes and no sound plays.
        int np = Math.max(0, Math.min(pages() - 1, page - (int) Math.signum(amount)));
        if (np != page) { page = np; Ui.click(); }
        // The event is reported as handled even when the page did not change.
        return true;
    }
}
