package de.brirozo.mirrortrainers.client;

import java.util.List;
import java.util.Random;
import net.minecraft.class_2487;

final class MiniBattle {

    // ---------- 事件 ----------
    static final class Ev {
        /** 3=扣血 9=异常 10=异常消失 11=天气 14=场地/墙 15=其他 */
        int type;
        Mon mon;               // 主体（攻击者/被动方）
        Mon target;            // 攻击类事件的目标方
        String text = "";      // 消息key / 技能
        String moveType = "normal";
        int cat;
        int a, b;
        float eff = 1;
        boolean crit;
        Calc calc;
        int c;
        class_2487 view;
        String text2 = "";
        String who = "";
        String what = "";
        String from = "";
        String to = "";
        String note = "";
        int[] st;
        String[] types;
        Ev(int t) { this.type = t; }
    }

    // ---------- 场地/持久壁 ----------
    int weather = 0, weatherTurns = 0;       // 0无 1晴 2雨 3沙 4雪
    final boolean[] rocks = new boolean[2];
    final int[] spikes = new int[2], tspikes = new int[2];
    final boolean[] hwish = new boolean[2];  // 援助许愿
    boolean sawFail = false;                 // exec1 失败标记
    final boolean[] web = new boolean[2];    // 黏黏网
    private final Random rnd = new Random();

    private void enter(Mon m, List<Ev> out) {
        m.turnsOut = 0;
        m.lastKey = "";
        m.firstTurn = true;
        m.confused = 0;
        m.flinch = false;
        m.lock = -1;
        m.seeded = false;
        m.protect = false;
        m.resetTurns();
        int s = m.side();
        boolean boots = "heavydutyboots".equals(m.item);
        boolean grounded = !m.isType("flying") && !"levitate".equals(m.ability) && !"airballoon".equals(m.item);
        // 入场陷阱
        if (!boots && rocks[s]) {
            // Scaled by rock effectiveness. With maxHp 200 and a 2x weakness this is 50. It hits
            // ungrounded Mons too.
            int d = Math.max(1, (int) (m.maxHp * TbData.mult("rock", m.types) / 8f));
            indirect(m, d, "rocks", "bt_rocks_hurt", out, null);
        }
        if (!boots && grounded && spikes[s] > 0 && m.alive()) {
            // Layers map to 1 → 1/8, 2 → 1/6, 3 or more → 1/4 of max hp. With maxHp 160 that is
            // 20, 26 or 40.
            int d = Math.max(1, m.maxHp / (spikes[s] == 1 ? 8 : spikes[s] == 2 ? 6 : 4));
            indirect(m, d, "spikes", "bt_spikes_hurt", out, null);
        }
        if (!boots && grounded && m.alive()) {
            if (tspikes[s] > 0) {
                if (m.isType("poison")) {
                    // Only a grounded poison type without boots clears toxic spikes, and it takes
                    // no status from them.
                    tspikes[s] = 0;
                    Ev h = new Ev(14); h.a = s; h.b = 0; out.add(h);              // 毒系上场吸收毒菱
                    msg(out, TbScreen.tr("bt_hz_clear"));
                }
                else if (!m.isType("steel")) inflict(null, m, tspikes[s] >= 2 ? 4 : 3, true, out);
            }
            if (web[s]) {
                msg(out, TbScreen.tr("bt_web_hit", m.label()));
                stage(m, 5, -1, out, true);
            }
        }
        // A fainted entrant skips the healing wish and its entry ability. hwish stays set for the
        // next Mon on this side.
        if (!m.alive()) return;
        // 援助许愿：上场时回满并解除异常
        if (hwish[s]) {
            hwish[s] = false; m.status = 0;
            msg(out, TbScreen.tr("bt_hwish", m.label()));
            healQuiet(m, m.maxHp - m.hp, null, out);
        }
        // 特性登场弹
        Mon f = foe(m);
        switch (m.ability) {
            case "intimidate" -> {
                if (f.alive()) {
                    popup(m, out);
                    msg(out, TbScreen.tr("bt_intimidate", m.label(), f.label()));
                    String fa = f.ability;
                    if (fa.equals("innerfocus") || fa.equals("oblivious") || fa.equals("owntempo")
                            || fa.equals("scrappy") || fa.equals("clearbody") || fa.equals("whitesmoke")
                            || fa.equals("fullmetalbody") || fa.equals("hypercutter")) {
                        popup(f, out); msg(out, TbScreen.tr("bt_ab_blocks", f.label()));        // 免疫威吓的特性
                    } else {
                        stage(f, 1, -1, out, true);
                    }
                }
            }
            case "drought" -> setWeather(1, m, out);
            case "drizzle" -> setWeather(2, m, out);
            case "sandstream" -> setWeather(3, m, out);
            case "snowwarning" -> setWeather(4, m, out);
            default -> { }
        }
        formRules(m, out);
    }

    private void leave(Mon m, List<Ev> out) {
        // 离场：清能力阶级与临时标记，触发离场特性
        Mon l = m;
        for (int i = 0; i < 8; i++) l.stage[i] = 0;
        l.confused = 0; l.flinch = false; l.lock = -1; l.seeded = false; l.focus = false;
        l.zArmed = false; l.resetTurns();
        l.resetField();
        if (l.alive() && l.form != null && norm(l.sp).equals("palafin") && !fnorm(l.form).contains("hero")) {
            l.pendingForm = "hero"; }            // 海豚侠离场后切换为英雄形态
        if (l.alive()) {
            if ("regenerator".equals(l.ability)) l.hp = Math.min(l.maxHp, l.hp + l.maxHp / 3);
            if ("naturalcure".equals(l.ability)) l.status = 0;
        }
    }

