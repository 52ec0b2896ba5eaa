package de.brirozo.mirrortrainers.client;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2487;

public class TbBattleScreen extends TbScreen {
    private final MiniBattle battle;
    private float t0;
    private boolean advance;
    private String msgText = "";
    private String lastMsg = "";
    /** Angezeigtes Monster je Seite. */
    private final MiniBattle.Mon[] shown = new MiniBattle.Mon[2];
    private final float[] hpDisp = new float[2];
    private final float[] hpTgt = new float[2];
    /**
     * Every start time begins at -99, meaning nothing has started yet; begin overwrites it with
     * the event time.
     */
    private final float[] inAt = {-99f, -99f};
    private final float[] outAt = {-99f, -99f};
    private final float[] outDur = {14f, 14f};
    private final float[] shakeAt = {-99f, -99f};
    private final float[] flashAt = {-99f, -99f};
    private final float[] lungeAt = {-99f, -99f};
    private final float[] arrowAt = {-99f, -99f};
    private final boolean[] arrowUp = new boolean[2];
    private final int[] arrowN = new int[2];
    private final int[][] stageDisp = new int[2][8];
    /**
     * Keyed by object identity, so two Mons that compare equal still keep separate remembered HP;
     * stMem and cfMem work the same way.
     */
    private final Map<MiniBattle.Mon, Float> hpMem = new IdentityHashMap<>();
    private float mvAt = -99f;
    private float popAt = -99f;
    private int mvSide = 0;
    private int mvCat = 0;
    private int popSide = 0;
    private int popKind = 0;
    private int weatherDisp = 0;
    private boolean mvFoe = true;
    private String mvType = "normal";
    private String popText = "";
    private final Map<MiniBattle.Mon, Integer> stMem = new IdentityHashMap<>();
    private final Map<MiniBattle.Mon, Boolean> cfMem = new IdentityHashMap<>();
    private final int[] stDisp = new int[2];
    private final int[] spikesDisp = new int[2];
    private final int[] scrDisp = new int[2];
    private final int[] tspDisp = new int[2];
    private final boolean[] cfDisp = new boolean[2];
    private final boolean[] rocksDisp = new boolean[2];
    private final boolean[] webDisp = new boolean[2];
    private final float[] cantAt = {-99f, -99f};
    private final float[] scrAt = {-99f, -99f};
    private final int[] cantKind = new int[2];
    private final int[] maxDisp = new int[2];
    private final int[] gimDisp = new int[2];
    private final int[][] statDisp = new int[2][6];
    private final String[][] typesDisp = new String[2][];
    private final String[] abIdDisp = {"", ""};
    private final String[] abNameDisp = {"", ""};
    private final String[] gimText = {"", ""};
    private final class_2487[] viewDisp = new class_2487[2];
    private final float[] dynK = {1f, 1f};
    private final float[] dynTo = {1f, 1f};
    private int tab = 0;
    private MiniBattle.Calc lastCalc;
    private float calcAt = -999f;
    private String lastChange = "";
    private final List<MiniBattle.Entry> seen = new ArrayList<>();
    private final Sparks fx = new Sparks(240);
    private final MiniBattle.Mon[] anaMon = new MiniBattle.Mon[2];
    private final boolean[] anaDead = new boolean[2];
    private final String[] formDisp = {"", ""};
    private final float[] morphAt = {-99f, -99f};
    private final float[] miniAt = {-99f, -99f};
    private final int[] lungeKind = new int[2];
    private int mvFx = 0;
    private int ringN = -1;
    private String mvKey = "";

