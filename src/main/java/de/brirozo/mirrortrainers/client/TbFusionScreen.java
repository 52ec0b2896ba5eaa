/*
 * Runs a fusion picker screen: a searchable species list on the left feeds whichever card (head or
 * body) is active, and the right side previews both parents, the fused model and a stat table. The
 * static helpers fuseStats, fuseTypes and fuseName derive the result from the two picks and their
 * chosen form indices, which formOf resolves against species info that may still be loading. The
 * fields head, body, hForm, bForm, active, scroll and shown are shared between drawing and input.
 * changed() restamps changedAt, which drives every reveal animation. When opened for a valid team,
 * addToTeam appends the fusion and opens the editor with a callback that rebuilds this screen with
 * the same picks.
 */
package de.brirozo.mirrortrainers.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_124;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/**
 * Fusion studio: pick a head and a body species, preview the fused result and optionally add it to a team.
 */
public class TbFusionScreen extends TbScreen {
    /**
     * Row pitch of the candidate list; click() turns a cursor offset into a row by dividing by
     * this, so drawing and hit-testing must keep sharing it.
     */
    private static final int ROW = 22;
    /**
     * Rows drawn at once; it also sizes hov and sets the scroll ceiling of shown.size() - VISIBLE.
     */
    private static final int VISIBLE = 6;
    private static final int LISTW = 232;
    /**
     * Card height, shared by card() for drawing and click() for hit-testing.
     */
    private static final int CARD_H = 44;

    /**
     * Either part may be null; the fused result, stat table and fx are only produced once both
     * head and body are set.
     */
    private TbData.Sp head;
    private TbData.Sp body;
    /**
     * 0 is head and 1 is body. After a list pick, it moves to the other slot only if that slot is
     * still empty.
     */
    private int active = 0;   // which slot the list writes into
    /**
     * Index of the first shown entry drawn, kept within 0..max(0, shown.size() - VISIBLE) by every
     * path that changes it.
     */
    private int scroll = 0;
    /**
     * Index 0 counts as the standard form: Form, BForm, aspects and lineage labels are only filled
     * in for indices above 0. formOf clamps the index, so a stale index resolves to the last known
     * form.
     */
    private int hForm = 0;    // form index into the head/body species
    private int bForm = 0;
    private final FusionFx fx = new FusionFx();

    private String search = "";
    private TbField field;
    /**
     * Species passing the current search, rebuilt by refilter(); list rows and clicks both index
     * into it via scroll.
     */
    private final List<TbData.Sp> shown = new ArrayList<>();
    private final ScrollBar bar = new ScrollBar();
    /**
     * Hover fade per visible row position, not per species, so after scrolling a row keeps the
     * fade of whatever sat there before.
     */
    private final float[] hov = new float[VISIBLE];
    /**
     * Start of the reveal animations; the flash, stat-row growth and BST count-up all measure the
     * seconds since this.
     */
    private long changedAt = System.currentTimeMillis();

    // When opened for a team, the fusion can be added to that team. -1 = browsing only.
    private final int teamIdx;
    /**
     * Only handed on to the pick screen on Back and to the rebuilt screen after editing.
     */
    private final int slot;

    /**
     * Browsing mode: teamIdx -1 means no add button, and Back leads home.
     */
    public TbFusionScreen() {
        this(-1, 0);
    }

    /** Put a half-built fusion back exactly as the user left it, after a detour through the editor. */
    TbFusionScreen restore(TbData.Sp h, int hf, TbData.Sp b, int bf) {
        this.head = h;
        this.body = b;
        this.hForm = hf;
        this.bForm = bf;
        // Returns this so it chains onto the constructor, as the editor's back callback in
        // addToTeam does.
        return this;
    }

    public TbFusionScreen(int teamIdx, int slot) {
        // Title key and a 520 by 276 panel; the layout offsets used below are relative to px and
        // py of that panel.
        super(class_2561.method_43471("mirrortrainers.gui.tb_fusion_title"), 520, 276);
        this.teamIdx = teamIdx;
        this.slot = slot;
    }

    /**
     * Fused base stats: the head weighs double on stats 0, 3 and 4, the body on the rest. A positive bonus
     * raises every stat by that percentage, capped at 255.
     */
    static int[] fuseStats(int[] h, int[] b, int bonus) {
        // Both arrays must hold at least six entries. Integer division truncates before any bonus:
        // head 100 and body 40 on stat 0 give (200 + 40) / 3 = 80, and on stat 1 give (80 + 100) /
        // 3 = 60.
        int[] out = new int[6];
        for (int i = 0; i < 6; i++) {
            boolean fromHead = (i == 0 || i == 3 || i == 4);
            int v = fromHead ? (2 * h[i] + b[i]) / 3 : (2 * b[i] + h[i]) / 3;
            // The 255 cap only applies on the bonus path. With bonus 10, v = 80 becomes
            // round(88.0) = 88, and v = 240 becomes 264, then capped to 255. With bonus 0 or
            // below, v is returned unchanged.
            out[i] = bonus > 0 ? Math.min(255, Math.round(v * (100 + bonus) / 100f)) : v;
        }
        return out;
    }

