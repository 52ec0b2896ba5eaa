/*
 * Edits one foe of the current team at a time: the constructor copies the chosen entry of
 * TbData.foes() into d, every control writes into that copy and calls touch(), and commit() writes
 * it back and calls TbData.saveDummies() when method_25432 runs or before another foe is opened.
 * drawContent runs each frame and also moves time-based state forward: queued sounds, the staged
 * max-all sequence, and legal moves that only become available once species info has loaded. A
 * single overlay, chosen by ov, hides the bottom buttons and takes every click, key and wheel
 * event while it is open; kinds 1 to 3 share the filtered rows list and the search field, and kind
 * 4 is a fixed nature grid. Switching, adding, randomizing, clearing and removing foes each build
 * a new TbDummyScreen with a new index and hand it to method_1507 instead of changing this one.
 */
package de.brirozo.mirrortrainers.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_4185;
import net.minecraft.class_7919;

/** Editor for the dummy foes. Species, moves, items and natures are picked
 * from searchable lists in an overlay. */
public class TbDummyScreen extends TbScreen {

  /**
   * Overlay panel size in pixels; ox() and oy() place it, and clickOverlay uses the same size for
   * its hit test, so a click outside this box closes the popup.
   */
  private static final int OV_W = 440, OV_H = 216;
  /**
   * List overlays show VIS rows of ROW pixels each, so the list area is 160 pixels tall and scroll
   * never goes past rows.size() - VIS; LIST_W is the row width, with the scroll bar drawn just to
   * its right.
   */
  private static final int ROW = 20, VIS = 8, LIST_W = 258;
  private static final int TAB_H = 14;

  /**
   * Team index, passed on to every new screen this one opens so the editor stays on the same team.
   */
  private final int teamIdx;
  /**
   * Index of the edited foe in TbData.foes(). It can equal the list size when the list is empty,
   * in which case commit() appends instead of replacing.
   */
  private final int mi;
  /**
   * Staged working copy of the foe. Replaced as a whole by reset() and setSpecies(), so code must
   * re-read d after those calls rather than keep an old reference.
   */
  private class_2487 d;
  /**
   * Set by touch(); commit() writes back only when this is true, and clearTeam()/removeFoe() clear
   * it so a later commit cannot write a stale copy over a different list slot.
   */
  private boolean dirty = false;

  private int ov = 0; // 0 none, 1 species, 2 move slot, 3 item, 4 nature
  /**
   * Move slot the move picker fills; the overlay title also shows ovSlot + 1 as its number.
   */
  private int ovSlot = 0;
  /**
   * First visible row of the overlay list, kept within 0..max(0, rows.size() - VIS) by refilter(),
   * drag() and scroll().
   */
  private int scroll = 0;
  private int dragKind = 0; // 1 level, 2 ev, 3 iv
  /**
   * Stat index 0..5 of the EV or IV slider being dragged, or -1 while no stat slider is held.
   */
  private int dragIdx = -1;

  /**
   * One entry of a picker list. Exactly one of sp, mv or a non-default st is set depending on the
   * overlay kind, and drawing and pick() branch on which one is present.
   */
  private static final class Row { String id, title, sub, type; class_1799 st = class_1799.field_8037; TbData.Sp sp; TbData.Mv mv; }
  private String search = "";
  /**
   * When true the move picker hides any move not in the current form's legal list, including every
   * move while that list is still empty.
   */
  private boolean legalOnly = true;
  /**
   * Time the overlay opened, driving its 200 ms fade and scale-in.
   */
  private long ovAt = 0;
  private final List<Row> rows = new ArrayList<>();
  private TbField field;
  private class_4185 bBack, bMax, bReset, bDel, bRand, bClear;
  /**
   * Marks that legal moves still need to be filled once TbData.info has the species; drawContent
   * polls for that each frame and clears the flag after filling.
   */
  private boolean needLegal = false;
  /**
   * Hover easing per foe tab, moved 30% of the way toward 1 or 0 each frame.
   */
  private final float[] tabHov = new float[6];
  private final ScrollBar bar = new ScrollBar();
  private final Sparks fx = new Sparks(120);
  /**
   * Smoothed stat values for the left stat bars, so bar lengths glide toward the real stats.
   */
  private final float[] disp = new float[6];
  /**
   * Per-stat timestamps of the last change; bars, rows and values are highlighted for about
   * 400–450 ms after it.
   */
  private final long[] flash = new long[6];
  /**
   * Stat values from the previous frame, starting at -1 so the first frame records values without
   * showing a change chit.
   */
  private final int[] lastStat = new int[6];
  /**
   * Hover easing for the four move slots, used to warm the slot tint.
   */
  private final float[] moveHov = new float[4];
  /**
   * Index of the last hovered overlay row, so the hover tick sound plays once per change rather
   * than every frame.
   */
  private int lastHotRow = -1;

  // Cached model for the species preview.
  private String prevId = "";
  /**
   * Rebuilt by drawPreview only when the previewed species id differs from prevId, so the preview
   * model is not recreated every frame.
   */
  private class_2487 prevView = new class_2487();

  /**
   * Screen open time; drawLeft fades the plate border in over the first 380 ms.
   */
  private final long openedAt = System.currentTimeMillis();

  /**
   * Clamps member into the foe list and starts a species info request for the loaded foe.
   */
  public TbDummyScreen(int teamIdx, int member) {
    super(class_2561.method_43471("mirrortrainers.gui.dm_title"), 520, 290);
    this.teamIdx = teamIdx;
    TbData.lastTeam = teamIdx;
    this.accent = 0xC25BFF;
    List<class_2487> l = TbData.foes();
    // Clamps member to 0..size-1, with 0 for an empty list; for example member 5 with three foes
    // gives mi 2.
    this.mi = Math.max(0, Math.min(Math.max(0, l.size() - 1), member));
    // Edits go to a copy, so nothing reaches the shared list until commit(); with an empty list
    // the default dummy is used and commit() later appends it.
    this.d = mi < l.size() ? l.get(mi).method_10553() : TbData.defaultDummy();
    // A -1 entry tells drawLeft there is no previous value yet for that stat.
    Arrays.fill(lastStat, -1);
    TbData.askInfo(d.method_10558("Sp"));
  }

  /**
   * Species, info and form are looked up by the "Sp" entry each call, so they follow d after a
   * species change; info() is null until the data for that species has arrived.
   */
  private TbData.Sp sp() { return TbData.speciesById.get(d.method_10558("Sp")); }
  private TbData.Info info() { return TbData.info.get(d.method_10558("Sp")); }
  private TbData.Form form() { return TbData.formOf(d, info()); }

  /**
   * Only marks the foe for saving; the write happens later in commit().
   */
  private void touch() { dirty = true; }

  /**
   * Overlay left edge, centering the OV_W-wide panel in the screen panel; its top sits 28 pixels
   * below the panel top.
   */
  private int ox() { return px + (pw - OV_W) / 2; }
  private int oy() { return py + 28; }

  @Override
  protected void build() {
    // Bottom button row sits 28 pixels above the panel bottom; the buttons are laid out left to
    // right with fixed x offsets and widths.
    int y = py + ph - 28;
    bBack = method_37063(class_4185.method_46430(class_2561.method_43470(tr("back")), b -> back())
        .method_46434(px + pw - 76, y, 66, 20).method_46431());
    bMax = method_37063(class_4185.method_46430(
        class_2561.method_43470(tr("dm_max")).method_27692(class_124.field_1065),
        b -> maxAll()).method_46434(px + 10, y, 88, 20).method_46431());
    bReset = method_37063(class_4185.method_46430(
        class_2561.method_43470(tr("dm_reset")).method_27692(class_124.field_1061),
        b -> reset()).method_46434(px + 102, y, 62, 20).method_46431());
    bDel = method_37063(class_4185.method_46430(
        class_2561.method_43470(tr("dm_del")).method_27692(class_124.field_1080),
        b -> removeFoe()).method_46434(px + 168, y, 104, 20).method_46431());
    // Adds a foe with a random species.
    bRand = method_37063(class_4185.method_46430(
        class_2561.method_43470("+ " + tr("dm_random")).method_27692(class_124.field_1060),
        b -> randomFoe()).method_46434(px + 276, y, 74, 20)
        .method_46436(class_7919.method_47407(class_2561.method_43471("mirrortrainers.gui.dm_random.tip")))
        .method_46431());
    // Clears the team down to the current foe.
    bClear = method_37063(class_4185.method_46430(
        class_2561.method_43470(tr("dm_clear")).method_27692(class_124.field_1054),
        b -> clearTeam()).method_46434(px + 354, y, 86, 20)
        .method_46436(class_7919.method_47407(class_2561.method_43471("mirrortrainers.gui.dm_clear.tip")))
        .method_46431());
    // Random add needs room below TbData.D_MAX and a ready catalog; randomFoe() also checks the
    // room and a non-empty species list on its own.
    bRand.field_22763 = TbData.foes().size() < TbData.D_MAX && TbData.catalogReady;
    // Clearing or deleting makes sense only with at least two foes; both handlers also deny with a
    // single foe.
    bClear.field_22763 = TbData.foes().size() > 1;
    bDel.field_22763 = TbData.foes().size() > 1;

    // The search field sits inside the overlay panel, so its position follows ox() and oy().
    field = new TbField(field_22793, ox() + 8, oy() + 22, 168, 16, tr("search"));
    // Each edit normalizes the text with Srch.norm, jumps back to the top and rebuilds rows, so
    // the list always matches the current search.
    field.method_1863(s -> { search = Srch.norm(s); scroll = 0; refilter(); });
    field.field_22764 = ov >= 1 && ov <= 3;
    // Restores the current search text when build() runs again, so a rebuilt screen keeps what the
    // user typed.
    field.method_1852(search);
    method_37063(field);
    // Run last so button and field visibility match the current ov even when build() runs while an
    // overlay is open.
    applyVis();
  }

  private void applyVis() {
    // Bottom buttons hide while an overlay is open; the search field only
    // shows for the list overlays.
    boolean open = ov != 0;
    // Guards against a call before build() has created the buttons.
    if (bBack != null) {
      bBack.field_22764 = !open; bMax.field_22764 = !open; bReset.field_22764 = !open;
      bDel.field_22764 = !open; bRand.field_22764 = !open; bClear.field_22764 = !open;
    }
    if (field != null) field.field_22764 = ov >= 1 && ov <= 3;
  }

  /**
   * Leaves for the arena screen of the same team; edits are saved by commit() in method_25432
   * rather than here.
   */
  private void back() { Ui.click(); field_22787.method_1507(new TbArenaScreen(teamIdx)); }

  // ── save: edits stay staged until the screen closes or switches foe ──

  private void commit() {
    // Clears the flag before writing, so a second call with no new edits does nothing.
    if (!dirty) return;
    dirty = false;
    List<class_2487> l = TbData.foes();
    // Replaces the foe in place when its slot exists, otherwise appends; a fresh copy is stored so
    // later edits to d stay staged.
    if (mi < l.size()) l.set(mi, d.method_10553());
    else l.add(d.method_10553());
    TbData.saveDummies();
  }

  /**
   * Commits staged edits before the base class handling runs.
   */
  @Override
  public void method_25432() { commit(); super.method_25432(); }

  // ── foe tabs: one dummy per slot, up to 6 ──

  private void gotoFoe(int i) {
    // Saves this foe first, because the new screen reads its own foe from the list and would
    // otherwise not see these edits anywhere.
    commit();
    field_22787.method_1507(new TbDummyScreen(teamIdx, i));
  }

  /**
   * Adds a foe that starts as a copy of the one being edited, then opens it.
   */
  private void addFoe() {
    List<class_2487> l = TbData.foes();
    if (l.size() >= TbData.D_MAX) { Ui.deny(); return; }
    commit();
    // When the current foe was never stored (empty list, mi equal to the size) it is appended
    // first, so the copy below does not take its place.
    if (mi >= l.size()) l.add(d.method_10553()); // keep this one
    l.add(d.method_10553());
    TbData.saveDummies();
    Ui.chime();
    Sfx.play("block.note_block.chime", 0.3f, 1.4f);
    // The new foe is last in the list, so its index is size - 1.
    field_22787.method_1507(new TbDummyScreen(teamIdx, l.size() - 1));
  }