    /**
     * Starts showing one event at time t; t0 and advance reset first so each event has its own
     * timing.
     */
    private void begin(MiniBattle.Ev ev, float t) {
        t0 = t;
        advance = false;
        switch (ev.type) {
            case 0 -> {
                msgText = ev.text;
                lastMsg = ev.text;
                see(ev);
            }
            case 1 -> {
                int s = side(ev.mon);
                shown[s] = ev.mon;
                viewDisp[s] = ev.view != null ? ev.view : ev.mon.view;
                anaMon[s] = ev.mon;
                anaDead[s] = false;
                formDisp[s] = "";
                // -99 marks that no such effect has started for this slot; a send-in drops any
                // left over from the previous Mon.
                morphAt[s] = -99;
                miniAt[s] = -99;
                maxDisp[s] = ev.mon.maxHp;
                // Copies the arrays so later changes to the Mon's stats or types do not alter what
                // is already on screen.
                statDisp[s] = ev.mon.st.clone();
                typesDisp[s] = ev.mon.types.clone();
                abIdDisp[s] = ev.mon.ability;
                // An empty display name falls back to the ability id.
                abNameDisp[s] = ev.mon.abName.isEmpty() ? ev.mon.ability : ev.mon.abName;
                gimDisp[s] = 0;
                gimText[s] = "";
                dynK[s] = 1f;
                dynTo[s] = 1f;
                inAt[s] = t;
                outAt[s] = -99;
                flashAt[s] = t;
                // Both values start equal so a newly sent-in Mon shows its HP without a bar
                // animation.
                hpDisp[s] = hpTgt[s] = hpOf(ev.mon);
                Arrays.fill(stageDisp[s], 0);
                // Der gemerkte Status kommt mit dem Mon zurueck, Verwirrung nicht
                stDisp[s] = stMem.getOrDefault(ev.mon, 0);
                cfDisp[s] = false;
                fx.burst(cxOf(s), feetY(s) - 20, typeCol(ev.mon), 24, 100);
                fx.ring(cxOf(s), feetY(s), 0xFFFFFF, 18, 80);
                snd("entity.enderman.teleport", .3f, s == 1 ? 1.15f : 1.45f);
                sndLater(t, 3f, "block.amethyst_block.chime", .45f, s == 1 ? 1f : 1.35f);
                Sfx.cry(ev.mon.sp, .7f, 1f);
            }
            case 2 -> {
                int s = side(ev.mon);
                int col = typeRgb(ev.moveType);
                mvAt = t;
                mvSide = s;
                mvCat = ev.cat;
                mvType = ev.moveType;
                mvFoe = ev.a == 1;
                // Only category 2 carries an extra effect code in ev.b; the other categories
                // always get 0.
                mvFx = ev.cat == 2 ? ev.b : 0;
                mvKey = ev.text;
                ringN = -1;
                if (ev.cat == 0) {
                    lungeAt[s] = t;
                    lungeKind[s] = 0;
                    snd("entity.player.attack.sweep", .35f, .8f);
                    sndLater(t, 6f, "entity.player.attack.sweep", .3f, 1.2f);
                    sndLater(t, 10.5f, "entity.player.attack.knockback", .35f, 1f);
                } else if (ev.cat == 1) {
                    lungeAt[s] = t;
                    lungeKind[s] = 1;
                    snd("block.respawn_anchor.charge", .25f, 1.7f);
                    fx.ring(cxOf(s), cyOf(s), col, 18, 90);
                    for (int i = 0; i < 14; i++) { // Partikel laufen zur Mitte zusammen
                        double a = Math.random() * Math.PI * 2;
                        double d = 50 + Math.random() * 30;
                        fx.emit(cxOf(s) + (float) (Math.cos(a) * d), cyOf(s) + (float) (Math.sin(a) * d),
                                (float) (-Math.cos(a) * d * 2.4), (float) (-Math.sin(a) * d * 2.4),
                                .4f, 2.2f, 0f, Math.random() < .5 ? col : 0xFFFFFF, 2);
                    }
                    castSound(ev.moveType, t + 7f);
                } else statusUse(ev, s, col, t);
            }
            case 3 -> {
                int s = side(ev.mon);
                hpMem.put(ev.mon, (float) ev.b);
                hpDisp[s] = ev.a;
                hpTgt[s] = ev.b;
                shakeAt[s] = t;
                flashAt[s] = t;
                // ev.a is HP before and ev.b HP after, so a = 80, b = 55 shows "-25"; the bar then
                // runs from 80 down to 55.
                int dmg = ev.a - ev.b;
                // A blocked hit still takes the HP and log update above, but the break leaves the
                // switch here, so no damage number, effectiveness colour or hit sound follows.
                if (ev.c == 1) { // Treffer geblockt
                    if (ev.calc != null) {
                        lastCalc = ev.calc;
                        calcAt = t;
                        // Tab 3 stays open when new numbers arrive; any other tab jumps back to 0
                        // to show the fresh calculation.
                        if (tab != 3) tab = 0;
                        see(ev);
                    }
                    addFloat(tr("bt_gf_block"), cxOf(s), baseY(s) + 10f, 0xFFFFFF, 1.2f, t);
                    fx.ring(cxOf(s), cyOf(s), 0xFFFFFF, 26, 130);
                    for (int i = 0; i < 22; i++) { // Splitter fliegen in alle Richtungen
                        double a = Math.random() * Math.PI * 2, sp = 50 + Math.random() * 90;
                        fx.emit(cxOf(s), cyOf(s), (float) (Math.cos(a) * sp), (float) (Math.sin(a) * sp),
                                .8f, 1.5f, 120, Math.random() < .5 ? 0xFFFFFF : typeRgb(ev.moveType), 2);
                    }
                    snd("item.shield.block", .5f, 1.2f);
                    sndLater(t, 2f, "block.glass.break", .4f, 1.3f);
                    shakePanel(2f);
                    break;
                }
                if (ev.calc != null) {
                    lastCalc = ev.calc;
                    calcAt = t;
                    if (tab != 3) tab = 0;
                    see(ev);
                    if (ev.calc.zMove || ev.calc.maxMove) {
                        shakePanel(6f);
                        fx.ring(cxOf(s), cyOf(s), typeRgb(ev.moveType), 30, 150);
                        fx.burst(cxOf(s), cyOf(s), typeRgb(ev.moveType), 34, 150);
                        snd("entity.generic.explode", .25f, 1.1f);
                    }
                }
                if (ev.cat == 3) {
                    int bc = causeCol(ev.text);
                    addFloat("-" + dmg, cxOf(s), baseY(s) + 16f, bc, 1.4f, t);
                    String lab = causeLabel(ev.text);
                    if (!lab.isEmpty()) addFloat(lab, cxOf(s), baseY(s) + 2f, bc, .8f, t);
                    causeFx(s, ev.text, bc);
                } else {
                    int col = ev.eff > 1 ? 0xFFB347 : ev.eff < 1 ? 0xAAB6D4 : 0xFFFFFF;
                    addFloat("-" + dmg, cxOf(s), baseY(s) + 16f, col, 1.5f, t);
                    if (ev.crit) addFloat("CRIT!", cxOf(s), baseY(s) + 2f, 0xFFD166, .9f, t);
                    impact(s, ev.moveType, ev.eff, ev.crit);
                    // A hit that is both critical and super effective shakes with 5, either one
                    // alone with 3.
                    if (ev.eff > 1 || ev.crit) shakePanel(ev.crit && ev.eff > 1 ? 5f : 3f);
                }
                // Trefferklang je Wirkung
                if (ev.cat == 3) snd("entity.player.attack.weak", .35f, .8f);
                else if (ev.eff > 1) {
                    snd("entity.player.attack.crit", .6f, .9f);
                    snd("entity.generic.explode", .15f, 1.5f);
                } else if (ev.eff < 1) snd("entity.player.attack.weak", .45f, .85f);
                else snd("entity.player.attack.strong", .6f, 0.95f + (float) Math.random() * .15f);
                if (ev.crit) sndLater(t, 1f, "block.note_block.pling", .3f, 1.8f);
            }
            case 4 -> {
                int s = side(ev.mon);
                int stat = ev.a, d = ev.b;
                // Stufen bleiben zwischen -6 und +6
                stageDisp[s][stat] = Math.max(-6, Math.min(6, stageDisp[s][stat] + d));
                boolean up = d > 0;
                int col = up ? 0x6CFF9A : 0xFF6A6A;
                arrowAt[s] = t;
                arrowUp[s] = up;
                arrowN[s] = Math.min(3, Math.abs(d));
                // A drop needs no sign added because a negative d carries its own minus, so d = -2
                // shows " -2" and d = 2 shows " +2".
                addFloat(statName(stat) + (up ? " +" : " ") + d, cxOf(s), baseY(s) + 16f, col, 1.1f, t);
                for (int i = 0; i < 16; i++) // Pfeilchen, die auf- bzw. absteigen
                    fx.emit(cxOf(s) + (float) (Math.random() - .5) * 80f,
                            up ? feetY(s) : baseY(s) + 10f, 0f, (up ? -1f : 1f) * (24f + (float) Math.random() * 20f),
                            1f, 1.3f, 0f, col, 2);
                // Plays min(3, |d|) + 1 notes 2.5 apart; for d = 2 that is three notes at 0, 2.5
                // and 5, rising by .25 in pitch for a boost and falling by .2 for a drop.
                for (int i = 0; i < Math.min(3, Math.abs(d)) + 1; i++)
                    sndLater(t, i * 2.5f, up ? "block.note_block.pling" : "block.note_block.bass", .5f,
                            up ? .9f + i * .25f : 1.1f - i * .2f);
            }
            case 5 -> {
                int s = side(ev.mon);
                hpMem.put(ev.mon, (float) ev.b);
                hpDisp[s] = ev.a;
                hpTgt[s] = ev.b;
                // Heals show the gain as after minus before, so a = 40, b = 70 shows "+30".
                addFloat("+" + (ev.b - ev.a), cxOf(s), baseY(s) + 16f, 0x6CFF9A, 1.5f, t);
                for (int i = 0; i < 14; i++) // gruene Funken steigen
                    fx.emit(cxOf(s) + (float) (Math.random() - .5) * 70f, feetY(s) - (float) Math.random() * 30f,
                            0f, -26f - (float) Math.random() * 18f, 1f, 1.2f, 0f, Math.random() < .5 ? 0x6CFF9A : 0xFFFFFF, 2);
                snd("entity.experience_orb.pickup", .6f, 1.1f);
                sndLater(t, 3f, "block.amethyst_block.chime", .5f, 1.5f);
            }
            case 6 -> {
                int s = side(ev.mon);
                anaDead[s] = true;
                outAt[s] = t;
                // A faint fades out over 22, a switch-out in case 8 over only 12.
                outDur[s] = 22f;
                shakePanel(3f);
                fx.burst(cxOf(s), cyOf(s), 0x8892AC, 24, 70);
                snd("entity.item.break", .5f, .6f);
                sndLater(t, 4f, "entity.player.attack.weak", .4f, .6f);
            }
            case 7 -> {
                if (ev.a == 1) {
                    Ui.melody();
                    // Four bursts in a row 110 apart, at px + 90, 200, 310 and 420.
                    for (int i = 0; i < 4; i++)
                        fx.burst(px + 10 + 80 + i * 110, py + 8 + 70,
                                (new int[]{0xFFD166, 0x6CFF9A, 0x4FA3FF, 0xFF6AB0})[i], 22, 110);
                }
            }
            case 8 -> {
                int s = side(ev.mon);
                outAt[s] = t;
                outDur[s] = 12f;
                fx.burst(cxOf(s), cyOf(s), 0xFF7A7A, 14, 60);
                snd("entity.enderman.teleport", .3f, 1.6f);
            }
            case 9 -> {
                int s = side(ev.mon);
                // Status 7 is kept apart in cfMem so it can sit alongside a regular status; every
                // other value replaces the one in stMem.
                if (ev.a == 7) { cfMem.put(ev.mon, true); cfDisp[s] = true; }
                else { stMem.put(ev.mon, ev.a); stDisp[s] = ev.a; }
                int col = statusCol(ev.a);
                addFloat(statusTag(ev.a), cxOf(s), baseY(s) + 8f, col, 1.2f, t);
                flashAt[s] = t;
                fx.ring(cxOf(s), cyOf(s), col, 22, 90);
                statusFx(s, ev.a, col);
                statusSound(ev.a, t);
            }
            case 10 -> {
                int s = side(ev.mon);
                // Clearing 7 lifts only the second condition and leaves the regular status alone,
                // matching how case 9 stores them.
                if (ev.a == 7) { cfMem.put(ev.mon, false); cfDisp[s] = false; }
                else { stMem.put(ev.mon, 0); stDisp[s] = 0; }
                addFloat("OK", cxOf(s), baseY(s) + 8f, 0x6CFF9A, 1.3f, t);
                for (int i = 0; i < 16; i++)
                    fx.emit(cxOf(s) + (float) (Math.random() - .5) * 80f,
                            feetY(s) - (float) Math.random() * 40f, 0f, -22f - (float) Math.random() * 16f,
                            1f, 1.1f, 0f, Math.random() < .5 ? 0x6CFF9A : 0xFFFFFF, 2);
                snd("block.amethyst_block.chime", .45f, 1.6f);
            }
            case 11 -> {
                // The stored weather changes even for 0, which only skips the banner, sound and
                // ring.
                weatherDisp = ev.a;
                int col = ev.a == 1 ? 0xFFD84A : ev.a == 2 ? 0x4FA3FF
                        : ev.a == 3 ? 0xD9C27A : 0xDDF4FF;
                if (ev.a != 0) { // klarer Himmel bleibt still
                    addFloat(tr("bt_wn_" + ev.a), px + 10 + 250f, py + 8 + 20f, col, 1.4f, t);
                    snd(ev.a == 2 ? "weather.rain"
                            : ev.a == 1 ? "block.beacon.activate"
                            : "block.sand.break", .3f, 1f);
                    fx.ring(px + 10 + 250f, py + 8 + 60f, col, 28, 150);
                }
            }
            case 12 -> {
                popAt = t;
                popSide = side(ev.mon);
                popKind = 0;
                popText = ev.text;
                snd("block.note_block.chime", .3f, 1.9f);
            }
            case 13 -> {
                popAt = t;
                popSide = side(ev.mon);
                popKind = 1;
                popText = ev.text;
                snd("entity.item.pickup", .3f, 1.3f);
            }
            case 14 -> {
                // Here ev.a is the side index itself, not a Mon passed through side().
                int s = ev.a;
                // b = 0 clears every hazard on the side; 1 and 4 are flags, 3 stacks up to 2, and
                // every other value, 2 included, stacks spikes up to 3.
                if (ev.b == 0) { rocksDisp[s] = false; spikesDisp[s] = 0;
                    tspDisp[s] = 0; webDisp[s] = false; }
                else if (ev.b == 1) rocksDisp[s] = true;
                else if (ev.b == 3) tspDisp[s] = Math.min(2, tspDisp[s] + 1);
                else if (ev.b == 4) webDisp[s] = true;
                else spikesDisp[s] = Math.min(3, spikesDisp[s] + 1);
                for (int i = 0; i < 12; i++)
                    fx.emit(cxOf(s) + (float) (Math.random() - .5) * 100f, feetY(s) - 30f - (float) Math.random() * 20f,
                            0f, 20f, 1f, 1.6f, 90f,
                            ev.b == 1 ? 0xA9A39A : 0xDDDDDD, 2);
                snd(ev.b == 0 ? "block.amethyst_cluster.break" : "block.stone.place", .35f,
                        ev.b == 0 ? 1.4f : .8f);
            }
            case 15 -> {
                int s = side(ev.mon);
                cantAt[s] = t;
                cantKind[s] = ev.a;
                shakeAt[s] = t;
                // Codes 1 to 4 have their own colour and label; every other code falls through to
                // the pink "?!".
                int col = ev.a == 1 ? 0xFFD84A : ev.a == 2 ? 0xAAB6D4 : ev.a == 3 ? 0x8FE6FF
                        : ev.a == 4 ? 0xFFFFFF : 0xFF6AB0;
                addFloat(ev.a == 1 ? "PAR!" : ev.a == 2 ? "Zzz" : ev.a == 3 ? "ICE" : ev.a == 4 ? "!" : "?!",
                        cxOf(s), baseY(s) + 8f, col, 1.2f, t);
                if (ev.a == 1) { statusFx(s, 1, col); snd("entity.lightning_bolt.impact", .12f, 2f); }
                else if (ev.a == 5) { snd("entity.player.attack.weak", .35f, .7f);
                    fx.burst(cxOf(s), cyOf(s), col, 10, 60); }
                else snd("block.note_block.bass", .3f, .7f);
            }
            case 16 -> {
                int s = ev.a;
                // scrDisp is a two-bit mask per side: b = 1 sets bit 1, b = 2 sets bit 2, b = 3
                // clears bit 1, and any other value clears bit 2.
                if (ev.b == 1) scrDisp[s] |= 1;
                else if (ev.b == 2) scrDisp[s] |= 2;
                else if (ev.b == 3) scrDisp[s] &= ~1;
                else scrDisp[s] &= ~2;
                scrAt[s] = t;
                fx.ring(cxOf(s), cyOf(s), ev.b == 1 || ev.b == 3
                        ? 0x4FA3FF : 0xFFD84A, 24, 100);
                // Codes 1 and 2 set a bit and sound rising; 3 and above clear one and sound
                // breaking.
                snd(ev.b <= 2 ? "block.beacon.power_select" : "block.glass.break",
                        .3f, ev.b <= 2 ? 1.6f : 1.2f);
            }
            case 17 -> gimmick(ev, t);
            case 18 -> {
                lastChange = ev.text;
                see(ev);
                addFeed(ev, t);
            }
            default -> { }
        }
    }

    /** Merkt Ereignisse fuer das Protokoll (hoechstens 80); Schaden ohne Rechnung bleibt draussen. */
    private void see(MiniBattle.Ev ev) {
        if (ev.type == 3 && ev.calc == null) return;
        // Uses the calculation's turn when there is one, otherwise the battle's current turn;
        // damage entries keep empty text because the calculation holds their details.
        seen.add(new MiniBattle.Entry(ev.calc != null ? ev.calc.turn : battle.turn,
                ev.type == 3 ? "" : ev.text, ev.calc));
        // Drops the oldest entry so the log never holds more than 80.
        if (seen.size() > 80) seen.remove(0);
    }

    /**
     * Codes 1, 2 and 4 have a label; any other code, 3 included, gives an empty string.
     */
    private String gimLabel(int s) {
        // The tera label shows the stored type name capitalised, then all upper case.
        if (gimDisp[s] == 1) return tr("bt_gc_tera", TbData.capName(gimText[s]).toUpperCase());
        if (gimDisp[s] == 2) return tr("bt_gc_mega");
        if (gimDisp[s] == 4) return tr("bt_gc_dyna");
        return "";
    }

}