    /**
     * Head's primary type, then the body's secondary type (or its primary), collapsing duplicates.
     */
    static String[] fuseTypes(String[] h, String[] b) {
        // Missing or empty entries fall back to normal. Head [fire, flying] and body [water,
        // ground] give [fire, ground]. Body [water, fire] under head [fire] drops the clash and
        // gives [fire, water]. Head [water] and body [water] give the single type [water].
        String hp = h.length > 0 && !h[0].isEmpty() ? h[0] : "normal";
        String bp = b.length > 0 && !b[0].isEmpty() ? b[0] : "normal";
        String bs = b.length > 1 && !b[1].isEmpty() ? b[1] : bp;
        if (bs.equals(hp)) bs = bp;
        if (bs.equals(hp)) return new String[]{hp};
        return new String[]{hp, bs};
    }

    /**
     * Fusion name: the first half of the head (rounded up) plus the second half of the body, dropping one
     * letter where the same letter meets itself at the seam.
     */
    static String fuseName(String h, String b) {
        // A null or empty half yields the other name, and two nulls give the empty string.
        if (h == null || h.isEmpty()) return b == null ? "" : b;
        if (b == null || b.isEmpty()) return h;
        // The head half keeps its case and the body half is lowercased, with the seam compared
        // case-insensitively. Head Torn and body Boots give To plus ots, and the matching o is
        // dropped, so the result is Tots.
        String a = h.substring(0, (h.length() + 1) / 2);
        String c = b.substring(b.length() / 2).toLowerCase(Locale.ROOT);
        if (!c.isEmpty() && Character.toLowerCase(a.charAt(a.length() - 1)) == c.charAt(0)) {
            c = c.substring(1);
        }
        return a + c;
    }

    @Override
    protected void build() {
        // Shared y of the bottom button row, 28 pixels above the panel's bottom edge.
        int by = py + ph - 28;
        field = new TbField(field_22793, px + 10, py + 74, LISTW, 16, tr("search"));
        // Every edit normalises the text, jumps back to the top of the list and refilters; the raw
        // text, not the normalised one, goes to eggCheck.
        field.method_1863(s -> { search = Srch.norm(s); scroll = 0; refilter(); eggCheck(s); });
        method_37063(field);
        eggBox(px + 10, py + 74, LISTW, 16);

        method_37063(class_4185.method_46430(class_2561.method_43470("⇄ " + tr("tb_fusion_swap"))
                                .method_27692(class_124.field_1075),
                        b -> swap())
                .method_46434(px + 256, by, 84, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470(tr("tb_random")).method_27692(class_124.field_1054),
                        b -> random())
                .method_46434(px + 344, by, 84, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470(tr("back")),
                        b -> field_22787.method_1507(teamIdx >= 0
                                ? new TbPickScreen(teamIdx, slot) : new TbHomeScreen()))
                .method_46434(px + pw - 76, by, 66, 20).method_46431());

        // The add button exists only for an in-range team index; otherwise bAdd stays null and
        // drawContent skips toggling it.
        if (teamIdx >= 0 && teamIdx < TbData.teams.size()) {
            bAdd = method_37063(class_4185.method_46430(
                            class_2561.method_43470("+ " + tr("tb_add_to_team")).method_27692(class_124.field_1060),
                            b -> addToTeam())
                    .method_46434(px + 10, by, 150, 20).method_46431());
        }

        field.reveal();
        // Fills shown before the first frame, since drawing and clicking both read it.
        refilter();
    }

    /**
     * Null in browsing mode; drawContent enables it each frame only while both parts are picked.
     */
    private class_4185 bAdd;

    @Override
    public void tbRefresh() {
        refilter();
    }

    private void refilter() {
        shown.clear();
        // A species is kept when the search is empty, appears in hay, appears in the comma-joined
        // types, or equals the dex number exactly. So 25 matches dex 25 but not dex 250 through
        // the dex test.
        for (TbData.Sp s : TbData.species) {
            if (!search.isEmpty() && !s.hay.contains(search)
                    && !String.join(",", s.types).contains(search)
                    && !String.valueOf(s.dex).equals(search)) continue;
            shown.add(s);
        }
        // Pulls scroll back into range after the list shrinks: 10 matches allow at most 4, while 3
        // matches force 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, shown.size() - VISIBLE)));
    }

