/*
 * Runs the ranked hub screen from a data snapshot passed in by the caller: build lays out every
 * clickable button as a Flat in one list, and each frame drawContent calls drawHud, which first
 * enables or disables those buttons from the data, then paints the signature card, mode cards,
 * boards panel, casual strip, status pill and ladder, and finally the buttons on top. Countdowns
 * are stored as millisecond amounts in the data and are reduced by the time since the snapshot
 * arrived, so update resets that clock. Clicks check the buttons first, then fixed hit areas for
 * the boards, pad, signature card and ladder. The ladder marker keeps its own position: geom
 * computes the real spot, and drawLadder springs the shown spot toward it unless the player is
 * dragging it. Every 100 ticks the screen sends "r_open" again.
 */
package de.brirozo.mirrortrainers.client;

import com.mojang.blaze3d.systems.RenderSystem;

import de.brirozo.mirrortrainers.MirrorTrainers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_5481;
import net.minecraft.class_746;

/**
 * Ranked hub: signature card, two mode cards, boards panel, casual strip and the rank ladder.
 */
public class RankedHomeScreen extends GymScreenBase {
    /**
     * Music id this screen hands to the base class.
     */
    @Override protected String menuTrack() { return "mirrortrainers:music.menu_ranked"; }
    /**
     * Current snapshot that every draw, click and geometry step reads; update swaps it for a new
     * one.
     */
    private class_2487 data;
    /**
     * Time the current snapshot arrived; the BanMs, CdMs, SeasonLeftMs and QWaitedMs values are
     * measured from here.
     */
    private long openedAt = System.currentTimeMillis();
    /**
     * Chooses the marker's starting point on the first build: the left end of the ladder when
     * true, the real position when false.
     */
    private final boolean first;

    /**
     * The base class gets a 474 by 316 panel; the accent colour comes from the snapshot's Color
     * entry and drives most card outlines.
     */
    public RankedHomeScreen(class_2487 data, boolean first) {
        super(class_2561.method_43471("mirrortrainers.gui.ranked_title"), 474, 316);
        this.data = data;
        this.first = first;
        accent = Ui.hex(data.method_10558("Color"));
    }

    /**
     * Only the ladder geometry is recomputed here, and only once build has run, since before that
     * there are no coordinates to work from; the button list stays as build made it.
     */
    public void update(class_2487 newData) {
        this.data = newData;
        this.openedAt = System.currentTimeMillis();
        accent = Ui.hex(newData.method_10558("Color"));
        if (ladInit) geom();
    }

    /**
     * Milliseconds since the latest snapshot arrived.
     */
    private long elapsed() { return System.currentTimeMillis() - openedAt; }
    /**
     * Example: BanMs 60000 received 15000 ms ago leaves 45000; once elapsed time passes BanMs the
     * result stays at 0, which drawHud reads as not banned.
     */
    private long banLeft() { return Math.max(0, data.method_10537("BanMs") - elapsed()); }
    /**
     * Same clamp as banLeft for the cooldown; a result of 0 means no cooldown.
     */
    private long cdLeft() { return Math.max(0, data.method_10537("CdMs") - elapsed()); }

    // warm sprite caches for every team slot until all of them report ready
    private boolean warmDone = false;

    /**
     * A flat button: its rectangle, colour, trimmed label and action, visible and active flags,
     * primary style, and hov, an eased hover amount between 0 and 1 that drawFlats carries from
     * frame to frame.
     */
    private static final class Flat { int x,y,w,h,col; String label; Runnable r; boolean active = true, visible = true, primary; float hov; }
    private final List<Flat> flats = new ArrayList<>();
    /**
     * Buttons whose state drawHud changes every frame are kept by reference; the others live only
     * in flats.
     */
    private Flat joinS, joinD, leave, casJoin, casTeam;
    /**
     * Mode cards sit MODE_X pixels right of the panel's left edge; build and drawHud both rely on
     * these sizes.
     */
    private static final int MODE_X = 158, MODE_W = 176, MODE_H = 58;
    private final float[] cardHov = new float[4]; // signature, singles, doubles, casual
    private final float[] boardHot = new float[2]; // board rows hover
    /**
     * Set once at construction, unlike openedAt, so update does not replay the entrance animations
     * or the Elo count-up.
     */
    private final long born = System.currentTimeMillis();
    /**
     * Staggered entrance progress: each order step waits 70 ms, then eases over 340 ms. Example
     * for order 2: at 300 ms t is (300-140)/340, about 0.47; from 480 ms on it is clamped to 1.
     */
    private float in(int order) {
        float t = (System.currentTimeMillis() - born - order*70L)/340f;
        return Ui.ease(Math.max(0f, Math.min(1f, t)));
    }

    /**
     * Rebuilds every button from scratch; the order of add calls matters because click runs the
     * first visible, active button under the cursor.
     */
    @Override protected void build() {
        flats.clear();
        for (int i=0;i<2;i++) {
            boolean singles = i==0;
            // Places the button row 17 pixels above the card's bottom edge: for i=1 that is
            // py+28+66+41, which is py+135.
            int y = py+28 + i*(MODE_H+8) + MODE_H-17;
            int avail = MODE_W-16; // card content width
            String teamL = class_2561.method_43471(singles?"mirrortrainers.gui.team_singles":"mirrortrainers.gui.team_doubles").getString();
            // The team button is its label width plus 14, capped at half the 160-pixel content
            // width, which is 80.
            int tw = Math.min(field_22793.method_1727(teamL)+14, avail/2); // team button takes at most half
            String joinL = class_2561.method_43471(singles?"mirrortrainers.gui.join_singles":"mirrortrainers.gui.join_doubles").getString();
            // The join button takes what is left after a 4-pixel gap. Example: a 50-pixel team
            // label gives tw=64 and jw=160-64-4=92.
            int jw = avail-tw-4;
            Flat join = add(px+MODE_X+9, y, jw, 14, joinL, 0x3DDC84, true, () -> send("r_join", mode(singles?"singles":"doubles")));
            if (singles) joinS = join; else joinD = join;
            add(px+MODE_X+9+jw+4, y, tw, 14, teamL, 0x3FA9F5, false, () -> send("r_team", mode(singles?"singles":"doubles")));
        }
        // casual: join + team buttons, right-aligned in the casual strip
        String teamL = class_2561.method_43471("mirrortrainers.gui.team_casual").getString();
        // Casual team button is capped at 70 pixels whatever the label.
        int tw = Math.min(field_22793.method_1727(teamL)+14, 70);
        String joinL = class_2561.method_43471("mirrortrainers.gui.join_casual").getString();
        // Join width is the label plus 16, kept between 84 and 112.
        int jw = Math.min(Math.max(field_22793.method_1727(joinL)+16, 84), 112);
        int by = py+156+9;
        // Right-aligned: the team button ends 18 pixels in from the panel's right edge, and join
        // sits 4 pixels to its left.
        int teamX = px+pw-18-tw, joinX = teamX-4-jw;
        casJoin = add(joinX, by, jw, 16, joinL, 0x4CD9A0, true, () -> send("r_join", mode("casual")));
        casTeam = add(teamX, by, tw, 16, teamL, 0x3FA9F5, false, () -> send("r_team", mode("casual")));
        int sy = py+194+4;
        // LEAVE is 84 wide and lands inside the right end of the status strip; drawHud shows it
        // only while queued.
        leave = add(px+pw-10-84-2, sy+2, 84, 16, class_2561.method_43471("mirrortrainers.gui.leave_queue").getString(), 0xFF5555, false, () -> send("r_leave"));

        // Footer row, 26 pixels above the panel bottom.
        int fy = py+ph-26;
        int x = px+10;
        // footer returns the next free x, so links chain left to right with 4-pixel gaps and x
        // ends just past the last one.
        x = footer(x, fy, "mirrortrainers.gui.history", 0x3FA9F5, () -> send("r_history"));
        x = footer(x, fy, "mirrortrainers.gui.elo_rewards", 0xFFD166, () -> send("r_rewards"));
        x = footer(x, fy, "mirrortrainers.gui.banlist", 0xFF5555, () -> send("r_banlist"));
        // The bans editor link exists only when CanBan was true at build time.
        if (data.method_10577("CanBan")) x = footer(x, fy, "mirrortrainers.gui.bans_edit", 0xFFD166, () -> send("r_bans"));
        String closeL = class_2561.method_43471("mirrortrainers.gui.close").getString();
        int cw = field_22793.method_1727(closeL)+20;
        // CLOSE is right-aligned in the footer and runs method_25419.
        add(px+pw-10-cw, fy, cw, 20, closeL, 0x8890A8, false, this::method_25419);
        String backL = class_2561.method_43471("mirrortrainers.gui.back").getString();
        int bw = field_22793.method_1727(backL)+20;
        // BACK sits 4 pixels left of CLOSE.
        int backX = px+pw-10-cw-4-bw;
        add(backX, fy, bw, 20, backL, 0x8890A8, false, () -> field_22787.method_1507(new HubScreen(true)));
        // spectate button between the footer links and BACK — sized from a two-digit probe label,
        // left out when there is no room for it
        String probe = class_2561.method_43469("mirrortrainers.gui.spectate_live", 88, 88).getString();
        // Width is capped by the gap between the last footer link and BACK. Example: backX 400 and
        // x 300 allow at most 400-4-302 = 94 pixels.
        int sw = Math.min(field_22793.method_1727(probe)+20, backX-4-(x+2));
        // Below 40 pixels spec stays null and drawHud skips its per-frame label refresh.
        spec = sw>=40 ? add(backX-4-sw, fy, sw, 20, probe, 0x7FFFF4, true, () -> send("r_spec_list")) : null;

        // geom must run before the ladInit block reads ladX and actualX.
        geom();
        if (!ladInit) {
            // on the first open the marker climbs from the bottom rung
            ladInit = true;
            // Runs only once, so later builds leave the marker where it is; with first set the
            // marker starts at ladX and the spring carries it up to its real spot.
            shownX = first ? ladX : actualX;
            velX = 0;
        }
    }

