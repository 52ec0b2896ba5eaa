/*
 * Client-side betting overlay for spectators of a fight, drawn in a fixed 427x240 virtual space.
 * Live state comes from the server through read (pots, bettor counts, tiers, fee) and setMine (the
 * player's own bet), while demo mode simulates an opponent and a wallet locally through demoTick,
 * the action methods and settleDemo. Each frame drawTop paints the two pot tiles, and drawBottom
 * rebuilds the zones list while drawing the pill, the folding tile and the leave warning. click
 * hit-tests exactly those zones, so it relies on a drawBottom call in the current frame. Once a
 * result is stored, the bottom UI stops, and drawResult rolls the shown amount from stake to
 * payout and plays a one-shot finish effect.
 */
package de.brirozo.mirrortrainers.client;

import net.minecraft.class_1109;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_5481;
import net.minecraft.class_6880;

/** Spectator-Wetten. Fester 427x240-Bildraum. */
final class SpectateBets {

    static final float VW = 427f, VH = 240f;
    /**
     * 24-bit RGB accents with no alpha byte; every draw call supplies the alpha separately, so
     * these are never passed as finished colours.
     */
    private static final int GOLD = 0xFFD166, GREEN = 0x59E08A, RED = 0xFF6A6A;
    /**
     * Default stake levels, lowest first; chips, bet and propose index them 0..2, and read only
     * replaces the working copy when the server sends exactly three values.
     */
    private static final long[] TIERS_DEFAULT = {10_000, 100_000, 500_000};

    // Buttonleiste
    private static final int WY = 222, WH = 14, PX = 96, PW = 246;

    // ===== Zustand (vom Server) =====
    boolean on = false, open = false, live = false, ended = false;
    /**
     * fee is a percentage taken from the profit only, as settleDemo shows: profit 100,000 at fee
     * 10 gives 10,000 fee.
     */
    long totalA = 0, totalB = 0; int countA = 0, countB = 0, fee = 10;
    /**
     * Working copy of the levels; tierIdx searches it for exact matches, and the top level is what
     * blocks further raises in the live tile.
     */
    long[] tiers = TIERS_DEFAULT.clone();
    /**
     * Display names of whoever bet on each side; an empty name is rendered as "?" in offer and
     * proposal texts.
     */
    private String bettorA = "", bettorB = "";

    // Eigener Zustand
    int mySide = -1; boolean myLive = false, out = false; long myAmt = 0; long stake = 0;
    /**
     * propUntil is an absolute wall-clock deadline in milliseconds; setMine builds it from the
     * server's remaining time, and the countdown bar measures against it.
     */
    long propStake = 0, propUntil = 0; int prop = 0;          // 0 keiner · 1 eigener · 2 vom Gegner

    /**
     * denyAt drives the red pill message and the pill shake, sentAt drives the busy debounce and
     * the chip press flash, and placedAt records when setMine last ran.
     */
    private long denyAt = 0, sentAt = 0, placedAt = 0;
    private String denyMsg = "";

    void denied() { denied(""); }
    /**
     * Resetting sentAt lets the very next click through busy instead of waiting out the 500 ms
     * debounce. A null reason becomes empty, which still shakes the pill but shows no red message.
     */
    void denied(String why) { denyAt = System.currentTimeMillis(); sentAt = 0; denyMsg = why == null ? "" : why; }

    /**
     * Result of the finished bet. After it is set, setResult ignores further results, drawBottom
     * stops drawing, and click returns without acting.
     */
    class_2487 res = null;
    private long resAt = 0;
    /**
     * Guards the one-shot finish sound and particles in drawResult; setResult clears it for each
     * new result.
     */
    private boolean resDone = false;
    /**
     * Time of the last count tick, measured in drawResult's "since" scale and not in wall-clock
     * time.
     */
    private long lastTick = 0;

    boolean hasResult() { return res != null; }

    /**
     * A loss is any result that is neither a refund nor a win; with no result it is false.
     */
    boolean lost() { return res != null && !res.method_10577("Refund") && !res.method_10577("Won"); }

    /**
     * The counter is never reset here, so the second call closes the demo bets for good.
     */
    void demoFaint() { if (++demoFaints >= 2) open = false; }

    boolean needsLeaveWarning() {
        // The warning only applies while the player's own bet is live and still counts: not out,
        // no result yet, match not ended and betting switched on.
        return mySide >= 0 && myLive && !out && res == null && !ended && on;
    }

    void askLeave() {                                       // Warnung vor dem Verlassen
        // Folding the tile keeps it from sitting behind the modal warning; askAt starts the
        // warning's fade-in.
        askLeave = true; askAt = System.currentTimeMillis(); tileOpen = false;
        snd(class_3417.field_14624, 0.6f, 0.5f);
    }

    boolean escape() {
        // Escape closes the warning first, then the tile; false lets the caller handle the key
        // itself.
        if (askLeave) { askLeave = false; return true; }
        if (tileOpen) { tileOpen = false; return true; }
        return false;
    }

    /**
     * Joins are sticky: once a simulated spectator's time has passed it stays counted. Outside
     * demo the result is always 0.
     */
    int demoJoined(long now) {
        if (!demo) return 0;
        int n = 0;
        for (int i = 0; i < npc; i++) {
            if (!joined[i] && now >= joinAt[i]) joined[i] = true;
            if (joined[i]) n++;
        }
        return n;
    }

    // ===== Demo =====
    final boolean demo;
    /**
     * Starting balance, which setDemoBalance replaces once the server reports a balance of at
     * least the smallest level.
     */
    private long demoMoney = 5_000_000; // Demowallet
    void setDemoBalance(long bal, String diag) {
        if (!demo) return;                                   // nur die Demo-Matte kennt ein Demokonto
        // 10,000 matches the lowest default level, so a balance below it cannot afford any bet.
        if (bal >= 10_000) { demoMoney = bal; return; }      // ab kleinster Stake kann man spielen
        String d = diag == null ? "" : diag.trim();
        // The diagnostic text is cut to 90 characters before it is placed into the translated
        // message.
        denied(tr("spec_bet_demo_wallet", d.length() > 90 ? d.substring(0, 90) : d));
        // Moving denyAt three seconds ahead keeps the message for about 6.2 s instead of 3.2 s,
        // because drawPill shows it while now - denyAt < 3200. The shake only starts once now
        // passes denyAt.
        denyAt = System.currentTimeMillis() + 3000;          // Meldung länger sichtbar halten
    }
    /**
     * demoStart is also used as a one-shot flag: demoTick moves it far into the future once the
     * simulated opponent has opened.
     */
    private long demoStart = 0, demoLiveAt = 0, demoPropAt = 0, demoMatchAt = 0;
    private boolean demoProposed = false;
    private int demoFaints = 0;                    // zweimal ohnmächtig → die Wetten schließen
    private static final String NPC = "Alex";

    // Demo: simulierte Zuschauer, die zeitversetzt beitreten
    private int npc = 0;
    /**
     * Room for four simulated spectators, but only the first npc entries are ever set or read.
     */
    private final long[] joinAt = new long[4];
    private final boolean[] joined = new boolean[4];

    private final java.util.Random rnd = new java.util.Random();

    /**
     * Demo mode needs both flags. The constructor asks the server for the balance via "r_spec_bal"
     * and staggers two joins: the first lands 1.6 to 2.3 s after start, the second 3.1 to 3.8 s
     * after.
     */
    SpectateBets(boolean demo, boolean betOn) {
        this.demo = demo && betOn;
        if (demo && betOn) {
            send("r_spec_bal", null);
            on = true; open = true;
            npc = 2;
            long now = System.currentTimeMillis();
            demoStart = now;
            for (int i = 0; i < npc; i++) joinAt[i] = now + 1600 + i * 1500L + rnd.nextInt(700);
        }
    }