    /** Add the current fusion into the open team, then open it in the editor. */
    private void addToTeam() {
        // Relies on teamIdx being valid, which holds because the button is only built in that
        // case.
        class_2487 team = TbData.teams.get(teamIdx);
        class_2499 mons = mons(team);
        // Refused when a part is missing or the team already holds teamSize(team) entries.
        if (head == null || body == null || mons.size() >= teamSize(team)) {
            Ui.deny();
            return;
        }
        // A pair with no known fusion species is refused.
        String id = TbData.fusionId(head.id, body.id);
        // The pair is looked up in head-then-body order, so a swapped pair can resolve to a
        // different species or to none.
        TbData.Sp s = TbData.speciesById.get(id);
        if (s == null) {
            Ui.deny();
            return;
        }
        class_2487 mon = TbData.newWish(s);
        TbData.Form hf = formOf(head, hForm);
        TbData.Form bf = formOf(body, bForm);
        // Form names are written only for a non-zero index with loaded info; otherwise an empty
        // string is stored for the standard form.
        mon.method_10582("Form", (hForm != 0 && hf != null) ? hf.name : "");
        mon.method_10582("BForm", (bForm != 0 && bf != null) ? bf.name : "");
        // Only the head's form aspects are stored.
        class_2499 asp = new class_2499();
        if (hForm > 0 && hf != null) for (String a : hf.aspects) asp.add(class_2519.method_23256(a));
        mon.method_10566("Asp", asp);
        TbData.Info info = TbData.info.get(id);
        // Defaults are applied only when info for the fused id is already cached; otherwise the
        // entry keeps whatever newWish gave it.
        if (info != null) TbData.fillDefaults(mon, info);
        mons.add(mon);
        team.method_10566("Mons", mons);
        TbData.dirty = true;
        Ui.chime();
        // Leaving the editor comes back here with the fusion still intact.
        TbData.Sp headCopy = head, bodyCopy = body;
        int hFormC = hForm, bFormC = bForm, teamC = teamIdx, slotC = slot;
        // The new entry was appended, so it sits at index mons.size() - 1.
        field_22787.method_1507(new TbEditScreen(teamIdx, mons.size() - 1)
                .backTo(() -> new TbFusionScreen(teamC, slotC)
                        .restore(headCopy, hFormC, bodyCopy, bFormC)));
    }

    /** Exchange which species occupies the head and body slots, carrying each one's chosen form. */
    private void swap() {
        // With only one part set, the swap still runs and moves that pick to the other slot;
        // active is left unchanged.
        if (head == null && body == null) { Ui.deny(); return; }
        TbData.Sp t = head;
        head = body;
        body = t;
        int tmp = hForm;
        hForm = bForm;
        bForm = tmp;
        changed();
        Ui.click();
    }

    /** Picks a random head and body from the filtered list. */
    private void random() {
        if (shown.isEmpty()) { Ui.deny(); return; }
        // Each pick is drawn independently from the filtered list, so head and body can be the
        // same species.
        head = shown.get((int) (Math.random() * shown.size()));
        body = shown.get((int) (Math.random() * shown.size()));
        hForm = 0;
        bForm = 0;
        // Forms reset to the standard index while info for both picks is requested; form counts
        // read 0 until it arrives.
        TbData.askInfo(head.id);
        TbData.askInfo(body.id);
        changed();
        fx.rolled(this, System.currentTimeMillis());
        Ui.chime();
    }

    /** Resolve a slot's chosen form, clamped to the known forms; null while the species info is missing. */
    private static TbData.Form formOf(TbData.Sp sp, int idx) {
        // Returns null when the slot is empty, the info is not loaded, or the form list is empty.
        // Otherwise the index is clamped: index 5 with three forms gives form 2, and -1 gives form
        // 0.
        TbData.Info f = sp == null ? null : TbData.partInfo(sp.id);
        if (f == null || f.forms.isEmpty()) return null;
        return f.forms.get(Math.max(0, Math.min(idx, f.forms.size() - 1)));
    }

    private static int formCount(TbData.Sp sp) {
        TbData.Info f = sp == null ? null : TbData.partInfo(sp.id);
        // 0 while info is missing, which card() shows as an ellipsis and stepForm refuses.
        return f == null ? 0 : f.forms.size();
    }

    private static int[] baseOf(TbData.Sp sp, int idx) {
        TbData.Form f = formOf(sp, idx);
        // Uses the form's own stats when it has them, and otherwise the species base.
        return (f != null && f.base != null) ? f.base : sp.base;
    }

    private static String[] typesOf(TbData.Sp sp, int idx) {
        TbData.Form f = formOf(sp, idx);
        // A form overrides types only if its first type is present and non-empty.
        return (f != null && f.types != null && f.types.length > 0 && !f.types[0].isEmpty())
                ? f.types : sp.types;
    }

    private static String path(TbData.Sp sp) {
        // Strips the namespace before the first colon; an id without a colon is returned whole,
        // since indexOf gives -1 and the substring starts at 0.
        return sp.id.substring(sp.id.indexOf(':') + 1);
    }

    /** The name shown for a part's current form. */
    private static String formLabel(TbData.Sp sp, int idx) {
        TbData.Form f = formOf(sp, idx);
        // Falls back to the standard-form label when the form is unresolved or unnamed.
        return f == null || f.name.isEmpty() ? tr("dm_form_std") : TbData.capName(f.name);
    }

    /**
     * A new head or body pick: restarts the reveal animation and, once both are set, triggers the fx.
     */
    private void changed() {
        long now = System.currentTimeMillis();
        // The animation clock restarts even with one part picked, but fx is only told once both
        // are set.
        changedAt = now;
        if (head != null && body != null) {
            // fx receives the BST without any bonus.
            int raw = bst(fuseStats(baseOf(head, hForm), baseOf(body, bForm), 0));
            fx.trigger(this, path(head), path(body), raw, now);
        }
    }

