package de.brirozo.mirrortrainers.client;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.class_2487;

/**
 * Plays a MiniBattle's events one after another from a queue, animating HP, gimmicks, status and
 * damage effects for the two displayed slots.
 */
public class TbBattleScreen extends TbScreen {

    private final MiniBattle battle;
    private final ArrayDeque<MiniBattle.Ev> queue = new ArrayDeque<>();
    private MiniBattle.Ev cur;
    private float t0;
    private float lastT = 0;
    private boolean advance;
    private String msgText = "";
    private int mode = 0;                // 0=animiere, 3=Switch, 4=fertig
    private int enemyLeft;
    private boolean forced = false;

    private final MiniBattle.Mon[] shown = new MiniBattle.Mon[2];
    private final float[] hpDisp = new float[2], hpTgt = new float[2];
    private final float[] outAt = {-99, -99}, flashAt = {-99, -99};
    // Letzter bekannter HP-Stand pro Mon (Identity)
    private final Map<MiniBattle.Mon, Float> hpMem = new IdentityHashMap<>();

    // Gimmick-Anzeige pro Slot
    private final int[] maxDisp = new int[2];                       // angezeigtes HP-Maximum
    private final int[] gimDisp = new int[2];                       // 0 aus, 1 tera, 2 mega, 4 dyna
    private final int[][] statDisp = new int[2][6];                 // angezeigte Kampfstats
    private final String[][] typesDisp = new String[2][];           // angezeigte Typen
    private final String[] abIdDisp = {"", ""}, abNameDisp = {"", ""};
    private final String[] gimText = {"", ""};
    private final class_2487[] viewDisp = new class_2487[2];
    private final float[] dynTo = {1f, 1f};                         // Dyna-Zielskala 1→1.14
    private final float[] gimAt = {-99, -99};
    private final MiniBattle.Calc[] estMine = new MiniBattle.Calc[4], estFoe = new MiniBattle.Calc[4];
    private final Sparks fx = new Sparks(240);
    private final float[] morphAt = {-99, -99};                       // Gimmick-Formwechsel Start
    private final boolean[] morphSwap = new boolean[2];               // ob die Anzeige schon gewechselt hat
    private final MiniBattle.Ev[] morphEv = new MiniBattle.Ev[2];