    /**
     * Adds a button and returns it so callers can keep a reference; the label is trimmed to w-8 so
     * it fits inside the button.
     */
    private Flat add(int x, int y, int w, int h, String label, int col, boolean primary, Runnable r) {
        Flat f = new Flat(); f.x=x; f.y=y; f.w=w; f.h=h; f.col=col; f.primary=primary; f.r=r;
        f.label = field_22793.method_27523(label, w-8);
        flats.add(f);
        return f;
    }
    /**
     * Adds a 20-pixel-high footer link sized to its label plus 20 and returns the x where the next
     * link should start.
     */
    private int footer(int x, int y, String key, int col, Runnable r) {
        String label = class_2561.method_43471(key).getString();
        int w = field_22793.method_1727(label)+20;
        add(x, y, w, 20, label, col, false, r);
        return x+w+4;
    }

    /**
     * Hover eases 30% of the way toward 1 or 0 each frame; inactive buttons never count as hot, so
     * their glow fades out.
     */
    private void drawFlats(class_332 gfx, int mx, int my, float tick) {
        for (Flat f : flats) {
            if (!f.visible) continue;
            boolean hot = f.active && Ui.inside(mx, my, f.x, f.y, f.w, f.h);
            f.hov += ((hot?1f:0f)-f.hov)*0.3f;
            Ui.drawFlat(gfx, field_22793, f.x, f.y, f.w, f.h, f.label, f.col, f.active, false, f.primary, f.hov, tick);
        }
    }

    /**
     * Only left clicks are handled here. Hit tests run in a fixed order: buttons, board rows,
     * casual pad, signature card, ladder, then the base class; the first match consumes the click.
     */
    @Override protected boolean click(double mx, double my, int button) {
        if (button!=0) return super.click(mx,my,button);
        for (Flat f : flats) {
            if (f.visible && f.active && Ui.inside(mx,my,f.x,f.y,f.w,f.h)) {
                Ui.click();
                f.r.run();
                return true;
            }
        }
        // board rows open their leaderboard
        for (int k=0;k<2;k++) if (Ui.inside(mx,my,px+342+6,py+48+k*50,pw-10-342-12,46)) {
            Ui.click(); send(k==0?"r_rboard":"r_cboard"); return true;
        }
        // the casual pad: rising notes, and every fifth press shows an egg line
        if (Ui.inside(mx,my,px+17,py+162,30,22)) {
            padClicks++; padAt = System.currentTimeMillis();
            // Pitch climbs with each click in steps of 0.12 and wraps every eight: the 7th click
            // plays at 1.94 and the 8th back at 1.1.
            snd(MirrorTrainers.R_CARD, 1.1f + (padClicks%8)*0.12f, 0.45f);
            // Every fifth click picks casual_egg1 to casual_egg5 in turn: click 5 gives 1, 10
            // gives 2, 25 gives 5 and 30 starts again at 1. The line shows for 2800 ms.
            if (padClicks%5==0) { padEgg = class_2561.method_43471("mirrortrainers.gui.casual_egg"+(1+(padClicks/5-1)%5)).getString(); padEggUntil = padAt+2800; }
            return true;
        }
        // tap the signature card → elo egg
        if (Ui.inside(mx,my,px+10,py+28,140,MODE_H+4)) {
            // The egg receives the current tier, a point near the card's centre, and the
            // snapshot's colour.
            egg.click(rankTier(), px+80, py+28+28, Ui.hex(data.method_10558("Color")));
            return true;
        }
        // grab the marker — it follows the cursor along the ladder
        if (ladN>0 && Ui.inside(mx,my,ladX-6,py+212,ladSeg*ladN+12,70)) {
            dragging = true;
            dragX = (float)mx;
            snd(MirrorTrainers.R_CARD, 1.4f, 0.35f);
            return true;
        }
        return super.click(mx,my,button);
    }

    /**
     * Only records the cursor x; drawLadder moves the marker toward it on the next frame.
     */
    @Override protected boolean drag(double mx, double my) {
        if (dragging) { dragX = (float)mx; return true; }
        return false;
    }

    /**
     * Clearing dragging hands the marker back to the spring in drawLadder.
     */
    @Override protected void release() {
        if (dragging) {
            dragging = false;
            // the marker springs back to the real position (see drawLadder)
            snd(MirrorTrainers.R_WHOOSH, 1.25f, 0.35f);
        }
    }

    /**
     * Plays a sound through the client player if there is one and does nothing otherwise; note the
     * callee takes volume before pitch.
     */
    private static void snd(class_3414 sound, float pitch, float vol) {
        class_746 p = class_310.method_1551().field_1724;
        if (p!=null) p.method_5783(sound, vol, pitch);
    }

    /**
     * Builds the payload for join and team requests, holding only a Mode string.
     */
    private static class_2487 mode(String m) { class_2487 t = new class_2487(); t.method_10582("Mode", m); return t; }

    /**
     * Counts ticks down and asks for a fresh snapshot every 100 ticks.
     */
    @Override public void method_25393() { // MC: tick()
        super.method_25393();
        if (--refreshIn<=0) { refreshIn=100; send("r_open"); }
    }
    private int refreshIn = 100;

    // === elo egg ===
    private final EloEgg egg = new EloEgg();
    /**
     * Frame delta read from the egg's effects each frame and handed back to egg.draw.
     */
    private float eggDt = 0.016f;
    /**
     * The spectate button, or null when build found no room for it.
     */
    private Flat spec;
    /**
     * Casual pad state: click count, time of the last click for the hop, and the egg line with its
     * expiry time.
     */
    private int padClicks = 0;
    private long padAt = 0L;
    private long padEggUntil = 0L;
    private String padEgg = "";

    /**
     * Maps the player's rank to a tier from 0 to 7 by its place on the ladder. Example: 5 rungs
     * with Rank at index 3 gives round(21/4) = 5. Champion is always 7, a one-rung or empty ladder
     * gives 0, and a rank name not on the ladder counts as index 0.
     */
    private int rankTier() {
        if (data.method_10577("Champion")) return 7;
        class_2499 lad = data.method_10554("Ladder", 10);
        int n = lad.size(), idx = 0; String rk = data.method_10558("Rank");
        for (int i=0;i<n;i++) if (lad.method_10602(i).method_10558("Name").equals(rk)) { idx=i; break; }
        if (n<=1) return 0;
        return Math.max(0, Math.min(7, Math.round(idx*7f/(n-1))));
    }

    /**
     * While the egg is active, only the HUD is shaken; the push and pop around drawHud must stay
     * paired.
     */
    @Override protected void drawContent(class_332 gfx, int mx, int my, float tick) {
        eggDt = egg.fx.dt();
        boolean act = egg.active();
        if (act) { gfx.method_51448().method_22903(); gfx.method_51448().method_46416(egg.shakeX(tick), egg.shakeY(tick), 0f); }
        drawHud(gfx, mx, my, tick);
        if (act) gfx.method_51448().method_22909();
        // warm every slot of every team until all sprites are ready
        if (!warmDone) {
            boolean all = true;
            for (String key : new String[]{"TeamS","TeamD","TeamC"}) {
                class_2499 tl = data.method_10554(key, 10);
                for (int i=0;i<tl.size();i++) if (!PokeView.prewarm(gfx, tl.method_10602(i))) all = false;
            }
            warmDone = all;
        }
        if (act) gfx.method_51452(); // flush so the egg draws on top
        // The tier caption is passed only while the egg is active, otherwise null.
        egg.draw(gfx, field_22793, px, py, pw, ph, tick, px+80, py+56, eggDt, act ? class_2561.method_43471("mirrortrainers.gui.egg_"+egg.tier()) : null);
    }