    /** Step the head or the body through its forms. */
    private void stepForm(int slot, int dir) {
        TbData.Sp sp = slot == 0 ? head : body;
        int n = formCount(sp);
        if (n < 2) { Ui.deny(); return; }
        // Java's % keeps the sign, so n is added before the second %: hForm 0, dir -1 and n 3 give
        // (-1 + 3) % 3 = 2, wrapping to the last form.
        if (slot == 0) hForm = ((hForm + dir) % n + n) % n;
        else bForm = ((bForm + dir) % n + n) % n;
        // Only the animation clock restarts; changed() is not called, so stepping forms does not
        // retrigger fx.
        changedAt = System.currentTimeMillis();
        Ui.click();
    }

    /**
     * What PokeView needs to draw a mon: species, form aspects and, for a fusion, the fusionmon body tags.
     */
    private static class_2487 model(TbData.Sp s, int idx, TbData.Sp bodyOf, int bIdx) {
        class_2487 v = new class_2487();
        v.method_10582("Species", s.id);
        v.method_10582("Name", path(s));
        class_2499 asp = new class_2499();
        TbData.Form f = formOf(s, idx);
        // Form aspects are added only for a non-standard index that resolves.
        if (idx > 0 && f != null) {
            for (String a : f.aspects) asp.add(class_2519.method_23256(a));
        }
        // A non-null bodyOf marks the fused model: two fusion tags naming the body, plus the
        // body's form aspects under a prefix.
        if (bodyOf != null) {
            asp.add(class_2519.method_23256("fusionmon-fusion"));
            asp.add(class_2519.method_23256("fusionmon-body-" + path(bodyOf)));
            TbData.Form bf = formOf(bodyOf, bIdx);
            if (bIdx > 0 && bf != null) {
                for (String a : bf.aspects) asp.add(class_2519.method_23256("fusionmon-bodyaspect-" + a));
            }
        }
        v.method_10566("Asp", asp);
        return v;
    }