  /** Adds a foe with a random species that has base stats, at level 100
   * with zeroed EVs and IVs. */
  private void randomFoe() {
    // Adds a foe with a random species and opens it; denies when the team is full, the species
    // list is empty, or no species with base stats turns up.
    List<class_2487> l = TbData.foes();
    if (l.size() >= TbData.D_MAX || TbData.species.isEmpty()) { Ui.deny(); return; }
    // Writes staged edits before the list grows, so they are not lost when the new screen replaces
    // this one.
    commit(); // keeps everything you've done so far
    TbData.Sp pick = null;
    // Up to 20 random draws, stopping at the first species whose base stats are present; if all 20
    // miss, the add is denied.
    for (int tries = 0; tries < 20 && pick == null; tries++) {
      TbData.Sp c = TbData.species.get(new Random().nextInt(TbData.species.size()));
      if (c != null && c.base != null) pick = c;
    }
    if (pick == null) { Ui.deny(); return; }
    class_2487 n = TbData.newWish(pick);
    n.method_10569("Lv", 100);
    n.method_10539("Ev", new int[6]);
    n.method_10539("Iv", new int[6]);
    n.method_10582("Tera", "");
    // The AI mode is copied from the current foe instead of taking the default from newWish.
    n.method_10569("Ai", d.method_10550("Ai")); // keep the AI mode you picked
    l.add(n);
    TbData.saveDummies();
    Ui.chime();
    // Pitch rises with team size: with four foes after the add it is 1.0 + 0.1 × 4 = 1.4.
    Sfx.play("block.note_block.chime", 0.3f, 1.0f + 0.1f * l.size());
    TbDummyScreen scr = new TbDummyScreen(teamIdx, l.size() - 1);
    // Info for a random species is usually not loaded yet, so the new screen fills legal moves
    // once it arrives.
    scr.needLegal = true; // legal moves fill in once info lands
    field_22787.method_1507(scr);
  }

  /** Wipe the whole team down to just this one. */
  private void clearTeam() {
    // Keeps only the edited foe, including its staged edits, as the sole list entry and reopens it
    // at index 0.
    List<class_2487> l = TbData.foes();
    if (l.size() <= 1) { Ui.deny(); return; }
    // Copied before clear() so the kept foe holds the current edits even if d came from a
    // different list slot.
    class_2487 keep = d.method_10553();
    l.clear();
    l.add(keep);
    // The kept copy already holds the edits; a later commit() with the old mi would overwrite
    // index 0 or append a duplicate.
    dirty = false;
    TbData.saveDummies();
    Ui.click();
    Sfx.play("block.note_block.bass", 0.4f, 0.8f);
    field_22787.method_1507(new TbDummyScreen(teamIdx, 0));
  }

  /**
   * Deletes the edited foe and opens the one before it, or index 0 when the first foe was removed.
   */
  private void removeFoe() {
    List<class_2487> l = TbData.foes();
    if (l.size() <= 1) { Ui.deny(); return; }
    // Without this, a later commit() would write the removed foe over whichever foe slid into
    // index mi.
    dirty = false; // this foe's edits are discarded
    // Skipped when the foe was never stored, so nothing else is removed in that case.
    if (mi < l.size()) l.remove(mi);
    TbData.saveDummies();
    Ui.click();
    Sfx.play("block.note_block.bass", 0.4f, 0.8f);
    // Moves one tab left; removing foe 0 reopens index 0, which now holds the former second foe.
    field_22787.method_1507(new TbDummyScreen(teamIdx, Math.max(0, mi - 1)));
  }

  /**
   * Tabs are 28 pixels wide on a 31-pixel pitch, right-aligned near the panel's top-right corner.
   */
  private int tabX(int i) { return px + pw - 10 - 183 + i * 31; }
  private int tabY() { return py + 7; }

  /**
   * Draws one tab per foe plus a "+" tab while there is room, colored by each foe's first type.
   */
  private void drawTabs(class_332 g, int mx, int my, float t) {
    List<class_2487> l = TbData.foes();
    // n counts real tabs; mi + 1 covers a current foe that has not been stored yet, so it still
    // gets its own tab.
    int n = Math.min(TbData.D_MAX, Math.max(l.size(), mi + 1));
    // Example: with three foes and room left, n is 3 and slots is 4, so index 3 is drawn as the
    // "+" tab.
    int slots = Math.min(TbData.D_MAX, n + (n < TbData.D_MAX ? 1 : 0)); // "+" only while there's room
    for (int i = 0; i < slots; i++) {
      int x = tabX(i), y = tabY();
      boolean plus = i >= n;
      boolean hot = Ui.inside(mx, my, x, y, 28, TAB_H);
      // Eases hover 30% toward the target per frame, so highlights fade in and out over several
      // frames.
      tabHov[i] += ((hot ? 1f : 0f) - tabHov[i]) * 0.3f;
      boolean sel = i == mi;
      int rgb = 0x8892AC;
      String ty = "";
      if (!plus) {
        // The current tab reads the staged d, so unsaved type changes already show on its tab.
        class_2487 m = i == mi ? d : l.get(i);
        TbData.Sp sp = TbData.speciesById.get(m.method_10558("Sp"));
        String[] tt = TbData.typesOf(m, TbData.formOf(m, TbData.info.get(m.method_10558("Sp"))), sp);
        if (tt.length > 0 && !tt[0].isEmpty()) { ty = tt[0]; rgb = typeRgb(ty); }
      }
      // Selected tab: pulsing border and lifted one pixel off the rail.
      int pulse = sel ? (int) (200 + 55 * Math.sin(t * 0.18f)) : 0;
      // Outer frame: the selected tab pulses between alpha 145 and 255, others brighten from 70 to
      // 220 with hover.
      g.method_25294(x - 1, y - 1 - (sel ? 1 : 0), x + 28 + 1, y + TAB_H + 1, Ui.argb(sel ? 0xFFFFFF : rgb, sel ? pulse : (int) (70 + tabHov[i] * 150)));
      g.method_25294(x, y - (sel ? 1 : 0), x + 28, y + TAB_H, sel ? 0xFF1F2745 : 0xFF121829);
      // Type-colored wash.
      g.method_25296(x, y - (sel ? 1 : 0), x + 28, y + TAB_H, Ui.argb(rgb, sel ? 90 : (int) (20 + tabHov[i] * 40)), 0);
      if (plus) {
        ctr(g, "+", x + 14, y + 3, Ui.argb(0xFFD166, (int) (160 + tabHov[i] * 95)), 1.1f, true);
      } else {
        if (!ty.isEmpty()) Ui.typeIcon(g, ty, x + 3, y + 1, 11);
        tx(g, String.valueOf(i + 1), x + 17, y + 3, sel ? 0xFFFFFFFF : 0xFFAAB6D4, 0.85f, true);
      }
    }
  }

  /**
   * Same tab layout as drawTabs; a click on the "+" tab adds a foe, a click on another foe's tab
   * switches to it, and a click on the current tab is consumed without action.
   */
  private boolean clickTabs(double mx, double my) {
    List<class_2487> l = TbData.foes();
    int n = Math.min(TbData.D_MAX, Math.max(l.size(), mi + 1));
    int slots = Math.min(TbData.D_MAX, n + (n < TbData.D_MAX ? 1 : 0));
    for (int i = 0; i < slots; i++) {
      if (!Ui.inside(mx, my, tabX(i), tabY(), 28, TAB_H)) continue;
      // Any click inside a tab returns true, so click() stops checking other controls.
      if (i >= n) addFoe(); else if (i != mi) { Ui.click(); gotoFoe(i); }
      return true;
    }
    return false;
  }

  /**
   * Reconciles d with newly arrived species info: drops an ability the current form does not
   * offer, then lets fillDefaults fill what is missing.
   */
  @Override
  public void tbRefresh() {
    TbData.Info in = info();
    if (in != null) {
      TbData.Form f = TbData.formOf(d, in);
      // An empty ability is left as it is and not checked against the form.
      if (f != null && !d.method_10558("Ab").isEmpty()) {
        boolean ok = false;
        for (TbData.Ab a : f.abilities) if (a.id.equals(d.method_10558("Ab"))) ok = true;
        if (!ok) d.method_10582("Ab", "");
      }
      // Runs even when the form lookup fails, as long as info exists.
      TbData.fillDefaults(d, in);
    }
    // Rebuilds the open list so rows that depend on the new info, such as legal moves, show up.
    if (ov != 0) refilter();
  }

  // ── floating text and delayed sounds ──

  private static final class Fl { String s; float x, y, k; long at; int col; }
  /**
   * A sound waiting in later until its at time passes; runLater plays it.
   */
  private static final class Snd { long at; String id; float vol, pitch; }
  private final List<Fl> floats = new ArrayList<>();
  private final List<Snd> later = new ArrayList<>();
  /**
   * Per-stat time and running sum of the last stat change, for the chit beside each stat bar.
   */
  private final long[] deltaAt = new long[6];
  private final int[] deltaVal = new int[6];

  /**
   * Adds a floating label; x and y are the start position, k the text scale, col the RGB color.
   */
  private void fl(String s, float x, float y, int col, float k) {
    Fl f = new Fl(); f.s = s; f.x = x; f.y = y; f.col = col; f.k = k; f.at = System.currentTimeMillis();
    // Drops the oldest label first, so at most 11 labels are alive at once.
    if (floats.size() > 10) floats.remove(0);
    floats.add(f);
  }

  /** Queues a sound to play after a delay. */
  private void sndLater(long delay, String id, float vol, float pitch) {
    Snd s = new Snd(); s.at = System.currentTimeMillis() + delay; s.id = id; s.vol = vol; s.pitch = pitch;
    later.add(s);
  }

  /**
   * Plays and removes every queued sound whose time has come. It runs once per frame from
   * drawContent, so a delay is rounded up to the next frame.
   */
  private void runLater() {
    if (later.isEmpty()) return;
    long now = System.currentTimeMillis();
    // Walks backwards so remove(i) does not skip the entry that would shift into index i.
    for (int i = later.size() - 1; i >= 0; i--) {
      Snd s = later.get(i);
      if (now >= s.at) { Sfx.play(s.id, s.vol, s.pitch); later.remove(i); }
    }
  }

  // ── stage: burst and colored flash over the model ──

  private long stageAt = 0; private int stageCol = 0xFFFFFF;

  /**
   * Burst and ring centered over the model plate; stageAt and stageCol also drive the 520 ms color
   * wash in drawLeft.
   */
  private void stageFx(int col, int n) {
    stageAt = System.currentTimeMillis(); stageCol = col;
    fx.burst(px + 90, py + 82, col, n, 95);
    fx.ring(px + 90, py + 84, col, 18, 85);
  }

  // ── screen shake ──

  private long shakeAt = 0; private float shakeAmp = 0;

  /**
   * Starts a new shake that replaces any running one.
   */
  private void shake(float amp) { shakeAt = System.currentTimeMillis(); shakeAmp = amp; }

  /**
   * Offset in pixels for one axis: the amplitude falls linearly to zero over 450 ms and the sine
   * of the current time picks the sign and size.
   */
  private int shk(float freq, float ph) {
    long a = System.currentTimeMillis() - shakeAt;
    if (a > 450 || shakeAmp <= 0) return 0;
    // Example: shake(5f) gives 5 × (1 − 225/450) = 2.5 at 225 ms; once the amplitude drops below
    // 0.5 the offset is 0.
    float amp = shakeAmp * (1f - a / 450f);
    return amp < 0.5f ? 0 : Math.round(amp * (float) Math.sin(System.currentTimeMillis() * freq + ph));
  }

  /**
   * Adds this screen's shake on top of the base offset; the X and Y axes use different frequencies
   * and phases so the motion does not follow a straight line.
   */
  @Override protected int shakeX() { return super.shakeX() + shk(0.05f, 0f); }
  @Override protected int shakeY() { return super.shakeY() + shk(0.065f, 1.7f); }

  // ── max all: Lv 100, then each stat to max EV/IV, one step per 150 ms ──