    /** Tera / Mega / Z-Move / Dynamax / Formwechsel – Animation und Anzeigen-Wechsel. */
    private void gimmick(MiniBattle.Ev ev, float t) {
        // The side index 0 or 1 selects the slot in every two-element display array below.
        int s = side(ev.mon);
        float cx = cxOf(s), cy = cyOf(s);
        gimAt[s] = t;
        // The flash is scheduled 2 ticks after the gimmick starts.
        flashAt[s] = t + 2f;
        switch (ev.a) {
            case 1 -> {                                        // TERA
                gimDisp[s] = 1; gimText[s] = ev.text;
                // The type array is cloned so later changes to the event's array do not reach the
                // display.
                if (ev.types != null) typesDisp[s] = ev.types.clone();
                int col = typeRgb(ev.text);
                fx.ring(cx, cy, col, 30, 150);
                fx.ring(cx, cy, 0xFFFFFF, 20, 100);
                for (int i = 0; i < 26; i++) {
                    double ang = Math.random() * Math.PI * 2;
                    // Particle speed is random between 40 and 130.
                    double sp = 40 + Math.random() * 90;
                    fx.emit(cx, cy, (float) (Math.cos(ang) * sp), (float) (Math.sin(ang) * sp),
                            1f, 1.2f, 0, Math.random() < 0.5 ? col : 0xFFFFFF, 3);
                }
                addFloat(tr("bt_gf_tera"), cx, baseY(s) + 2, col, 1.2f, t);
                snd("block.amethyst_cluster.break", 0.5f, 1.3f);
                sndLater(t, 3, "block.beacon.activate", 0.3f, 1.8f);
                sndLater(t, 6, "block.amethyst_block.chime", 0.5f, 1.9f);
            }
            case 2 -> {                                        // MEGA-Verwandlung
                gimDisp[s] = 2;
                // The old stats are handed over as a copy before statDisp[s] is replaced, so the
                // floats can show old against new.
                statFloats(s, statDisp[s].clone(), ev.st, t);
                if (ev.st != null) statDisp[s] = ev.st.clone();
                if (ev.types != null) typesDisp[s] = ev.types.clone();
                abIdDisp[s] = ev.text;
                // If ev.text2 is empty, the ability id doubles as its name. ev.text2 must not be
                // null.
                abNameDisp[s] = ev.text2.isEmpty() ? ev.text : ev.text2;
                if (ev.view != null) viewDisp[s] = ev.view;
                int[] cols = {0xFF6AD5, 0x6CC8FF, 0xFFD166, 0x6CFF9A};
                for (int i = 0; i < cols.length; i++) fx.ring(cx, cy, cols[i], 20 + i * 5, 90 + i * 40);
                for (int i = 0; i < 28; i++) {
                    fx.emit(cx + (float) (Math.random() - 0.5) * 80, feetY(s) - (float) Math.random() * 60,
                            0, -40 - (float) Math.random() * 40, 1f, 1.1f, 0, cols[i % cols.length], 3);
                }
                addFloat(tr("bt_gf_mega"), cx, baseY(s) + 2, 0xFF6AD5, 1.2f, t);
                snd("entity.firework_rocket.twinkle", 0.5f, 1.0f);
                sndLater(t, 3, "block.beacon.power_select", 0.4f, 1.3f);
                sndLater(t, 8, "entity.player.levelup", 0.3f, 0.9f);
                Sfx.cry(ev.mon.sp, 0.7f, 0.85f);
            }
            case 3 -> {                                        // Z-MOVE
                int col = typeRgb(ev.text);
                for (int i = 0; i < 30; i++) {
                    double ang = Math.random() * Math.PI * 2;
                    double d = 60 + Math.random() * 40;
                    // Z-Move particles start on a ring 60 to 100 away, and their velocity points
                    // back toward the centre, scaled by that distance.
                    fx.emit(cx + (float) (Math.cos(ang) * d), cy + (float) (Math.sin(ang) * d),
                            (float) (-Math.cos(ang) * d * 2.2), (float) (-Math.sin(ang) * d * 2.2),
                            0.5f, 1.8f, 0, Math.random() < 0.5 ? col : 0xFFFFFF, 2);
                }
                fx.ring(cx, cy, col, 26, 120);
                addFloat(tr("bt_gf_z"), cx, baseY(s) + 2, col, 1.2f, t);
                shakePanel(3);
                snd("block.respawn_anchor.charge", 0.45f, 1.2f);
                sndLater(t, 10, "entity.lightning_bolt.thunder", 0.15f, 1.6f);
            }
            case 4 -> {                                        // DYNAMAX: Explosion, Koloss wird größer
                gimDisp[s] = 4;
                // hpFloat gets the previous maximum before maxDisp[s] is overwritten. Swapping
                // these two lines would make it compare the new value with itself.
                hpFloat(s, maxDisp[s], ev.b, t);
                maxDisp[s] = ev.b;                             // HP-Maximum wächst
                // Displayed and target HP are both set to ev.c, so the bar jumps instead of
                // animating. hpMem is keyed by identity, so only this exact Mon object is updated.
                hpMem.put(ev.mon, (float) ev.c); hpDisp[s] = hpTgt[s] = ev.c;
                dynTo[s] = 1.14f;                              // +14 % Größe
                fx.ring(cx, cy, 0xFF3D5A, 34, 170);
                fx.ring(cx, cy, 0xFFB0C0, 22, 110);
                for (int i = 0; i < 30; i++) {
                    fx.emit(cx + (float) (Math.random() - 0.5) * 90, feetY(s) - (float) Math.random() * 20,
                            (float) (Math.random() - 0.5) * 50, -60 - (float) Math.random() * 60, 1f, 1.1f, 0,
                            Math.random() < 0.5 ? 0xFF3D5A : 0xFF9AAF, 3);
                }
                addFloat(tr("bt_gf_dyna"), cx, baseY(s) + 2, 0xFF5A78, 1.2f, t);
                shakePanel(5);
                snd("entity.generic.explode", 0.2f, 0.6f);
                sndLater(t, 4, "entity.ender_dragon.growl", 0.18f, 1.5f);
                Sfx.cry(ev.mon.sp, 0.7f, 0.7f);
            }
            case 6 -> {                                        // Formwechsel
                // The form change only records its start and event here. morphSwap false means the
                // displayed form has not switched yet.
                morphAt[s] = t; morphEv[s] = ev; morphSwap[s] = false;
                int col = typeColS(s);
                fx.ring(cx, cy, 0xFFFFFF, 30, 140);
                fx.ring(cx, cy, col, 24, 90);
                for (int i = 0; i < 26; i++) {
                    double ang = Math.random() * Math.PI * 2;
                    double d = 70 + Math.random() * 40;
                    fx.emit(cx + (float) (Math.cos(ang) * d), cy + (float) (Math.sin(ang) * d),
                            (float) (-Math.cos(ang) * d * 2), (float) (-Math.sin(ang) * d * 2), 0.55f, 1.6f,
                            0, Math.random() < 0.5 ? 0xFFFFFF : col, 3);
                }
                addFloat(tr("bt_gf_form"), cx, baseY(s) + 2, 0xFFFFFF, 1.2f, t);
                snd("block.beacon.power_select", 0.45f, 1.2f);
                sndLater(t, 9, "entity.player.levelup", 0.3f, 1.5f);
                sndLater(t, 11, "block.amethyst_block.chime", 0.5f, 1.8f);
            }
            // Every ev.a other than 1, 2, 3, 4 and 6 is treated as the end of Dynamax, including
            // unknown values.
            default -> {                                       // DYNAMAX endet
                gimDisp[s] = 0;
                // As with Dynamax, the old maximum goes to hpFloat before maxDisp[s] takes the
                // smaller value.
                hpFloat(s, maxDisp[s], ev.b, t);              // Maximum schrumpft, HP fällt mit
                maxDisp[s] = ev.b;
                hpMem.put(ev.mon, (float) ev.c); hpDisp[s] = hpTgt[s] = ev.c;
                dynTo[s] = 1f;
                fx.ring(cx, cy, 0x8892AC, 22, 100);
                addFloat(tr("bt_gf_dynaend"), cx, baseY(s) + 2, 0xAAB6D4, 1.0f, t);
                snd("block.beacon.deactivate", 0.3f, 1.3f);
            }
        }
    }

