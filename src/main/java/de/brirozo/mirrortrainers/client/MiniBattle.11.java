package de.brirozo.mirrortrainers.client;
import java.util.List;
import java.util.Random;

import net.minecraft.class_2487;

final class MiniBattle {

    // ================================================================ effect events

    /** one visible effect step */
    static final class Ev {
        int type;
        Mon mon, target;      // actor / target
        String text = "";
        String moveType = "normal";
        int cat, a, b, c;     // per-type payload
        float eff = 1f;
        boolean crit;
        Calc calc;
        class_2487 view;
        int[] st;
        String[] types;
        String text2 = "", who = "", what = "", from = "", to = "", note = "";
        Ev(int type) { this.type = type; }
    }

    // ================================================================ state

    int weather = 0, weatherTurns = 0;
    /**
     * Per-side turn counters, index 0 player and 1 enemy; 0 means inactive.
     */
    final int[] reflect = new int[2], lscreen = new int[2],
            tailwind = new int[2];
    int trickRoom = 0;              // turns remaining (0 = inactive)
    final int[] wishT = new int[2], wishHp = new int[2],
            futureT = new int[2], aurora = new int[2], safeguard = new int[2];

    private final Random rnd = new Random();

    // ================================================================ end of turn

    private void endTurn(List<Ev> out) {
        // The player's active mon always resolves before the enemy's, so messages and faints
        // appear in that order.
        for (Mon m : new Mon[] {pa(), ea()}) {
            if (!m.alive()) continue;
            m.turnsOut++; m.flinch = false; m.protect = false; m.endure = false;
            if (m.dynTurns > 0 && --m.dynTurns == 0) dynaEnd(m, out);
            if (weather == 3 && !m.isType("rock") && !m.isType("ground")
                    && !m.isType("steel") && !m.ability.equals("magicguard"))
                indirect(m, Math.max(1, m.maxHp / 16), "sand", "bt_sand_hurt", out, null);
            // Each damaging step can faint the mon, so it is re-checked before later steps; a
            // fainted mon skips the rest of its end-of-turn effects.
            if (!m.alive()) continue;
            if (m.status == 2) indirect(m, Math.max(1, m.maxHp / 16), "brn", "bt_brn_hurt", out, null);
            else if (m.status == 3 || m.status == 4) {
                if (m.ability.equals("poisonheal")) {
                    popup(m, out); healQuiet(m, Math.max(1, m.maxHp / 8), "bt_ab_heal", out);
                } else {
                    // Toxic damage ramps because toxN is bumped before use, capped at 15/16 of max
                    // HP; with maxHp 160 the ticks go 10, 20, 30 … up to 150.
                    int d = m.status == 4 ? Math.max(1, m.maxHp * Math.min(15, ++m.toxN) / 16)
                            : Math.max(1, m.maxHp / 8);
                    indirect(m, d, m.status == 4 ? "tox" : "psn", "bt_psn_hurt", out, null);
                }
            }
            if (!m.alive()) continue;
            if (m.bound > 0) {
                if (--m.bound == 0) msg(out, TbScreen.tr("bt_bound_end", m.label(), m.boundBy));
                else indirect(m, Math.max(1, m.maxHp / 8), "bind", "bt_bound_hurt", out, null);
                // boundBy is cleared only after the end message has used it.
                if (m.bound == 0) m.boundBy = "";
            }
            if (!m.alive()) continue;
            if (m.aquaRing || m.ingrain)
                healQuiet(m, Math.max(1, m.maxHp / 16), "bt_ring_heal", out);
            if (m.cursed) {
                indirect(m, Math.max(1, m.maxHp / 4), "psn", "bt_curse_hurt", out, null);
                if (!m.alive()) continue;
            }
            if (m.seeded) {
                Mon f = foe(m); int d = Math.max(1, m.maxHp / 8);
                indirect(m, d, "seed", "bt_seed_hurt", out, null);
                // The foe heals by d, computed from the seeded mon's max HP, not by the HP
                // actually lost.
                if (f.alive()) healQuiet(f, d, null, out);
            }
            if (!m.alive()) continue;
            // Yawn counts down even if a status was gained meanwhile; sleep is applied only if the
            // mon is still statusless on expiry.
            if (m.yawn > 0 && --m.yawn == 0 && m.status == 0)
                inflict(null, m, 5, true, out);
            if (m.perish > 0) {
                m.perish--;
                msg(out, TbScreen.tr("bt_perish_count", m.label(), m.perish));
                // Dealing the current HP makes the count's last step always a knockout.
                if (m.perish == 0) indirect(m, m.hp, "boom", "", out, null);
            }
            if (!m.alive()) continue;
            if (m.taunt > 0) m.taunt--;
            if (m.encore > 0) m.encore--;
            if (m.disable > 0) m.disable--;
            if (m.item.equals("leftovers")) {
                itemPop(m, out);
                healQuiet(m, Math.max(1, m.maxHp / 16), "bt_leftovers", out);
            } else if (m.item.equals("blacksludge")) {
                itemPop(m, out);
                if (m.isType("poison"))
                    healQuiet(m, Math.max(1, m.maxHp / 16), "bt_leftovers", out);
                else indirect(m, Math.max(1, m.maxHp / 8), "psn", "bt_sludge", out, null);
            }
            if (!m.alive()) continue;
            if (m.item.equals("flameorb") && m.status == 0) {
                itemPop(m, out); inflict(null, m, 2, true, out);
            }
            if (m.item.equals("toxicorb") && m.status == 0) {
                itemPop(m, out); inflict(null, m, 4, true, out);
            }
            if (m.ability.equals("speedboost") && m.turnsOut > 0) {
                popup(m, out); stage(m, 5, 1, out);
            }
            if (m.ability.equals("shedskin") && m.status != 0 && rnd.nextInt(3) == 0) {
                popup(m, out); cure(m, m.status, "bt_cured", out);
            }
            if (m.ability.equals("hungerswitch") && m.form != null)
                toggleForm(m, "hangry", !fnorm(m.form).contains("hangry"), true, false, out);
        }
        for (int s = 0; s < 2; s++) {
            Mon t = s == 0 ? pa() : ea();
            // Index 0 is the player side, 1 the enemy, as in the screen and field arrays; the wish
            // timer expires even if that side's mon has fainted, and then nothing heals.
            if (wishT[s] > 0 && --wishT[s] == 0 && t.alive()) {
                msg(out, TbScreen.tr("bt_wish_true", t.label()));
                healQuiet(t, wishHp[s], null, out);
            }
            if (futureT[s] > 0 && --futureT[s] == 0) futureHit(s, out);
        }
        formAll(out);
        // Weather with weatherTurns at 0 never expires here; forms are recomputed after it clears.
        if (weatherTurns > 0 && weather != 0 && --weatherTurns == 0) {
            weather = 0;
            Ev e = new Ev(11); e.a = 0; out.add(e);
            msg(out, TbScreen.tr("bt_w_end"));
            formAll(out);
        }
        if (trickRoom > 0 && --trickRoom == 0)
            msg(out, TbScreen.tr("bt_trickroom_end"));
        for (int s = 0; s < 2; s++) {
            if (tailwind[s] > 0 && --tailwind[s] == 0)
                msg(out, TbScreen.tr("bt_tailwind_end"));
            if (aurora[s] > 0 && --aurora[s] == 0)
                msg(out, TbScreen.tr("bt_aurora_end"));
            if (safeguard[s] > 0 && --safeguard[s] == 0)
                msg(out, TbScreen.tr("bt_safeguard_end"));
            if (reflect[s] > 0 && --reflect[s] == 0) {
                Ev e = new Ev(16); e.a = s; e.b = 3; out.add(e);
                msg(out, TbScreen.tr("bt_screen_end"));
            }
            if (lscreen[s] > 0 && --lscreen[s] == 0) {
                Ev e = new Ev(16); e.a = s; e.b = 4; out.add(e);
                msg(out, TbScreen.tr("bt_screen_end"));
            }
        }
    }

}