    // ===== Zustand aus den HUD-Zusatzdaten (Live-Wetten) =====
    void read(class_2487 d, boolean first, Sparks fx) {
        // Demo state is owned by demoTick and the local actions, so server updates are ignored
        // there.
        if (demo) return;
        // Without a usable Bet entry the previous state stays unchanged.
        var s = d.method_10562("Bet"); if (s.method_33133()) return;
        long now = System.currentTimeMillis();
        on = s.method_10577("On"); open = s.method_10577("Open"); live = s.method_10577("Live");
        long nA = s.method_10537("A"), nB = s.method_10537("B");
        // New totals are compared with the old ones before being stored, so coins and the flash
        // only follow an increase, never a decrease.
        if (!first) {                                          // neue Einsätze: Münzeffekt
            if (nA > totalA) { popA = now; coins(fx, 0); }
            if (nB > totalB) { popB = now; coins(fx, 1); }
        } else { shownA = nA; shownB = nB; }                   // beim ersten read ohne Animation
        totalA = nA; totalB = nB;
        countA = s.method_10550("NA"); countB = s.method_10550("NB");
        fee = s.method_10550("Fee");
        // Only a three-entry array is accepted, because chips and tier indexes assume exactly
        // three levels.
        long[] t = s.method_10565("Tiers"); if (t.length == 3) tiers = t;
        bettorA = s.method_10558("NameA"); bettorB = s.method_10558("NameB");
        // A pot that is empty on both sides while the player still holds a bet and has no result
        // means the bet is gone, so the local bet state is cleared.
        if (mySide >= 0 && res == null && countA == 0 && countB == 0) {   // Pott leer:
            mySide = -1; myLive = false; myAmt = 0; prop = 0;              // eigene Wette zurücksetzen
        }
    }
    void setMine(class_2487 d) {
        // Any negative side becomes -1, the value every check here uses for "no bet".
        int side = d.method_10550("Side"); mySide = side < 0 ? -1 : side;
        out = d.method_10577("Out"); myLive = d.method_10577("Live");
        myAmt = d.method_10537("Amt"); stake = d.method_10537("Stake");
        prop = d.method_10550("Prop");
        propStake = d.method_10537("PropStake");
        // The server sends a remaining time ("Left"), which is turned into an absolute deadline at
        // receipt.
        propUntil = System.currentTimeMillis() + d.method_10537("Left");
        // With no side there can be no proposal or live bet. The amount is kept while a result
        // exists so the result display still has it.
        if (mySide < 0) { prop = 0; myLive = false; if (res == null) myAmt = 0; }
        placedAt = System.currentTimeMillis();
    }
    /**
     * Only the first non-empty result is stored; resAt and a cleared resDone restart the result
     * animation for it.
     */
    void setResult(class_2487 r) { if (r == null || r.method_33133() || res != null) return; res = r; resAt = System.currentTimeMillis(); resDone = false; }

    int lostSide() { return lost() ? res.method_10550("Side") : -1; }

    /**
     * Drives the simulated opponent once per frame in demo and stops as soon as a result exists.
     * The steps run in order: open a bet, match the player, propose a raise, expire or decide
     * proposals, and refund when closed.
     */
    void demoTick(long now, Sparks fx) {
        if (!demo || res != null) return;
        // Gegner setzen
        boolean duel = countA > 0 || countB > 0;
        // After 4.2 s with no bets, the opponent opens a random side. nextInt(2) only picks the
        // first two levels, and moving demoStart far ahead makes now - demoStart negative, so this
        // fires once.
        if (!duel && open && !live && now - demoStart > 4200 && mySide < 0) {
            int s = rnd.nextInt(2), t = rnd.nextInt(2); demoStart = Long.MAX_VALUE / 2;
            stake = tiers[t];
            if (s == 0) { totalA = stake; countA = 1; popA = now; bettorA = NPC; }
            else        { totalB = stake; countB = 1; popB = now; bettorB = NPC; }
            coins(fx, s);
        }
        // Gegner zieht nach kurzem Zögern gleich
        if (mySide >= 0 && !myLive && demoMatchAt == 0) demoMatchAt = now + 2600;
        if (mySide >= 0 && !myLive && demoMatchAt != 0 && now >= demoMatchAt && open) {
            // The opponent takes the other side: mySide 0 gives o = 1.
            int o = 1 - mySide;
            if (o == 0) { totalA = stake; countA = 1; popA = now; bettorA = NPC; }
            else        { totalB = stake; countB = 1; popB = now; bettorB = NPC; }
            live = true; myLive = true; demoLiveAt = now; demoMatchAt = 0; coins(fx, o);
        }
        // Live → AI schlägt später einen Rang höher vor
        if (live && myLive && prop == 0 && !demoProposed && now - demoLiveAt > 9000 && stake < tiers[2]) {
            demoProposed = true; propStake = tiers[Math.min(2, tierIdx(stake) + 1)];
            prop = 2; propUntil = now + 20000;
            snd(class_3417.field_14622, 1.3f, 0.5f);
        }
        // An unanswered opponent proposal lapses at its deadline.
        if (prop == 2 && now >= propUntil) prop = 0;
        // The player's own proposal is decided 2.2 s after it was made: 65 % chance the opponent
        // accepts, otherwise a declined message.
        if (prop == 1 && now >= demoPropAt) {
            if (rnd.nextFloat() < 0.65f) demoRaise(fx, now);
            else { prop = 0; denied(tr("spec_bet_declined", NPC)); }
            demoPropAt = 0;
        }
        // Wetten geschlossen ohne Gegenwette → Rückerstattung
        if (!live && duel && !open) demoRefundOffer();
    }

    private void demoRaise(Sparks fx, long now) {
        // Only the difference is charged. Raising 10,000 to 100,000 takes 90,000 from the wallet
        // and makes myAmt 100,000.
        long diff = propStake - stake;
        demoMoney -= diff; myAmt += diff; stake = propStake; prop = 0;
        // Each side that has a bettor now holds the new stake, and both sides get the coin effect.
        totalA = countA > 0 ? stake : 0; totalB = countB > 0 ? stake : 0;
        popB = now; popA = now; coins(fx, 0); coins(fx, 1);
        snd(class_3417.field_14627, 1.0f, 0.6f);
    }

    private void demoRefundOffer() {
        // Money is only returned while the bet is not live; a live bet's money stays in play.
        if (mySide >= 0 && !myLive) demoMoney += myAmt;     // Wette zurück
        // Clears the pot and the player's bet entirely, which drops the UI back to choosing or
        // closed.
        totalB = 0; totalA = 0; countB = 0; countA = 0; stake = 0; mySide = -1; myAmt = 0; myLive = false;
        prop = 0; demoMatchAt = 0;
    }

    /**
     * Builds a result like the server's. A bet that never went live is just refunded without a
     * result. With myAmt 100,000 and fee 10, a win gives profit 100,000, fee 10,000 and payout
     * 190,000; a loss pays 0; winner below 0 returns the stake as a refund.
     */
    void settleDemo(int winner) {
        if (!demo || res != null || mySide < 0) return;
        if (!myLive) { demoRefundOffer(); return; }
        long total = myAmt * 2;
        boolean paid = winner >= 0;
        long profit = 0, f = 0, payout = 0;
        if (!paid) payout = myAmt;                 // kein Sieger: Einsatz zurück
        else if (mySide == winner) {
            profit = myAmt; f = profit * fee / 100; payout = myAmt + profit - f;
        }
        class_2487 r = new class_2487();
        r.method_10569("Side", mySide); r.method_10544("Stake", myAmt); r.method_10544("Payout", payout);
        r.method_10544("Profit", profit); r.method_10544("Fee", f); r.method_10544("Pot", total);
        r.method_10556("Refund", !paid);
        r.method_10556("Won", paid && mySide == winner);
        setResult(r);
    }

    // ===== Anzeigewerte + Einsammel-Effekte =====
    private float shownA = 0, shownB = 0;
    private long popA = 0, popB = 0;     // Zeitpunkt des letzten Einsatzes
    private long lastA = 0, lastB = 0;
    /**
     * Last increase per side and when it happened, for the green "+amount" pop next to each tile.
     */
    private long dA = 0, dB = 0, dAt = 0, dBt = 0;       // Delta-Pops

    /**
     * Accepts either a wrapped sound (unwrapped through comp_349) or the sound itself. The second
     * parameter is the pitch and the third the volume, and any failure is swallowed so sound can
     * never break drawing.
     */
    private static void snd(Object ev, float pitch, float vol) {
        try {
            class_3414 e = ev instanceof class_6880<?> r ? (class_3414) r.comp_349() : (class_3414) ev;
            class_310.method_1551().method_1483().method_4873(class_1109.method_4757(e, pitch, vol));
        } catch (Throwable ignored) {}
    }

    private void coins(Sparks fx, int side) {
        // 143.5 and 283.5 sit over the A and B pot tiles.
        float x = side == 0 ? 143.5f : 283.5f;
        fx.burst(x, 11, 0xE0B84A, 6, 30);                              // Partikel
        for (int i = 0; i < 3; i++)                                     // kleine fallende Funken
            fx.emit(x + (rnd.nextFloat() - 0.5f) * 24, 18, 0, 24 + rnd.nextFloat() * 14, 1, 0.8f, 40, 0xFFFFFF, 1);
        snd(class_3417.field_24063, 0.7f, 0.5f);
        snd(class_3417.field_15047, 0.6f, 0.4f);
    }

    // Zahlenformate
    static String kfmt(long v) {
        if (v < 1000) return String.valueOf(v);
        if (v < 1_000_000) {
            double k = v / 1000.0;
            // A fraction within 0.05 of a whole number is shown without a decimal: 10,030 gives k
            // = 10.03 and prints "10K".
            String s = (k >= 100 || Math.abs(k - Math.round(k)) < 0.05)
                    ? String.valueOf(Math.round(k)) : String.format(java.util.Locale.ROOT, "%.1f", k);
            return s + "K";
        }
        double m = v / 1_000_000.0;
        String s = Math.abs(m - Math.round(m)) < 0.05
                ? String.valueOf(Math.round(m)) : String.format(java.util.Locale.ROOT, "%.1f", m);
        return s + "M";
    }
    /**
     * Full amount with comma thousands separators, independent of the player's locale.
     */
    static String full(long v) { return String.format(java.util.Locale.ROOT, "%,d", v); }