    // ----- Formeln -----
    private void refreshEst() {
        MiniBattle.Mon p = battle.pa(), e = battle.ea();
        for (int i = 0; i < 4; i++) {
            // Both arrays always have 4 slots. Slots at or beyond the Mon's move count are set to
            // null.
            estMine[i] = i < p.nMv ? battle.estimate(p, e, p.mv[i]) : null;
            estFoe[i] = i < e.nMv ? battle.estimate(e, p, e.mv[i]) : null;
        }
    }


    private float duration(MiniBattle.Ev ev) {
        return switch (ev.type) {
            // Message time grows with text length. For example, 36 characters give 16 + 36/1.8 +
            // 36*0.2 = 16 + 20 + 7.2 = 43.2 ticks.
            case 0 -> 16 + msgText.length() / 1.8f + msgText.length() * 0.2f;
            case 1 -> 18f;
            // Attack time is picked by cat first, then by ev.b, and only then by ev.a.
            case 2 -> ev.cat == 0 ? 12 : ev.cat == 1 ? 25 : ev.b == 3 || ev.b == 4 ? 32 : ev.b == 12 ? 28 : ev.b == 9 ? 24 : ev.a == 1 ? 20 : 18;
            case 3, 5 -> 12f;
            case 4 -> 22f;
            case 6 -> 24f;
            case 8 -> 12f;
            case 9 -> 24f;
            case 10 -> 16f;
            case 11 -> 24f;
            case 12 -> 26f;
            case 13 -> 22f;
            case 14, 16 -> 16f;
            case 15 -> 18f;
            // The finale length depends on ev.a, and every value not listed takes 42 ticks.
            case 17 -> ev.a == 2 ? 50 : ev.a == 5 ? 20 : ev.a == 3 ? 34 : ev.a == 6 ? 36 : 42;
            // Event types not listed here last only 1 tick.
            default -> 1f;
        };
    }