    @Override
    protected void drawContent(class_332 g, int mx, int my, float t) {
        // Right-panel geometry; click() repeats these offsets (rx + 64, rx + 142, rx + 156) for
        // the +, = and result-well hitboxes.
        int rx = px + 256, ry = py + 26, rw = pw - 266;
        PokeView.allowModels(6);
        boolean both = head != null && body != null;
        String[] hTy = head == null ? new String[0] : typesOf(head, hForm);
        String[] bTy = body == null ? new String[0] : typesOf(body, bForm);
        // The stage is lit by the result's type, or the accent while empty.
        String[] ty = both ? fuseTypes(hTy, bTy) : new String[0];
        int tcol = ty.length > 0 ? typeRgb(ty[0]) : accent;
        // Oscillates between 0 and 1 with time, driving the glow and the border of the active
        // card.
        float pulse = 0.5f + 0.5f * (float) Math.sin(t * 0.12f);
        long nowMs = System.currentTimeMillis();
        // Seconds since the last pick or form step, read by the flash, row growth and BST
        // count-up.
        float since = (nowMs - changedAt) / 1000f;

        // 1. The stage backdrop first, so the models stand in it.
        stage(g, rx, ry, rw, tcol, pulse, both, since);

        // 2. The inputs and the result.
        if (head != null) PokeView.drawModel(g, model(head, hForm, null, 0),
                rx + 2, ry + 10, 62, 52, t, true, false, 325f, 22f);
        if (body != null) PokeView.drawModel(g, model(body, bForm, null, 0),
                rx + 80, ry + 10, 62, 52, t, true, false, 325f, 22f);
        // The result is the head's model with the body's fusion tags added, drawn larger in the
        // right well.
        if (both) PokeView.drawModel(g, model(head, hForm, body, bForm),
                rx + 158, ry + 1, 94, 62, t, true, false, 325f, 26f);
        Ui.flush(g);

        // 3. Fx, the part strip and the slot cards.
        int bonus = TbData.fusionBonus;
        // Set every frame, so the button greys out as soon as a part is cleared; addToTeam
        // re-checks on its own regardless.
        if (bAdd != null) bAdd.field_22763 = both;
        fx.draw(this, g, rx, ry, rw, nowMs, t);

        if (both) fx.strip(this, g, rx, ry + 66, rw, nowMs, t);
        for (int s = 0; s < 2; s++) card(g, s, mx, my, pulse);

        // 3b. The search field.
        drawField(g, field, mx, my, t, true);

        // Left: candidate list.
        int lx = px + 10, ly = py + 96;
        // Scroll track at the list's right edge, 130 pixels tall, sized from the filtered count
        // against VISIBLE.
        bar.set(lx + LISTW + 4, ly, 130, shown.size(), VISIBLE);
        if (shown.isEmpty()) ctr(g, tr("tb_no_match"), lx + LISTW / 2, ly + 40, 0xFF8892AC, 0.9f, false);
        for (int i = 0; i < VISIBLE && scroll + i < shown.size(); i++) {
            TbData.Sp s = shown.get(scroll + i);
            int y = ly + i * ROW;
            boolean hot = Ui.inside(mx, my, lx, y, LISTW, ROW - 2);
            // Compares by reference; when one species fills both slots, the row takes the head
            // colour because isH is checked first.
            boolean isH = s == head, isB = s == body;
            // Moves 30 percent of the remaining way toward hovered or not hovered each frame.
            hov[i] += ((hot ? 1f : 0f) - hov[i]) * 0.3f;
            int col = isH ? 0xFF8A5C : isB ? 0x5CC8FF : 0x6C7A9C;
            g.method_25294(lx - 1, y - 1, lx + LISTW + 1, y - 1 + ROW, Ui.argb(col, isH || isB ? 230 : 60 + (int) (hov[i] * 120)));
            g.method_25294(lx, y, lx + LISTW, y + ROW - 2, 0xFF141A2C);
            g.method_25294(lx, y, lx + LISTW, y + ROW - 2, Ui.argb(col, isH || isB ? 46 : (int) (hov[i] * 24)));
            g.method_25294(lx, y, lx + 3, y + ROW - 2, Ui.argb(col, 255));
            // Type icons, then name, dex number and BST.
            for (int k = 0; k < s.types.length; k++) {
                if (!s.types[k].isEmpty()) Ui.typeIcon(g, s.types[k], lx + 7 + k * 15, y + 3, 14);
            }
            int tx0 = lx + 7 + 32;
            String right = "#" + s.dex + "  " + bst(s.base);
            int rwid = tw(right, 0.75f);
            // The name is trimmed to leave room for the dex and BST text on the right.
            tx(g, trim(s.name, 188 - rwid - 12, 0.9f), tx0, y + 6, 0xFFFFFFFF, 0.9f, true);
            tx(g, right, lx + LISTW - 6 - rwid, y + 7, 0xFF8892AC, 0.75f, false);
            if (isH || isB) tx(g, isH ? "H" : "B", lx + LISTW - 6 - rwid - 12, y + 6, Ui.argb(col, 255), 0.85f, true);
        }
        bar.draw(g, scroll, Ui.argb(accent, 200));

        // Right: stage + result.
        if (!both) {
            ctr(g, tr("tb_fusion_none"), rx + rw / 2, ry + 100, 0xFF8892AC, 0.95f, false);
            ctr(g, trim(tr("tb_fusion_hint"), rw, 0.75f), rx + rw / 2, ry + 116, 0xFF6C7A9C, 0.75f, false);
            // Without both parts, the result section is replaced by the hint and the method
            // returns here.
            return;
        }

        sparks(g, rx + 158, ry + 1, 94, 62, tcol, t);
        // Alpha falls linearly from 150 to 0 over 0.45 seconds; at 0.225 seconds it is 75.
        if (since < 0.45f) { // white flash over the result well right after a change
            g.method_25294(rx + 158, ry + 1, rx + 252, ry + 63,
                    Ui.argb(0xFFFFFF, Math.round(150 * (1f - since / 0.45f))));
        }
        // Eased 0 to 1 over half a second; it scales the fused BST count-up.
        float k = Ui.ease(Math.min(1f, since / 0.5f));
        float bob = (float) Math.sin(t * 0.1f) * 1.2f;
        tx(g, "+", rx + 69, ry + 28 + Math.round(bob), 0xFFAAB6D4, 1.4f, true);
        tx(g, "=", rx + 145, ry + 28 - Math.round(bob), 0xFFAAB6D4, 1.4f, true);

        int[] hBase = baseOf(head, hForm);
        int[] bBase = baseOf(body, bForm);
        int[] st = fuseStats(hBase, bBase, bonus);
        // st includes the bonus and raw does not; their gap is drawn as the green bar segment and
        // the plus figure.
        int[] raw = fuseStats(hBase, bBase, 0);

        // Result header: the fused name, its types, then the lineage.
        String name = fuseName(head.name, body.name);
        ctr(g, trim(name, rw, 1.2f), rx + rw / 2, ry + 83, 0xFFFFFFFF, 1.2f, true);
        // Icons step 16 pixels apart, so the start is shifted left by half of ty.length times 16
        // to centre them.
        int tix = rx + rw / 2 - ty.length * 8 + 1;
        for (String y : ty) { Ui.typeIcon(g, y, tix, ry + 96, 14); tix += 16; }

        int rowY = ry + 113;
        String chip = bonus > 0 ? tr("tb_fusion_bonus", bonus) : "";
        int cw = chip.isEmpty() ? 0 : tw(chip, 0.65f) + 8;
        // The width left after the bonus chip is split between the head and body lineage labels.
        int half = (rw - cw - 6) / 2;
        g.method_25294(rx, rowY + 1, rx + 5, rowY + 6, 0xFFFF8A5C);
        tx(g, trim(head.name + (hForm > 0 ? " · " + formLabel(head, hForm) : ""), half - 10, 0.7f),
                rx + 9, rowY, 0xFFFF8A5C, 0.7f, false);
        g.method_25294(rx + half + 2, rowY + 1, rx + half + 7, rowY + 6, 0xFF5CC8FF);
        tx(g, trim(body.name + (bForm > 0 ? " · " + formLabel(body, bForm) : ""), half - 10, 0.7f),
                rx + half + 11, rowY, 0xFF5CC8FF, 0.7f, false);
        if (bonus > 0) {
            g.method_25294(rx + rw - cw, rowY - 2, rx + rw, rowY + 8, Ui.argb(0x6CFF9A, 40));
            g.method_25294(rx + rw - cw, rowY - 2, rx + rw - cw + 2, rowY + 8, Ui.argb(0x6CFF9A, 230));
            tx(g, chip, rx + rw - cw + 5, rowY, 0xFF8CFFB0, 0.65f, false);
        }
        g.method_25294(rx, rowY + 10, rx + rw, rowY + 11, 0x40FFFFFF);

        // Stat table: head and body bases, then the fused bar and value.
        int sy = ry + 126, rh = 12, bx = rx + 92, bwid = 100;
        for (int i = 0; i < 6; i++) {
            int y = sy + i * rh;
            // Each row grows in slightly after the one above it.
            float f = Ui.ease(Math.min(1f, Math.max(0f, (since - 0.06f * i) / 0.45f)));
            tx(g, TbData.STAT[i], rx, y + 1, 0xFF000000 | TbData.STAT_COL[i], 0.8f, true);
            String hs = String.valueOf(hBase[i]), bs = String.valueOf(bBase[i]);
            tx(g, hs, rx + 54 - tw(hs, 0.8f), y + 1, 0xFFFF8A5C, 0.8f, false);
            tx(g, bs, rx + 82 - tw(bs, 0.8f), y + 1, 0xFF5CC8FF, 0.8f, false);
            g.method_25294(bx - 1, y + 1, bx + bwid + 1, y + 8, 0xFF2A3350);
            g.method_25294(bx, y + 2, bx + bwid, y + 7, 0xFF0A0E1A);
            // Bars scale against 255: a raw 128 at full growth gives round(100 * 128 / 255) = 50
            // pixels.
            int wRaw = Math.round(bwid * raw[i] / 255f * f);
            int wAll = Math.round(bwid * st[i] / 255f * f);
            if (wRaw > 0) {                // the fused value without bonus, in the stat's colour
                g.method_25294(bx, y + 2, bx + wRaw, y + 7, Ui.argb(TbData.STAT_COL[i], 255));
                g.method_25294(bx, y + 2, bx + wRaw, y + 3, 0x50FFFFFF);
            }
            // The green segment covers only the bonus gain above the raw bar.
            if (wAll > wRaw) {             // the bonus part on top
                g.method_25294(bx + wRaw, y + 2, bx + wAll, y + 7, 0xFF6CFF9A);
                g.method_25294(bx + wRaw, y + 2, bx + wAll, y + 3, 0x70FFFFFF);
            }
            // The value counts up with the row's growth factor f.
            tx(g, String.valueOf(Math.round(st[i] * f)), rx + 198, y, 0xFFFFFFFF, 0.9f, true);
            if (st[i] > raw[i]) { // the gain from the bonus
                String d = "+" + (st[i] - raw[i]);
                tx(g, d, rx + rw - tw(d, 0.7f), y + 1, 0xFF6CFF9A, 0.7f, false);
            }
        }
        int bstY = sy + 6 * rh + 1;
        g.method_25294(rx, bstY - 2, rx + rw, bstY - 1, 0x40FFFFFF);
        tx(g, "BST", rx, bstY + 1, 0xFFFFD166, 0.8f, true);
        String hb = String.valueOf(bst(hBase)), bb = String.valueOf(bst(bBase));
        tx(g, hb, rx + 54 - tw(hb, 0.8f), bstY + 1, 0xFFFF8A5C, 0.8f, false);
        tx(g, bb, rx + 82 - tw(bb, 0.8f), bstY + 1, 0xFF5CC8FF, 0.8f, false);
        tx(g, String.valueOf(Math.round(bst(st) * k)), rx + 198, bstY, 0xFFFFD166, 0.9f, true);
        // Difference of the summed stats, so rounding in each stat carries into this gain.
        int dBst = bst(st) - bst(raw);
        if (dBst > 0) {
            String d = "+" + dBst;
            tx(g, d, rx + rw - tw(d, 0.7f), bstY + 1, 0xFF6CFF9A, 0.7f, false);
        }

        drawEgg(g, t);
    }