    // ===== Helfer =====
    private static String tr(String key, Object... args) {
        // All texts share the "mirrortrainers.gui." translation prefix and are resolved to a plain
        // string at once.
        return class_2561.method_43469("mirrortrainers.gui." + key, args).getString();
    }
    /**
     * Turns 0..1 opacity into a 0..255 byte, clamped at both ends.
     */
    private static int ia(float alpha) { return Math.max(0, Math.min(255, (int) (alpha * 255))); }
    /**
     * Position is unscaled while the text is scaled from its top-left corner; the push and pop
     * keep the transform from leaking into later drawing.
     */
    private static void tx(class_332 g, class_327 r, String s, int x, int y, int col, boolean shadow, float k) {
        g.method_51448().method_22903();
        g.method_51448().method_46416(x, y, 0);
        g.method_51448().method_22905(k, k, 1);
        g.method_51439(r, class_2561.method_43470(s), 0, 0, col, shadow);
        g.method_51448().method_22909();
    }
    private static void ttx(class_332 g, class_327 r, String s, float x, float y, int rgb, float al, float k) {
        int alpha = ia(al);
        // Nearly invisible or empty text is skipped entirely.
        if (alpha < 10 || s == null || s.isEmpty()) return;
        g.method_51448().method_22903();
        g.method_51448().method_46416(x, y, 0);
        g.method_51448().method_22905(k, k, 1);
        g.method_51439(r, class_2561.method_43470(s), 0, 0, Ui.argb(rgb, alpha), true);
        g.method_51448().method_22909();
    }
    /**
     * Rounded up so layouts never underestimate scaled text.
     */
    private static int tw(class_327 r, String s, float k) { return (int) Math.ceil(r.method_1727(s) * k); }
    private static String fit(class_327 r, String s, int maxPx, float k) {
        if (s == null) return "";
        // Widths are measured unscaled and compared at scale k; the cut leaves room for the
        // ellipsis. For example, maxPx 230 at k 0.72 allows about 319 unscaled pixels.
        if (r.method_1727(s) * k <= maxPx) return s;
        return r.method_27523(s, (int) (maxPx / k) - r.method_1727("…")) + "…";
    }
    private static void ingot(class_332 g, int x, int y, int alpha) {
        // An 8x7 pixel bar made of six rectangles; very faint bars are not drawn at all.
        if (alpha < 6) return;
        int c = Ui.argb(0xE0B84A, alpha), d = Ui.argb(0x7A5A12, alpha), h = Ui.argb(0xFFE9A0, alpha);
        g.method_25294(x, y + 4, x + 8, y + 7, d);
        g.method_25294(x, y + 4, x + 8, y + 5, h);
        g.method_25294(x + 1, y + 5, x + 7, y + 6, c);
        g.method_25294(x + 1, y + 1, x + 7, y + 4, d);
        g.method_25294(x + 1, y + 1, x + 7, y + 2, h);
        g.method_25294(x + 2, y + 2, x + 6, y + 3, c);
    }
    private static boolean hit(float vx, float vy, int x, int y, int w, int h) {
        // Half-open rectangle test: the left and top edges hit, the right and bottom edges do not.
        return vx >= x && vx < x + w && vy >= y && vy < y + h;
    }