    private boolean finished(MiniBattle.Ev ev, float t) {
        float el = t - t0;
        // A message ends early when advance is set, otherwise after its duration. This method does
        // not clear advance.
        if (ev.type == 0) return advance || el >= duration(ev);
        // Typ 3/5 endet erst, wenn die HP-Anzeige den Zielwert erreicht hat (spätestens nach 90)
        if (ev.type == 3 || ev.type == 5) {
            int s = side(ev.mon);
            // Type 3/5 runs at least 12 ticks and then waits for the displayed HP to come within
            // 0.5 of the target. After 90 ticks it ends anyway, so an HP bar that never settles
            // cannot stall the queue.
            return el >= 12 && (Math.abs(hpTgt[s] - hpDisp[s]) < 0.5f || el > 90);
        }
        return el >= duration(ev);
    }

    private void finish(MiniBattle.Ev ev) {
        switch (ev.type) {
            case 6 -> {
                int s = side(ev.mon);
                shown[s] = null;
                outAt[s] = -99;
                // enemyLeft is clamped at 0, so extra type-6 events for enemies cannot drive it
                // negative.
                if (ev.mon.enemy) enemyLeft = Math.max(0, enemyLeft - 1);
            }
            case 8 -> { int s = side(ev.mon); shown[s] = null; outAt[s] = -99; }
            default -> { }
        }
    }

    private void step(float t) {
        // The first 38 ticks are for the intro, and no event is taken from the queue before then.
        if (t < 38) return;                                        // Aufbau 38 ticks, dann los
        if (cur == null) {
            cur = queue.poll();
            // When the queue is empty, the mode is only chosen on leaving mode 0. Estimates are
            // refreshed first, then the mode becomes 4 if the battle is over, 3 with forced set if
            // a switch is required, otherwise 1. In any other mode only the end of the battle is
            // checked.
            if (cur == null) {                                // Warteschlange leer
                if (mode == 0) {
                    forced = false;
                    refreshEst();
                    if (battle.over) mode = 4;
                    else if (battle.needSwitch()) { mode = 3; forced = true; }
                    else mode = 1;
                } else if (battle.over) mode = 4;
                return;
            }
            begin(cur, t);
        }
        // finish() runs exactly once per event before cur is cleared. The next event is polled on
        // a later call, not in this one.
        if (finished(cur, t)) { finish(cur); cur = null; }
    }

    /** Typ → Klangklasse (0 = neutral). */
    private static int grp(String t) {
        // Types not listed fall into group 0 and sound like normal attacks. Several types share a
        // group.
        if (t.equals("normal")) return 0;
        if (t.equals("electric")) return 1;
        if (t.equals("fire")) return 2;
        if (t.equals("water")) return 3;
        if (t.equals("grass") || t.equals("bug")) return 4;
        if (t.equals("ice")) return 5;
        if (t.equals("rock") || t.equals("ground")) return 6;
        if (t.equals("ghost") || t.equals("dark") || t.equals("poison")) return 7;
        if (t.equals("psychic") || t.equals("fairy")) return 8;
        return 0;
    }