    private void setWeather(int w, Mon src, List<Ev> out) {
        // Setting the current weather again neither resets weatherTurns nor emits an event.
        if (weather == w) return;
        weather = w; weatherTurns = 5;
        if (src != null) popup(src, out);
        Ev e = new Ev(11); e.a = w; out.add(e);
        msg(out, TbScreen.tr(w == 1 ? "bt_w_sun" : w == 2 ? "bt_w_rain" : w == 3 ? "bt_w_sand" : "bt_w_snow"));
        formAll(out);                                  // 天气变化后重评形态
    }

    // ---------- 单回合执行 ----------
    private boolean canAct(Mon a, List<Ev> out) {
        if (a.flinch) {
            // Flinch is consumed here, before sleep or freeze counters advance.
            a.flinch = false; Ev c = ev(out, 15, a); c.a = 4;
            msg(out, TbScreen.tr("bt_flinched", a.label()));
            return false;
        }
        // While talk is set, the sleep counter is not advanced at all.
        if (a.status == 5 && a.talk) { /* 梦话/打鼾：睡中行动免判 */ }
        else if (a.status == 5) {
            // The counter ticks even when a sleep move lets the Mon act, and it wakes once the
            // counter reaches 0.
            a.slpTurns--;
            boolean talk = a.talk || (a.pend != null && (key(a.pend).equals("sleeptalk") || key(a.pend).equals("snore")));
            if (a.slpTurns > 0 && !"insomnia".equals(a.ability)) {
                if (!talk) {
                    Ev c = ev(out, 15, a); c.a = 2; msg(out, TbScreen.tr("bt_asleep", a.label()));
                    return false;
                }
            } else {
                cure(a, 5, "bt_wokeup", out);
            }
        }
        if (a.status == 6) {
            // Each turn there is a 1-in-5 chance to thaw and act.
            if (rnd.nextInt(5) != 0) {
                Ev c = ev(out, 15, a); c.a = 3; msg(out, TbScreen.tr("bt_frozen", a.label())); return false;
            }
            cure(a, 6, "bt_thawed", out);
        }
        if (a.confused > 0) {
            a.confused--;
            if (a.confused == 0) {
                Ev c = ev(out, 10, a); c.a = 7; msg(out, TbScreen.tr("bt_conf_end", a.label()));
            } else {
                msg(out, TbScreen.tr("bt_is_conf", a.label()));
                if (rnd.nextInt(3) == 0) {
                    // 混乱自伤：威力40、无暴击
                    double A = a.st[1]*stageMult(a.stage[1]), D = Math.max(1, a.st[2]*stageMult(a.stage[2]));
                    // Self-hit uses the Mon's own stats 1 and 2 with their stages, power 40, then
                    // a 0.85–1.0 roll. At level 50 with both at 100: (22*40*100/100/50+2) = 19.6,
                    // so 16 to 19 damage, never below 1.
                    int dmg = Math.max(1, (int)(((2d*a.lv/5+2)*40*A/D/50+2)*(0.85+rnd.nextDouble()*0.15)));
                    Ev c = ev(out, 15, a); c.a = 5; msg(out, TbScreen.tr("bt_hurt_conf", a.label()));
                    { Ev h = ev(out, 3, a); dmg = Math.min(dmg, a.hp); h.a = a.hp; h.b = a.hp-dmg; h.cat = 3; h.text = "conf"; }
                    a.hp -= dmg; a.taken += dmg;
                    if (!a.alive()) faint(a, null, out);
                    return false;
                }
            }
        }
        // Paralysis is only rolled after the confusion check, so a confused self-hit returns
        // first.
        if (a.status == 1 && rnd.nextInt(4) == 0) {
            Ev c = ev(out, 15, a); c.a = 1; msg(out, TbScreen.tr("bt_fullpar", a.label())); return false;
        }
        return true;
    }

    private void exec(Mon atk, Mon def, int slot, List<Ev> out){
        exec0(atk, def, slot, out);
        formAll(out);                  // 招式结算后重评形态
    }
    private void exec0(Mon atk, Mon def, int slot, List<Ev> out) {
        sawFail = false;
        boolean before = atk.movedNow;
        exec1(atk, def, slot, out);
        // sawFail is cleared just before exec1, so a failure flagged on an earlier move cannot
        // carry over into this result.
        atk.failedLast = !atk.movedNow || sawFail;
        if (atk.failedLast)
            atk.chainKey = "";
        if (atk.rampFatigue) {
            atk.rampFatigue = false;
            if (atk.alive() && atk.confused == 0) {
                // Lasts 2 to 5. canAct decrements before checking, so a value of n gives n-1 turns
                // in which a self-hit can happen.
                atk.confused = 2 + rnd.nextInt(4);
                Ev e = ev(out, 9, atk); e.a = 7;
                msg(out, TbScreen.tr("bt_fatigue", atk.label()));
            }
        }
    }
}