    // ===== TOP: Pott-Anzeigen =====
    void drawTop(class_332 g, class_327 r, int accA, int accB, long now, float tk, int suppress) {
        // suppress is a side index whose tile is skipped; any value of 0 or more also hides the
        // split bar.
        if (!on) return;
        // Deltas erkennen
        if (totalA > lastA) { dA = totalA - lastA; dAt = now; }
        if (totalB > lastB) { dB = totalB - lastB; dBt = now; }
        lastA = totalA; lastB = totalB;
        // gedämpfte Zählanimation (hochtickern)
        shownA += (totalA - shownA) * 0.14f; shownB += (totalB - shownB) * 0.14f;
        // Without this snap the counter would only approach the target and the number would stay
        // white as "rolling".
        if (Math.abs(totalA - shownA) < 1) shownA = totalA;
        if (Math.abs(totalB - shownB) < 1) shownB = totalB;

        long pot = totalA + totalB;
        // Live-Puls, schneller bei großem Pott
        float heat = live ? 0.5f + 0.5f * (float) Math.sin(now * (pot >= 100_000 ? 0.012 : 0.006)) : 0;

        for (int s = 0; s < 2; s++) {
            if (s == suppress) continue;
            long val = Math.round(s == 0 ? shownA : shownB);
            int cnt = s == 0 ? countA : countB;
            long pop = s == 0 ? popA : popB;
            int acc = s == 0 ? accA : accB;
            String txt = val > 0 ? full(val) : "-";
            String sub = "";
            float since = now - pop;
            // Zahl läuft noch
            boolean rolling = Math.abs((s == 0 ? totalA : totalB) - val) > 0;
            // Kartenbreite nach der gerenderten (fetten) Zahl
            int numW = (int) Math.ceil(r.method_27525(class_2561.method_43470(txt)
                    .method_27694(st -> st.method_10982(true))) * 0.9f);
            // The tile grows with the bold number at 0.9 scale plus 22 px for the bar and padding,
            // but is never narrower than 52.
            int w = Math.max(52, 15 + numW + 7);
            // Tile A ends at x 161 and tile B starts at 265, so both grow outward from a gap
            // centred near the middle of the 427 px width.
            int x = s == 0 ? 161 - w : 265, y = 3, h = 15;
            g.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF05080F);
            g.method_25296(x, y, x + w, y + h, 0xFF121B2E, 0xFF0A101C);  // Slate gewölbt
            // Doubletone-Rahmen 1px
            g.method_25294(x, y, x + w, y + 1, Ui.argb(acc, 200));
            g.method_25294(x, y + h - 1, x + w, y + h,
                    Ui.argb(live ? 0xD64545 : 0x5A667F, live ? (int) (110 + 140 * heat) : 150));
            // The solid accent stripe sits on the side facing the centre: the right edge for A,
            // the left edge for B.
            g.method_25294(s == 0 ? x + w - 3 : x, y, s == 0 ? x + w : x + 3, y + h, Ui.argb(acc, 255));
            // Einsammel-Flash (weißes Overlay kurz)
            if (since < 700) g.method_25294(x, y, x + w, y + h, Ui.argb(0xFFFFFF, (int) (60 * (1 - since / 700f))));

            // Barren + Betrag
            ingot(g, x + (s == 0 ? 4 : 7), y + 4, val > 0 ? 255 : 90);
            int tx0 = x + (s == 0 ? 15 : 18);
            // Grey for an empty side, white while counting up, gold once the number has settled.
            int col = val <= 0 ? 0xFF5A667F : (rolling ? 0xFFFFFFFF : 0xFFF2D27A);
            g.method_51448().method_22903();
            g.method_51448().method_46416(tx0, y + 4, 0);
            g.method_51448().method_22905(0.9f, 0.9f, 1);
            g.method_51439(r, class_2561.method_43470(txt)
                    .method_27694(st -> st.method_10982(true)), 0, 0, col, true);
            g.method_51448().method_22909();
            // Teilnehmer-Badge
            if (cnt > 0) {
                String ns = String.valueOf(cnt);
                int bw = 14 + (int) Math.ceil(r.method_1727(ns) * 0.8f);
                int bx = s == 0 ? x - 3 - bw : x + w + 3;
                g.method_25294(bx - 1, y - 1, bx + bw + 1, y + h + 1, 0xFF05080F);
                g.method_25294(bx, y, bx + bw, y + h, 0xFF0D1424);
                g.method_25294(bx, y, bx + bw, y + 1, Ui.argb(acc, 160));
                g.method_25294(bx + 4, y + 3, bx + 8, y + 7, 0xFF9AA6C4);   // Figur: Kopf
                g.method_25294(bx + 3, y + 8, bx + 9, y + 11, 0xFF9AA6C4);  // Figur: Körper
                tx(g, r, ns, bx + 11, y + 5, 0xFFDDE6F8, true, 0.8f);
            }
            // Delta-Pop
            long dl = s == 0 ? dA : dB, dt = s == 0 ? dAt : dBt;
            // The "+amount" pop lasts 1.6 s, fades quadratically and slides 8 px outward.
            float dk = (now - dt) / 1600f;
            if (dl > 0 && dk < 1) {
                String ds = "+" + full(dl);
                int al = (int) (255 * (1 - dk * dk));
                int slideX = (int) (dk * 8);
                // Badge width is recomputed the same way so the pop starts just beyond the badge
                // when one is shown.
                int bwb = 14 + (int) Math.ceil(r.method_1727(String.valueOf(Math.max(1, cnt))) * 0.8f);
                int tw0 = tw(r, ds, 0.75f);
                int edge = s == 0 ? x - (cnt > 0 ? 3 + bwb : 0) : x + w + (cnt > 0 ? 3 + bwb : 0);
                if (al < 4) { /* verblasst */ } else
                    tx(g, r, ds, s == 0 ? edge - 5 - tw0 - slideX : edge + 5 + slideX,
                            y + 4, Ui.argb(GREEN, al), true, 0.75f);
            }
        }
        // Pot-Split-Balken direkt unter den Kacheln
        if (pot > 0 && suppress < 0) {
            int bw = 100, bx = (int) (213.5f - bw / 2f), by = 19;   // mittig
            int wa = (int) (bw * ((float) totalA / pot));
            g.method_25294(bx - 1, by - 1, bx + bw + 1, by + 3, 0xFF05080F);
            g.method_25294(bx, by, bx + wa, by + 2, Ui.argb(accA, 255));
            g.method_25294(bx + wa, by, bx + bw, by + 2, Ui.argb(accB, 255));
            g.method_25294(bx + wa, by - 1, bx + wa + 1, by + 3, 0xFFFFFFFF);
        }
    }

    // ===== BOTTOM: eine Pill, klappende Kachel darüber =====
    private static final int TX = 83, TY = 156, TW = 260, TH = 62;
    /**
     * Action codes stored in each zone and dispatched by act.
     */
    private static final int A_BET = 1, A_MATCH = 2, A_CANCEL = 3, A_PROP = 4,
                             A_YES = 5, A_NO = 6, A_TOGGLE = 7, A_CLOSE = 8, A_STAY = 9, A_LEAVE = 10;
    /**
     * Rebuilt on every drawBottom; each entry holds x, y, w, h, action and argument.
     */
    private final java.util.List<int[]> zones = new java.util.ArrayList<>();
    private boolean tileOpen = false, propSeen = false, askLeave = false;
    /**
     * tileK is the tile's openness from 0 to 1; tileT is the previous frame time used to step it.
     */
    private float tileK = 0; private long tileT = 0;
    /**
     * Start time for the staggered chip slide-in.
     */
    private long openedAt = 0;
    private long askAt = 0;

    private void zone(int x, int y, int w, int h, int act, int arg) {
        zones.add(new int[]{x, y, w, h, act, arg});
    }
    private int offerSide() {           // Seite mit einer offenen Einzelwette
        // Only before the bet goes live and only when exactly one side has bettors: A alone gives
        // 0, B alone gives 1, anything else gives -1.
        return (!live && (countA > 0) != (countB > 0)) ? (countA > 0 ? 0 : 1) : -1;
    }

    // Zustand → was die Pill und die Kachel zeigen
    private int mode() {
        // Own bet first: out means 0, an opponent proposal 5, unmatched 3, live 4. Without an own
        // bet: closed is 0, empty pot 1, a single open offer 2, anything else 0.
        if (mySide >= 0) return out ? 0 : (prop == 2 ? 5 : (!myLive ? 3 : 4));  // 5 fragt · 3 wartet · 4 läuft
        if (!open) return 0;
        if (countA == 0 && countB == 0) return 1;                 // noch keine Wette
        return offerSide() >= 0 ? 2 : 0;                          // klares Angebot / nichts
    }

    /**
     * Remembers the previous mode so a change can restart the chip animation.
     */
    private int lastMode = -1;

    private void pill(class_332 g, int x, int y, int w, int h, int col, boolean hov, float glow) {
        // Dark body, a top line brightened by hover or glow, a fainter bottom line, a solid left
        // accent and a tint on hover.
        g.method_25294(x, y, x + w, y + h, Ui.argb(hov ? 0x1A2640 : 0x0B1424, 240));
        g.method_25294(x, y, x + w, y + 1, Ui.argb(col, (int) (hov ? 230 : 130 + 60 * glow)));
        g.method_25294(x, y + h - 1, x + w, y + h, Ui.argb(col, hov ? 180 : 80));
        g.method_25294(x, y, x + 2, y + h, Ui.argb(col, 255));                     // Akzent links
        if (hov) g.method_25294(x, y, x + w, y + h, Ui.argb(col, 26));             // Tönung
    }

    void drawBottom(class_332 g, class_327 r, String nameA, String nameB, int accA, int accB,
                    float vx, float vy, long now) {
        // Zones are cleared before any early return so no stale button stays clickable.
        zones.clear();
        if (!on || res != null) { tileOpen = false; askLeave = false; return; }   // Ergebnis räumt selbst ab
        int mode = mode();
        // Nothing to act on folds the tile, unless the warning is up.
        if (mode == 0 && !askLeave) tileOpen = false;
        if (mode != lastMode) {
            lastMode = mode;
            // Zustandswechsel → Chips fahren neu ein
            if (tileOpen) openedAt = now;
        }
        // Vorschlag eingetroffen → Kachel öffnet sich
        if (prop == 2 && !propSeen) { propSeen = true; tileOpen = true; openedAt = now;
            snd(class_3417.field_14622, 1.3f, 0.5f); }
        if (prop != 2) propSeen = false;
        // Countdown-Gesamtdauer: größte gemessene Restzeit
        if (prop == 0) propTotal = 0;
        else propTotal = Math.max(propTotal, Math.max(0, propUntil - now));
        // Kachel-Einfahranimation
        long dtm = Math.min(100, Math.max(0, now - tileT)); tileT = now;
        float target = tileOpen && !askLeave ? 1f : 0f;
        tileK += (target - tileK) * Math.min(1f, dtm * 0.016f);
        if (Math.abs(target - tileK) < 0.01f) tileK = target;

        drawPill(g, r, mode, nameA, nameB, accA, accB, vx, vy, now);
        // The tile is skipped once fully folded or when nothing can be acted on.
        if (tileK > 0.01f && mode != 0) drawTile(g, r, mode, nameA, nameB, accA, accB, vx, vy, now);

        if (askLeave) drawWarn(g, r, vx, vy, now);
    }

    private long propTotal = 0;

    private void drawPill(class_332 g, class_327 r, int mode, String nameA, String nameB,
                          int accA, int accB, float vx, float vy, long now) {
        float glow = 0.5f + 0.5f * (float) Math.sin(now * 0.005);
        // Leaves room for the bar on the left and the arrow on the right.
        int inner = PW - 28;                 // Textbreite ohne Barren + Pfeil
        // ◆ Ablehnung oder eigene Meldung in der Pill
        if (!denyMsg.isEmpty() && now - denyAt < 3200) {
            pill(g, PX, WY, PW, WH, RED, false, 0.5f + 0.5f * (float) Math.sin(now * 0.012));
            tx(g, r, fit(r, denyMsg, 230, 0.72f), PX + 8, WY + 4, 0xFFFFD0D0, true, 0.72f);
            return;
        }
        // ◆ Text + Farbe + Akzent nach Zustand
        String who = mySide == 0 ? nameA : nameB;
        // The pill is only clickable when there is something to do and no warning is shown.
        int col = GOLD; boolean click = mode != 0 && !askLeave; float shake = 0;
        long sinceDeny = now - denyAt;
        // After a denial the pill shakes up to 2 px for 300 ms, dying out linearly.
        if (sinceDeny >= 0 && sinceDeny < 300) shake = (float) Math.sin(sinceDeny * 0.08) * 2 * (1 - sinceDeny / 300f);
        int px = PX + Math.round(shake);
        String text;
        if (mode == 1) text = tr("spec_bet_pill_place");
        else if (mode == 2) {
            int o = offerSide();
            String by = o == 0 ? bettorA : bettorB;
            text = tr("spec_bet_pill_offer", by.isEmpty() ? "?" : by,
                    kfmt(stake > 0 ? stake : Math.max(totalA, totalB)), o == 0 ? nameA : nameB);
            col = GREEN;
        }
        else if (mode == 3) text = tr("spec_bet_wait", kfmt(myAmt), who) + ".".repeat((int) (now / 350 % 4));
        else if (mode == 4) {
            text = prop == 1 ? tr("spec_bet_pill_prop", kfmt(propStake)) + ".".repeat((int) (now / 350 % 4))
                    : tr("spec_bet_live", kfmt(stake), who);
            col = GREEN;
        } else if (mode == 5) { text = tr("spec_bet_pill_ask", mySide == 0 ? bettorB : bettorA, kfmt(propStake)); col = RED; }
        else if (out) { text = tr("spec_bet_pill_out"); col = RED; click = false; }
        else if (!live && countA <= 0 && countB <= 0) { text = tr("spec_bet_closed"); col = 0x7A8298; }
        else { text = tr("spec_bet_pill_running", kfmt(Math.max(totalA, totalB))); col = 0x7A8298; }

        // Hover is tested against the resting position, so the shake does not move the hit area.
        boolean hov = click && hit(vx, vy, PX, WY, PW, WH);
        // Offers and opponent proposals blink faster to draw attention.
        float blink = (mode == 5 || mode == 2) ? 0.5f + 0.5f * (float) Math.sin(now * 0.012) : glow;
        pill(g, px, WY, PW, WH, col, hov, blink);
        // A padlock replaces the bar when nothing can be done.
        if (mode == 0) {                                        // Schloss statt Barren
            int lx = px + 7; g.method_25294(lx, WY + 6, lx + 7, WY + 11, 0xFF9AA6C4);
            g.method_25294(lx + 1, WY + 3, lx + 2, WY + 6, 0xFF9AA6C4); g.method_25294(lx + 5, WY + 3, lx + 6, WY + 6, 0xFF9AA6C4);
            g.method_25294(lx + 1, WY + 3, lx + 6, WY + 4, 0xFF9AA6C4);
        } else ingot(g, px + 6, WY + 3, 255);                   // Barren links
        int tcol = mode == 5 ? 0xFFFFD0D0 : (mode == 4 ? 0xFFA8F0C0 : (mode == 0 ? 0xFF9AA6C4 : (hov ? 0xFFFFFFFF : 0xFFFFE9A0)));
        tx(g, r, fit(r, text, inner - 4, 0.72f), px + 19, WY + 4, tcol, true, 0.72f);
        if (click) {
            // ◆ Pfeil rechts · klappt auf/zu
            int ax = px + PW - 14, ay = WY + 5, ac = Ui.argb(GOLD, hov ? 255 : 170);
            for (int i = 0; i < 4; i++) {
                int yy = tileOpen ? ay + i : ay + 3 - i;
                g.method_25294(ax + i, yy, ax + 9 - i, yy + 1, ac);
            }
            // The whole pill toggles the tile.
            zone(PX, WY, PW, WH, A_TOGGLE, 0);
        }
    }

    // ◆ Stufen-Chip: dunkle Fläche, Rahmen, Akzentstreifen links, Glanzstreifen beim Hovern,
    //   Aufhellen nach dem Klick; ein Barren je Stufe
    private void chip(class_332 g, class_327 r, int x, int y, int w, int h, int t,
                      boolean en, float vx, float vy, long now, int idx, boolean act, int action, int arg) {
        // Chips slide down 8 px into place over 260 ms, each 55 ms after the previous; the hit
        // test uses the resting y, not the animated one.
        float ap = Ui.ease(Math.min(1f, Math.max(0f, (now - openedAt - idx * 55L) / 260f)));
        int yy = y + Math.round((1f - ap) * 8f);                // sanft von oben einfahren
        float al = ap * Ui.ease(tileK);                          // und mit der Kachel mitgehen —
        // Chips fade with the tile so none stays visible once it is folded.
        if (al < 0.05f) return;                                  // eingeklappt bleibt keiner stehen
        boolean hov = en && act && hit(vx, vy, x, y, w, h);
        int col = en ? GOLD : 0x5A667F;
        // All enabled chips flash for 220 ms after any sent action, because sentAt is shared.
        float pressed = en && now - sentAt < 220 ? 1 - (now - sentAt) / 220f : 0;
        g.method_25294(x, yy, x + w, yy + h, Ui.argb(hov ? 0x26385E : 0x0E1626, ia(0.97f * al)));
        g.method_25294(x, yy, x + w, yy + 1, Ui.argb(col, ia((hov ? 1f : 0.6f) * al)));
        g.method_25294(x, yy + h - 1, x + w, yy + h, Ui.argb(col, ia(0.35f * al)));
        g.method_25294(x, yy, x + 2, yy + h, Ui.argb(col, ia(al)));                // Akzent links
        if (hov) {
            g.method_25294(x + 2, yy + 1, x + w, yy + h - 1, Ui.argb(GOLD, ia(0.10f * al)));
            // Glanzstreifen läuft über den Chip
            int sx = x + (int) ((now * 0.06f) % (w + 14)) - 7;
            int l = Math.max(x + 2, sx), rr = Math.min(x + w, sx + 6);
            if (rr > l) g.method_25294(l, yy + 1, rr, yy + h - 1, Ui.argb(0xFFFFFF, ia(0.16f * al)));
        }
        if (pressed > 0) g.method_25294(x, yy, x + w, yy + h, Ui.argb(0xFFFFFF, ia(0.35f * pressed * al)));
        // Level t shows t + 1 bars, so the top level has three.
        for (int i = 0; i <= t; i++) ingot(g, x + 5 + i * 3, yy + (h - 7) / 2, ia((en ? 1f : 0.35f) * al));
        String s = kfmt(tiers[t]);
        ttx(g, r, s, x + w - 6 - tw(r, s, 0.85f), yy + (h - 7) / 2f,
                en ? (hov ? 0xFFFFFF : 0xFFE9A0) : 0x6A748C, al, 0.85f);
        // Disabled chips and a tile still opening get no zone.
        if (act && en) zone(x, y, w, h, action, arg);
    }

    private void drawTile(class_332 g, class_327 r, int mode, String nameA, String nameB,
                          int accA, int accB, float vx, float vy, long now) {
        // The tile slides up 14 px as it opens; its buttons only accept clicks once it is over 92
        // % open.
        float k = Ui.ease(tileK);
        int ty = TY + Math.round((1 - k) * 14);
        boolean act = tileK > 0.92f;
        // ◆ Panel
        Ui.flush(g);
        g.method_25294(TX - 1, ty - 1, TX + TW + 1, ty + TH + 1,
                Ui.argb(0x05080F, ia(k)));
        g.method_25296(TX, ty, TX + TW, ty + TH, Ui.argb(0x16223C, ia(k)), Ui.argb(0x0A101C, ia(k)));
        g.method_25294(TX, ty, TX + TW, ty + 1, Ui.argb(GOLD, ia(k)));       // Akzent-Rand
        g.method_25294(TX, ty + TH - 1, TX + TW, ty + TH, Ui.argb(GOLD, ia(0.35f * k)));
        g.method_25294(TX, ty, TX + 2, ty + TH, Ui.argb(GOLD, ia(k)));
        // Glanz läuft über die Oberkante
        int sx = TX + (int) ((now * 0.09f) % 320f) - 30;
        int l = Math.max(TX, sx), rr = Math.min(TX + TW, sx + 30);
        if (rr > l) g.method_25294(l, ty, rr, ty + 1, Ui.argb(0xFFFFFF, ia(0.7f * k)));
        // ◆ Titel + ✕
        String title = tr(mode == 1 ? "spec_bet_title_choose" : mode == 2 ? "spec_bet_title_offer" : mode == 3 ? "spec_bet_title_wait" : mode == 4 ? "spec_bet_title_live" : "spec_bet_title_ask").toUpperCase();
        ttx(g, r, title, TX + 8, ty + 4, GOLD, k, 0.72f);
        // The close cross is drawn as two pixel diagonals with a slightly larger hit box.
        int cx0 = TX + TW - 13, cy0 = ty + 3;                    // ✕ aus Pixeln zeichnen
        boolean hc = act && hit(vx, vy, cx0 - 2, cy0 - 2, 12, 11);
        for (int i = 0; i < 6; i++) {
            g.method_25294(cx0 + i, cy0 + i, cx0 + i + 1, cy0 + i + 1, Ui.argb(hc ? 0xFFFFFF : 0x8892AC, ia(k)));
            g.method_25294(cx0 + 5 - i, cy0 + i, cx0 + 6 - i, cy0 + i + 1, Ui.argb(hc ? 0xFFFFFF : 0x8892AC, ia(k)));
        }
        if (act) zone(cx0 - 2, cy0 - 2, 12, 11, A_CLOSE, 0);
        String who = mySide == 0 ? nameA : nameB;
        int inner = TW - 18;

        // Argument encoding is row * 10 + level, decoded in act as side = arg / 10 and level = arg
        // % 10; row 1, level 2 gives 12.
        if (mode == 1) {                                        // Wette wählen: 2 Zeilen × 3 Chips
            for (int row = 0; row < 2; row++) {
                int y = ty + 15 + row * 22, acc = row == 0 ? accA : accB;
                String nm = row == 0 ? nameA : nameB;
                g.method_25294(TX + 8, y, TX + 10, y + 19, Ui.argb(acc, ia(k)));
                ttx(g, r, fit(r, nm, 72, 0.72f), TX + 13, y + 6, 0xFFFFFF, k, 0.72f);
                for (int t = 0; t < 3; t++)
                    chip(g, r, TX + 90 + t * 56, y, 54, 19, t, true, vx, vy, now, row * 3 + t, act, A_BET, row * 10 + t);
            }
        } else if (mode == 2) {                                 // Angebot: Einsatzzeile + Mitwetten-Balken
            // The player matches on the side opposite the open offer.
            int o = offerSide(), ms = 1 - o;
            String by = o == 0 ? bettorA : bettorB;
            long sk = stake > 0 ? stake : Math.max(totalA, totalB);
            ttx(g, r, fit(r, tr("spec_bet_offer_line", by.isEmpty() ? "?" : by, kfmt(sk),
                    o == 0 ? nameA : nameB), inner, 0.78f),
                    TX + 9, ty + 17, 0xFFFFFF, k, 0.78f);
            int bx = TX + 14, bw = TW - 28, by2 = ty + 31, bh = 23;  // über die volle Breite
            boolean hv = act && hit(vx, vy, bx, by2, bw, bh);
            float pulse = 0.5f + 0.5f * (float) Math.sin(now * 0.008);
            g.method_25294(bx - 1, by2 - 1, bx + bw + 1, by2 + bh + 1, Ui.argb(GREEN, ia((0.45f + 0.4f * pulse) * k)));
            g.method_25296(bx, by2, bx + bw, by2 + bh, Ui.argb(hv ? 0x2A7A4C : 0x1B5A38, ia(k)), Ui.argb(0x0E2E1E, ia(k)));
            // Glanzstreifen
            int shx = bx + (int) ((now * 0.12f) % (bw + 30)) - 15;
            int sl = Math.max(bx, shx), sr = Math.min(bx + bw, shx + 10);
            if (sr > sl) g.method_25294(sl, by2, sr, by2 + bh, Ui.argb(0xFFFFFF, ia(0.10f * k)));
            for (int i = 0; i < 3; i++) ingot(g, bx + 8 + i * 4, by2 + 8, ia(k));
            String lab = fit(r, tr("spec_bet_match", kfmt(sk), ms == 0 ? nameA : nameB), bw - 40, 0.8f);
            ttx(g, r, lab, bx + 28, by2 + 8, hv ? 0xFFFFFF : 0xD8FFE6, k, 0.8f);
            // The argument is the side the player would join.
            if (act) zone(bx, by2, bw, bh, A_MATCH, ms);
        } else if (mode == 3) {                                 // ⏳ warten
            ttx(g, r, fit(r, tr("spec_bet_wait", kfmt(myAmt), who), inner, 0.78f),
                    TX + 9, ty + 17, 0xFFE9A0, k, 0.78f);
            // A 150 px cancel button centred in the tile.
            int bw = 150, bx = TX + (TW - bw) / 2, by2 = ty + 31, bh = 21;
            boolean hv = act && hit(vx, vy, bx, by2, bw, bh);
            g.method_25294(bx - 1, by2 - 1, bx + bw + 1, by2 + bh + 1, Ui.argb(0xFF6A6A, ia((hv ? 0.9f : 0.5f) * k)));
            g.method_25294(bx, by2, bx + bw, by2 + bh, Ui.argb(hv ? 0x3A1620 : 0x240E16, ia(k)));
            String lab = fit(r, tr("spec_bet_cancel"), bw - 12, 0.78f);
            ttx(g, r, lab, bx + (bw - tw(r, lab, 0.78f)) / 2f, by2 + 7, hv ? 0xFFFFFF : 0xFFC0C0, k, 0.78f);
            if (act) zone(bx, by2, bw, bh, A_CANCEL, 0);
            // A 28 px light runs along the bottom while waiting.
            int sc = TX + 2 + (int) ((now * 0.07f) % (TW - 30));     // Lauflicht unten
            g.method_25294(sc, ty + TH - 3, Math.min(TX + TW, sc + 28), ty + TH - 2, Ui.argb(GOLD, ia(0.8f * k)));
        } else if (mode == 4) {                                 // ▶ live + Erhöhen
            ttx(g, r, fit(r, tr("spec_bet_live", kfmt(stake), who), inner, 0.78f),
                    TX + 9, ty + 16, 0xFFA8F0C0, k, 0.78f);
            // While the player's own proposal is pending, only the waiting text and the countdown
            // are shown.
            if (prop == 1) {                                    // eigener Vorschlag, Gegner am Zug → Countdown
                String other = mySide == 0 ? bettorB : bettorA;
                ttx(g, r, fit(r, tr("spec_bet_prop_wait", other.isEmpty() ? "?" : other, kfmt(propStake)), inner, 0.78f),
                        TX + 9, ty + 33, 0xFFE9A0, k, 0.78f);
                countdown(g, ty, k);
            } else if (stake >= tiers[tiers.length - 1]) {      // in der höchsten Stufe nicht weiter nach oben
                ttx(g, r, fit(r, tr("spec_bet_max"), inner, 0.78f), TX + 9, ty + 36, 0x9AA6C0, k, 0.78f);
            } else {                                            // Erhöhen-Chips
                ttx(g, r, tr("spec_bet_raise_to"), TX + 9, ty + 38, 0x9AA6C0, k, 0.72f);
                // Only levels above the current stake are enabled.
                for (int t = 0; t < 3; t++)
                    chip(g, r, TX + 90 + t * 56, ty + 31, 54, 22, t, tiers[t] > stake, vx, vy, now, t, act, A_PROP, t);
            }
        } else {                                                // Vorschlag des Gegners: Ja/Nein
            String other = mySide == 0 ? bettorB : bettorA;
            ttx(g, r, fit(r, tr("spec_bet_ask", other.isEmpty() ? "?" : other, kfmt(propStake)), inner, 0.78f),
                    TX + 9, ty + 15, 0xFFFFFF, k, 0.78f);
            // The cost is only the difference: 100,000 proposed on a 10,000 stake costs 90,000.
            ttx(g, r, fit(r, tr("spec_bet_ask_cost", kfmt(propStake - stake)), inner, 0.68f),
                    TX + 9, ty + 25, 0x9AA6C0, k, 0.68f);
            for (int s = 0; s < 2; s++) {
                int bw = 100, bx = s == 0 ? TX + 14 : TX + TW - 14 - bw, by2 = ty + 36, bh = 18;
                int c = s == 0 ? GREEN : RED;
                boolean hv = act && hit(vx, vy, bx, by2, bw, bh);
                g.method_25294(bx - 1, by2 - 1, bx + bw + 1, by2 + bh + 1, Ui.argb(c, ia((hv ? 1f : 0.55f) * k)));
                g.method_25294(bx, by2, bx + bw, by2 + bh,
                        Ui.argb(s == 0 ? (hv ? 0x24684A : 0x143A28) : (hv ? 0x6A2430 : 0x3A141C), ia(k)));
                String lab = tr(s == 0 ? "spec_bet_yes" : "spec_bet_no").toUpperCase();
                ttx(g, r, lab, bx + (bw - tw(r, lab, 0.85f)) / 2f, by2 + 6, hv ? 0xFFFFFF : 0xE8F0F8, k, 0.85f);
                if (act) zone(bx, by2, bw, bh, s == 0 ? A_YES : A_NO, 0);
            }
            countdown(g, ty, k);
        }
    }

    // ◆ Entscheidungs-Countdown am unteren Kachelrand
    private void countdown(class_332 g, int ty, float k) {
        long left = Math.max(0, propUntil - System.currentTimeMillis());
        float f = propTotal <= 0 ? 0 : Math.min(1f, (float) left / propTotal);
        int w = (int) ((TW - 4) * f);
        g.method_25294(TX + 2, ty + TH - 4, TX + TW - 2, ty + TH - 2, Ui.argb(0x000000, ia(0.5f * k)));
        g.method_25294(TX + 2, ty + TH - 4, TX + 2 + w, ty + TH - 2,
                Ui.argb(f < 0.25f ? RED : GOLD, ia(k)));             // letztes Viertel warnt rot
    }

    // ◆ Warnung vor dem Verlassen bei laufender Wette
    private void drawWarn(class_332 g, class_327 r, float vx, float vy, long now) {
        // The modal card fades in over 220 ms and slides down 12 px; its buttons wait until it is
        // over 92 % in.
        float k = Ui.ease(Math.min(1f, (now - askAt) / 220f));
        boolean act = k > 0.92f;
        Ui.flush(g);
        // Abdunkeln, zentrierte Karte
        g.method_25294(0, 0, 427, 240, Ui.argb(0x000000, ia(0.62f * k)));
        int w = 270, h = 92, x = (int) ((427 - w) / 2f), y = 70 + Math.round((1 - k) * 12);
        float pulse = 0.5f + 0.5f * (float) Math.sin(now * 0.01);
        g.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, Ui.argb(RED, ia((0.55f + 0.35f * pulse) * k)));
        g.method_25296(x, y, x + w, y + h, Ui.argb(0x241018, ia(k)), Ui.argb(0x0E0810, ia(k)));
        g.method_25294(x, y, x + 3, y + h, Ui.argb(RED, ia(k)));                       // Alarm-Akzent
        // Ausrufezeichen vor dem Titel
        g.method_25294(x + 12, y + 9, x + 14, y + 17, Ui.argb(RED, ia(k)));
        g.method_25294(x + 12, y + 19, x + 14, y + 21, Ui.argb(RED, ia(k)));
        ttx(g, r, fit(r, tr("spec_bet_warn_title").toUpperCase(), w - 40, 0.85f),
                x + 22, y + 11, 0xFFFF8A8A, k, 0.85f);
        // Wrapping width is divided by 0.75 because the lines are drawn at 0.75 scale; at most
        // three lines are shown, 9 px apart.
        java.util.List<class_5481> lines = r.method_1728(class_2561.method_43470(
                tr("spec_bet_warn_text", kfmt(myAmt))), (int) ((w - 28) / 0.75f));
        int ly = y + 27;
        for (int i = 0; i < Math.min(3, lines.size()); i++) {
            int alpha = ia(k);
            if (alpha >= 10) {
                g.method_51448().method_22903();
                g.method_51448().method_46416(x + 14, ly, 0);
                g.method_51448().method_22905(0.75f, 0.75f, 1);
                g.method_51430(r, lines.get(i), 0, 0, Ui.argb(0xE8EAF4, alpha), true);
                g.method_51448().method_22909();
            }
            ly += 9;
        }
        for (int s = 0; s < 2; s++) {
            int bw = 118, bx = s == 0 ? x + 14 : x + w - 14 - bw, by = y + h - 26, bh = 18;
            int c = s == 0 ? GREEN : RED;
            boolean hv = act && hit(vx, vy, bx, by, bw, bh);
            g.method_25294(bx - 1, by - 1, bx + bw + 1, by + bh + 1, Ui.argb(c, ia((hv ? 1f : 0.55f) * k)));
            g.method_25294(bx, by, bx + bw, by + bh,
                    Ui.argb(s == 0 ? (hv ? 0x24684A : 0x143A28) : (hv ? 0x6A2430 : 0x3A141C), ia(k)));
            // The leave button names the amount at stake.
            String lab = fit(r, s == 0 ? tr("spec_bet_stay") : tr("spec_bet_leave", kfmt(myAmt)), bw - 8, 0.78f);
            ttx(g, r, lab, bx + (bw - tw(r, lab, 0.78f)) / 2f, by + 6, hv ? 0xFFFFFF : 0xE8F0F8, k, 0.78f);
            if (act) zone(bx, by, bw, bh, s == 0 ? A_STAY : A_LEAVE, 0);
        }
    }

    // ===== Klicks =====
    private void send(String action, class_2487 d) {
        // Sends an action, with data if given; any failure is swallowed, so a refused send looks
        // like no reaction.
        try { net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
                .send(d == null ? new de.brirozo.mirrortrainers.net.ActionPayload(action)
                        : new de.brirozo.mirrortrainers.net.ActionPayload(action, d)); }
        catch (Throwable ignored) {}
    }

    // Rückgabe: 0 = nicht geschluckt, 1 = geschluckt, 2 = Verlassen bestätigt
    int click(float vx, float vy, int button) {
        // Only left clicks on an active, unfinished bet act; otherwise the click is swallowed only
        // while the warning is open.
        if (!on || res != null || button != 0) return askLeave ? 1 : 0;
        long now = System.currentTimeMillis();
        // Zones are searched from last to first so the item drawn on top wins, such as the warning
        // buttons over the tile.
        for (int i = zones.size() - 1; i >= 0; i--) {
            int[] z = zones.get(i);
            if (hit(vx, vy, z[0], z[1], z[2], z[3])) return act(z[4], z[5], now);
        }
        // The warning is modal and swallows every click outside its buttons.
        if (askLeave) return 1;
        // Klick außerhalb: einklappen
        if (tileOpen && tileK > 0.5f && vy < WY && !hit(vx, vy, TX, TY - 2, TW, 66))
            tileOpen = false;
        return 0;
    }

    /**
     * Every handled zone returns 1, except leaving, which returns 2 so the caller can go.
     */
    private int act(int action, int arg, long now) {
        switch (action) {
            case A_BET -> bet(arg / 10, arg % 10, now);
            case A_MATCH -> match(arg, now);
            case A_CANCEL -> cancel(now);
            case A_PROP -> propose(arg, now);
            case A_YES -> respond(true, now);
            case A_NO -> respond(false, now);
            // Opening restarts the chip slide-in.
            case A_TOGGLE -> { tileOpen = !tileOpen; if (tileOpen) openedAt = now;
                snd(class_3417.field_15015, 1.3f, 0.3f); }
            case A_CLOSE -> { tileOpen = false; snd(class_3417.field_15015, 1.0f, 0.25f); }
            case A_STAY -> { askLeave = false;
                snd(class_3417.field_15015, 1.4f, 0.3f); }
            case A_LEAVE -> { askLeave = false; return 2; }                 // Verlassen bestätigt
        }
        return 1;
    }

    /**
     * Debounce: actions within 500 ms of the last accepted one are dropped, and only accepted ones
     * update sentAt.
     */
    private boolean busy(long now) { if (now - sentAt < 500) return true; sentAt = now; return false; }

    private void setCounts(int side, long now) {
        // Demo only: a side holds one bettor with the full stake.
        if (side == 0) { totalA = stake; countA = 1; popA = now; }
        else           { totalB = stake; countB = 1; popB = now; }
    }

    private void bet(int side, int tier, long now) {
        // The level is checked again before it is used as an index.
        if (busy(now) || tier < 0 || tier > 2) return;
        tileOpen = false;
        if (demo) {
            // Demo bets are charged at once and stay unmatched until demoTick matches them.
            if (demoMoney < tiers[tier]) { denied(tr("spec_bet_poor", kfmt(tiers[tier]), kfmt(demoMoney))); return; }
            demoMoney -= tiers[tier]; stake = tiers[tier];
            mySide = side; myAmt = stake; myLive = false;
            if (side == 0) bettorA = myName(); else bettorB = myName();
            setCounts(side, now);
            snd(class_3417.field_14627, 1.0f, 0.6f); return;
        }
        // Outside demo only the request is sent; the state changes when the server answers through
        // read and setMine.
        class_2487 d = new class_2487(); d.method_10569("Side", side); d.method_10569("Tier", tier);
        send("r_spec_bet", d); snd(class_3417.field_15015, 1.2f, 0.3f);
    }

    private void match(int side, long now) {
        if (busy(now)) return;
        tileOpen = false;
        if (demo) {
            // Matching in demo goes live at once and starts the timer for the opponent's raise
            // proposal.
            long sk = stake > 0 ? stake : Math.max(totalA, totalB);
            if (demoMoney < sk) { denied(tr("spec_bet_poor", kfmt(sk), kfmt(demoMoney))); return; }
            demoMoney -= sk; stake = sk;
            mySide = side; myAmt = sk; myLive = true; live = true; demoLiveAt = now;
            if (side == 0) bettorA = myName(); else bettorB = myName();
            setCounts(side, now);
            snd(class_3417.field_14627, 1.0f, 0.6f); return;
        }
        // Gleichziehen: Stufe des geforderten Betrags
        class_2487 d = new class_2487(); d.method_10569("Side", side);
        // The server gets a level, not an amount; an amount that is no level maps to index 0.
        d.method_10569("Tier", tierIdx(stake > 0 ? stake : Math.max(totalA, totalB)));
        send("r_spec_bet", d); snd(class_3417.field_15015, 1.2f, 0.3f);
    }

    private void cancel(long now) {
        if (busy(now)) return;
        tileOpen = false;
        // In demo, cancelling refunds the unmatched stake right away.
        if (demo) { demoRefundOffer(); return; }
        send("r_spec_cancel", null); snd(class_3417.field_15015, 0.9f, 0.3f);
    }

    private void propose(int tier, long now) {
        // Only raises to a higher level are possible.
        if (busy(now) || tier < 0 || tier > 2 || tiers[tier] <= stake) return;
        if (demo) {
            long diff = tiers[tier] - stake;
            if (demoMoney < diff) { denied(tr("spec_bet_poor", kfmt(diff), kfmt(demoMoney))); return; }
            // The player's demo proposal is decided by demoTick 2.2 s later, while its countdown
            // shows 20 s.
            prop = 1; propStake = tiers[tier]; propUntil = now + 20000; demoPropAt = now + 2200;
        } else {
            class_2487 d = new class_2487(); d.method_10569("Tier", tier);
            send("r_spec_prop", d);
        }
        // The click sound plays on both paths once the proposal went through.
        snd(class_3417.field_15015, 1.2f, 0.3f);
    }

    private void respond(boolean accept, long now) {
        if (busy(now)) return;
        tileOpen = false;
        // Accepting in demo charges only the difference through demoRaise; declining just drops
        // the proposal.
        if (demo) {
            if (accept) {
                long diff = propStake - stake;
                if (demoMoney < diff) { denied(tr("spec_bet_poor", kfmt(diff), kfmt(demoMoney))); return; }
                demoRaise(new Sparks(8), now);
            } else prop = 0;
            return;
        }
        class_2487 d = new class_2487(); d.method_10556("Accept", accept);
        send("r_spec_resp", d); snd(class_3417.field_15015, accept ? 1.4f : 0.8f, 0.3f);
    }

    private int tierIdx(long v) {
        // Exact match only; an unknown amount falls back to the lowest level.
        for (int i = 0; i < tiers.length; i++) if (tiers[i] == v) return i;
        return 0;
    }
    private String myName() {
        // "You" stands in whenever the session name cannot be read.
        try { return class_310.method_1551().method_1548().method_1676(); }
        catch (Throwable t) { return "You"; }
    }

    // ===== Ergebnis-Einblendung =====
    private long defeatFx = 0;

    private void drawDefeat(class_332 g, class_327 r, long since, Sparks fx) {
        // Fades in over 700 ms with a red tint and top and bottom gradients that beat with a sine.
        float k = Ui.ease(Math.min(1f, since / 700f));
        float beat = 0.75f + 0.25f * (float) Math.sin(since * 0.006);     // pulsierendes Rot
        g.method_25294(0, 0, 427, 240, Ui.argb(0x14030A, (int) (70 * k))); // dunkelrote Tönung
        g.method_25296(0, 0, 427, 56, Ui.argb(0x9A0F1C, (int) (120 * k * beat)), 0);
        g.method_25296(0, 184, 427, 240, 0, Ui.argb(0x9A0F1C, (int) (120 * k * beat)));
        // Drops one particle every 70 ms for the first 2.6 s.
        if (since < 2600 && since - defeatFx > 70) {                      // fallende Partikel
            defeatFx = since;
            fx.emit(rnd.nextFloat() * 427, -2, (rnd.nextFloat() - 0.5f) * 8,
                    30 + rnd.nextFloat() * 30, 1.6f, 1.0f, 40f, rnd.nextBoolean() ? 0x7A8298 : 0xB02A3A, 2);
        }
    }

    void drawResult(class_332 g, class_327 r, long now, long endedAt, Sparks fx) {
        if (res == null) return;
        // Starts 1.1 s after the later of match end and result arrival, so it never overlaps the
        // end-of-fight card.
        long since = now - Math.max(endedAt, resAt) - 1100;   // erst nach der Kampfkarte einblenden
        if (since < 0) return;

        boolean refund = res.method_10577("Refund"), won = res.method_10577("Won");
        if (!refund && !won) drawDefeat(g, r, since, fx);
        long stake = res.method_10537("Stake"), payout = res.method_10537("Payout");
        long profit = res.method_10537("Profit"), f = res.method_10537("Fee");
        int col = refund ? GOLD : (won ? GREEN : RED);

        // ◆ Ergebnisstreifen fährt von unten ein
        float in = Ui.ease(Math.min(1f, since / 500f));
        int w = 262, h = 38, x = (427 - w) / 2, y = 178 + Math.round((1 - in) * 34);
        // The count runs from 650 ms to 2,350 ms. A win of stake 100,000 and payout 190,000 shows
        // 145,000 when the eased value is 0.5; a loss counts down to 0.
        float prog = Math.min(1f, Math.max(0, (since - 650) / 1700f));   // 1.7s Rechnung
        float e = Ui.ease(prog);
        long shown = stake + Math.round((double) (payout - stake) * e);  // rollt vom Einsatz zur Auszahlung

        int alpha = (int) (255 * in);
        g.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, Ui.argb(col, (int) (200 * in)));
        g.method_25294(x, y, x + w, y + h, Ui.argb(0x0A1020, (int) (245 * in)));
        g.method_25296(x, y, x + w, y + 16, Ui.argb(col, (int) (60 * in)), 0x0A1020);
        g.method_25294(x, y, x + 3, y + h, Ui.argb(col, alpha));

        // ◆ Titel + drehende Münze
        String title = tr(refund ? "spec_bet_t_refund" : won ? "spec_bet_t_win" : "spec_bet_t_lose").toUpperCase();
        tx(g, r, title, x + 10, y + 4, Ui.argb(col, alpha), true, 0.75f);
        // The coin narrows and widens while counting and stays full width at the end.
        float spin = prog < 1 ? (float) Math.abs(Math.cos(since * 0.012)) : 1f;
        int cw = Math.max(1, Math.round(7 * spin));
        int cx0 = x + 12 + (7 - cw) / 2;
        g.method_25294(cx0, y + 15, cx0 + cw, y + 23, Ui.argb(0xFFD166, alpha));
        g.method_25294(cx0 + (cw > 2 ? 1 : 0), y + 16, cx0 + cw - (cw > 2 ? 1 : 0), y + 22, Ui.argb(0xFFF2B0, alpha));

        // ◆ Ergebniszahl: 1.35×, am Ende in der Ergebnisfarbe; Gewinn/Verlust rechts daneben
        String num = full(shown);
        int numPx = (int) Math.ceil(r.method_27525(class_2561.method_43470(num)
                .method_27694(st -> st.method_10982(true))) * 1.35f);  // an der gerenderten Breite
        // A loss shakes the number while it counts.
        float shake = (!won && !refund && prog < 1) ? (float) Math.sin(since * 0.09) * 1.2f : 0;
        // At 2,350 ms the number pops 18 % larger and shrinks back over 350 ms.
        float pop = prog >= 1 && since - 2350 < 350 ? 1 + 0.18f * (1 - (since - 2350) / 350f) : 1;
        g.method_51448().method_22903();
        g.method_51448().method_46416(x + 24 + shake, y + 15, 0);
        g.method_51448().method_22905(1.35f * pop, 1.35f * pop, 1);
        g.method_51439(r, class_2561.method_43470(num)
                        .method_27694(st -> st.method_10982(true)), 0, 0,
                Ui.argb(prog >= 1 ? col : 0xFFE9A0, alpha), true);
        g.method_51448().method_22909();
        float k = Ui.ease(Math.min(1f, Math.max(0, (since - 2350) / 450f)));
        if (k > 0) {
            // Refund shows ±0, a win shows the net gain and a loss the whole stake.
            String ns = refund ? "±0" : won ? "+" + full(payout - stake) : "-" + full(stake);
            int nw = (int) Math.ceil(r.method_27525(class_2561.method_43470(ns).method_27694(st -> st.method_10982(true))) * 1.05f);  // gerenderte Breite
            // The gain text goes to the right edge but never closer than 8 px to the big number,
            // and slides in 14 px from the right.
            int nx = Math.max(x + 24 + numPx + 8, x + w - 10 - nw) + Math.round((1 - k) * 14);
            g.method_51448().method_22903();
            g.method_51448().method_46416(nx, y + 16, 0);
            g.method_51448().method_22905(1.05f, 1.05f, 1);
            g.method_51439(r, class_2561.method_43470(ns)
                    .method_27694(st -> st.method_10982(true)), 0, 0,
                    Ui.argb(col, (int) (255 * k)), true);
            g.method_51448().method_22909();
        }

        // ◆ Subline
        String sub = refund ? tr("spec_bet_s_refund")
                : won ? tr("spec_bet_s_win", full(stake), full(profit), full(f), fee)
                : res.method_10577("Forfeit") ? tr("spec_bet_s_forfeit", full(stake))
                : tr("spec_bet_s_lose", full(stake));
        // Cut to fit at 0.66 scale, without an ellipsis.
        tx(g, r, r.method_27523(sub, (int) ((w - 20) / 0.66f)), x + 10, y + 29,
                0xFF8892AC, false, 0.66f);

        // ◆ Zähl-Ticks + Abschlusseffekt
        if (!resDone) {
            if (since - lastTick > 90 && prog < 1 && since > 650) {
                lastTick = since;
                snd(class_3417.field_14627, 0.7f + 0.9f * e, 0.3f);
            }
            if (prog >= 1) {
                resDone = true;
                if (won) {
                    snd(class_3417.field_15195, 1.0f, 0.5f);
                    for (int i = 0; i < 3; i++) fx.burst(x + 40 + i * 90, y + 6, 0xFFD166, 16, 90);
                    for (int i = 0; i < 18; i++)
                        fx.emit(x + rnd.nextFloat() * w, y - 6, (rnd.nextFloat() - 0.5f) * 30,
                                10 + rnd.nextFloat() * 30, 1.2f, 0.9f, 80f, i % 2 == 0 ? 0xFFD166 : 0xFFF2B0, 2);
                } else if (!refund) {
                    snd(class_3417.field_14624, 0.6f, 0.5f);
                    fx.burst(x + 40, y + 20, 0xFF6A6A, 10, 40);
                } else {
                    snd(class_3417.field_26980, 1.2f, 0.4f);
                }
            }
        }
    }
}