    /** Sound je Angriffstyp (Zweit-Sound leicht versetzt). */
    private void castSound(String t, float now) {
        switch (grp(t)) {
            case 1 -> { snd("entity.lightning_bolt.impact", 0.10f, 2.0f); sndLater(now, 5, "block.note_block.bit", 0.30f, 1.8f); }
            case 2 -> { snd("entity.blaze.shoot", 0.30f, 1.2f); sndLater(now, 6, "item.firecharge.use", 0.30f, 1.0f); }
            case 3 -> { snd("entity.player.splash", 0.30f, 1.4f); sndLater(now, 6, "block.bubble_column.upwards_inside", 0.30f, 1.3f); }
            case 4 -> { snd("block.grass.break", 0.40f, 1.3f); sndLater(now, 4, "block.azalea_leaves.break", 0.40f, 1.2f); }
            case 5 -> { snd("block.glass.break", 0.30f, 1.6f); sndLater(now, 6, "block.amethyst_block.chime", 0.40f, 1.9f); }
            case 6 -> { snd("block.stone.break", 0.40f, 0.7f); sndLater(now, 7, "block.gravel.break", 0.40f, 0.7f); }
            case 7 -> { snd("entity.vex.charge", 0.25f, 1.1f); sndLater(now, 6, "block.sculk_sensor.clicking", 0.30f, 0.8f); }
            case 8 -> { snd("block.amethyst_block.chime", 0.35f, 1.0f); sndLater(now, 4, "block.beacon.power_select", 0.25f, 1.6f); }
            default -> { snd("entity.blaze.shoot", 0.25f, 1.5f); sndLater(now, 5, "block.note_block.chime", 0.30f, 1.4f); } // neutral
        }
    }

    /** Farbe je Schadensquelle (Recoil/Beschuss/Status-Schaden etc.). */
    private static int causeCol(String c) {
        return switch (c) {
            case "brn" -> 0xFF8A3D;
            case "psn" -> 0xB36BFF;
            case "tox" -> 0x9A3DD6;
            case "seed" -> 0x6CFF9A;
            case "sand" -> 0xD9C27A;
            case "rocks", "spikes" -> 0xC8C8C8;
            case "bind" -> 0xE0A060;
            case "rough" -> 0xFFB347;
            // Unknown causes use the default red as well.
            default -> 0xFF6A6A; // recoil, boom, lifeorb …
        };
    }

    /** Label je Schadensquelle. */
    private static String causeLabel(String c) {
        return switch (c) {
            // Only the listed causes get a translation key "bt_c_" + cause. Anything else yields
            // an empty label.
            case "brn", "psn", "tox", "seed", "sand", "rocks", "spikes", "bind", "rough", "recoil", "boom", "lifeorb", "conf", "belly" ->
                tr("bt_c_" + c);
            default -> "";
        };
    }

    /** Partikel je Schadensquelle an der getroffenen Seite. */
    private void causeFx(int s, String c, int col) {
        float cx = cxOf(s), cy = cyOf(s);
        switch (c) {
            case "brn" -> {
                for (int i = 0; i < 12; i++)
                    fx.emit(cx + (float) (Math.random() - 0.5) * 60, cy + 10,
                            (float) (Math.random() - 0.5) * 14, -30 - (float) Math.random() * 20, 1f, 1.5f, 0,
                            Math.random() < 0.5 ? 0xFF8A3D : 0xFFD84A, 2);
            }
            case "psn", "tox" -> {
                for (int i = 0; i < 10; i++)
                    fx.emit(cx + (float) (Math.random() - 0.5) * 60, cy + 14,
                            0, -16 - (float) Math.random() * 14, 1f, 1.1f, 0, col, 3);
            }
            case "seed" -> {
                for (int i = 0; i < 12; i++)
                    fx.emit(cx + (float) (Math.random() - 0.5) * 60, cy + 10, 0, -20, 1f, 1.2f, 0, 0x6CFF9A, 2);
            }
            case "sand" -> {
                for (int i = 0; i < 14; i++)
                    fx.emit(cx + (float) (Math.random() - 0.5) * 80, cy - 20 + (float) Math.random() * 30, 40, 4, 1f, 1.6f, 0, 0xD9C27A, 1);
            }
            case "rocks", "spikes" -> fx.burst(cx, feetY(s) - 6, col, 12, 50);
            // Causes without their own effect, including those with a label but no particles, get
            // a plain burst at the centre.
            default -> fx.burst(cx, cy, col, 14, 70); // recoil, boom, lifeorb, rough, belly …
        }
    }