    /**
     * Button states are synced from the snapshot before anything is drawn, so the buttons drawn at
     * the end of this method match the current data. Sections are painted in order, and later ones
     * cover earlier ones.
     */
    private void drawHud(class_332 gfx, int mx, int my, float tick) {
        boolean queued = data.method_10577("InQueue");
        boolean banned = banLeft()>0;
        // Any one of queue, match, cooldown or ban blocks ranked joining.
        boolean busy = queued || data.method_10577("InMatch") || cdLeft()>0 || banned;
        String whyS = data.method_10558("WhyS"), whyD = data.method_10558("WhyD");
        // A ranked join also needs an empty reason string for that mode.
        joinS.active = !busy && whyS.isEmpty();
        joinD.active = !busy && whyD.isEmpty();
        leave.visible = queued; leave.active = queued;
        // CASUAL join — locked only by ranked-queueing or a match, never by cooldown/ban
        boolean casBusy = queued || data.method_10577("InMatch");
        casJoin.active = !casBusy && data.method_10558("WhyC").isEmpty();
        // The casual team button is blocked only by a running match.
        casTeam.active = !data.method_10577("InMatch");

        // === signature card, left: rank crest + elo ===
        int lx=px+10, ly=py+28, lw=140, lh=124;
        float inL = in(0);
        // Slides the card in from 16 pixels left of its resting place as in(0) goes from 0 to 1.
        int lsl = Math.round((1-inL)*-16);
        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(lsl, 0f, 0f);
        // outline brightens on hover
        boolean hotL = Ui.inside(mx, my, lx, ly, lw, lh);
        cardHov[0] += ((hotL?1f:0f)-cardHov[0])*0.25f;
        // Outline alpha goes from 0x90 at rest to 0xF0 when fully hovered.
        gfx.method_25294(lx-1, ly-1, lx+lw+1, ly+lh+1, Ui.argb(accent, 0x90+(int)(0x60*cardHov[0])));
        gfx.method_25294(lx, ly, lx+lw, ly+lh, 0xFF111728);
        // Header wash alpha swings 24 either side of 0x58 over time.
        gfx.method_25296(lx, ly, lx+lw, ly+62, Ui.argb(accent, 0x58+(int)(Math.sin(tick*0.08f)*24)), 0x111728); // header wash
        // rank crest as styled text
        class_2561 rkT = class_2561.method_43470(field_22793.method_27523(data.method_10558("Rank"), lw-28)).method_27694(s -> s.method_36139(accent).method_10982(true));
        int rtw = field_22793.method_27525(rkT);
        int rw0 = rtw+16;
        // Centres the crest box. Example: text 60 wide gives a 76-wide box starting 32 pixels into
        // the 140-pixel card.
        int rcx = lx+(lw-rw0)/2;
        gfx.method_25294(rcx-1, ly+5, rcx+rw0+1, ly+19, Ui.argb(accent, 0xE0));
        gfx.method_25294(rcx, ly+6, rcx+rw0, ly+18, 0xFF0C1020);
        gfx.method_51439(field_22793, rkT, rcx+8, ly+8, 0xFFFFFF, true);
        // the elo number, large — counts up on open
        float cu = Ui.ease(Math.min(1f, (System.currentTimeMillis()-born)/900f));
        String eloS = String.valueOf(Math.round(data.method_10550("Elo")*cu));
        float pn = egg.punch(); // egg clicks punch the number up
        // Base scale 2.2, growing by 0.45 for each unit of punch.
        float esc = 2.2f+0.45f*pn;
        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(lx+lw/2f, ly+22+egg.droop(), 0f);
        gfx.method_51448().method_22905(esc, esc, 1f);
        int ew0 = field_22793.method_1727(eloS);
        float gl = 0.5f+0.5f*(float)Math.sin(tick*0.1f);
        // Two faint accent-coloured copies offset by a pixel form a glow, with alpha pulsing
        // between 0x32 and 0x5A, before the white number is drawn over them.
        gfx.method_51439(field_22793, class_2561.method_43470(eloS), -ew0/2-1, 0, Ui.argb(accent, (int)(0x32+0x28*gl)), false);
        gfx.method_51439(field_22793, class_2561.method_43470(eloS), -ew0/2+1, 1, Ui.argb(accent, (int)(0x32+0x28*gl)), false);
        gfx.method_51439(field_22793, class_2561.method_43470(eloS), -ew0/2, 0, 0xFFFFFFFF, true);
        gfx.method_51448().method_22909();
        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(lx+lw/2f, ly+41, 0f);
        gfx.method_51448().method_22905(0.7f, 0.7f, 1f);
        gfx.method_27534(field_22793, class_2561.method_43471("mirrortrainers.gui.elo"), 0, 0, 0xFF8890A8);
        gfx.method_51448().method_22909();

        // progress toward the next rank — chased, with a bead on the leading edge
        int pbx=lx+8, pbw=lw-16;
        // An empty Next means there is no higher rank, so the top-rank label replaces the bar.
        if (!data.method_10558("Next").isEmpty()) {
            // Clamped to at least 1 so the division below cannot be by zero.
            int need = Math.max(1, data.method_10550("NextElo"));
            // Example: Elo 1200 against NextElo 1500 gives 0.8, so once the count-up finishes the
            // 124-pixel bar fills 99 pixels. Values over the target cap at 1.
            float f = Math.min(1, data.method_10550("Elo")/(float)need)*cu;
            gfx.method_25294(pbx, ly+52, pbx+pbw, ly+57, 0xFF222A42);
            int fw = (int)(pbw*f);
            gfx.method_25296(pbx, ly+52, pbx+fw, ly+57, Ui.argb(accent,0xFF), Ui.argb(accent,0xA0));
            // The shine cycles over the bar width plus 20 and is clipped by s1 and s2 to the
            // filled part only.
            int shx = pbx+(int)((tick*1.6f)%(pbw+20))-10; // light runs down the bar
            int s1=Math.max(pbx,shx), s2=Math.min(pbx+fw,shx+8);
            if (s2>s1) gfx.method_25294(s1, ly+52, s2, ly+57, 0x66FFFFFF);
            // One-pixel white bead at the leading edge of the fill.
            gfx.method_25294(pbx+fw, ly+50, pbx+fw+1, ly+59, 0xFFFFFFFF);
            String nx = class_2561.method_43469("mirrortrainers.gui.next_rank", data.method_10558("Next"), need).getString();
            gfx.method_27534(field_22793, class_2561.method_43470(field_22793.method_27523(nx, lw-8)), lx+lw/2, ly+61, 0xFFAAB6D4);
        } else gfx.method_27534(field_22793, class_2561.method_43471("mirrortrainers.gui.top_rank"), lx+lw/2, ly+58, 0xFFFFD700);

        // stat tiles — each with its own color + tiny label; season countdown under the grid
        int tw2 = (lw-20)/2;
        int[] tc = {0x3DDC84, 0xFF5A5A, 0xFFD166, 0x7FD0FF};
        String[] tl = {"WINS","LOSSES","STREAK","SEASON"};
        String[] tv = {String.valueOf(data.method_10550("Wins")), String.valueOf(data.method_10550("Losses")),
                data.method_10550("Streak")+"/"+data.method_10550("Best"), String.valueOf(data.method_10550("Season"))};
        for (int k=0;k<4;k++) {
            // k%2 picks the column and k/2 the row, giving a 2 by 2 grid with a 17-pixel row
            // pitch.
            int tx0=lx+8+(k%2)*(tw2+4), ty0=ly+72+(k/2)*17;
            gfx.method_25294(tx0, ty0, tx0+tw2, ty0+15, Ui.argb(tc[k], 0x1E));
            gfx.method_25294(tx0, ty0, tx0+2, ty0+15, Ui.argb(tc[k], 0xFF));
            gfx.method_51448().method_22903();
            gfx.method_51448().method_46416(tx0+5, ty0+5, 0f);
            gfx.method_51448().method_22905(0.6f, 0.6f, 1f);
            gfx.method_51439(field_22793, class_2561.method_43470(tl[k]), 0, 0, Ui.argb(tc[k],0xFF)|0xFF000000, false);
            gfx.method_51448().method_22909();
            // value trimmed to fit, right-aligned
            String v = field_22793.method_27523(tv[k], tw2-34);
            gfx.method_51439(field_22793, class_2561.method_43470(v), tx0+tw2-4-field_22793.method_1727(v), ty0+4, 0xFFFFFFFF, false);
        }
        // The season countdown ticks down locally from the snapshot's value and stops at 0.
        long left = Math.max(0, data.method_10537("SeasonLeftMs")-elapsed());
        String ends = class_2561.method_43469("mirrortrainers.gui.season_ends", Ui.clock(left)).getString();
        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(lx+lw/2f, ly+109, 0f);
        gfx.method_51448().method_22905(0.85f, 0.85f, 1f);
        // The width is divided by 0.85 because the text is drawn at that scale.
        gfx.method_27534(field_22793, class_2561.method_43470(field_22793.method_27523(ends, (int)((lw-8)/0.85f))), 0, 0, 0xFF7FB8D8);
        gfx.method_51448().method_22909();
        // highlight sweep across the card while hovered
        if (cardHov[0]>0.05f) {
            // A 10-pixel band loops across the card width plus 24 and is clipped to the card.
            int bx = lx+(int)((tick*2.2f)%(lw+24))-12;
            int a1=Math.max(lx,bx), a2=Math.min(lx+lw,bx+10);
            if (a2>a1) gfx.method_25294(a1, ly, a2, ly+lh, Ui.argb(0xFFFFFF, (int)(22*cardHov[0])));
        }
        // Pops the slide translation pushed for the signature card.
        gfx.method_51448().method_22909();

        // === mode cards ===
        for (int i=0;i<2;i++) {
            // Mode cards use entrance orders 1 and 2, so they follow the signature card.
            final float inM = in(1+i);
            int x=px+MODE_X, y=py+28+i*(MODE_H+8), w=MODE_W;
            class_2499 team = data.method_10554(i==0?"TeamS":"TeamD", 10);
            String why = i==0?whyS:whyD;
            boolean ok = why.isEmpty();
            // ready means the team is valid and no queue, match, cooldown or ban is active; only
            // then does the outline breathe green.
            boolean ready = ok && !busy;
            // Blue for singles and purple for doubles when valid, red when the mode has a reason.
            int edge = ok ? (i==0?0x3FA9F5:0xB06CFF) : 0xFF5555;
            boolean hotM = Ui.inside(mx, my, x, y, w, MODE_H);
            cardHov[1+i] += ((hotM?1f:0f)-cardHov[1+i])*0.25f;
            float hm = cardHov[1+i];
            // slide-in + breathing outline while ready
            gfx.method_51448().method_22903();
            gfx.method_51448().method_46416(Math.round((1-inM)*18), 0f, 0f);
            // Adding i offsets the two cards' pulses so they do not breathe in step.
            float pulse = ready ? 0.5f+0.5f*(float)Math.sin(tick*0.12f+i) : 0;
            gfx.method_25294(x-1, y-1, x+w+1, y+MODE_H+1, Ui.argb(ready ? 0x3DDC84 : edge, (int)(0x70+0x50*hm+0x50*pulse)));
            gfx.method_25294(x, y, x+w, y+MODE_H, 0xFF111728);
            gfx.method_25296(x, y, x+w, y+14, Ui.argb(edge,0x44), 0x111728);
            gfx.method_25294(x, y, x+3, y+MODE_H, Ui.argb(edge,0xFF));
            gfx.method_25294(x+10, y+7, x+14, y+11, Ui.argb(edge,0xFF));
            gfx.method_51439(field_22793, class_2561.method_43471(i==0?"mirrortrainers.gui.mode_singles":"mirrortrainers.gui.mode_doubles").method_27692(class_124.field_1067), x+19, y+5, 0xFFFFFF, true);
            String tag = class_2561.method_43469("mirrortrainers.gui.team_count", data.method_10550(i==0?"SinglesSize":"DoublesSize")).getString();
            gfx.method_51439(field_22793, class_2561.method_43470(tag), x+w-8-field_22793.method_1727(tag), y+5, 0xFF8890A8, false);
            if (ok) {
                int cwid = (w-24)/2;
                // At most four members, in a 2 by 2 grid of name cells.
                for (int k=0;k<team.size() && k<4;k++) {
                    class_2487 p = team.method_10602(k);
                    int cx=x+10+(k%2)*(cwid+4), cy=y+17+(k/2)*10;
                    gfx.method_25294(cx, cy, cx+cwid, cy+9, 0xFF182036);
                    gfx.method_25294(cx, cy+1, cx+1, cy+8, Ui.argb(edge, 0xC0));
                    gfx.method_51448().method_22903();
                    gfx.method_51448().method_46416(cx+5, cy+1.5f, 0f);
                    gfx.method_51448().method_22905(0.85f, 0.85f, 1f);
                    gfx.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(p.method_10558("Name"),(int)((cwid-8)/0.85f))), 0, 0, 0xFFDDE3F0, false);
                    gfx.method_51448().method_22909();
                }
                gfx.method_25294(x+10, y+39, x+w-8, y+40, Ui.argb(edge, 0x30)); // rule line
            } else {
                // team not ready: red banner with a '!' box and the reason
                int ay0 = y+18, ay1 = y+35;
                gfx.method_25294(x+10, ay0, x+w-8, ay1, 0xFF2A1418);
                gfx.method_25296(x+10, ay0, x+w-8, ay1, Ui.argb(0xFF5555, 0x28), 0xFF5555);
                gfx.method_25294(x+10, ay0, x+12, ay1, 0xFFFF5555);
                gfx.method_25294(x+16, ay0+4, x+25, ay0+13, 0xFFFF5555);
                gfx.method_25294(x+20, ay0+6, x+21, ay0+10, 0xFFFFFFFF);
                gfx.method_25294(x+20, ay0+11, x+21, ay0+12, 0xFFFFFFFF);
                // 135 pixels remain to the right of the warning icon.
                int aw = w-41; // wrap the reason, at most two lines, smaller scale if it doesn't fit one
                // Full 0.85 scale if the reason fits one line at it, otherwise 0.72 with wrapping;
                // only the first two wrapped lines are drawn.
                float tk = field_22793.method_1727(why)*0.85f <= aw ? 0.85f : 0.72f;
                List<class_5481> lines = field_22793.method_1728(class_2561.method_43470(why), (int)(aw/tk));
                int ln = Math.min(2, lines.size());
                gfx.method_51448().method_22903();
                // Centres the drawn lines vertically inside the 17-pixel banner.
                gfx.method_51448().method_46416(x+29, y+18+(17f - ln*9*tk + tk)/2f, 0f);
                gfx.method_51448().method_22905(tk, tk, 1f);
                for (int k=0;k<ln;k++) gfx.method_51430(field_22793, lines.get(k), 0, k*9, 0xFFFF8A8A, false);
                gfx.method_51448().method_22909();
            }
            // highlight sweep across hovered card
            if (hm>0.05f) {
                int bx = x+(int)((tick*2.4f)%(w+24))-12;
                int a1=Math.max(x,bx), a2=Math.min(x+w,bx+10);
                // The sweep covers only the top MODE_H-22 pixels, staying clear of the button row.
                if (a2>a1) gfx.method_25294(a1, y, a2, y+MODE_H-22, Ui.argb(0xFFFFFF,(int)(24*hm)));
            }
            gfx.method_51448().method_22909();
        }

        // === boards panel: ranked + casual leaderboard rows ===
        int rx=px+342, rw=pw-10-342, rh=124;
        float inR = in(3);
        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(Math.round((1-inR)*16), 0f, 0f);
        gfx.method_25294(rx-1, py+27, rx+rw+1, py+28+rh+1, 0x70FFD166);
        gfx.method_25294(rx, py+28, rx+rw, py+28+rh, 0xFF111728);
        gfx.method_25296(rx, py+28, rx+rw, py+44, Ui.argb(0xFFD166,0x40), 0x111728); // gilded header
        // golden rule under the title with a sweeping highlight
        class_2561 header = class_2561.method_43470("\u265B ").method_10852(class_2561.method_43471("mirrortrainers.gui.boards_title")).method_27692(class_124.field_1065);
        gfx.method_51439(field_22793, header, rx+6, py+32, 0xFFD700, true);
        // sh0 loops a highlight across the rule, starting 15 pixels before it.
        int uw=rw-12, sh0=(int)((tick*1.8f)%(uw+30))-15;
        gfx.method_25294(rx+6, py+43, rx+rw-6, py+44, 0x40FFD166);
        int s1=Math.max(rx+6,rx+6+sh0), s2=Math.min(rx+rw-6,rx+6+sh0+18);
        if (s2>s1) gfx.method_25294(s1, py+43, s2, py+44, 0xFFFFE9A0);
        // two board rows; hovering shifts a row and brightens it
        for (int k=0;k<2;k++) {
            int cy=py+48+k*50, ch=46, cx=rx+6, cw=rw-12;
            // each row slides in on its own delay
            float ci = Ui.ease(Math.max(0f, Math.min(1f, (System.currentTimeMillis()-born-160-k*120)/320f)));
            // Rows not yet started are skipped entirely, hover included.
            if (ci<=0f) continue;
            boolean hotC = Ui.inside(mx,my,cx,cy,cw,ch);
            boardHot[k] += ((hotC?1f:0f)-boardHot[k])*0.25f;
            float hv = boardHot[k];
            int col = k==0 ? 0xFFD166 : 0x4CD9A0;
            // Entrance slide from the right, minus up to 2 pixels of leftward shift on hover.
            int off = Math.round((1-ci)*18) - Math.round(hv*2); // shift left while hovered
            gfx.method_25294(cx+off-1, cy-1, cx+cw+off+1, cy+ch+1, Ui.argb(col, 0x50+(int)(0x90*hv))); // outline
            gfx.method_25294(cx+off, cy, cx+cw+off, cy+ch, 0xFF141A2C);
            gfx.method_25294(cx+off, cy, cx+cw+off, cy+ch, Ui.argb(col, 0x14+(int)(0x2A*hv)));
            gfx.method_25294(cx+off, cy, cx+off+3, cy+ch, Ui.argb(col, 0xFF));
            // highlight band sweeping across the row
            int bw=22, bx=cx+off+3+(int)((tick*(1.6f+hv*2.4f)+k*40)%(cw+bw))-bw;
            int l=Math.max(cx+off+3,bx), rr=Math.min(cx+cw+off,bx+bw);
            if (rr>l) gfx.method_25294(l, cy, rr, cy+ch, Ui.argb(0xFFFFFF, 12+(int)(20*hv)));
            // bobbing pixel icon
            int ix=cx+off+9, iy=cy+17 - Math.round(hv*1.5f + (float)Math.sin(tick*0.12f+k*2)*0.8f);
            if (k==0) { // pixel TROPHY (ranked)
                int c = Ui.argb(col,0xFF);
                gfx.method_25294(ix, iy+7, ix+16, iy+11, c);    // base
                gfx.method_25294(ix, iy+1, ix+3, iy+7, c);      // left handle
                gfx.method_25294(ix+6, iy, ix+10, iy+7, c);     // body
                gfx.method_25294(ix+13, iy+1, ix+16, iy+7, c);  // right handle
                gfx.method_25294(ix+7, iy+8, ix+9, iy+10, 0xFFFF6A6A); // stem
            } else {    // pixel GAMEPAD (casual)
                int c = Ui.argb(col,0xFF);
                gfx.method_25294(ix, iy+1, ix+16, iy+11, c);    // frame
                gfx.method_25294(ix+1, iy+2, ix+15, iy+10, 0xFF1B2540); // body
                gfx.method_25294(ix+3, iy+6, ix+8, iy+7, c);    // d-pad
                gfx.method_25294(ix+5, iy+4, ix+6, iy+9, c);
                gfx.method_25294(ix+10, iy+4, ix+12, iy+6, 0xFFFF6A6A); // buttons
                gfx.method_25294(ix+12, iy+7, ix+14, iy+9, 0xFF6AB8FF);
            }
            // The title area runs from 22 pixels right of the icon to 10 pixels short of the row's
            // right edge.
            int tx0=ix+22, tw=cx+cw+off-tx0-10;
            String title = class_2561.method_43471(k==0?"mirrortrainers.gui.boards_ranked_short":"mirrortrainers.gui.boards_casual_short").getString();
            // The title is scaled down to fit but never enlarged; the max with 1 avoids dividing
            // by a zero width.
            float tsc = Math.min(1f, tw / (float)Math.max(1, field_22793.method_27525(class_2561.method_43470(title).method_27692(class_124.field_1067))));
            gfx.method_51448().method_22903();
            gfx.method_51448().method_46416(tx0, cy+12, 0f);
            gfx.method_51448().method_22905(tsc, tsc, 1f);
            // title turns white when hovered
            gfx.method_51439(field_22793, class_2561.method_43470(title).method_27692(class_124.field_1067), 0, 0, Ui.argb(hv>0.5f?0xFFFFFF:col,0xFF), true);
            gfx.method_51448().method_22909();
            // short line: your PLACE, or your casual record
            String line;
            // A positive MyPos shows place and Elo; otherwise the ranked row shows the no-entry
            // text. The casual row needs at least one win or loss.
            if (k==0) line = data.method_10550("MyPos")>0
                    ? class_2561.method_43469("mirrortrainers.gui.my_pos", data.method_10550("MyPos"), data.method_10550("Elo")).getString()
                    : class_2561.method_43471("mirrortrainers.gui.boards_ranked_none").getString();
            else line = data.method_10550("CW")+data.method_10550("CL")>0
                    ? class_2561.method_43469("mirrortrainers.gui.casual_board_rec", data.method_10550("CW"), data.method_10550("CL")).getString()
                    : class_2561.method_43471("mirrortrainers.gui.boards_casual_none").getString();
            gfx.method_51448().method_22903();
            gfx.method_51448().method_46416(tx0, cy+26, 0f);
            gfx.method_51448().method_22905(0.7f, 0.7f, 1f);
            gfx.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(line,(int)(tw/0.7f))), 0, 0, 0xFFAEB8D0, false);
            gfx.method_51448().method_22909();
            // a fading "›" nudge and sparkles while hovered
            if (hv>0.05f) {
                // The arrow's alpha follows hover, and it swings 1.5 pixels sideways.
                gfx.method_51439(field_22793, class_2561.method_43470("›"), cx+cw+off-9+Math.round((float)Math.sin(tick*0.25f)*1.5f), cy+19, Ui.argb(col,(int)(0xFF*hv)), true);
                Ui.sparkles(gfx, cx+off, cy, cw, ch, col, tick+k*17);
            }
        }
        gfx.method_51448().method_22909();

        // === casual tile ===
        drawCasual(gfx, mx, my, tick, casBusy);

        // === status strip: full-width row, only drawn while busy (match/queue/ban/cooldown) ===
        int sy=py+196, sh=20, sw=pw-20;
        // Priority is match, then queue, then ban, then cooldown; idle leaves the status empty.
        int sc; class_2561 status;
        if (data.method_10577("InMatch")) { sc=0xFFAA00; status=class_2561.method_43471("mirrortrainers.gui.status_match"); }
        else if (queued) {
            sc=0x3FA9F5;
            long waited = data.method_10537("QWaitedMs") + elapsed();
            // Adds 0 to 3 trailing dots, one step every 8 ticks.
            int n = (int)((tick/8)%4);
            // Remaining time is QMax seconds minus the time waited, never below zero.
            status = class_2561.method_43469("mirrortrainers.gui.status_queue", qLabel(), Ui.clock(waited),
                    Ui.clock(Math.max(0, data.method_10550("QMax")*1000L - waited)), data.method_10550("QSize"))
                    .method_10852(class_2561.method_43470(".".repeat(n)));
        } else if (banned) { sc=0xFF5555; status=class_2561.method_43469("mirrortrainers.gui.status_ban", Ui.clock(banLeft())); }
        else if (cdLeft()>0) { sc=0xFFD166; status=class_2561.method_43469("mirrortrainers.gui.status_cd", Ui.clock(cdLeft())); }
        else { sc=0x55FF55; status=class_2561.method_43473(); } // idle — no pill
        // The pill appears under exactly the conditions that block ranked joining.
        boolean showPill = busy;
        // SPECTATE availability is live info — refresh the button text each frame
        if (spec!=null) {
            // Spectating is offered only when some match is live and the player is not in one; the
            // label is trimmed again each frame because the counts change.
            boolean live = data.method_10550("Active")>0 && !data.method_10577("InMatch");
            spec.active = live;
            spec.label = field_22793.method_27523(class_2561.method_43469("mirrortrainers.gui.spectate_live", data.method_10550("Active"), data.method_10550("Arenas")).getString(), spec.w-8);
        }
        if (showPill) {
            gfx.method_25294(px+10, sy, px+10+sw, sy+sh, Ui.argb(sc, 40));
            gfx.method_25294(px+10, sy, px+13, sy+sh, Ui.argb(sc,0xFF));
            // text clears the LEAVE button (it sits in the pill's right edge while queued)
            int textMax = sw-12 - (queued ? 92 : 0);
            gfx.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(status.getString(), textMax)), px+18, sy+6, Ui.argb(sc,0xFF)|0xFF000000, true);
            if (queued) {
                long waited = data.method_10537("QWaitedMs") + elapsed();
                // Fraction of the queue's maximum wait; QMax is clamped to 1 to avoid dividing by
                // zero, and the fill stops at full.
                float f = Math.min(1f, waited/(Math.max(1,data.method_10550("QMax"))*1000f));
                gfx.method_25294(px+10, sy+sh-2, px+10+sw, sy+sh, 0xFF2A3045);
                gfx.method_25294(px+10, sy+sh-2, px+10+(int)(sw*f), sy+sh, 0xFF3FA9F5);
            }
            int span = sw+60;
            // A 26-pixel shine loops over the strip width plus 60; while queued it stops above the
            // wait bar.
            int hx = (int)((tick*2.2f)%span)-30;
            int x1=Math.max(px+10,px+10+hx), x2=Math.min(px+10+sw,px+10+hx+26);
            if (x2>x1) gfx.method_25294(x1, sy, x2, sy+sh-(queued?2:0), 0x14FFFFFF);
        }

        // === ladder ===
        // the ladder slides down while the status pill shows, eased toward its target
        float tgtK = showPill ? 1f : 0f;
        // On the first frame statusK is still -1, so it jumps straight to its target instead of
        // animating.
        statusK = statusK<0 ? tgtK : statusK + (tgtK-statusK)*0.25f;
        // Snaps the last hundredth so the value settles on exactly 0 or 1.
        if (Math.abs(statusK-tgtK)<0.01f) statusK = tgtK;
        // The ladder is drawn before the buttons, so buttons stay on top.
        drawLadder(gfx, tick, mx, my);
        drawFlats(gfx, mx, my, tick);

        // === ban reason above the footer ===
        if (banned) {
            class_2561 why = class_2561.method_43471("mirrortrainers.gui.ban_reason").method_27692(class_124.field_1061);
            gfx.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(why.getString(), pw-20)), px+10, py+ph-38, 0xFFFF5555, false);
        }
    }

    /**
     * QMode "doubles" or "casual" map to their labels, and any other value shows Singles.
     */
    private String qLabel() {
        String q = data.method_10558("QMode");
        return q.equals("doubles") ? "Doubles" : q.equals("casual") ? "Casual" : "Singles";
    }

    /** The casual strip: title, team summary, tag chips and how many players are waiting. */
    private void drawCasual(class_332 gfx, int mx, int my, float tick, boolean casBusy) {
        float k = in(4);
        int x=px+10, y=py+156, w=pw-20, h=34;
        boolean ok = data.method_10558("WhyC").isEmpty();
        boolean ready = ok && !casBusy;
        boolean hot = Ui.inside(mx,my,x,y,w,h);
        cardHov[3] += ((hot?1f:0f)-cardHov[3])*0.25f;
        float hm = cardHov[3];
        // teal + warm accents; the outline colour cycles between them
        int teal = 0x4CD9A0, warm = 0xFFD166;
        // The outline colour drifts between teal and warm along a slow sine.
        int cyc = TbScreen.mix(teal, warm, 0.5f+0.5f*(float)Math.sin(tick*0.045f)); // slow color breath
        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(Math.round((1-k)*-22), 0f, 0f);
        float pulse = ready ? 0.5f+0.5f*(float)Math.sin(tick*0.1f) : 0;
        gfx.method_25294(x-1, y-1, x+w+1, y+h+1, Ui.argb(cyc, (int)(0x58+0x50*hm+0x48*pulse)));
        gfx.method_25294(x, y, x+w, y+h, 0xFF111728);
        gfx.method_25296(x, y, x+w, y+h, Ui.argb(teal, 0x28), Ui.argb(warm, 0x0C));
        gfx.method_25294(x, y, x+3, y+h, Ui.argb(cyc,0xFF));
        // the pad icon bobs, and hops once when clicked
        long ago = System.currentTimeMillis()-padAt;
        // Hop: half a sine over 380 ms, peaking at 7 pixels around 190 ms after a click.
        int jump = ago<380 ? Math.round((float)Math.sin(ago/380f*Math.PI)*7) : 0;
        int gy = y+10+Math.round((float)Math.sin(tick*0.12f)*1.5f) - jump;
        int gx = x+9;
        gfx.method_25294(gx, gy, gx+22, gy+12, Ui.argb(cyc,0xFF));      // frame
        gfx.method_25294(gx+1, gy+1, gx+21, gy+11, 0xFF1B2540);
        gfx.method_25294(gx+3, gy+5, gx+8, gy+6, Ui.argb(cyc,0xFF));    // d-pad
        gfx.method_25294(gx+5, gy+3, gx+6, gy+8, Ui.argb(cyc,0xFF));
        gfx.method_25294(gx+14, gy+3, gx+16, gy+5, 0xFFFF6A6A);         // buttons
        gfx.method_25294(gx+17, gy+6, gx+19, gy+8, 0xFF6AB8FF);
        // labels use the width up to the JOIN button
        int limit = casJoin.x - 6;
        gfx.method_51439(field_22793, class_2561.method_43471("mirrortrainers.gui.mode_casual").method_27692(class_124.field_1067), x+36, y+5, Ui.argb(cyc,0xFF)|0xFF000000, true);
        int tx0 = x+36+field_22793.method_27525(class_2561.method_43471("mirrortrainers.gui.mode_casual").method_27692(class_124.field_1067))+8;
        boolean egg = System.currentTimeMillis() < padEggUntil;
        // The egg line wins while it lasts, then the team count when casual is allowed, else the
        // reason.
        String sum = egg ? padEgg
                : ok ? class_2561.method_43469("mirrortrainers.gui.casual_team_n", data.method_10554("TeamC", 10).size()).getString()
                : data.method_10558("WhyC");
        // The summary is skipped when 24 pixels or fewer remain before the join button.
        if (limit - tx0 > 24) {
            gfx.method_51448().method_22903();
            gfx.method_51448().method_46416(tx0, y+6, 0f);
            gfx.method_51448().method_22905(0.75f, 0.75f, 1f);
            gfx.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(sum, (int)((limit-tx0)/0.75f))), 0, 0,
                    egg ? 0xFFFFE08A : ok ? 0xFFDDE3F0 : 0xFFFFB070, false);
            gfx.method_51448().method_22909();
        }
        // tag chips, left to right; stop at the first one that won't fit
        int cx = x+36;
        for (int i=1;i<=4;i++) {
            String chip = class_2561.method_43471("mirrortrainers.gui.casual_tag"+i).getString();
            // Chip width is the label at 0.6 scale plus 8 pixels of padding.
            int cw = Math.round(field_22793.method_1727(chip)*0.6f)+8;
            if (cx+cw > limit) break;
            gfx.method_25294(cx, y+20, cx+cw, y+29, Ui.argb(teal, 0x34));
            gfx.method_25294(cx, y+20, cx+1, y+29, Ui.argb(i%2==0?warm:teal,0xFF));
            gfx.method_51448().method_22903();
            gfx.method_51448().method_46416(cx+4, y+22, 0f);
            gfx.method_51448().method_22905(0.6f, 0.6f, 1f);
            gfx.method_51439(field_22793, class_2561.method_43470(chip), 0, 0, 0xFFE6EEF8, false);
            gfx.method_51448().method_22909();
            cx += cw+3;
        }
        int waiting = data.method_10550("QueueC");
        // The waiting count shows only when players are waiting and more than 40 pixels remain
        // after the chips.
        if (waiting>0 && limit-cx > 40) {
            String ws = class_2561.method_43469("mirrortrainers.gui.casual_wait", waiting).getString();
            gfx.method_51448().method_22903();
            gfx.method_51448().method_46416(cx+4, y+22, 0f);
            gfx.method_51448().method_22905(0.6f, 0.6f, 1f);
            gfx.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(ws, (int)((limit-cx-6)/0.6f))), 0, 0, 0xFF7FD8B4, false);
            gfx.method_51448().method_22909();
        }
        if (hm>0.05f) {
            int bx = x+(int)((tick*2.6f)%(w+24))-12;
            int a1=Math.max(x,bx), a2=Math.min(x+w,bx+10);
            if (a2>a1) gfx.method_25294(a1, y, a2, y+h, Ui.argb(0xFFFFFF, (int)(20*hm)));
        }
        gfx.method_51448().method_22909();
    }

    // === ladder state ===
    private int ladN, ladSeg, ladBy, ladX;
    /**
     * dragX is the last cursor x while the marker is held.
     */
    private boolean dragging; private float dragX;
    /**
     * actualX is the marker's real x from geom; shownX is where it is drawn.
     */
    private float actualX, shownX;
    private float statusK = -1f; // eases between status pill and ladder; -1 = not yet initialised
    private float velX; // marker velocity — springs past the rung and settles
    /**
     * Rung the marker was over last frame, used to detect crossings; -1 before the first frame.
     */
    private int lastIdx = -1;
    /**
     * Nanosecond time of the previous ladder frame; 0 means none yet.
     */
    private long lastNs = 0;
    /**
     * A short-lived particle with position, velocity per second, remaining life from 1 down to 0,
     * and colour.
     */
    private static final class Spark { float x,y,vx,vy,life; int col; }
    private final List<Spark> sparks = new ArrayList<>();
    private boolean ladInit;

    /**
     * Lays the rungs evenly across the panel and finds the marker's real x. Example with pw=474
     * and 6 rungs: 454/6 gives 75-pixel rungs using 450 pixels, centred 2 pixels in, so
     * ladX=px+12. With no rungs it returns early and keeps the old values.
     */
    private void geom() {
        class_2499 lad = data.method_10554("Ladder", 10);
        ladN = lad.size();
        if (ladN==0) return;
        int lw = pw-20;
        ladSeg = lw/ladN;
        int usedW = ladSeg*ladN;
        ladX = px+10 + (lw-usedW)/2;
        ladBy = py+234+22;
        int elo = data.method_10550("Elo");
        boolean champ = data.method_10577("Champion");
        // Starts at the left end; later matching rungs overwrite mk, so the last rung in list
        // order whose Min the Elo reaches decides the spot.
        float mk = ladX;
        for (int i=0;i<ladN;i++) {
            class_2487 rung = lad.method_10602(i);
            int min = rung.method_10550("Min");
            boolean isChamp = rung.method_10577("Champ");
            int x0 = ladX+i*ladSeg, x1 = x0+ladSeg-2;
            if (isChamp) {
                // A champion player sits at the middle of the champion rung.
                if (champ) mk = (x0+x1)/2f;
            } else {
                // next is the following rung's Min, or -1 if this is the last rung or the next one
                // is the champion rung.
                int next = (i+1<ladN && !lad.method_10602(i+1).method_10577("Champ")) ? lad.method_10602(i+1).method_10550("Min") : -1;
                if (!champ && elo>=min) {
                    // Position inside the rung. Example: Min 1000, next 1200, Elo 1150 gives 0.75,
                    // so on a 73-pixel rung the marker sits about 55 pixels in. With no next rung
                    // it sits in the middle.
                    float f = next<0 ? 0.5f : (float)(elo-min)/Math.max(1,next-min);
                    if (next>=0 && elo>=next) f = 1f; // past the next rung's minimum — sit at the end of this one
                    mk = x0 + (x1-x0)*Math.max(0,Math.min(1,f));
                }
            }
        }
        // The spring in drawLadder pulls shownX toward this value.
        actualX = mk;
    }

    /**
     * Draws str centred on cx and scales it down when it is wider than maxW; the +4 and -4 keep
     * the scaled text centred vertically on the same line.
     */
    private void fitText(class_332 gfx, String str, int cx, int y, int maxW, int color) {
        int w = field_22793.method_1727(str);
        if (w<=maxW) { gfx.method_51439(field_22793, class_2561.method_43470(str), cx-w/2, y, color, false); return; }
        float k = maxW/(float)w;
        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(cx, y+4, 0f);
        gfx.method_51448().method_22905(k, k, 1f);
        gfx.method_51439(field_22793, class_2561.method_43470(str), -w/2, -4, color, false);
        gfx.method_51448().method_22909();
    }

    private void drawLadder(class_332 gfx, float tick, int mx, int my) {
        // statusK runs from 0 to 1, so the header moves down by up to 22 pixels.
        int y0 = py+198 + Math.round(22*Math.max(0,statusK)); // moves down by 22 while the status pill shows
        gfx.method_51439(field_22793, class_2561.method_43471("mirrortrainers.gui.ladder").method_27692(class_124.field_1067), px+10, y0, 0xFFC8D0E8, true);
        int tw = field_22793.method_27525(class_2561.method_43471("mirrortrainers.gui.ladder").method_27692(class_124.field_1067));
        // while dragging, show the rung under the marker; otherwise the hint
        if (dragging) {
            // The rung under the shown marker, clamped to a valid index.
            int ii = Math.max(0, Math.min(ladN-1, (int)((shownX-ladX)/ladSeg)));
            class_2487 cc = data.method_10554("Ladder", 10).method_10602(ii);
            String ro = cc.method_10577("Champ") ? cc.method_10558("Name") + "  ★"
                    : cc.method_10558("Name") + "  ·  " + cc.method_10550("Min") + "+";
            gfx.method_51439(field_22793, class_2561.method_43470(ro), px+10+tw+8, y0, Ui.argb(Ui.hex(cc.method_10558("Color")),0xFF)|0xFF000000, true);
        } else {
            String hint = class_2561.method_43471("mirrortrainers.gui.ladder_hint").getString();
            int ha = 0x60 + (int)(Math.sin(tick*0.1f)*32);
            gfx.method_51439(field_22793, class_2561.method_43470(hint), px+10+tw+8, y0, Ui.argb(0x8890A8, ha), false);
        }
        // === recent form: last five results, newest first (green W / red L) ===
        int[] form = data.method_10561("Form");
        // Chips are 13 pixels wide at a 15-pixel pitch: 4*15+13 = 73.
        int chipsW = 73; // five 13px chips at a 15px pitch, flush right
        int chipsX = px+pw-10-chipsW;
        if (form.length==0) {
            String none = class_2561.method_43471("mirrortrainers.gui.form_none").getString();
            gfx.method_51439(field_22793, class_2561.method_43470(none), px+pw-10-field_22793.method_1727(none), y0, 0xFF6A7288, false);
        } else {
            String lbl = class_2561.method_43471("mirrortrainers.gui.form").getString();
            gfx.method_51439(field_22793, class_2561.method_43470(lbl), chipsX-6-field_22793.method_1727(lbl), y0, 0xFF8890A8, false);
            for (int i=0;i<5;i++) { // always five slots — unfilled ones stay dark
                int x = chipsX+i*15;
                if (i<form.length) {
                    // The newest result is the last array entry and fills the first chip; a value
                    // of 1 is a win and anything else a loss.
                    boolean won = form[form.length-1-i]==1;
                    int c = won ? 0x2EAD4B : 0xC0392B;
                    gfx.method_25294(x, y0-2, x+13, y0+10, Ui.argb(c,0xFF));
                    gfx.method_25294(x, y0-2, x+13, y0+1, 0x30FFFFFF);    // top highlight
                    String letter = won ? "W" : "L";
                    gfx.method_51439(field_22793, class_2561.method_43470(letter), x+7-field_22793.method_1727(letter)/2, y0, 0xFFFFFFFF, true);
                } else {
                    gfx.method_25294(x, y0-2, x+13, y0+10, 0xFF1C2338);  // empty slot
                }
            }
        }
        class_2499 lad = data.method_10554("Ladder", 10);
        // With no rungs, only the header and form row are drawn.
        if (ladN==0) return;
        int by=ladBy, bh=10;
        // real frame time, for a frame-rate independent spring
        long now = System.nanoTime();
        // The first frame assumes 16 ms, and longer gaps are capped at 50 ms so a stall cannot
        // throw the spring out.
        float dt = lastNs==0 ? 0.016f : Math.min(0.05f, (now-lastNs)/1e9f);
        lastNs = now;
        float minX = ladX, maxX = ladX+ladSeg*ladN-2;
        if (dragging) {
            float tgt = Math.max(minX, Math.min(maxX, dragX));
            // Exponential follow; at 16 ms the marker closes about 34% of the gap each frame, and
            // the velocity is cleared so letting go starts the spring from rest.
            shownX += (tgt-shownX) * (1 - (float)Math.exp(-dt*26)); // follow the cursor closely
            velX = 0;
        } else {
            // damped spring back toward the real position
            velX += (actualX-shownX) * 190 * dt;
            velX *= (float)Math.exp(-dt*11);
            shownX += velX*dt;
            if (Math.abs(actualX-shownX)<0.2f && Math.abs(velX)<1) { shownX=actualX; velX=0; }
        }
        // The spring may overshoot the track ends by up to 4 pixels before clamping.
        shownX = Math.max(minX-4, Math.min(maxX+4, shownX));
        int idx = Math.max(0, Math.min(ladN-1, (int)((shownX-ladX)/ladSeg)));
        class_2487 cur = lad.method_10602(idx);
        int curCol = Ui.hex(cur.method_10558("Color"));
        // A rung change plays a sound and a burst only while dragging; ticks rise in pitch by 0.09
        // per rung, and the champion rung gets its own sound with 26 gold sparks.
        if (idx!=lastIdx) {
            if (lastIdx>=0 && dragging) {
                boolean champ = cur.method_10577("Champ");
                snd(champ ? MirrorTrainers.R_RANKUP : MirrorTrainers.R_TICK, champ?1f:0.8f+idx*0.09f, champ?0.6f:0.5f);
                burst(shownX, by+bh/2f, champ ? 0xFFD700 : curCol, champ ? 26 : 10);
            }
            lastIdx = idx;
        }
        // Clamped to the track so overshoot does not light past the ends.
        float tx = Math.max(minX, Math.min(maxX, shownX));
        // === rank emblems above the track, smaller while the status pill shows ===
        float k = Math.max(0, Math.min(1, statusK)); // 0 = no pill, 1 = pill shown
        // Example: at statusK 0.5 esz is 23, below 24, so the 48-pixel texture is used.
        int esz = Math.round(30 - 14*k); // 30px without the pill, 16px with it
        int ebot = by-12;              // emblems stand just above the band
        boolean big = esz >= 24;       // large emblems use the 128px texture
        for (int i=0;i<ladN;i++) {
            class_2487 rung = lad.method_10602(i);
            int x0 = ladX+i*ladSeg, cxE = x0+(ladSeg-2)/2;
            boolean lit = tx>=x0, isCur = i==idx;
            boolean hov = !dragging && Ui.inside(mx, my, x0, ebot-esz-2, ladSeg-2, esz+4);
            float sc = (isCur ? 1.16f+(dragging?0.12f:0f) : 1f) + (hov ? 0.1f : 0f);
            float bobE = isCur ? (float)Math.sin(tick*0.16f)*1.2f : 0;
            int cyE = Math.round(ebot - esz/2f + bobE);
            int col = Ui.hex(rung.method_10558("Color"));
            // rung position spread over the eight tier textures; the champion rung is always the top one
            int tierIdx = rung.method_10577("Champ") ? 7 : ladN<=1 ? 0 : Math.max(0, Math.min(7, Math.round(i*7f/(ladN-1))));
            if (lit) {
                int ga = isCur ? 0x38+(int)(Math.sin(tick*0.12f)*16) : 0x16; // soft glow pool behind lit emblems
                if (rung.method_10577("Champ")) ga += 20;
                int gr = esz/2+4;
                // The glow disc is built from 2-pixel rows whose half-width follows the circle
                // equation; alpha fades with distance from the centre but never drops below 4.
                for (int dy=-gr; dy<gr; dy+=2) {
                    int half = (int)Math.sqrt(Math.max(0, gr*gr-(dy+1)*(dy+1)));
                    gfx.method_25294(cxE-half, cyE+dy, cxE+half, cyE+dy+2, Ui.argb(col, Math.max(4, ga-Math.abs(dy)*ga/(gr+2)/2)));
                }
            }
            RenderSystem.enableBlend();
            float c = lit ? 1f : 0.34f; // unlit emblems are dimmed and tinted blue
            // The shader colour is reset right after the emblem so later draws are not tinted.
            RenderSystem.setShaderColor(c, c, lit ? 1f : 0.42f, 1f);
            class_2960 tid = Ui.rankTex(tierIdx, big);
            int tex = big ? 128 : 48;
            gfx.method_51448().method_22903();
            gfx.method_51448().method_46416(cxE, cyE, 0f);
            gfx.method_51448().method_22905(sc, sc, 1f);
            gfx.method_25293(tid, -esz/2, -esz/2, esz, esz, 0f, 0f, tex, tex, tex, tex);
            gfx.method_51448().method_22909();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
        // === track: segments light up to the marker ===
        for (int i=0;i<ladN;i++) {
            class_2487 rung = lad.method_10602(i);
            int col = Ui.hex(rung.method_10558("Color"));
            int x0 = ladX+i*ladSeg, x1 = x0+ladSeg-2;
            gfx.method_25294(x0, by, x1, by+bh, Ui.argb(col, 0x40)); // unlit segment
            // Lit width within this rung: 0 before the marker reaches it, the full rung once
            // passed.
            int litEnd = Math.round(Math.max(x0, Math.min(x1, tx)));
            if (litEnd>x0) {
                gfx.method_25294(x0, by, litEnd, by+bh, Ui.argb(col, 0xFF)); // lit part
                gfx.method_25294(x0, by, litEnd, by+2, 0x35FFFFFF); // top shine
                int sx = x0+(int)((tick*1.6f+i*17)%(ladSeg+20))-10;
                int a1=Math.max(x0,sx), a2=Math.min(litEnd,sx+8);
                if (a2>a1) gfx.method_25294(a1, by, a2, by+bh, 0x30FFFFFF); // gliding spark per rung
            }
            boolean lit = tx>=x0, isCur = i==idx;
            String nm = rung.method_10558("Name");
            int nc = lit ? Ui.argb(col,0xFF)|0xFF000000 : 0xFF5C6379;
            if (isCur && dragging) nc = 0xFFFFFFFF;
            fitText(gfx, nm, (x0+x1)/2, by+bh+3, ladSeg-4, nc);
            String mn = rung.method_10577("Champ") ? "★" : String.valueOf(rung.method_10550("Min"));
            gfx.method_51439(field_22793, class_2561.method_43470(mn), x0, by-10, isCur && dragging ? 0xFFFFFFFF : 0xFF6F7790, false);
        }
        // real position while the marker is away from it
        int ax = Math.round(actualX);
        // A faint tick shows the real position while the marker is more than 3 pixels away from
        // it.
        boolean away = Math.abs(shownX-actualX)>3f;
        if (away) {
            gfx.method_25294(ax, by-3, ax+1, by+bh+3, 0x70FFFFFF);
            gfx.method_25294(ax-2, by+bh+3, ax+3, by+bh+4, 0x70FFFFFF);
        }
        // the marker: sub-pixel offset, glow, needle and a bobbing head
        int m0 = (int)Math.floor(tx);
        // The fraction of a pixel is applied as a translation so the marker moves smoothly.
        float subX = tx-m0;
        float bob = (float)(Math.sin(tick*0.15f)*1.5f);
        {
            int glow = dragging ? 7 : 4;
            gfx.method_51448().method_22903();
            gfx.method_51448().method_46416(subX, 0f, 0f);
            gfx.method_25294(m0-glow, by-2, m0+glow+1, by+bh+2, Ui.argb(curCol, dragging ? 0x38 : 0x20));
            gfx.method_25294(m0-1, by-4, m0+1, by+bh+4, 0xFFFFFFFF);
            gfx.method_51448().method_46416(0f, bob, 0f);
            gfx.method_25294(m0-3, by-7, m0+3, by-4, 0xFFFFFFFF);    // head
            gfx.method_25294(m0-2, by-6, m0+2, by-5, Ui.argb(curCol,0xFF));
            gfx.method_51448().method_22909();
        }
        // While dragging, about 55% of frames add one trail spark at the marker.
        if (dragging && Math.random()<0.55) burst(m0, by+bh/2f, cur.method_10577("Champ") ? 0xFFD700 : curCol, 1);

        if (!sparks.isEmpty()) {
            // Walks backward so removing an expired spark does not skip the next one.
            for (int i=sparks.size()-1;i>=0;i--) {
                Spark s = sparks.get(i);
                // Life starts between 0.7 and 1 and drains at 1.6 per second, so sparks last about
                // 0.44 to 0.63 seconds; gravity adds 40 pixels per second each second.
                s.life -= dt*1.6f;
                if (s.life<=0) { sparks.remove(i); continue; }
                s.vy += 40*dt;
                s.x += s.vx*dt; s.y += s.vy*dt;
                int a = Math.max(0, Math.min(255, (int)(s.life*255)));
                int sx = Math.round(s.x), sy = Math.round(s.y);
                gfx.method_25294(sx, sy, sx+2, sy+2, Ui.argb(s.col, a));
            }
        }
    }

    /**
     * Adds up to n sparks, stopping at 48 in total. Bursts of more than 3 fly at 14 to 60 pixels
     * per second, smaller ones at 14 to 36, all pushed 22 upward.
     */
    private void burst(float x, float y, int col, int n) {
        for (int i=0;i<n && sparks.size()<48;i++) {
            Spark s = new Spark();
            s.x = x; s.y = y;
            double ang = Math.random()*Math.PI*2;
            float sp = 14 + (float)Math.random()*(n>3?46:22);
            s.vx = (float)Math.cos(ang)*sp;
            s.vy = (float)Math.sin(ang)*sp - 22;
            s.life = 0.7f + (float)Math.random()*0.3f;
            s.col = col;
            sparks.add(s);
        }
    }

    /**
     * Draws text trimmed to maxW with a shadow.
     */
    private void statLine(class_332 gfx, class_2561 text, int x, int y, int maxW, int color) {
        gfx.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(text.getString(), maxW)), x, y, color, true);
    }
}