  private long maxAt = 0;
  /**
   * Last step of the max-all sequence already applied: -1 before the first, 0 level, 1–6 one stat
   * each, 7 the finale.
   */
  private int maxStep = -1;

  /**
   * Starts the max-all sequence; while one is running a second press is denied.
   */
  private void maxAll() {
    if (maxAt != 0) { Ui.deny(); return; }
    maxAt = System.currentTimeMillis();
    // -1 makes tickMax apply step 0 on its first call.
    maxStep = -1;
    Ui.click();
  }

  /**
   * Advances the max-all sequence by elapsed time, one step per 150 ms, and ends it 1700 ms after
   * the start once the final step has run.
   */
  private void tickMax() {
    if (maxAt == 0) return;
    long el = System.currentTimeMillis() - maxAt;
    // The loop below runs every step up to this one, so after a stall of, say, 400 ms, steps up to
    // 2 all happen in one frame.
    int step = (int) (el / 150);
    while (maxStep < step && maxStep < 7) maxStep(++maxStep);
    // Clearing maxAt ends the sequence and re-enables bMax, whose enabled state drawContent sets
    // from maxAt each frame.
    if (maxStep >= 7 && el > 1700) maxAt = 0;
  }

  /**
   * Applies one max-all step: 0 sets level 100, 1–6 max stat s − 1, any later value plays the
   * finale.
   */
  private void maxStep(int s) {
    if (s == 0) {
      // Marks the foe dirty only when the level actually changes.
      if (d.method_10550("Lv") != 100) { d.method_10569("Lv", 100); touch(); }
      fx.burst(cx1() + 75, py + 96, 0xFF2A4A, 14, 55);
      fl("Lv 100", cx1() + 75, py + 82, 0xFF4A5E, 0.9f);
      Sfx.play("entity.warden.heartbeat", 0.4f, 0.8f);
      return;
    }
    if (s <= 6) {
      int i = s - 1;
      // Works on copies padded to six entries, so a short or missing array still yields all six
      // stats.
      int[] ev = d.method_10561("Ev").clone();
      int[] iv = d.method_10561("Iv").clone();
      if (ev.length < 6) ev = Arrays.copyOf(ev, 6);
      if (iv.length < 6) iv = Arrays.copyOf(iv, 6);
      int others = 0;
      for (int k = 0; k < 6; k++) if (k != i) others += ev[k];
      // Fills as much EV room as the 510 total allows, capped at 252; with all EVs at 0 this
      // leaves HP 252, the second stat 252, the third 6 and the rest 0.
      ev[i] = Math.max(0, Math.min(252, 510 - others));
      iv[i] = 31;
      d.method_10539("Ev", ev);
      d.method_10539("Iv", iv);
      touch();
      flash[i] = System.currentTimeMillis();
      fx.burst(cx2() + 60, statY(i) + 4, i % 2 == 0 ? 0xFF2A4A : 0xA020F0, 12, 55);
      fx.ring(cx2() + 60, statY(i) + 4, 0x4A0A2A, 8, 40);
      fl("MAX", cx2() + 88, statY(i) - 7, 0xFF4A5E, 0.8f);
      // Rising under-roar as the stat count climbs.
      Sfx.play("entity.warden.heartbeat", 0.30f + s * 0.02f, 0.55f + s * 0.06f);
      // Even steps add a charge sound 70 ms later, its pitch rising with the step.
      if (s % 2 == 0) sndLater(70, "block.respawn_anchor.charge", 0.18f, 0.5f + s * 0.08f);
      shake(1f + s * 0.4f);
      return;
    }
    // Final step: red frame, big label, thunder and roars.
    evilAt = System.currentTimeMillis();
    // Finale: evilAt starts the red and purple frame drawn by drawEvil.
    stageFx(0xFF2A4A, 50);
    fx.burst(cx2() + 80, py + 190, 0xFF2A4A, 26, 120);
    fx.burst(cx2() + 80, py + 190, 0xA020F0, 20, 90);
    fl("MAX!", px + 90, py + 58, 0xFF3B4D, 2.4f);
    shake(5f);
    Sfx.play("entity.lightning_bolt.thunder", 0.25f, 0.6f);
    sndLater(120, "entity.wither.ambient", 0.35f, 0.6f);
    sndLater(260, "entity.ender_dragon.growl", 0.25f, 0.6f);
  }

  /**
   * Start of the frame effect; 0 means none has run.
   */
  private long evilAt = 0;

  /** Red/purple frame that pulses after MAX hits and fades out over 1.5 s. */
  private void drawEvil(class_332 g) {
    // Alpha starts at 150 and falls linearly over 1.5 s, pulsing between 60% and 100% of that
    // value.
    long a = System.currentTimeMillis() - evilAt;
    if (evilAt == 0 || a > 1500) return;
    float k = 1f - a / 1500f;
    // Example: at 750 ms k is 0.5, so alpha swings between 45 and 75.
    int al = (int) (150 * k * (0.6f + 0.4f * (float) Math.sin(a * 0.02f)));
    int x1 = px + 2, y1 = py + 2, x2 = px + pw - 2, y2 = py + ph - 2;
    int w = 34;
    g.method_25296(x1, y1, x2, y1 + w, Ui.argb(0xFF2A4A, al), Ui.argb(0xFF2A4A, 0));
    g.method_25296(x1, y2 - w, x2, y2, Ui.argb(0xA020F0, 0), Ui.argb(0xA020F0, al));
    g.method_25296(x1, y1, x1 + w, y2, Ui.argb(0x4A0A2A, al), Ui.argb(0x4A0A2A, 0));
    g.method_25296(x2 - w, y1, x2, y2, Ui.argb(0x4A0A2A, 0), Ui.argb(0x4A0A2A, al));
  }

  // ── reset ──

  private long resetAt = 0;

  /**
   * Replaces the foe with the default dummy, keeping it staged until commit().
   */
  private void reset() {
    // Stops a running max-all sequence so its later steps do not apply to the new dummy.
    if (maxAt != 0) maxAt = 0;
    d = TbData.defaultDummy();
    TbData.askInfo(d.method_10558("Sp"));
    TbData.Info in = info();
    // Fills legal moves now when info is cached, otherwise defers to drawContent through
    // needLegal.
    if (in != null) TbData.fillLegal(d, in, sp());
    else needLegal = true; // legal moves fill in once info lands
    touch();
    resetAt = System.currentTimeMillis();
    stageFx(0xFF5A5A, 22);
    shake(2f);
    Ui.deny();
    Sfx.play("block.note_block.bass", 0.6f, 1.0f);
    sndLater(110, "block.note_block.bass", 0.55f, 0.75f);
    sndLater(220, "block.note_block.bass", 0.50f, 0.55f);
  }

  // ── overlay pickers ──

  private void open(int kind, int slot) {
    // Opening always starts with an empty search at the top of the list.
    ov = kind; ovSlot = slot; scroll = 0; search = "";
    ovAt = System.currentTimeMillis();
    lastHotRow = -1;
    // Clears the field text too, so it matches search, and calls reveal() on it.
    if (field != null) { field.method_1852(""); field.reveal(); }
    refilter();
    applyVis();
    // Only list overlays have a search field, so focus goes to it only for kinds 1 to 3.
    if (kind >= 1 && kind <= 3 && field != null) { method_25395(field); field.method_25365(true); }
    Ui.click();
  }

  /**
   * Closes the overlay and takes focus from the search field; search text stays until the next
   * open() clears it.
   */
  private void closePopup() {
    ov = 0;
    if (field != null) field.method_25365(false);
    applyVis();
    Ui.click();
  }

  /**
   * Rebuilds rows for the open list overlay from search; kind 4 and no overlay leave rows empty.
   */
  private void refilter() {
    rows.clear();
    if (ov == 1) {
      for (TbData.Sp s : TbData.species) {
        // A species passes when search is empty, its hay contains search, its dex number equals
        // search, or one of its types starts with search.
        if (!search.isEmpty() && !s.hay.contains(search) && !String.valueOf(s.dex).equals(search)) {
          boolean ty = false;
          for (String t : s.types) if (t.startsWith(search)) ty = true;
          if (!ty) continue;
        }
        Row r = new Row(); r.id = s.id; r.title = s.name; r.sp = s;
        r.sub = "#" + s.dex;
        rows.add(r);
      }
    } else if (ov == 2) {
      TbData.Form f = form();
      // other filled slots aren't offered (no doubles), but our own move is
      Set<String> taken = new HashSet<>();
      class_2499 mv = d.method_10554("Mv", 8);
      // Moves in other slots are excluded so no move appears twice; the slot being replaced stays
      // available.
      for (int i = 0; i < mv.size(); i++) if (i != ovSlot) taken.add(mv.method_10608(i));
      for (TbData.Mv m : TbData.moveList) {
        if (taken.contains(m.id)) continue;
        if (!search.isEmpty() && !m.hay.contains(search) && !m.type.startsWith(search) && !m.cat.startsWith(search)) continue;
        // In legal-only mode a missing form or empty legal list hides every move, which is why
        // drawContent refilters later.
        if (legalOnly && (f == null || f.legal.isEmpty() || !f.legal.contains(m.id))) continue;
        Row r = new Row(); r.id = m.id; r.title = m.name; r.mv = m; r.type = m.type;
        r.sub = TbData.capName(m.cat) + (m.pow > 0 ? "  " + m.pow : "");
        rows.add(r);
      }
    } else if (ov == 3) {
      // The "no item" row is added before the search filter, so it stays first whatever is typed.
      Row none = new Row(); none.id = ""; none.title = tr("dm_no_item"); none.sub = "";
      rows.add(none);
      for (TbEditScreen.ItemRow it : TbEditScreen.allItems()) {
        if (!search.isEmpty() && !it.low.contains(search)) continue;
        Row r = new Row(); r.id = it.id; r.title = it.name; r.st = it.st; r.sub = "";
        rows.add(r);
      }
    }
    // Keeps scroll valid for the new length; for example 30 rows allow 0..22, and 5 rows force 0.
    scroll = Math.max(0, Math.min(scroll, Math.max(0, rows.size() - VIS)));
  }

  /** Current selection value, to highlight it in the list. */
  private String currentId() {
    // Returns the stored id the open list should highlight, or "" for an empty move slot or no
    // overlay.
    if (ov == 1) return d.method_10558("Sp");
    if (ov == 2) {
      class_2499 mv = d.method_10554("Mv", 8);
      return ovSlot < mv.size() ? mv.method_10608(ovSlot) : "";
    }
    if (ov == 3) return d.method_10558("Item");
    return "";
  }

  /**
   * Applies the chosen row for the open overlay kind, plays that kind's feedback, then closes the
   * overlay.
   */
  private void pick(Row r) {
    // Species and move rows are applied only when their data field is set.
    if (ov == 1 && r.sp != null) setSpecies(r.sp);
    else if (ov == 2 && r.mv != null) setMove(ovSlot, r.mv.id);
    else if (ov == 3) {
      d.method_10582("Item", r.id);
      touch();
      fx.burst(cx1() + 60, py + 159, accent, 14, 55);
      Sfx.play("entity.item.pickup", 0.5f, r.id.isEmpty() ? 0.8f : 1.2f);
    }
    // Feedback per picker.
    if (ov == 1) {
      stageFx(accent, 26);
      Sfx.play("entity.enderman.teleport", 0.3f, 1.4f);
      sndLater(120, "block.amethyst_block.chime", 0.5f, 1.3f);
    } else if (ov == 2 && r.mv != null) {
      fx.burst(cx2() + 87, moveY(ovSlot) + 10, GymTypeColor.of(r.mv.type), 16, 60);
      Sfx.play("block.note_block.bell", 0.5f, 0.85f + ovSlot * 0.15f);
    } else Ui.chime();
    closePopup();
  }