    /** One slot card: head or body, with its species, types and form stepper. */
    private void card(class_332 g, int slot, int mx, int my, float pulse) {
        // Slot 0 sits at px + 10 and slot 1 at px + 128, each 114 wide; click() uses the same
        // positions.
        int cx = px + 10 + slot * 118, cy = py + 24, cw = 114, chh = CARD_H;
        boolean on = active == slot, hot = Ui.inside(mx, my, cx, cy, cw, chh);
        int col = slot == 0 ? 0xFF8A5C : 0x5CC8FF;
        // The active card's border pulses, a hovered card's brightens, and the others stay dim.
        g.method_25294(cx - 1, cy - 1, cx + cw + 1, cy + chh + 1,
                Ui.argb(col, on ? 170 + (int) (pulse * 80) : hot ? 140 : 70));
        g.method_25294(cx, cy, cx + cw, cy + chh, 0xFF141A2C);
        g.method_25296(cx, cy, cx + cw, cy + chh, Ui.argb(col, on ? 60 : 16), Ui.argb(col, on ? 14 : 4));
        g.method_25294(cx, cy, cx + 3, cy + chh, Ui.argb(col, 255));
        // Role row: "Head"/"Body" in the slot's own colour, and the species' types floated right.
        tx(g, tr(slot == 0 ? "tb_fusion_head" : "tb_fusion_body"), cx + 8, cy + 4, Ui.argb(col, 255), 0.75f, false);
        TbData.Sp sp = slot == 0 ? head : body;
        int idx = slot == 0 ? hForm : bForm;
        String[] ct = sp == null ? new String[0] : typesOf(sp, idx);
        for (int k = 0; k < ct.length; k++) {
            // Icons are right-aligned, 12 pixels apart, ending 5 pixels inside the card's edge.
            if (!ct[k].isEmpty()) Ui.typeIcon(g, ct[k], cx + cw - 5 - (ct.length - k) * 12, cy + 2, 10);
        }
        tx(g, trim(sp == null ? "—" : sp.name, cw - 14, 0.95f), cx + 8, cy + 14, 0xFFFFFFFF, 0.95f, true);

        // Form stepper: ◀ form name and index/count ▶.
        int n = formCount(sp), sy = cy + 28;
        boolean multi = n > 1;
        for (int k = 0; k < 2; k++) {
            // The right arrow lands at cx + 94, matching the hitbox in click().
            int ax = k == 0 ? cx + 6 : cx + cw - 20;
            boolean ah = multi && Ui.inside(mx, my, ax, sy, 14, 12);
            g.method_25294(ax - 1, sy - 1, ax + 15, sy + 13, Ui.argb(multi ? col : 0x4A5270, multi ? (ah ? 255 : 130) : 80));
            g.method_25294(ax, sy, ax + 14, sy + 12, ah ? 0xFF2A3354 : 0xFF181F36);
            ctr(g, k == 0 ? "◀" : "▶", ax + 7, sy + 2, multi ? 0xFFFFFFFF : 0xFF4A5270, 0.75f, false);
        }
        // Empty for no pick, an ellipsis while forms are unknown, otherwise the form label plus
        // index/count when there is more than one form.
        String ft = sp == null ? "" : n == 0 ? "…" : formLabel(sp, idx) + (multi ? "  " + (idx + 1) + "/" + n : "");
        ctr(g, trim(ft, cw - 46, 0.7f), cx + cw / 2, sy + 3, multi ? 0xFFFFFFFF : 0xFF8892AC, 0.7f, false);
    }