    /** Dauer-Status → Signatur-Farbe für Partikel/Anzeigen. */
    private static int statusCol(int st) {
        return switch (st) {
            case 1 -> 0xFFD84A;
            case 2 -> 0xFF8A3D;
            case 3 -> 0xB36BFF;
            case 4 -> 0x9A3DD6;
            case 5 -> 0xAAB6D4;
            case 6 -> 0x8FE6FF;
            default -> 0xFF6AB0;
        };
    }

    /** Übersetzter Status-Tagname. */
    private static String statusTag(int st) {
        return tr("bt_stn_" + st);
    }

    /** Partikel + Schwebetext je Status auf der Seite des Betroffenen. */
    private void statusFx(int s, int st, int col) {
        float cx = cxOf(s), cy = cyOf(s);
        switch (st) {
            case 1 -> {                                             // Funken
                for (int i = 0; i < 18; i++)
                    fx.emit(cx + (float) (Math.random() - 0.5) * 70, cy + (float) (Math.random() - 0.5) * 60,
                            (float) (Math.random() - 0.5) * 90, (float) (Math.random() - 0.5) * 90, 0.6f, 3f, 0,
                            Math.random() < 0.5 ? 0xFFD84A : 0xFFFFFF, 2);
            }
            case 2 -> {                                             // Glut steigt auf
                for (int i = 0; i < 18; i++)
                    fx.emit(cx + (float) (Math.random() - 0.5) * 70, cy + 20, (float) (Math.random() - 0.5) * 20,
                            -40 - (float) Math.random() * 30, 1f, 1.2f, 0,
                            Math.random() < 0.5 ? 0xFF8A3D : 0xFFD84A, 3);
            }
            case 3, 4 -> {                                          // aufsteigende Blasen
                for (int i = 0; i < 14; i++)
                    fx.emit(cx + (float) (Math.random() - 0.5) * 70, cy + 20, 0,
                            -20 - (float) Math.random() * 18, 1f, 0.9f, 0, Math.random() < 0.5 ? col : 0xE0B8FF, 3);
            }
            case 5 -> {                                             // Zzz
                for (int i = 0; i < 3; i++)
                    addFloat("z", cx + 18 + i * 12, baseY(s) + 10 - i * 7, 0xDDE4FF, 0.8f + i * 0.2f, lastT + i * 4);
            }
            case 6 -> {
                fx.burst(cx, cy, 0x8FE6FF, 22, 90);
                fx.burst(cx, cy, 0xFFFFFF, 10, 50);
            }
            default -> {
                for (int i = 0; i < 8; i++)
                    fx.emit(cx + (float) Math.cos(i * 0.785f) * 30,
                            baseY(s) + 6 + (float) Math.sin(i * 0.785f) * 8, 0, -8, 1f, 1.2f, 0, 0xFF6AB0, 2);
            }
        }
    }

    /** Sound je frischem Status. */
    private void statusSound(int st, float now) {
        switch (st) {
            case 1 -> { snd("entity.lightning_bolt.impact", 0.12f, 2.0f); sndLater(now, 3, "block.note_block.bit", 0.30f, 1.6f); }
            case 2 -> { snd("item.firecharge.use", 0.35f, 1.1f); sndLater(now, 3, "entity.blaze.shoot", 0.20f, 1.3f); }
            case 3, 4 -> { snd("entity.slime.squish", 0.40f, 0.8f); sndLater(now, 4, "block.bubble_column.upwards_inside", 0.35f, 0.8f); }
            case 5 -> { snd("block.note_block.flute", 0.35f, 0.6f); sndLater(now, 5, "block.note_block.flute", 0.30f, 0.5f); }
            case 6 -> { snd("block.glass.break", 0.30f, 1.8f); sndLater(now, 3, "block.amethyst_block.chime", 0.40f, 1.9f); }
            // Unlike the other cases, both sounds play at once with no delayed second sound.
            default -> { snd("entity.parrot.imitate.creeper", 0.12f, 1.4f); snd("block.note_block.didgeridoo", 0.30f, 1.2f); }
        }
    }

}