  /**
   * Swaps species by building a fresh foe for it and copying over the settings that do not depend
   * on species.
   */
  private void setSpecies(TbData.Sp s) {
    // Form, aspects, ability and moves come from newWish, because the old ones may not fit the new
    // species.
    class_2487 n = TbData.newWish(s);
    // keep the knobs you already tuned
    n.method_10569("Lv", d.method_10550("Lv"));
    n.method_10539("Ev", d.method_10561("Ev"));
    n.method_10539("Iv", d.method_10561("Iv"));
    n.method_10582("Nat", d.method_10558("Nat"));
    n.method_10582("Item", d.method_10558("Item"));
    // tera, AI, gimmick and shiny settings carry over too
    n.method_10582("Tera", d.method_10558("Tera"));
    n.method_10569("Ai", d.method_10550("Ai"));
    n.method_10569("Gim", d.method_10550("Gim"));
    n.method_10569("DLv", d.method_10550("DLv"));
    n.method_10556("Shiny", d.method_10577("Shiny"));
    d = n;
    touch();
    TbData.askInfo(s.id);
    TbData.Info in = info();
    // Legal moves fill right away when info is cached, otherwise once drawContent sees it.
    if (in != null) TbData.fillLegal(d, in, s);
    else needLegal = true; // legal moves fill in once info lands
  }

  /**
   * Puts id into slot, padding the list with blanks when the slot lies past its end, then drops
   * trailing blanks.
   */
  private void setMove(int slot, String id) {
    class_2499 mv = d.method_10554("Mv", 8);
    class_2499 out = new class_2499();
    // Writes at most four entries; examples: moves [a, b] with slot 2 give [a, b, x], and with
    // slot 3 give [a, b, "", x].
    for (int i = 0; i < Math.max(mv.size(), slot + 1) && i < 4; i++)
      out.add(class_2519.method_23256(i == slot ? id : (i < mv.size() ? mv.method_10608(i) : "")));
    // Strip trailing blanks so the slot count stays honest.
    while (out.size() > 0 && out.method_10608(out.size() - 1).isEmpty()) out.method_10536(out.size() - 1);
    d.method_10566("Mv", out);
    touch();
  }

  /**
   * Removes a move and shifts later ones up; a slot past the end does nothing.
   */
  private void clearMove(int slot) {
    class_2499 mv = d.method_10554("Mv", 8);
    if (slot >= mv.size()) return;
    class_2499 out = new class_2499();
    // Copies every entry except slot, so the remaining moves keep their order.
    for (int i = 0; i < mv.size(); i++) if (i != slot) out.add(class_2519.method_23256(mv.method_10608(i)));
    if (out.isEmpty()) return; // never leave the foe without moves
    d.method_10566("Mv", out);
    touch();
    Ui.click();
  }

  /**
   * Switches to form i, storing "" and no aspects for form 0, then clears the moves so
   * fillDefaults refills them.
   */
  private void setForm(TbData.Info in, int i) {
    TbData.Form f = in.forms.get(i);
    // Form 0 is the standard form, stored as an empty name.
    d.method_10582("Form", i == 0 ? "" : f.name);
    class_2499 asp = new class_2499();
    if (i > 0) for (String a : f.aspects) asp.add(class_2519.method_23256(a));
    d.method_10566("Asp", asp);
    boolean abOk = false;
    for (TbData.Ab a : f.abilities) if (a.id.equals(d.method_10558("Ab"))) abOk = true;
    // An ability the new form does not offer is cleared rather than kept.
    if (!abOk) d.method_10582("Ab", "");
    // Moves are cleared and refilled for the new form.
    d.method_10566("Mv", new class_2499());
    // fillDefaults fills the empty move list and other missing values from info.
    TbData.fillDefaults(d, in);
    touch();
    Ui.chime();
    stageFx(accent, 20);
    Sfx.play("entity.enderman.teleport", 0.25f, 1.6f);
  }

  /**
   * Steps through the species' forms, wrapping at both ends; needs loaded info with at least two
   * forms.
   */
  private void cycleForm(int dir) {
    TbData.Info in = info();
    if (in == null || in.forms.size() < 2) { Ui.deny(); return; }
    TbData.Form cur = form();
    // An unknown current form counts as index 0.
    int idx = Math.max(0, in.forms.indexOf(cur));
    // Double modulo keeps negative steps in range: index 0 with dir -1 and three forms gives 2.
    setForm(in, ((idx + dir) % in.forms.size() + in.forms.size()) % in.forms.size());
  }

  /**
   * Steps through the form's abilities, wrapping; an ability not in the list counts as index 0, so
   * the first step goes to 1 or to the last one.
   */
  private void cycleAbility(int dir) {
    TbData.Form f = form();
    if (f == null || f.abilities.size() < 1) { Ui.deny(); return; }
    int idx = 0;
    // With duplicate ids the last match wins.
    for (int i = 0; i < f.abilities.size(); i++) if (f.abilities.get(i).id.equals(d.method_10558("Ab"))) idx = i;
    int n = f.abilities.size();
    // Example: three abilities, index 0, dir -1 gives (−1 % 3 + 3) % 3 = 2.
    int na = ((idx + dir) % n + n) % n;
    d.method_10582("Ab", f.abilities.get(na).id);
    touch();
    Sfx.play("block.note_block.chime", 0.35f, 1.0f + na * 0.12f);
    fx.burst(cx1() + 75, py + 138, accent, 6, 36);
  }

  /** EVs snap to steps of 4, at most 252 per stat and 510 in total. Hitting
   * 252 flashes the stat. */
  private void setEv(int i, int v) {
    // Copies and pads the EV array so a short stored array does not throw and the stored one is
    // not changed in place.
    int[] ev = d.method_10561("Ev").clone();
    if (ev.length < 6) ev = Arrays.copyOf(ev, 6);
    int others = 0;
    for (int k = 0; k < 6; k++) if (k != i) others += ev[k];
    // Room left for this stat: 510 minus the other stats, capped at 252; with others summing 400
    // the room is 110.
    int room = Math.max(0, Math.min(252, 510 - others));
    // Rounds to the nearest multiple of 4 within 0..252, so 126 becomes 128.
    int nv = Math.max(0, Math.min(252, Math.round(v / 4f) * 4));
    // Capped to the room after rounding, so the result may not be a multiple of 4; in the example
    // above 128 becomes 110.
    if (nv > room) nv = room;
    // Returns early so an unchanged value neither marks the foe dirty nor plays feedback during a
    // drag.
    if (nv == ev[i]) return;
    ev[i] = nv;
    d.method_10539("Ev", ev);
    touch();
    counterTick(nv / 252f);
    if (nv == 252) {
      fx.burst(cx2() + 60, statY(i) + 4, TbData.STAT_COL[i], 10, 45);
      flash[i] = System.currentTimeMillis();
      fl("MAX", cx2() + 88, statY(i) - 7, 0x6CFF9A, 0.8f);
      Sfx.play("block.amethyst_block.chime", 0.14f, 1.4f);
    }
  }

  /**
   * Clamps to 0..31 and skips unchanged values; reaching 31 gives a small burst and chime.
   */
  private void setIv(int i, int v) {
    int[] iv = d.method_10561("Iv").clone();
    if (iv.length < 6) iv = Arrays.copyOf(iv, 6);
    int nv = Math.max(0, Math.min(31, v));
    if (nv == iv[i]) return;
    iv[i] = nv;
    d.method_10539("Iv", iv);
    touch();
    counterTick(nv / 31f);
    if (nv == 31) {
      fx.burst(cx2() + 140, statY(i) + 4, 0xDDE4FF, 6, 36);
      Sfx.play("block.amethyst_block.chime", 0.12f, 1.6f);
    }
  }

  /**
   * Clamps to 1..100; reaching 100 shows a label and burst over the level line.
   */
  private void setLevel(int v) {
    int nv = Math.max(1, Math.min(100, v));
    if (nv == d.method_10550("Lv")) return;
    d.method_10569("Lv", nv);
    touch();
    counterTick(nv / 100f);
    if (nv == 100) {
      fx.burst(cx1() + 75, py + 96, 0xFFD166, 12, 50);
      fl("MAX", cx1() + 75, py + 82, 0xFFD166, 0.8f);
      Sfx.play("block.amethyst_block.chime", 0.14f, 1.3f);
    }
  }

  // ───────── geometry ─────────

  private int cx1() { return px + 178; }
  /**
   * cx1 and cx2 are the left edges of the middle and right columns; click() and scroll() use the
   * same values, so they move with the drawing.
   */
  private int cx2() { return px + 336; }
  /**
   * Move slots are 20 pixels tall on a 22-pixel pitch starting 40 below the panel top.
   */
  private int moveY(int i) { return py + 40 + i * 22; }
  /**
   * Stat rows sit 14 pixels apart starting 146 below the panel top.
   */
  private int statY(int i) { return py + 146 + i * 14; }