    /**
     * The stage: two parent wells next to the result well. The result well glows in the result's type colour
     * while both parts are chosen, and dimly in the accent otherwise.
     */
    private void stage(class_332 g, int rx, int ry, int rw, int tcol, float pulse, boolean both, float since) {
        int h = 64;
        g.method_25296(rx, ry, rx + rw, ry + h, 0xFF161D32, 0xFF0A0E18); // shared substrate
        // Parent wells.
        for (int i = 0; i < 2; i++) {
            int x = rx + i * 78;
            g.method_25294(x, ry + 9, x + 66, ry + 63, Ui.argb(i == 0 ? 0xFF8A5C : 0x5CC8FF, 70));
            g.method_25296(x + 1, ry + 10, x + 65, ry + 62, 0xFF1B2338, 0xFF0C111D);
        }
        // Result well with a glow around it.
        int bx0 = rx + 156, bw0 = 98;
        // Both parts picked: the glow pulses between 120 and 210 in the type colour; otherwise it
        // holds at 50 in the accent.
        int ga = both ? 120 + (int) (pulse * 90) : 50, gc = both ? tcol : accent;
        for (int i = 2; i >= 1; i--) {
            // Outer rings fade with distance: ring 2 gets ga / 8 and ring 1 gets ga / 4, never
            // below 4.
            g.method_25294(bx0 - i * 2, ry - i * 2 + 1, bx0 + bw0 + i * 2, ry + h + i * 2 - 1,
                    Ui.argb(gc, Math.max(4, ga / (i * 4))));
        }
        g.method_25294(bx0 - 1, ry, bx0 + bw0 + 1, ry + h + 1, Ui.argb(gc, ga));
        g.method_25294(bx0, ry + 1, bx0 + bw0, ry + h, 0xFF0A0E18);
        g.method_25296(bx0, ry + 1, bx0 + bw0, ry + h, Ui.argb(gc, 70), 0x0A0E18);
        // A light sheen along the bottom of the well.
        g.method_25296(bx0, ry + 46, bx0 + bw0, ry + h, 0xFFFFFF, 0x26FFFFFF);
    }

    /**
     * Sparks climbing the result well, drawn as small dots tinted with the given colour.
     */
    private void sparks(class_332 g, int x, int y, int w, int h, int col, float t) {
        for (int i = 0; i < 8; i++) {
            // Offsetting each spark's phase spreads the eight sparks along the rise; frac wraps
            // from 1 back to 0, restarting the spark at the bottom.
            float phase = (t * 0.035f + i * 0.79f);
            float frac = phase - (float) Math.floor(phase);              // 0 -> 1 over the rise
            // Sways horizontally within the well, kept 6 pixels from each side.
            int dotX = x + 6 + (int) ((w - 12) * (0.5 + 0.5 * Math.sin(i * 2.4f + t * 0.02f)));
            int dotY = y + h - 4 - (int) ((h - 8) * frac);
            // Peaks at 200 when frac is 0.5 and falls to 0 at both ends of the rise.
            int alpha = (int) (200 * Math.sin(frac * Math.PI));          // brightest mid-flight
            if (alpha > 4) {
                g.method_25294(dotX, dotY, dotX + 2, dotY + 2, Ui.argb(0xFFFFFF, alpha));
                g.method_25294(dotX - 1, dotY, dotX, dotY + 2, Ui.argb(col, alpha / 2));
                g.method_25294(dotX + 2, dotY, dotX + 3, dotY + 2, Ui.argb(col, alpha / 2));
                g.method_25294(dotX, dotY - 1, dotX + 2, dotY, Ui.argb(col, alpha / 2));
                g.method_25294(dotX, dotY + 2, dotX + 2, dotY + 3, Ui.argb(col, alpha / 2));
            }
        }
    }

    // ------------------------------------------------------------------ Input

    @Override
    protected boolean click(double mx, double my, int button) {
        // The scroll bar takes priority; a negative result means the press missed it.
        int s = bar.press(mx, my, scroll);
        if (s >= 0) { scroll = s; return true; }
        // Arrows are tested before the card body, so clicking an arrow steps the form without
        // changing the active slot; stepForm denies it when there are fewer than two forms.
        for (int i = 0; i < 2; i++) {
            int cx = px + 10 + i * 118, cy = py + 24;
            if (Ui.inside(mx, my, cx + 6, cy + 28, 14, 12)) { stepForm(i, -1); return true; }
            if (Ui.inside(mx, my, cx + 94, cy + 28, 14, 12)) { stepForm(i, 1); return true; }
            if (Ui.inside(mx, my, cx, cy, 114, CARD_H)) { active = i; Ui.click(); return true; }
        }
        // The +, = and result-well targets only react while a fusion is shown.
        if (head != null && body != null) {
            int rx = px + 256, ry = py + 26;
            long now = System.currentTimeMillis();
            if (Ui.inside(mx, my, rx + 64, ry + 22, 16, 22)) { Ui.click(); fx.clickPlus(this, now); return true; } // "+"
            if (Ui.inside(mx, my, rx + 142, ry + 22, 14, 22)) { Ui.click(); fx.clickEq(this, now); return true; } // "="
            if (Ui.inside(mx, my, rx + 156, ry, 98, 64)) { Ui.click(); fx.clickBox(this, now); return true; }     // the well
        }
        int lx = px + 10, ly = py + 96;
        if (Ui.inside(mx, my, lx, ly, LISTW, VISIBLE * ROW)) {
            // Converts the cursor offset to a row: an offset of 50 pixels gives row 2 (50 / 22)
            // below the current scroll.
            int k = scroll + (int) ((my - ly) / ROW);
            if (k < shown.size()) {
                TbData.Sp sp = shown.get(k);
                // Picking a head moves focus to body only while body is empty, so later picks keep
                // replacing the active slot.
                if (active == 0) { head = sp; hForm = 0; if (body == null) active = 1; }
                else { body = sp; bForm = 0; if (head == null) active = 0; }
                // The form resets to standard and info is requested, so the form stepper fills in
                // once it arrives.
                TbData.askInfo(sp.id);
                changed();
                Ui.click();
                return true;
            }
        }
        return super.click(mx, my, button);
    }

    @Override
    protected boolean drag(double mx, double my) {
        // The dragged position is clamped to the same range as wheel scrolling.
        if (bar.dragging()) { scroll = Math.max(0, Math.min(Math.max(0, shown.size() - VISIBLE), bar.to(my))); return true; }
        return false;
    }

    @Override
    protected void release() {
        bar.release();
    }

    @Override
    protected boolean scroll(double mx, double my, double amount) {
        // Each wheel event moves one row whatever its magnitude, and positive amounts scroll up;
        // the event is always consumed.
        scroll = Math.max(0, Math.min(Math.max(0, shown.size() - VISIBLE), scroll - (int) Math.signum(amount)));
        return true;
    }
}