  /**
   * Framed box whose border is brighter and fill lighter while hot.
   */
  private void box(class_332 g, int x, int y, int w, int h, boolean hot, int rgb) {
    g.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, Ui.argb(rgb, hot ? 230 : 100));
    g.method_25294(x, y, x + w, y + h, hot ? 0xFF2A3354 : 0xFF181F36);
  }

  /**
   * Horizontal bar with a knob at f × w; f is clamped to 0..1 so out-of-range values stay on the
   * track.
   */
  private void slider(class_332 g, int x, int y, int w, float f, int rgb, boolean hot) {
    g.method_25294(x, y + 3, x + w, y + 5, 0xFF2A3350);
    // Example: w 74 and f 0.5 give a 37-pixel fill.
    int fw = Math.round(w * Math.max(0f, Math.min(1f, f)));
    if (fw > 0) g.method_25294(x, y + 3, x + fw, y + 5, Ui.argb(rgb, 255));
    int kx = x + fw;
    g.method_25294(kx - 2, y, kx + 2, y + 8, hot ? 0xFFFFFFFF : Ui.argb(0xDDE4FF, 235));
    g.method_25294(kx - 1, y + 1, kx + 1, y + 7, Ui.argb(rgb, 255));
  }

  /**
   * Arrow button; when not on it stays grey and is never highlighted.
   */
  private void arrow(class_332 g, int x, int y, int w, int h, String s, boolean hot, boolean on) {
    box(g, x, y, w, h, hot && on, on ? accent : 0x4A5270);
    ctr(g, s, x + w / 2, y + (h - 7) / 2, on ? 0xFFFFFFFF : 0xFF6A7288, 0.85f, false);
  }

  // ───────── draw ─────────

  @Override
  protected void drawContent(class_332 g, int mx, int my, float t) {
    // Player mouse coordinates are replaced below while the overlay is open, so the base widgets
    // show no hover behind it.
    float dt = fx.dt();
    TbData.Sp sp = sp();
    TbData.Info info = info();
    TbData.Form f = TbData.formOf(d, info);
    // Requests info again each frame while it is missing.
    if (info == null) TbData.askInfo(d.method_10558("Sp"));
    String[] types = TbData.typesOf(d, f, sp);
    boolean over = ov != 0;
    // -999 lies outside every widget, so all base-layer hover tests fail while an overlay is open.
    int mxx = over ? -999 : mx, myy = over ? -999 : my;

    tx(g, tr("dm_sub2"), px + 10, py + 19, 0xFF8892AC, 0.8f, false);
    drawTabs(g, mxx, myy, t);
    // Sounds and the max-all sequence advance here once per frame, before the panels are drawn.
    runLater();
    tickMax();

    // Info arrived → fill the legal defaults the slot might be missing.
    if (needLegal && info() != null) {
      TbData.fillLegal(d, info(), sp());
      needLegal = false;
      touch();
      if (ov == 2) refilter();
    }
    // Legal moves can show up after the overlay opened; refilter now and then
    // while the list is still empty.
    if (ov == 2 && legalOnly && rows.isEmpty() && info() != null && form() != null
        && !form().legal.isEmpty() && (age % 20 == 0)) refilter();
    // The max button stays disabled until tickMax ends the sequence.
    if (bMax != null) bMax.field_22763 = maxAt == 0;

    drawLeft(g, sp, f, types, t, over);
    drawMiddle(g, info, f, mxx, myy, t);
    drawRight(g, f, sp, mxx, myy, t, dt);
    g.method_51452();
    RenderSystem.clear(256, class_310.field_1703);
    drawEvil(g);
    drawSweep(g);
    drawFloats(g);

    if (over) {
      g.method_51452();
      drawOverlay(g, mx, my, t);
    }
    fx.draw(g, dt);
    drawEgg(g, t);
  }

  // ── reset reveal: one clean swipe across the whole card ──

  private void drawSweep(class_332 g) {
    // Red sweep after reset(): a leading edge crosses the card in 600 ms, followed by eight
    // 7-pixel strips.
    if (resetAt == 0) return;
    long a = System.currentTimeMillis() - resetAt;
    if (a > 600) { resetAt = 0; return; }
    float k = a / 600f;
    // The edge moves linearly from the left inner border to the right one.
    int cx = px + 4 + Math.round(k * (pw - 8));
    int top = py + 26, h = ph - 56;
    // Strip i sits i × 7 pixels behind the edge, with alpha 70 − 8i, halved by the end of the
    // sweep.
    for (int i = 0; i < 8; i++) {
      int x1 = cx - i * 7 - 7, x2 = cx - i * 7;
      x1 = Math.max(px + 4, x1); x2 = Math.min(px + pw - 4, x2);
      if (x2 > x1) g.method_25294(x1, top, x2, top + h, Ui.argb(0xFF3A3A, (int) ((70 - i * 8) * (1f - k * 0.5f))));
    }
  }

  /** Rising, popping text labels. Ease-out rise + a pop until it settles. */
  private void drawFloats(class_332 g) {
    // Each label rises 12 pixels with easing over 700 ms, starts at 1.35× scale shrinking to 1 by
    // 220 ms, fades out between 800 and 1100 ms, and is removed after that.
    long now = System.currentTimeMillis();
    for (int i = floats.size() - 1; i >= 0; i--) {
      Fl f = floats.get(i);
      long a = now - f.at;
      // Walks backwards so removing an expired label does not skip the next.
      if (a > 1100) { floats.remove(i); continue; }
      float rise = Ui.ease(Math.min(1f, a / 700f)) * 12f;
      float pop = a < 220 ? 1f + 0.35f * (1f - a / 220f) : 1f;
      int al = a > 800 ? (int) (255 * (1f - (a - 800) / 300f)) : 255;
      ctr(g, f.s, Math.round(f.x), Math.round(f.y - rise), Ui.argb(f.col, al), f.k * pop, true);
    }
  }

  /**
   * Left panel: model plate with glow and effects, name, level and types, then six stat bars with
   * change chits.
   */
  private void drawLeft(class_332 g, TbData.Sp sp, TbData.Form f, String[] types, float t, boolean over) {
    int x = px + 10, w = 160, y = py + 30, sh = 100;
    // The plate border fades in after the screen opens.
    float in = Ui.ease(Math.max(0f, Math.min(1f, (System.currentTimeMillis() - openedAt) / 380f)));
    g.method_25294(x - 1, y - 1, x + w + 1, y + sh + 1, Ui.argb(accent, (int) (110 * in)));
    g.method_25296(x, y, x + w, y + sh, 0xFF1B2338, 0xFF0A0E18);

    // Glow under the model in the tera type's color, or the first type's.
    float pulse = 0.5f + 0.5f * (float) Math.sin(t * 0.16f);
    String tera = d.method_10558("Tera");
    // Glow color: tera type if set, else first type, else accent.
    int fc = !tera.isEmpty() ? typeRgb(tera) : (types.length > 0 ? typeRgb(types[0]) : accent);
    int gw = (int) (110 * (0.85f + 0.15f * pulse));
    g.method_25294(x + w / 2 - gw / 2, y + sh - 7, x + w / 2 + gw / 2, y + sh - 4, Ui.argb(fc, 70));
    g.method_25294(x + w / 2 - gw / 3, y + sh - 9, x + w / 2 + gw / 3, y + sh - 7, Ui.argb(fc, 40));
    if (!tera.isEmpty()) {
      // embers rising off the plate — Terastallized, visibly
      if ((int) (t * 3) % 5 == 0 && fx.isEmpty()) {
        fx.emit(x + 12 + (float) Math.random() * (w - 24), y + sh - 12, 0, -10, 0.8f, 1.6f, -5, fc, 2);
      }
      g.method_25294(x, y, x + w, y + 1, Ui.argb(fc, (int) (140 + 90 * pulse)));
    }

    // Stage flash: a colored wash keyed to the last stageFx.
    long sa = System.currentTimeMillis() - stageAt;
    // Wash fades from alpha 95 to 0 over 520 ms after stageFx.
    if (sa >= 0 && sa < 520) g.method_25294(x, y, x + w, y + sh, Ui.argb(stageCol, (int) (95 * (1f - sa / 520f))));

    // Skip the model while a popup is up.
    if (!over) PokeView.drawModel(g, view(d), x, y, w, sh, t, true, false, 325f, 28f, 8);
    if (d.method_10577("Shiny")) tx(g, "★", x + w - 12, y + 3, 0xFFFFD166, 1f, true);
    fit(g, speciesName(d), x, y + sh + 4, 0xFFFFFFFF, 1f, w - 40, true);
    String lv = "Lv" + d.method_10550("Lv");
    tx(g, lv, x + w - tw(lv, 0.9f), y + sh + 5, 0xFFFFD166, 0.9f, true);

    for (int k = 0; k < Math.min(2, types.length); k++)
      Ui.typeIcon(g, types[k], x + k * 15, y + sh + 17, 13);
    if (!tera.isEmpty()) {
      int nx = x + Math.min(2, types.length) * 15 + 4;
      Ui.typeIcon(g, tera, nx, y + sh + 17, 13);
      tx(g, "TERA", nx + 16, y + sh + 20, Ui.argb(typeRgb(tera), 255), 0.7f, true);
    }

    // Computed stats from the staged foe, recalculated every frame, so any edit shows at once.
    int[] stats = TbData.stats(d, f, sp);
    int sy = y + sh + 36;
    // Base stats fall back from form to species to zeros, so the BST shown is 0 while nothing is
    // loaded.
    int[] base = f != null ? f.base : (sp != null ? sp.base : new int[6]);
    tx(g, tr("dm_stats"), x, sy - 2, 0xFF8892AC, 0.7f, false);
    String bs = "BST " + bst(base);
    tx(g, bs, x + w - tw(bs, 0.7f), sy - 2, 0xFF000000 | tierRgb(tier(bst(base)), t), 0.7f, true);
    for (int i = 0; i < 6; i++) {
      int ry = sy + 8 + i * 10;
      // Eases 20% toward the real value per frame and snaps when within 0.6, so the bar stops
      // exactly on the value.
      disp[i] += (stats[i] - disp[i]) * 0.2f;
      if (Math.abs(stats[i] - disp[i]) < 0.6f) disp[i] = stats[i];
      // Accumulating delta stamp: quick edits SUM instead of overwriting.
      if (lastStat[i] >= 0 && lastStat[i] != stats[i]) {
        long nowMs = System.currentTimeMillis();
        int dl = stats[i] - lastStat[i];
        // Changes within 700 ms of the previous one add up: +3 then +2 shows +5, while a change
        // after a pause starts a new sum.
        deltaVal[i] = (nowMs - deltaAt[i] < 700) ? deltaVal[i] + dl : dl;
        deltaAt[i] = nowMs;
        flash[i] = nowMs;
      }
      lastStat[i] = stats[i];
      long fl = System.currentTimeMillis() - flash[i];
      int vc = fl >= 0 && fl < 400 ? 0xFFFFFFFF : 0xFFDDE4FF;
      tx(g, TbData.STAT[i], x, ry + 1, Ui.argb(TbData.STAT_COL[i], 255), 0.7f, false);
      // Bar scale: HP fills at 720, other stats at 520; larger values stay at full width.
      float cap = i == 0 ? 720f : 520f;
      int bx = x + 26, bw = w - 26 - 28;
      g.method_25294(bx, ry + 2, bx + bw, ry + 6, 0xFF0A0E1A);
      g.method_25294(bx, ry + 2, bx + Math.round(bw * Math.min(1f, disp[i] / cap)), ry + 6, Ui.argb(TbData.STAT_COL[i], 255));
      // Bar flash: goes white and decays over ~400ms.
      if (fl >= 0 && fl < 400) {
        g.method_25294(bx, ry + 2, bx + bw, ry + 6, Ui.argb(0xFFFFFF, (int) (90 * (1f - fl / 400f))));
      }
      String v = String.valueOf(stats[i]);
      tx(g, v, x + w - tw(v, 0.75f), ry, vc, 0.75f, true);
      // +/- chit floating next to the bar end. Scaled 0.7 to match siblings.
      long da = System.currentTimeMillis() - deltaAt[i];
      if (da >= 0 && da < 1000 && deltaVal[i] != 0) {
        String ds = (deltaVal[i] > 0 ? "+" : "") + deltaVal[i];
        int dc = deltaVal[i] > 0 ? 0x6CFF9A : 0xFF6A6A;
        int al = da > 700 ? (int) (255 * (1f - (da - 700) / 300f)) : 255;
        int dx = bx + bw - tw(ds, 0.7f) - 2;
        g.method_25294(dx - 2, ry, dx + tw(ds, 0.7f) + 2, ry + 8, Ui.argb(0x05070F, al * 3 / 4));
        tx(g, ds, dx, ry + 1, Ui.argb(dc, al), 0.7f, true);
      }
    }
  }

  /**
   * Middle column: species button, form arrows, shiny toggle, level slider, nature, ability, item,
   * tera grid, AI and gimmick rows; their y values are repeated in click(), so change both
   * together.
   */
  private void drawMiddle(class_332 g, TbData.Info info, TbData.Form f, int mx, int my, float t) {
    int x = cx1(), w = 150, y = py + 30;
    boolean hot = Ui.inside(mx, my, x, y, w, 22);
    box(g, x, y, w, 22, hot, accent);
    TbData.Sp sp = sp();
    if (sp != null && sp.types.length > 0) Ui.typeIcon(g, sp.types[0], x + 4, y + 4, 14);
    fit(g, speciesName(d), x + 22, y + 4, 0xFFFFFFFF, 0.9f, w - 40, true);
    tx(g, "▾", x + w - 11, y + 3, 0xFFFFFFFF, 0.9f, false);
    tx(g, tr("dm_species"), x + 22, y + 14, 0xFF8892AC, 0.6f, false);

    // Form row — the arrows are only active when the species has alternates.
    y = py + 56;
    // Form arrows are active only with more than one form loaded.
    boolean multi = info != null && info.forms.size() > 1;
    arrow(g, x, y, 16, 14, "◀", Ui.inside(mx, my, x, y, 16, 14), multi);
    arrow(g, x + w - 16, y, 16, 14, "▶", Ui.inside(mx, my, x + w - 16, y, 16, 14), multi);
    String fn = d.method_10558("Form").isEmpty() ? tr("dm_form_std") : TbData.capName(d.method_10558("Form"));
    ctr(g, trim(tr("dm_form") + ": " + fn, w - 40, 0.75f), x + w / 2, y + 3, multi ? 0xFFFFFFFF : 0xFF8892AC, 0.75f, false);

    // Shiny toggle.
    y = py + 74;
    boolean sh = d.method_10577("Shiny");
    hot = Ui.inside(mx, my, x, y, w, 14);
    box(g, x, y, w, 14, hot, sh ? 0xFFD166 : 0x4A5270);
    ctr(g, "★ " + tr("tb_shiny") + ": " + tr(sh ? "dm_yes" : "dm_no"), x + w / 2, y + 3, sh ? 0xFFFFD166 : 0xFFAAB6D4, 0.75f, false);

    y = py + 92;
    int lv = d.method_10550("Lv");
    tx(g, "Lv", x, y + 1, 0xFFAAB6D4, 0.75f, false);
    // The level maps 1..100 onto the 104-pixel track; the hot area is slightly wider than the
    // track and stays lit during a level drag.
    slider(g, x + 16, y, w - 16 - 30, (lv - 1) / 99f, 0xFFD166, Ui.inside(mx, my, x + 14, y - 3, w - 14 - 28, 14) || dragKind == 1);
    String lvs = String.valueOf(lv);
    tx(g, lvs, x + w - tw(lvs, 0.85f), y, 0xFFFFD166, 0.85f, true);

    y = py + 110;
    hot = Ui.inside(mx, my, x, y, w, 16);
    box(g, x, y, w, 16, hot, accent);
    String nat = d.method_10558("Nat");
    // natureMod gives indexes of the raised and lowered stat; a negative first index means no
    // change, shown with no suffix.
    int[] nm = TbData.natureMod(nat);
    String eff = nm[0] < 0 ? "" : ("  +" + TbData.STAT[nm[0]] + " −" + TbData.STAT[nm[1]]);
    fit(g, tr("tb_nature") + ": " + TbData.capName(nat) + eff, x + 5, y + 4, 0xFFFFFFFF, 0.72f, w - 18, true);
    tx(g, "▾", x + w - 11, y + 3, 0xFFFFFFFF, 0.9f, false);

    y = py + 130;
    boolean abOk = f != null && !f.abilities.isEmpty();
    arrow(g, x, y, 16, 16, "◀", Ui.inside(mx, my, x, y, 16, 16), abOk);
    arrow(g, x + w - 16, y, 16, 16, "▶", Ui.inside(mx, my, x + w - 16, y, 16, 16), abOk);
    String ab = TbArenaScreen.abilityName(d, f);
    ctr(g, trim(ab.isEmpty() ? tr("tb_ability") : ab, w - 40, 0.8f), x + w / 2, y + 2, 0xFFFFFFFF, 0.8f, true);
    tx(g, tr("tb_ability"), x + w / 2 - tw(tr("tb_ability"), 0.55f) / 2, y + 10, 0xFF8892AC, 0.55f, false);

    y = py + 150;
    hot = Ui.inside(mx, my, x, y, w - 18, 18);
    box(g, x, y, w - 18, 18, hot, accent);
    class_1799 st = TbArenaScreen.icon(d.method_10558("Item"));
    TbArenaScreen.itemAt(g, st, x + 2, y + 1, 1f);
    fit(g, st.method_7960() ? tr("dm_no_item") : st.method_7964().getString(),
        x + 22, y + 5, st.method_7960() ? 0xFF8892AC : 0xFFFFFFFF, 0.8f, w - 18 - 26, true);
    boolean hx = Ui.inside(mx, my, x + w - 16, y, 16, 18) && !st.method_7960();
    box(g, x + w - 16, y, 16, 18, hx, st.method_7960() ? 0x4A5270 : 0xFF5A5A);
    ctr(g, "✕", x + w - 8, y + 5, st.method_7960() ? 0xFF6A7288 : 0xFFFFFFFF, 0.85f, false);

    // Tera row: "none" plus the 18 types.
    y = py + 172;
    fit(g, tr("dm_tera"), x, y, 0xFF8892AC, 0.7f, 150, false);
    String cur = d.method_10558("Tera");
    // Nineteen cells, ten per row: cell 0 is no tera, cell i shows TYPES[i − 1]; for example cell
    // 12 sits in column 2 of the second row.
    for (int i = 0; i < 19; i++) {
      int cx = x + (i % 10) * 15, cy = y + 9 + (i / 10) * 16;
      String ty = i == 0 ? "" : TbData.TYPES[i - 1];
      boolean on = ty.equals(cur);
      boolean h = Ui.inside(mx, my, cx, cy, 14, 14);
      if (on) g.method_25294(cx - 1, cy - 1, cx + 14, cy + 14, Ui.argb(i == 0 ? 0xAAB6D4 : typeRgb(ty), 220));
      else if (h) g.method_25294(cx - 1, cy - 1, cx + 14, cy + 14, 0x66FFFFFF);
      if (i == 0) {
        g.method_25294(cx, cy, cx + 13, cy + 13, 0xFF181F36);
        ctr(g, "✕", cx + 6, cy + 3, on ? 0xFFFFFFFF : 0xFF8892AC, 0.8f, false);
      } else Ui.typeIcon(g, ty, cx, cy, 13);
    }

    // AI mode: smart or random.
    y = py + 214;
    // AI value 1 means smart; every other value shows as random.
    boolean smart = d.method_10550("Ai") == 1;
    hot = Ui.inside(mx, my, x, y, w, 16);
    box(g, x, y, w, 16, hot, smart ? 0xFF8A3D : 0x4CD964);
    ctr(g, tr("dm_ai") + ": " + tr(smart ? "dm_ai_smart" : "dm_ai_random"), x + w / 2, y + 4, smart ? 0xFFFFA866 : 0xFF8CFFA0, 0.8f, true);

    // Gimmick row; the label notes when the chosen gimmick can't apply.
    y = py + 234;
    // Stored gimmick is clamped to 0..4 before use; 4 is the value that shows the level stepper.
    int gim = Math.max(0, Math.min(4, d.method_10550("Gim")));
    int gc = gimCol(gim);
    // Width carve when the dLv stepper shows (Gim Dynamax) — the stepper
    // lives in the 62px strip on the right.
    int gw = gim == 4 ? w - 64 : w;
    hot = Ui.inside(mx, my, x, y, gw, 16);
    box(g, x, y, gw, 16, hot, gc);
    String gl = tr("dm_gim") + ": " + tr("dm_gim_" + gim);
    // Notes on the label only; the stored gimmick stays as chosen.
    if (gim == 1 && d.method_10558("Tera").isEmpty()) gl += " (" + tr("dm_gim_own") + ")";
    else if (gim == 2 && info != null && MiniBattle.megaOf(d.method_10558("Sp")) == null)
      gl += " (" + tr("dm_gim_nomega") + ")";
    fit(g, gl, x + 4, y + 4, gim == 0 ? 0xFFAAB6D4 : 0xFFFFFFFF, 0.78f, gw - 8, true);

    // Dynamax level stepper, 0..10, in the right strip.
    if (gim == 4) {
      // Stepper shows DLv clamped to 0..10; each button greys out at its limit.
      int dlv = Math.max(0, Math.min(10, d.method_10550("DLv")));
      int bx = x + w - 62;
      boolean hm = Ui.inside(mx, my, bx, y, 14, 16);
      boolean hp = Ui.inside(mx, my, bx + 48, y, 14, 16);
      box(g, bx, y, 14, 16, hm, dlv > 0 ? 0xFF3D5A : 0x4A5270);
      box(g, bx + 48, y, 14, 16, hp, dlv < 10 ? 0xFF3D5A : 0x4A5270);
      ctr(g, "-", bx + 7, y + 4, dlv > 0 ? 0xFFFFFFFF : 0xFF6A7288, 0.9f, true);
      ctr(g, "+", bx + 55, y + 4, dlv < 10 ? 0xFFFFFFFF : 0xFF6A7288, 0.9f, true);
      // slim fill meter between the buttons
      g.method_25294(bx + 15, y, bx + 47, y + 16, 0xFF0E1424);
      g.method_25294(bx + 15, y + 14, bx + 15 + Math.round(32 * dlv / 10f), y + 16, Ui.argb(0xFF3D5A, 255));
      ctr(g, tr("dm_dlv", dlv), bx + 31, y + 3, 0xFF000000 | mix(0xFFD166, 0xFF3D5A, dlv / 10f), 0.8f, true);
    }
  }

  /** Color ladder for the Gimmick row; also used for its stage flash. */
  private static int gimCol(int gim) {
    // Maps a clamped gimmick value to a color; out-of-range values get the "none" grey.
    return switch (gim) {
      case 1 -> 0x6CC8FF;   // Tera
      case 2 -> 0xFF6AD5;   // Mega
      case 3 -> 0xFFD166;
      case 4 -> 0xFF3D5A;   // Dynamax
      default -> 0x4A5270;  // none
    };
  }

  /**
   * Right column: four move slots and the EV/IV sliders with the EV total note.
   */
  private void drawRight(class_332 g, TbData.Form f, TbData.Sp sp, int mx, int my, float t, float dt) {
    int x = cx2();
    fit(g, tr("dm_moves"), x, py + 30, 0xFF8892AC, 0.75f, 172, false);
    class_2499 mv = d.method_10554("Mv", 8);
    for (int i = 0; i < 4; i++) {
      int y = moveY(i);
      boolean hot = Ui.inside(mx, my, x, y, 174, 20);
      moveHov[i] += ((hot ? 1f : 0f) - moveHov[i]) * 0.3f;
      // Slots past the stored list, or ids missing from TbData.moves, show the empty "pick a move"
      // prompt.
      TbData.Mv mo = i < mv.size() ? TbData.moves.get(mv.method_10608(i)) : null;
      int rgb = mo != null ? GymTypeColor.of(mo.type) : 0x4A5270;
      box(g, x, y, 174, 20, hot, rgb);
      // awning: the slot warms up as you point at it
      g.method_25296(x, y, x + 174, y + 20, Ui.argb(rgb, (int) (30 + moveHov[i] * 40)), 0);
      g.method_25294(x, y, x + 3, y + 20, Ui.argb(rgb, 255));
      if (mo != null) {
        Ui.typeIcon(g, mo.type, x + 6, y + 4, 12);
        fit(g, mo.name, x + 22, y + 3, 0xFFFFFFFF, 0.85f, 110, true);
        String sub = TbData.capName(mo.cat) + (mo.pow > 0 ? " · " + mo.pow : "")
            + (mo.acc > 0 ? " · " + mo.acc + "%" : "");
        fit(g, sub, x + 22, y + 12, 0xFF9AA6C4, 0.6f, 120, false);
      } else {
        tx(g, "+ " + tr("dm_pick_move"), x + 8, y + 6, 0xFF8892AC, 0.8f, false);
      }
      // The remove mark appears only with more than one move, matching clearMove's refusal to
      // empty the list.
      if (mo != null && mv.size() > 1) {
        boolean hx = Ui.inside(mx, my, x + 156, y + 3, 14, 14);
        g.method_25294(x + 156, y + 3, x + 170, y + 17, hx ? 0xFFFF5A5A : 0x40FFFFFF);
        ctr(g, "✕", x + 163, y + 6, 0xFFFFFFFF, 0.75f, false);
      }
    }

    // EV (left) and IV (right) side by side, one row per stat.
    tx(g, "EV", x + 24, py + 134, 0xFF8892AC, 0.7f, false);
    tx(g, "IV", x + 124, py + 134, 0xFF8892AC, 0.7f, false);
    int total = 0;
    int[] ev = d.method_10561("Ev");
    int[] iv = d.method_10561("Iv");
    for (int i = 0; i < 6; i++) {
      int y = statY(i);
      // Missing array entries display as EV 0 and IV 31.
      int e = i < ev.length ? ev[i] : 0, v = i < iv.length ? iv[i] : 31;
      total += e;
      int c = TbData.STAT_COL[i];
      long fl = System.currentTimeMillis() - flash[i];
      if (fl >= 0 && fl < 450) g.method_25294(x - 2, y - 2, x + 176, y + 11, Ui.argb(c, (int) (60 * (1f - fl / 450f))));
      tx(g, TbData.STAT[i], x, y + 1, Ui.argb(c, 255), 0.7f, false);
      slider(g, x + 24, y, 74, e / 252f, c, Ui.inside(mx, my, x + 22, y - 3, 78, 14) || (dragKind == 2 && dragIdx == i));
      tx(g, String.valueOf(e), x + 101, y + 1, e == 252 ? 0xFF6CFF9A : 0xFFDDE4FF, 0.7f, false);
      slider(g, x + 124, y, 32, v / 31f, 0xDDE4FF, Ui.inside(mx, my, x + 122, y - 3, 36, 14) || (dragKind == 3 && dragIdx == i));
      tx(g, String.valueOf(v), x + 159, y + 1, v == 31 ? 0xFF6CFF9A : 0xFFDDE4FF, 0.7f, false);
    }
    // Total EVs over all six stats, passed to the note text.
    String note = tr("dm_ev_free", total);
    fit(g, note, x, py + 232, 0xFF8892AC, 0.65f, 172, false);
  }

  // ───────── overlay ─────────

  private void drawOverlay(class_332 g, int mx, int my, float t) {
    // Dims the screen and grows the panel from 90% to 100% over 200 ms, eased.
    float k = Ui.ease(Math.min(1f, (System.currentTimeMillis() - ovAt) / 200f));
    g.method_25294(px + 2, py + 2, px + pw - 2, py + ph - 2, Ui.argb(0x05070F, (int) (215 * k)));
    int x = ox(), y = oy();
    // Scale in around the panel center.
    g.method_51448().method_22903();
    // Translate, scale and translate back, so scaling happens around the panel center.
    g.method_51448().method_46416(x + OV_W / 2f, y + OV_H / 2f, 0);
    g.method_51448().method_22905(0.9f + 0.1f * k, 0.9f + 0.1f * k, 1f);
    g.method_51448().method_46416(-(x + OV_W / 2f), -(y + OV_H / 2f), 0);

    g.method_25294(x - 2, y - 2, x + OV_W + 2, y + OV_H + 2, Ui.argb(accent, 230));
    g.method_25294(x - 1, y - 1, x + OV_W + 1, y + OV_H + 1, 0xFF0C1120);
    // Accent header strip.
    g.method_25296(x, y, x + OV_W, y + 18, Ui.argb(accent, 85), Ui.argb(accent, 8));
    String title = tr(ov == 1 ? "dm_pick_species" : ov == 2 ? "dm_pick_move_n"
        : ov == 3 ? "dm_pick_item" : "dm_pick_nature", ovSlot + 1);
    tx(g, title, x + 8, y + 5, 0xFFFFFFFF, 0.95f, true);

    // close ✕
    boolean hc = Ui.inside(mx, my, x + OV_W - 18, y + 3, 14, 12);
    g.method_25294(x + OV_W - 18, y + 3, x + OV_W - 4, y + 15, hc ? 0xFFFF5A5A : 0x40FFFFFF);
    ctr(g, "✕", x + OV_W - 11, y + 5, 0xFFFFFFFF, 0.8f, false);

    // The nature grid returns early, so it pops the pushed transform itself.
    if (ov == 4) { drawNature(g, mx, my); g.method_51448().method_22909(); return; }

    drawField(g, field, mx, my, t, true);

    // moves overlay: "legal only" toggle, on by default
    if (ov == 2) {
      boolean hl = Ui.inside(mx, my, x + 182, y + 22, 84, 16);
      box(g, x + 182, y + 22, 84, 16, hl, legalOnly ? 0x4CD964 : 0x4A5270);
      ctr(g, trim(tr(legalOnly ? "tb_legal_only" : "tb_all_moves"), 78, 0.7f), x + 224, y + 26, 0xFFFFFFFF, 0.7f, false);
    } else {
      tx(g, "" + rows.size(), x + 182, y + 26, 0xFF8892AC, 0.75f, false);
    }

    int ly = y + 44;
    // Scroll bar covers the list height for rows.size() rows with VIS visible.
    bar.set(x + 8 + LIST_W + 3, ly, VIS * ROW - 2, rows.size(), VIS);
    String cur = currentId();
    // The row under the cursor drives the preview panel.
    Row hotRow = null;
    int hotIdx = -1;
    // Draws only the visible window; hit tests use the same rows so drawing and picking agree.
    for (int i = 0; i < VIS; i++) {
      int idx = scroll + i;
      if (idx >= rows.size()) break;
      Row r = rows.get(idx);
      int ry = ly + i * ROW;
      boolean hot = Ui.inside(mx, my, x + 8, ry, LIST_W, ROW - 2);
      if (hot) { hotRow = r; hotIdx = idx; }
      boolean on = r.id.equals(cur);
      int rgb = r.type != null ? GymTypeColor.of(r.type) : accent;
      g.method_25294(x + 8, ry, x + 8 + LIST_W, ry + ROW - 2, on ? Ui.argb(rgb, 110) : (hot ? 0xFF2A3354 : 0xFF161C30));
      g.method_25294(x + 8, ry, x + 11, ry + ROW - 2, Ui.argb(rgb, 255));
      int tx0 = x + 16;
      if (r.sp != null) {
        for (int q = 0; q < Math.min(2, r.sp.types.length); q++) Ui.typeIcon(g, r.sp.types[q], tx0 + q * 13, ry + 3, 12);
        tx0 += 28;
      } else if (r.type != null) { Ui.typeIcon(g, r.type, tx0, ry + 3, 12); tx0 += 16; }
      else if (!r.st.method_7960()) { TbArenaScreen.itemAt(g, r.st, tx0, ry + 1, 1f); tx0 += 20; }
      fit(g, r.title, tx0, ry + 5, 0xFFFFFFFF, 0.85f, LIST_W - (tx0 - x - 8) - 60, true);
      if (!r.sub.isEmpty()) tx(g, r.sub, x + 8 + LIST_W - 4 - tw(r.sub, 0.7f), ry + 6, 0xFF9AA6C4, 0.7f, false);
    }
    if (rows.isEmpty()) ctr(g, tr("dm_none_found"), x + 8 + LIST_W / 2, ly + 30, 0xFF8892AC, 0.85f, false);
    bar.draw(g, scroll, Ui.argb(accent, 200));

    // Soft tick whenever the hovered row changes.
    if (hotIdx != lastHotRow) {
      // A tick only when a new row is hovered, not when the cursor leaves the list.
      if (hotIdx >= 0) Ui.snd(class_3417.field_15015.comp_349(), 0.08f, 1.7f);
      lastHotRow = hotIdx;
    }
    // Preview shows the hovered row, or the current selection when nothing is hovered.
    drawPreview(g, x + 276, y + 22, 156, hotRow, cur, t);
    g.method_51448().method_22909();
  }

  /**
   * Preview panel for species, move or item rows; draws nothing when neither a hovered row nor a
   * row matching the current selection exists.
   */
  private void drawPreview(class_332 g, int x, int y, int w, Row hot, String cur, float t) {
    g.method_25294(x - 1, y - 1, x + w + 1, y + 186, Ui.argb(accent, 90));
    g.method_25294(x, y, x + w, y + 185, 0xFF101626);
    // Without a hovered row, preview the current selection.
    Row r = hot == null ? rows.stream().filter(q -> q.id.equals(cur)).findFirst().orElse(null) : hot;
    // The current selection may be filtered out by the search, leaving nothing to show.
    if (r == null) return;

    if (r.sp != null) {
      // Builds the preview model only when a different species is shown.
      if (!r.id.equals(prevId)) { prevId = r.id; prevView = view(TbData.newWish(r.sp)); }
      g.method_25296(x + 3, y + 3, x + w - 3, y + 93, 0xFF1B2338, 0xFF0A0E18);
      PokeView.drawModel(g, prevView, x + 3, y + 3, w - 6, 90, t, true, false, 325f, 24f, 4);
      fit(g, r.title, x + 6, y + 97, 0xFFFFFFFF, 0.9f, w - 12, true);
      for (int q = 0; q < Math.min(2, r.sp.types.length); q++) Ui.typeIcon(g, r.sp.types[q], x + 6 + q * 14, y + 108, 12);
      String bs = "BST " + bst(r.sp.base);
      tx(g, bs, x + w - 6 - tw(bs, 0.75f), y + 111, 0xFF000000 | tierRgb(tier(bst(r.sp.base)), t), 0.75f, true);
      for (int i = 0; i < 6; i++) {
        int ry = y + 124 + i * 10;
        tx(g, TbData.STAT[i], x + 6, ry + 1, Ui.argb(TbData.STAT_COL[i], 255), 0.65f, false);
        int bx = x + 30, bw = w - 30 - 26;
        g.method_25294(bx, ry + 2, bx + bw, ry + 6, 0xFF0A0E1A);
        // Base stat bars are scaled to 255, so a value of 255 fills the bar.
        g.method_25294(bx, ry + 2, bx + Math.round(bw * Math.min(1f, r.sp.base[i] / 255f)), ry + 6, Ui.argb(TbData.STAT_COL[i], 255));
        String v = String.valueOf(r.sp.base[i]);
        tx(g, v, x + w - 6 - tw(v, 0.7f), ry, 0xFFDDE4FF, 0.7f, false);
      }
    } else if (r.mv != null) {
      TbData.Mv m = r.mv;
      int rgb = GymTypeColor.of(m.type);
      g.method_25296(x, y, x + w, y + 44, Ui.argb(rgb, 102), Ui.argb(rgb, 6));
      Ui.typeIcon(g, m.type, x + 6, y + 6, 28);
      fit(g, m.name, x + 40, y + 8, 0xFFFFFFFF, 0.95f, w - 44, true);
      tx(g, TbData.capName(m.cat), x + 40, y + 21, Ui.argb(rgb, 255), 0.75f, true);
      String[] lab = {tr("tb_power"), tr("dm_acc"), "PP", tr("dm_prio")};
      // Priority shows a plus sign only when positive; 0 and negatives print as they are.
      String[] val = {m.pow > 0 ? String.valueOf(m.pow) : "-", m.acc > 0 ? m.acc + "%" : "-",
          String.valueOf(m.pp), m.pri > 0 ? "+" + m.pri : String.valueOf(m.pri)};
      for (int i = 0; i < 4; i++) {
        int cx = x + 6 + (i % 2) * 74, cy = y + 52 + (i / 2) * 18;
        tx(g, lab[i], cx, cy, 0xFF8892AC, 0.65f, false);
        tx(g, val[i], cx, cy + 8, 0xFFFFFFFF, 0.8f, true);
      }
      String desc = TbData.moveDesc(m.id);
      if (!desc.isEmpty()) {
        int ly = y + 92;
        // Description is wrapped to the panel width with at most 9 lines.
        for (String line : wrapTx(desc, w - 12, 0.7f, 9)) {
          tx(g, line, x + 6, ly, 0xFFAAB6D4, 0.7f, false);
          ly += 9;
        }
      }
    } else {
      if (!r.st.method_7960()) {
        g.method_25294(x + w / 2 - 28, y + 14, x + w / 2 + 28, y + 70, Ui.argb(accent, 40));
        TbArenaScreen.itemAt(g, r.st, x + w / 2 - 24, y + 18, 3f);
      } else ctr(g, "∅", x + w / 2, y + 28, 0xFF6A7288, 3f, false);
      int ly = y + 84;
      for (String line : wrapTx(r.title, w - 12, 0.9f, 3)) {
        ctr(g, line, x + w / 2, ly, 0xFFFFFFFF, 0.9f, true);
        ly += 11;
      }
      if (!r.id.isEmpty()) ctr(g, trim(r.id, w - 12, 0.6f), x + w / 2, ly + 4, 0xFF6A7288, 0.6f, false);
    }
  }

  /** 25-swatch nature grid: name (+boost / −drop) per cell. */
  private void drawNature(class_332 g, int mx, int my) {
    // 5×5 grid: cells 84 wide on a 34-pixel row pitch; clickOverlay uses the same layout and 81×32
    // hit boxes.
    int x = ox() + 8, y = oy() + 24, cw = 84, ch = 32;
    String cur = d.method_10558("Nat");
    for (int i = 0; i < 25; i++) {
      int bx = x + (i % 5) * cw, by = y + (i / 5) * (ch + 2);
      boolean hot = Ui.inside(mx, my, bx, by, cw - 3, ch);
      boolean on = TbData.NATURES[i].equalsIgnoreCase(cur);
      int[] nm = TbData.natureMod(TbData.NATURES[i]);
      // Neutral natures take grey; others take the color of the raised stat.
      int c = nm[0] < 0 ? 0x8892AC : TbData.STAT_COL[nm[0]];
      g.method_25294(bx, by, bx + cw - 3, by + ch, on ? Ui.argb(c, 150) : (hot ? 0xFF2A3354 : 0xFF161C30));
      g.method_25294(bx, by, bx + 3, by + ch, Ui.argb(c, 255));
      tx(g, TbData.capName(TbData.NATURES[i]), bx + 8, by + 6, 0xFFFFFFFF, 0.85f, true);
      if (nm[0] < 0) tx(g, "—", bx + 8, by + 18, 0xFF8892AC, 0.75f, false);
      else {
        tx(g, "+" + TbData.STAT[nm[0]], bx + 8, by + 18, 0xFF6CFF9A, 0.75f, false);
        tx(g, "−" + TbData.STAT[nm[1]], bx + 40, by + 18, 0xFFFF6A6A, 0.75f, false);
      }
    }
  }

  // ───────── input ─────────

  @Override
  public boolean method_25404(int keyCode, int scanCode, int modifiers) {
    // While an overlay is open, key 256 closes it; other keys fall through to the base handling.
    if (ov != 0) {
      if (keyCode == 256) { closePopup(); return true; }
      // Keys 257 and 335 pick the top row of the filtered list, so typing a search and confirming
      // chooses the first match.
      if ((keyCode == 257 || keyCode == 335) && ov >= 1 && ov <= 3 && !rows.isEmpty()) { pick(rows.get(0)); return true; }
    }
    return super.method_25404(keyCode, scanCode, modifiers);
  }

  /** Right click on a move slot empties it. */
  @Override
  protected boolean click(double mx, double my, int button) {
    // An open overlay takes every click, so nothing behind it reacts.
    if (ov != 0) return clickOverlay(mx, my, button);
    // Tabs react to the left button only.
    if (button == 0 && clickTabs(mx, my)) return true;
    int x1 = cx1(), x2 = cx2(), w = 150;

    // Each hit box below repeats the layout of drawMiddle or drawRight; the first match handles
    // the click.
    if (Ui.inside(mx, my, x1, py + 30, w, 22)) { open(1, 0); return true; }
    if (Ui.inside(mx, my, x1, py + 56, 16, 14)) { cycleForm(-1); return true; }
    if (Ui.inside(mx, my, x1 + w - 16, py + 56, 16, 14)) { cycleForm(1); return true; }
    if (Ui.inside(mx, my, x1, py + 74, w, 14)) {
      d.method_10556("Shiny", !d.method_10577("Shiny"));
      touch();
      Ui.chime();
      // Sparkle on: burst. Sparkle off: a quiet fizzle instead of nothing.
      fx.burst((float) mx, (float) my, 0xFFD166, d.method_10577("Shiny") ? 20 : 6, 60);
      if (d.method_10577("Shiny")) {
        stageFx(0xFFD166, 30);
        Sfx.play("entity.player.levelup", 0.22f, 1.5f);
        // Gold and white sparkles rising off the model.
        for (int k = 0; k < 10; k++) fx.emit(px + 20 + (float) Math.random() * 140, py + 110, 0, -22 - (float) Math.random() * 20, 1f, 1f, 0f, k % 2 == 0 ? 0xFFD166 : 0xFFFFFF, 2);
      }
      return true;
    }
    // Starts a level drag and applies the click position at once.
    if (Ui.inside(mx, my, x1 + 14, py + 89, w - 14 - 28, 14)) { dragKind = 1; applySlider(mx); return true; }
    if (Ui.inside(mx, my, x1, py + 110, w, 16)) { open(4, 0); return true; }
    if (Ui.inside(mx, my, x1, py + 130, 16, 16)) { cycleAbility(-1); return true; }
    if (Ui.inside(mx, my, x1 + w - 16, py + 130, 16, 16)) { cycleAbility(1); return true; }
    if (Ui.inside(mx, my, x1, py + 150, w - 18, 18)) { open(3, 0); return true; }
    if (Ui.inside(mx, my, x1 + w - 16, py + 150, 16, 18)) {
      if (!d.method_10558("Item").isEmpty()) { d.method_10582("Item", ""); touch(); Ui.click(); }
      return true;
    }
    // Same 19-cell tera layout as drawMiddle; cell 0 clears the tera type.
    for (int i = 0; i < 19; i++) {
      int cx = x1 + (i % 10) * 15, cy = py + 172 + 9 + (i / 10) * 16;
      if (Ui.inside(mx, my, cx, cy, 14, 14)) {
        String ty = i == 0 ? "" : TbData.TYPES[i - 1];
        d.method_10582("Tera", ty);
        touch();
        Ui.chime();
        // Each type pops in its own color.
        fx.burst((float) mx, (float) my, i == 0 ? 0xAAB6D4 : typeRgb(ty), 14, 54);
        if (i > 0) {
          // Terastallize: stage flash and crystal sounds.
          stageFx(typeRgb(ty), 30);
          Sfx.play("block.amethyst_cluster.break", 0.55f, 1.3f);
          sndLater(100, "block.amethyst_block.chime", 0.5f, 1.6f);
        } else Sfx.play("block.amethyst_block.chime", 0.3f, 0.7f);
        return true;
      }
    }
    if (Ui.inside(mx, my, x1, py + 214, w, 16)) {
      // Toggles between 1 and 0, so any other stored value becomes 1.
      d.method_10569("Ai", d.method_10550("Ai") == 1 ? 0 : 1);
      touch();
      Sfx.play("block.note_block.pling", 0.4f, d.method_10550("Ai") == 1 ? 1.5f : 0.9f);
      fx.burst((float) mx, (float) my, d.method_10550("Ai") == 1 ? 0xFF8A3D : 0x4CD964, 10, 46);
      return true;
    }
    // − / + on the Dynamax steps.
    if (Math.max(0, Math.min(4, d.method_10550("Gim"))) == 4
        && (Ui.inside(mx, my, x1 + w - 62, py + 234, 14, 16) || Ui.inside(mx, my, x1 + w - 14, py + 234, 14, 16))) {
      // Left button of the stepper lowers, right raises; a step past 0 or 10 is denied but still
      // consumed.
      int lv = Math.max(0, Math.min(10, d.method_10550("DLv")));
      // Both hit boxes are checked here, so the other one is the plus button.
      int nl = Ui.inside(mx, my, x1 + w - 62, py + 234, 14, 16) ? lv - 1 : lv + 1;
      if (nl >= 0 && nl <= 10) {
        d.method_10569("DLv", nl);
        touch();
        Sfx.play("block.note_block.pling", 0.35f, 0.7f + nl * 0.08f);
        fx.burst((float) mx, (float) my, mix(0xFFD166, 0xFF3D5A, nl / 10f), 8, 44);
        return true;
      }
      Ui.deny();
      return true;
    }
    // Gimmick: left click cycles forward, right click cycles back.
    if (Ui.inside(mx, my, x1, py + 234, Math.max(0, Math.min(4, d.method_10550("Gim"))) == 4 ? w - 64 : w, 16)) {
      // Left click adds 1 and right click adds 4 modulo 5, one step back; right click from 0 gives
      // 4.
      int gim = (Math.max(0, Math.min(4, d.method_10550("Gim")))
          + (button == 1 ? 4 : 1)) % 5;
      d.method_10569("Gim", gim);
      touch();
      Sfx.play("block.note_block.pling", 0.4f, 0.8f + gim * 0.2f);
      fx.burst((float) mx, (float) my, gimCol(gim), 12, 50);
      if (gim != 0) stageFx(gimCol(gim), 24);
      return true;
    }

    for (int i = 0; i < 4; i++) {
      int y = moveY(i);
      if (!Ui.inside(mx, my, x2, y, 174, 20)) continue;
      class_2499 mv = d.method_10554("Mv", 8);
      // The ✕ mark or a right click removes the move; any other click opens the picker for that
      // slot.
      if (i < mv.size() && mv.size() > 1 && Ui.inside(mx, my, x2 + 156, y + 3, 14, 14)) { clearMove(i); return true; }
      if (button == 1) { clearMove(i); return true; }
      open(2, i);
      return true;
    }
    for (int i = 0; i < 6; i++) {
      int y = statY(i);
      // EV slider hit boxes come first, then IV; each starts a drag and applies the click position
      // at once.
      if (Ui.inside(mx, my, x2 + 22, y - 3, 78, 14)) { dragKind = 2; dragIdx = i; applySlider(mx); return true; }
      if (Ui.inside(mx, my, x2 + 122, y - 3, 36, 14)) { dragKind = 3; dragIdx = i; applySlider(mx); return true; }
    }
    return super.click(mx, my, button);
  }

  /**
   * Handles clicks while an overlay is open; a click outside the panel or on its ✕ closes it.
   */
  private boolean clickOverlay(double mx, double my, int button) {
    int x = ox(), y = oy();
    if (!Ui.inside(mx, my, x, y, OV_W, OV_H) || Ui.inside(mx, my, x + OV_W - 18, y + 3, 14, 12)) {
      closePopup();
      return true;
    }
    if (ov == 4) {
      for (int i = 0; i < 25; i++) {
        // Same grid as drawNature; picking a nature closes the popup, and a click between cells is
        // just consumed.
        int bx = x + 8 + (i % 5) * 84, by = y + 24 + (i / 5) * 34;
        if (Ui.inside(mx, my, bx, by, 81, 32)) {
          d.method_10582("Nat", TbData.NATURES[i]);
          touch();
          Ui.chime();
          fx.burst(cx1() + 75, py + 118, accent, 14, 50);
          Sfx.play("block.note_block.chime", 0.45f, 0.9f + (i % 5) * 0.12f);
          closePopup();
          return true;
        }
      }
      return true;
    }
    // Toggling legal-only resets scroll and rebuilds the list.
    if (ov == 2 && Ui.inside(mx, my, x + 182, y + 22, 84, 16)) {
      legalOnly = !legalOnly;
      scroll = 0;
      refilter();
      Ui.click();
      return true;
    }
    // The scroll bar returns a new scroll value when pressed, or a negative value when missed.
    int s = bar.press(mx, my, scroll);
    if (s >= 0) { scroll = s; return true; }
    int ly = y + 44;
    if (Ui.inside(mx, my, x + 8, ly, LIST_W, VIS * ROW)) {
      // Row under the cursor from its offset: 45 pixels into the list with scroll 3 gives row 3 +
      // 2 = 5.
      int idx = scroll + (int) ((my - ly) / ROW);
      if (idx < rows.size()) { pick(rows.get(idx)); return true; }
    }
    return super.click(mx, my, button);
  }

  private void applySlider(double mx) {
    // Maps x to a value: level spans 104 pixels for 1..100, so 52 pixels in gives round(49.5) + 1
    // = 51; EV spans 74 pixels for 0..252 and IV 32 pixels for 0..31.
    if (dragKind == 1) setLevel(1 + (int) Math.round((mx - (cx1() + 16)) / 104.0 * 99));
    else if (dragKind == 2) setEv(dragIdx, (int) Math.round((mx - (cx2() + 24)) / 74.0 * 252));
    else if (dragKind == 3) setIv(dragIdx, (int) Math.round((mx - (cx2() + 124)) / 32.0 * 31));
  }

  @Override
  protected boolean drag(double mx, double my) {
    // A slider drag follows x only, so the cursor can leave the row and keep dragging.
    if (dragKind != 0) { applySlider(mx); return true; }
    if (bar.dragging()) {
      // Clamps the bar position into the valid scroll range.
      scroll = Math.max(0, Math.min(Math.max(0, rows.size() - VIS), bar.to(my)));
      return true;
    }
    return false;
  }

  /**
   * Ends any slider or scroll bar drag.
   */
  @Override
  protected void release() { dragKind = 0; dragIdx = -1; bar.release(); }

  @Override
  protected boolean scroll(double mx, double my, double amount) {
    // Only the sign of the wheel amount is used, one step per event whatever its size.
    int dir = (int) Math.signum(amount);
    if (ov != 0) {
      // List overlays scroll two rows per step; the nature grid swallows the wheel.
      if (ov >= 1 && ov <= 3) scroll = Math.max(0, Math.min(Math.max(0, rows.size() - VIS), scroll - dir * 2));
      return true;
    }
    // Mousewheel nudges whichever line the cursor is on.
    int x1 = cx1(), x2 = cx2();
    // Wheel changes the level by 1, or by 10 when method_25442() is true; EV steps by 4 and IV by
    // 1 through the same setters, so the clamps still apply.
    if (Ui.inside(mx, my, x1 + 14, py + 89, 108, 14)) { setLevel(d.method_10550("Lv") + dir * (method_25442() ? 10 : 1)); return true; }
    for (int i = 0; i < 6; i++) {
      int y = statY(i);
      if (Ui.inside(mx, my, x2 + 22, y - 3, 78, 14)) {
        int[] ev = d.method_10561("Ev");
        setEv(i, (i < ev.length ? ev[i] : 0) + dir * 4);
        return true;
      }
      if (Ui.inside(mx, my, x2 + 122, y - 3, 36, 14)) {
        int[] iv = d.method_10561("Iv");
        setIv(i, (i < iv.length ? iv[i] : 31) + dir);
        return true;
      }
    }
    return false;
  }
}
