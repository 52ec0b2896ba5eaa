package de.brirozo.mirrortrainers.ranked;

import de.brirozo.mirrortrainers.MirrorTrainers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_124;
import net.minecraft.class_1657;
import net.minecraft.class_2165;
import net.minecraft.class_2168;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * In-battle betting for ranked battles. Two non-fighting players each stake a
 * preset tier on one side of a battle; the second bettor matches the first
 * one's stake. Money moves through configurable console commands
 * ({@code betTakeCommand} to charge, {@code betPayCommand} to pay), and every
 * charge is verified by the balance delta. A winner is paid out of the pot
 * (minus the configured fee), not on top of it.
 *
 * <p>Bets can only be opened while fewer than the configured number of
 * Pokémon have fainted and within the configured bet window. Unmatched bets
 * can be cancelled and are refunded once betting closes. Matched bettors may
 * propose raising the stake to a higher tier; on acceptance both sides pay the
 * difference. A bettor who leaves forfeits their stake. Escrow and pending
 * payouts are kept in the saved player data, and an offline player is
 * credited on their next join.
 */
public final class BetManager {
    private BetManager() {}

    /** Preset stake tiers; a side carries exactly one tier per battle. */
    public static final long[] TIERS = {10_000L, 100_000L, 500_000L};

    private static final class Duel {
        final UUID[] who = new UUID[2];     // null until that side has any bet
        final String[] name = new String[2];
        final long[] paid = new long[2];    // escrowed per side (for refunds)
        long stake;                         // the agreed per-side stake
        boolean live;                       // both sides matched
        /**
         * -1 means nobody left, 0 or 1 means that side left, and 2 means both left.
         */
        int forfeit = -1;                   // side that left mid-battle, 2 when both did
        int propBy = -1;                    // side with an open raise proposal
        long propStake;
        long propUntil;

        int sideOf(UUID id) {
            return id.equals(who[0]) ? 0 : id.equals(who[1]) ? 1 : -1;
        }

        boolean empty() {
            return who[0] == null && who[1] == null;
        }
    }

    private static final Map<UUID, Duel> DUELS = new HashMap<>(); // battle -> bet
    private static int ctr = 0;

    public static void init() {
        ServerPlayConnectionEvents.JOIN.register((h, sender, server) -> {
            RankedData.PlayerData pd = RankedData.player(h.field_14140.method_5667(),
                    h.field_14140.method_5477().getString());
            if (pd.betPending > 0) {
                long amt = pd.betPending;
                // Pending is cleared and saved before paying, so a repeated join cannot pay it
                // twice. The payment itself is scheduled on the server thread.
                pd.betPending = 0;
                RankedData.save();
                server.execute(() -> {
                    pay(server, h.field_14140, amt);
                    h.field_14140.method_7353(class_2561.method_43469(
                            "mirrortrainers.msg.bet_pending_paid", fmt(amt)).method_27692(class_124.field_1065), false);
                });
            }
        });
    }

    private static boolean inWindow(UUID bid, RankedConfig cfg) {
        // A window of zero or less disables the time limit. Seconds are widened to long before
        // converting to ms.
        return cfg.betWindowSeconds <= 0
                || RankedManager.sinceStart(bid) < cfg.betWindowSeconds * 1000L;
    }

    /** Whether betting is enabled in the config. */
    public static boolean enabled() {
        return RankedConfig.get().betEnabled;
    }

    /** Bets can be opened while under the configured faint gate and within the bet window. */
    private static boolean isOpen(UUID bid, RankedConfig cfg) {
        if (!cfg.betEnabled || RankedManager.isCasualBattle(bid)) return false;
        int faints = RankedManager.faintedTotal(bid);
        // A negative faint count keeps betting closed.
        return faints >= 0 && faints < cfg.betMaxFaints && inWindow(bid, cfg);
    }

    /** Read snapshot for the battle-panel betting tab. */
    public static class_2487 state(UUID bid) {
        class_2487 c = new class_2487();
        RankedConfig cfg = RankedConfig.get();
        boolean casual = RankedManager.isCasualBattle(bid);
        c.method_10556("On", cfg.betEnabled && !casual);
        c.method_10556("Open", isOpen(bid, cfg));
        Duel d = DUELS.get(bid);
        // Both A and B carry the single shared stake, and 0 for a side nobody has taken.
        c.method_10544("A", d == null || d.who[0] == null ? 0L : d.stake);
        c.method_10544("B", d == null || d.who[1] == null ? 0L : d.stake);
        c.method_10569("NA", d == null || d.who[0] == null ? 0 : 1);
        c.method_10569("NB", d == null || d.who[1] == null ? 0 : 1);
        c.method_10556("Live", d != null && d.live);
        c.method_10569("Fee", cfg.betFeePercent);
        c.method_10564("Tiers", TIERS);
        if (d != null) {
            c.method_10582("NameA", d.name[0] == null ? "" : d.name[0]);
            c.method_10582("NameB", d.name[1] == null ? "" : d.name[1]);
            c.method_10569("Forf", d.forfeit);
        }
        return c;
    }

    /**
     * Personal bet state for the requesting player:
     * [side, paid, live, out, proposalSide, proposalStake,
     * proposalRemainingMs, stake], or null.
     * {@code proposalSide}: 0 none, 1 I proposed (waiting), 2 awaiting my
     * accept.
     */
    public static long[] mine(UUID bid, UUID player) {
        Duel d = DUELS.get(bid);
        if (d == null) return null;
        int s = d.sideOf(player);
        if (s < 0) return null;
        int prop = d.propBy < 0 ? 0 : (d.propBy == s ? 1 : 2);
        boolean forf = d.forfeit == s || d.forfeit == 2;
        return new long[]{s, d.paid[s], d.live ? 1 : 0, forf ? 1 : 0, prop,
                prop == 0 ? 0L : d.propStake,
                prop == 0 ? 0L : Math.max(0L, d.propUntil - System.currentTimeMillis()),
                d.stake};
    }

    /** The bettor has left the battle and forfeited their stake. */
    public static boolean isOut(UUID bid, UUID player) {
        Duel d = DUELS.get(bid);
        if (d == null) return false;
        int s = d.sideOf(player);
        return s >= 0 && (d.forfeit == s || d.forfeit == 2);
    }

    /** Whether a personal bet is still committed to the match and not out of play. */
    public static boolean inLiveBet(UUID bid, UUID player) {
        Duel d = DUELS.get(bid);
        return d != null && d.live && d.sideOf(player) >= 0 && !isOut(bid, player);
    }

    /** Charges the player through the take command and verifies by balance delta. */
    private static String charge(MinecraftServer srv, class_3222 p, long amount) {
        RankedConfig cfg = RankedConfig.get();
        long before = balance(srv, p);
        if (before < 0) return "mirrortrainers.msg.bet_no_balance_read";
        if (before < amount) return "mirrortrainers.msg.bet_poor";
        run(srv, cfg.betTakeCommand.replace("{player}", p.method_5477().getString())
                .replace("{amount}", String.valueOf(amount)));
        long after = balance(srv, p);
        // The charge counts only what the balance actually lost. An unreadable balance afterwards
        // counts as nothing taken, so nothing is escrowed. Example: before 100,000, charge 10,000,
        // after 95,000 gives taken 5,000, which is below the amount, so 5,000 is paid back and the
        // bet fails.
        long taken = after < 0 ? 0 : before - after; // unreadable after -> no escrow
        if (taken < amount) {
            // Only the measured partial amount is returned. A take that removed nothing is not
            // answered with a payment.
            if (taken > 0) pay(srv, p, taken);
            return "mirrortrainers.msg.bet_take_failed";
        }
        // Escrow grows only after the full amount has been confirmed gone from the balance.
        RankedData.player(p.method_5667(), p.method_5477().getString()).betEscrow += amount;
        return null;
    }

    private static void giveBack(MinecraftServer srv, UUID id, long amount) {
        if (amount <= 0) return;
        RankedData.PlayerData pd = RankedData.player(id, null);
        // Escrow is clamped at zero. An offline player's refund is queued in betPending and paid
        // on their next join.
        pd.betEscrow = Math.max(0L, pd.betEscrow - amount);
        class_3222 sp = srv.method_3760().method_14602(id);
        if (sp != null) pay(srv, sp, amount);
        else pd.betPending += amount;
    }

    private static String tierText(long v) {
        // Values are truncated, for example 1,500,000 gives "1M" and 2,500 gives "2K".
        return v >= 1_000_000 ? (v / 1_000_000) + "M" : v >= 1_000 ? (v / 1_000) + "K" : String.valueOf(v);
    }

    // --- Actions (all server-validated) ---

    public static String place(class_3222 p, UUID bid, int side, int tier) {
        RankedConfig cfg = RankedConfig.get();
        if (!cfg.betEnabled) return "mirrortrainers.msg.bet_off";
        if (RankedManager.isCasualBattle(bid) || !RankedManager.isLive(bid)) {
            return "mirrortrainers.msg.bet_closed";
        }
        UUID[] f = RankedManager.fighters(bid);
        if (f == null) return "mirrortrainers.msg.bet_closed";
        UUID me = p.method_5667();
        if (me.equals(f[0]) || me.equals(f[1])) return "mirrortrainers.msg.bet_fighter";
        if (!isOpen(bid, cfg)) return "mirrortrainers.msg.bet_late";
        Duel d = DUELS.get(bid);
        if (d != null && d.sideOf(me) >= 0) {
            return isOut(bid, me) ? "mirrortrainers.msg.bet_out" : "mirrortrainers.msg.bet_already";
        }
        MinecraftServer srv = p.method_5682();
        // An absent or empty entry starts a new duel that replaces it.
        if (d == null || d.empty()) {
            // Opening bet: any preset tier on either side is allowed.
            if (side < 0 || side > 1 || tier < 0 || tier >= TIERS.length) {
                return "mirrortrainers.msg.bet_closed";
            }
            String err = charge(srv, p, TIERS[tier]);
            if (err != null) return err;
            Duel nd = new Duel();
            nd.who[side] = me;
            nd.name[side] = p.method_5477().getString();
            nd.paid[side] = TIERS[tier];
            nd.stake = TIERS[tier];
            DUELS.put(bid, nd);
            RankedData.save();
            return null;
        }
        if (d.live || (d.who[0] != null && d.who[1] != null)) {
            return "mirrortrainers.msg.bet_taken";
        }
        // Matching bet: mirror the first bettor's tier to keep the pot symmetric.
        int free = d.who[0] == null ? 0 : 1;
        String err = charge(srv, p, d.stake);
        if (err != null) return err;
        d.who[free] = me;
        d.name[free] = p.method_5477().getString();
        d.paid[free] = d.stake;
        d.live = true;
        RankedData.save();
        UUID first = d.who[1 - free];
        class_3222 fp = first == null ? null : srv.method_3760().method_14602(first);
        if (fp != null) {
            fp.method_7353(class_2561.method_43469("mirrortrainers.msg.bet_matched",
                    p.method_5477().getString(), fmt(d.stake)).method_27692(class_124.field_1060), true);
            SpectateNet.sendMineTo(srv, bid, first); // so the opener's panel shows the bet as live
        }
        return null;
    }

    public static String cancel(class_3222 p, UUID bid) {
        Duel d = DUELS.get(bid);
        // Only unmatched bets can be cancelled.
        if (d == null || d.live || d.sideOf(p.method_5667()) < 0) {
            return "mirrortrainers.msg.bet_nothing";
        }
        refundDuel(p.method_5682(), d);
        DUELS.remove(bid);
        return null;
    }

    /**
     * A matched bettor proposes raising the stake to a higher tier. Only one
     * proposal may be open at a time, none after a forfeit, and it expires
     * after the configured call window.
     */
    public static String propose(class_3222 p, UUID bid, int tier) {
        Duel d = DUELS.get(bid);
        if (d == null || !d.live || !RankedManager.isLive(bid)) {
            return "mirrortrainers.msg.bet_nothing";
        }
        int s = d.sideOf(p.method_5667());
        if (s < 0 || isOut(bid, p.method_5667())) return "mirrortrainers.msg.bet_nothing";
        if (d.forfeit >= 0) return "mirrortrainers.msg.bet_nothing";
        if (tier < 0 || tier >= TIERS.length || TIERS[tier] <= d.stake) {
            return "mirrortrainers.msg.bet_not_higher";
        }
        if (d.propBy >= 0) return "mirrortrainers.msg.bet_prop_pending";
        MinecraftServer srv = p.method_5682();
        long diff = TIERS[tier] - d.stake;
        // Only the proposer's balance is checked here. Nobody is charged until the other side
        // accepts.
        long bal = balance(srv, p);
        if (bal < 0) return "mirrortrainers.msg.bet_no_balance_read";
        if (bal < diff) return "mirrortrainers.msg.bet_poor";
        d.propBy = s;
        d.propStake = TIERS[tier];
        // The deadline is wall-clock ms, cleared by tick once reached.
        d.propUntil = System.currentTimeMillis()
                + RankedConfig.get().betCallSeconds * 1000L;
        UUID other = d.who[1 - s];
        class_3222 op = other == null ? null : srv.method_3760().method_14602(other);
        if (op != null) {
            op.method_7353(class_2561.method_43469("mirrortrainers.msg.bet_proposed",
                    p.method_5477().getString(), tierText(TIERS[tier]))
                    .method_27692(class_124.field_1065), true);
        }
        SpectateNet.sendMineTo(srv, bid, other); // so the opponent sees the offer
        return null;
    }

    /**
     * The waiting bettor accepts or declines an outstanding raise. An
     * acceptance charges BOTH sides only the DIFFERENCE between the old and
     * new tier and adopts the higher stake.
     */
    public static String respond(class_3222 p, UUID bid, boolean accept) {
        Duel d = DUELS.get(bid);
        if (d == null || !d.live || d.propBy < 0) return "mirrortrainers.msg.bet_nothing";
        int s = d.sideOf(p.method_5667());
        if (s < 0 || s == d.propBy) return "mirrortrainers.msg.bet_nothing";
        MinecraftServer srv = p.method_5682();
        int prop = d.propBy;
        // Example: a stake of 100,000 raised to 500,000 makes diff 400,000, charged to each side.
        // Each side has then paid 500,000.
        long diff = d.propStake - d.stake;
        UUID proposer = d.who[prop];
        class_3222 pp = proposer == null ? null : srv.method_3760().method_14602(proposer);
        if (!accept) {
            d.propBy = -1;
            if (pp != null) {
                pp.method_7353(class_2561.method_43469("mirrortrainers.msg.bet_declined",
                        p.method_5477().getString(), tierText(d.propStake))
                        .method_27692(class_124.field_1054), true);
            }
            if (proposer != null) SpectateNet.sendMineTo(srv, bid, proposer);
            return null;
        }
        // Accept: charge the responder first, then the proposer.
        if (pp == null) {
            d.propBy = -1;
            return "mirrortrainers.msg.bet_nothing"; // proposer offline -> proposal dropped
        }
        // The responder is charged first. If the proposer's charge then fails, the responder's
        // escrow is reduced and the difference paid back.
        String err = charge(srv, p, diff);
        if (err != null) return err;
        err = charge(srv, pp, diff);
        if (err != null) {
            // Proposer could not pay after all: give the responder their money back.
            RankedData.player(p.method_5667(), null).betEscrow = Math.max(0L,
                    RankedData.player(p.method_5667(), null).betEscrow - diff);
            pay(srv, p, diff);
            d.propBy = -1;
            pp.method_7353(class_2561.method_43471("mirrortrainers.msg.bet_poor")
                    .method_27692(class_124.field_1061), true);
            return err;
        }
        // Both paid totals and the stake move together, so paid stays equal to the stake on both
        // sides.
        d.paid[s] += diff;
        d.paid[prop] += diff;
        d.stake = d.propStake;
        d.propBy = -1;
        RankedData.save();
        pp.method_7353(class_2561.method_43469("mirrortrainers.msg.bet_raised_ok",
                tierText(d.stake)).method_27692(class_124.field_1060), true);
        SpectateNet.sendMineTo(srv, bid, proposer);
        return null;
    }

    /** Called when a bettor leaves the battle: refunds an unmatched bet, otherwise marks a forfeit. */
    public static void onLeave(MinecraftServer srv, UUID bid, UUID id) {
        Duel d = DUELS.get(bid);
        if (d == null || srv == null) return;
        int s = d.sideOf(id);
        if (s < 0) return;
        if (!d.live) {
            refundDuel(srv, d); // unmatched: nobody owes anything yet
            DUELS.remove(bid);
            SpectateNet.pushBet(bid);
            return;
        }
        // A repeated leave from a side already out changes nothing.
        if (d.forfeit == s || d.forfeit == 2) return; // already out
        // The first leaver's side is recorded, and a leave from the other side turns it into 2,
        // meaning both left.
        d.forfeit = d.forfeit < 0 ? s : 2;
        // Any open raise proposal is dropped once someone forfeits.
        d.propBy = -1;
        UUID other = d.who[1 - s];
        class_3222 op = other == null ? null : srv.method_3760().method_14602(other);
        if (d.forfeit == s && op != null) {
            op.method_7353(class_2561.method_43469("mirrortrainers.msg.bet_left",
                    d.name[s], fmt(d.paid[s])).method_27692(class_124.field_1065), true);
        }
        if (other != null) SpectateNet.sendMineTo(srv, bid, other);
        SpectateNet.pushBet(bid);
    }

    /**
     * Periodic upkeep: refunds bets of battles that are no longer live (every
     * 256th call), expires raise proposals and refunds unmatched bets once
     * betting has closed by faints.
     */
    public static void tick(MinecraftServer server) {
        if (DUELS.isEmpty()) return;
        // True on every 256th call. Masking keeps this working after the counter wraps past the
        // int range.
        boolean slow = (++ctr & 0xff) == 0;
        RankedConfig cfg = RankedConfig.get();
        long nowMs = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Duel>> it = DUELS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Duel> en = it.next();
            UUID bid = en.getKey();
            Duel d = en.getValue();
            // An ended battle is refunded only on a slow pass. If settle runs first, the entry is
            // already gone and is never refunded.
            if (!RankedManager.isLive(bid)) {
                if (slow) {
                    refundDuel(server, d);
                    it.remove();
                }
                continue;
            }
            // Expiry only clears the proposal. No money was taken when it was made, so none is
            // returned.
            if (d.propBy >= 0 && nowMs >= d.propUntil) {
                UUID proposer = d.who[d.propBy];
                UUID other = d.who[1 - d.propBy];
                d.propBy = -1;
                SpectateNet.sendMineTo(server, bid, proposer);
                SpectateNet.sendMineTo(server, bid, other);
            }
            // An unmatched bet is refunded only once the faint count reaches the limit. A bet
            // window that has merely run out leaves it waiting for the slow pass after the battle
            // ends.
            if (!d.live && !isOpen(bid, cfg) && RankedManager.faintedTotal(bid) >= cfg.betMaxFaints) {
                refundDuel(server, d);
                it.remove();
                SpectateNet.pushBet(bid);
            }
        }
    }

    private static class_2487 result(int side, long stake, long payout, long profit, long fee,
                                     long pot, boolean refund, boolean won, boolean forfeit) {
        class_2487 r = new class_2487();
        r.method_10569("Side", side);
        r.method_10544("Stake", stake);
        r.method_10544("Payout", payout);
        r.method_10544("Profit", profit);
        r.method_10544("Fee", fee);
        r.method_10544("Pot", pot);
        r.method_10556("Refund", refund);
        r.method_10556("Won", won);
        r.method_10556("Forfeit", forfeit);
        return r;
    }

    private static void message(MinecraftServer server, UUID id, String key, long a, long b,
                                class_124 col) {
        class_3222 sp = server.method_3760().method_14602(id);
        if (sp != null) sp.method_7353(class_2561.method_43469(key, fmt(a), fmt(b))
                .method_27692(col), false);
    }

    /**
     * Settles and removes the battle's bet. A winner is paid ONLY out of the
     * pot: their own stake plus the loser's stake, minus the configured fee.
     * Everyone is refunded when the bet was never matched, when both sides
     * left, or when nobody left and {@code winSide} is negative. Otherwise a
     * single leaver loses to the other side, else {@code winSide} wins.
     * Offline players get their payout queued for their next join.
     */
    public static Map<UUID, class_2487> settle(MinecraftServer server, UUID bid, int winSide) {
        // The entry is removed before anything is paid, so tick or a later leave cannot refund the
        // same bet again.
        Duel d = DUELS.remove(bid);
        if (d == null || server == null || d.empty()) return Map.of();
        Map<UUID, class_2487> out = new HashMap<>();
        int fee = RankedConfig.get().betFeePercent;
        long pot = d.paid[0] + d.paid[1];
        // Example: both sides paid 100,000 and the fee is 5%. The pot is 200,000, and a winner
        // gets profit 100,000, fee 5,000 and payout 195,000. The fee uses integer division, so
        // fractions are rounded down in the winner's favour.
        boolean refund = !d.live || d.forfeit == 2 || (d.forfeit < 0 && winSide < 0);
        // A single leaver makes the other side win whatever winSide says. Otherwise winSide is
        // used as the side index.
        int winner = refund ? -1 : (d.forfeit >= 0 ? 1 - d.forfeit : winSide);
        for (int s = 0; s < 2; s++) {
            UUID id = d.who[s];
            if (id == null) continue;
            long stake = d.paid[s];
            long profit = 0, feeAmt = 0;
            boolean forf = d.forfeit == s || d.forfeit == 2;
            long payout;
            if (refund) payout = stake;          // just the stake back
            else if (s == winner) {              // winnings drawn from the pot, not minted
                profit = d.paid[1 - s];
                feeAmt = profit * fee / 100L;
                payout = stake + profit - feeAmt;
            } else payout = 0;
            RankedData.PlayerData pd = RankedData.player(id, d.name[s]);
            // Escrow is reduced by what this side paid, clamped at zero, whether it wins, loses or
            // is refunded.
            pd.betEscrow = Math.max(0, pd.betEscrow - stake);
            class_3222 sp = server.method_3760().method_14602(id);
            if (payout > 0) {
                if (sp != null) pay(server, sp, payout);
                else pd.betPending += payout;
            }
            out.put(id, result(s, stake, payout, profit, feeAmt, pot, refund,
                    !refund && s == winner, forf && !refund));
            String key = refund ? "mirrortrainers.msg.bet_res_refund"
                    : (s == winner ? "mirrortrainers.msg.bet_res_win"
                    : forf ? "mirrortrainers.msg.bet_res_forfeit" : "mirrortrainers.msg.bet_res_lose");
            // Message arguments are stake/stake on a refund, net gain/payout on a win, and stake/0
            // on a loss or forfeit.
            message(server, id, key, refund ? stake : (s == winner ? payout - stake : stake), payout,
                    refund ? class_124.field_1054 : (s == winner ? class_124.field_1060 : class_124.field_1061));
        }
        RankedData.save();
        return out;
    }

    /** Full refund of an unsettled duel: every side gets its escrowed stake back. */
    private static void refundDuel(MinecraftServer server, Duel d) {
        for (int s = 0; s < 2; s++) {
            UUID id = d.who[s];
            // paid is zeroed after the refund, so a second refund of the same duel pays nothing.
            if (id != null && d.paid[s] > 0) {
                giveBack(server, id, d.paid[s]);
                message(server, id, "mirrortrainers.msg.bet_refund_nobody", d.paid[s], d.paid[s],
                        class_124.field_1054);
                d.paid[s] = 0;
            }
        }
        RankedData.save();
    }

    /** Pays the player by running the configured payout command with the amount appended. */
    private static void pay(MinecraftServer server, class_3222 p, long amount) {
        if (amount <= 0) return;
        // The payout amount is appended after the command, unlike the take command, which
        // substitutes {amount}.
        run(server, RankedConfig.get().betPayCommand.replace("{player}", p.method_5477().getString())
                + " " + amount);
    }

    private static void run(MinecraftServer server, String cmd) {
        try {
            // Command failures are logged and swallowed. A take that did nothing is caught by the
            // balance check in charge, not here.
            server.method_3734().method_44252(
                    server.method_3739().method_9217(), cmd);
        } catch (Exception e) {
            MirrorTrainers.LOGGER.warn("Bet economy command failed: {}", cmd, e);
        }
    }

    // --- Balance reading ---

    /** Flattens a component tree into plain text, including translation arguments. */
    private static void flat(class_2561 t, StringBuilder sb) {
        // Translation arguments are flattened too, because the balance number often sits inside
        // one.
        if (t.method_10851() instanceof class_2588 tc) {
            for (Object a : tc.method_11023()) {
                if (a instanceof class_2561 at) flat(at, sb);
                else sb.append(a).append(' ');
            }
        } else {
            sb.append(t.method_27662().getString());
        }
        for (class_2561 sib : t.method_10855()) {
            sb.append(' ');
            flat(sib, sb);
        }
    }

    /**
     * Parses a money token such as {@code 1,234,567} or {@code 1.234.567}: a
     * trailing {@code ,dd} / {@code .dd} part is treated as decimals and
     * dropped, all other separators are removed. Returns -1 when no digits
     * remain or there are more than 15.
     */
    static long parseNum(String tok) {
        String t = tok.trim().replace("'", "").replace(" ", "")
                .replace("\u00a0", ""); // no-break spaces used as group separators
        if (t.isEmpty()) return -1;
        // Only one or two trailing digits after the last separator count as decimals. For example
        // "1.234.567,89" becomes 1234567, while "1,234" keeps all four digits as 1234.
        Matcher dec = Pattern.compile("^(.*\\d)[.,](\\d{1,2})$").matcher(t);
        if (dec.matches()) t = dec.group(1); // drop the decimal part
        // Any remaining dots or commas are thousand separators, never decimals.
        String digits = t.replaceAll("\\D", "");
        // The limit of 15 digits keeps Long.parseLong within the long range.
        if (digits.isEmpty() || digits.length() > 15) return -1;
        return Long.parseLong(digits);
    }

    private static final Pattern NUM =
            Pattern.compile("\\d{1,3}(?:[.,' \u00A0]\\d{3})+(?:[.,]\\d{1,2})?|\\d+(?:[.,]\\d{1,2})?");

    /**
     * Reads a player's balance, -1 when unreadable. Uses CobbleDollars' API
     * (looked up by reflection) when the configured command mentions
     * cobbledollars, and otherwise falls back to running balance commands and
     * reading their output; the first working command is remembered.
     */
    static long balance(MinecraftServer server, class_3222 p) {
        // The reflective API is consulted only when the configured command names it. A failed read
        // falls through to the command-based lookups.
        if (RankedConfig.get().betBalanceCommand.toLowerCase(Locale.ROOT).contains("cobbledollars")) {
            long v = apiBalance(p);
            if (v >= 0) return v;
        }
        String cfg = RankedConfig.get().betBalanceCommand;
        LinkedHashSet<String> tries = new LinkedHashSet<>();
        // The command that last worked is tried first. The set also drops duplicates, such as a
        // configured command equal to a built-in form.
        if (workingBalCmd != null) tries.add(workingBalCmd);
        tries.add(cfg);
        if (cfg.contains("cobbledollars")) {          // also try common CobbleDollars query forms
            tries.add("cobbledollars query {player}");
            tries.add("cobbledollars query @s");
            tries.add("cd query");
            tries.add("cd query {player}");
        }
        StringBuilder dg = new StringBuilder();
        for (String c : tries) {
            long v = balanceVia(server, p, c);
            if (v >= 0) { workingBalCmd = c; lastDiag = ""; return v; }
            // The length is checked before appending, so the diagnostics can run somewhat past 400
            // characters.
            if (dg.length() < 400) dg.append(c).append(" -> ").append(lastTry).append(" | ");
        }
        lastDiag = dg.toString();
        return -1;
    }

    /** Reflective handle to CobbleDollars' {@code PlayerExtensionKt#getCobbleDollars(Player)}. */
    private static Method apiGet = null;
    private static boolean apiMissing = false;

    /** CobbleDollars balance from its extension API; -1 when unavailable/unreadable. */
    static long apiBalance(class_3222 p) {
        if (apiMissing) return -1;
        try {
            if (apiGet == null) {
                Class<?> c = Class.forName(
                        "fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt");
                apiGet = c.getMethod("getCobbleDollars", class_1657.class);
            }
            Object r = apiGet.invoke(null, p);
            if (!(r instanceof BigInteger b)) return -1;
            // A negative balance reads as 0, and very large ones are capped at a fixed maximum
            // before conversion, so longValue cannot wrap.
            return b.signum() < 0 ? 0 : b.min(BigInteger.valueOf(2305843009213693951L)).longValue();
        } catch (Throwable t) {
            // A missing class or method disables the API for good. Other failures are logged and
            // retried on the next call.
            if (t instanceof ClassNotFoundException || t instanceof NoSuchMethodException) apiMissing = true;
            else MirrorTrainers.LOGGER.warn("CobbleDollars balance API failed",
                    t instanceof InvocationTargetException ite && ite.getCause() != null
                            ? ite.getCause() : t);
            return -1;
        }
    }

    private static String workingBalCmd = null;
    private static String lastTry = "";
    static String lastDiag = "";

    /** Runs a balance command with captured output and reads the largest number from it. */
    private static long balanceVia(MinecraftServer server, class_3222 p, String cmd) {
        StringBuilder sb = new StringBuilder();
        class_2165 out = new class_2165() {
            @Override public void method_43496(class_2561 m) { flat(m, sb); sb.append(' '); }
            @Override public boolean method_9200() { return true; }
            @Override public boolean method_9202() { return true; }
            @Override public boolean method_9201() { return false; }
        };
        int result = -1;
        try {
            class_2168 src = p.method_5671()
                    .method_36321(out).method_9206(4);
            String line = cmd.replace("{player}", p.method_5477().getString());
            if (line.startsWith("/")) line = line.substring(1);
            result = server.method_3734().method_9235().execute(line, src);
        } catch (Exception e) {
            lastTry = "error: " + e.getMessage();
            MirrorTrainers.LOGGER.warn("Bet balance command failed", e);
            return -1;
        }
        // The player's name is blanked out so digits in it are not read as a balance.
        String text = sb.toString().replace(p.method_5477().getString(), " ");
        Matcher m = NUM.matcher(text);
        long best = -1;
        // The largest number in the output is taken as the balance.
        while (m.find()) {
            long v = parseNum(m.group());
            if (v >= 0) best = Math.max(best, v);
        }
        if (best >= 0) return best;
        String lc = cmd.toLowerCase(Locale.ROOT);
        // With no readable text, a command result above 1 is used as the balance, but only for
        // commands that look like balance queries.
        if (result > 1 && (lc.contains("query") || lc.contains("balance") || lc.contains(" bal"))) {
            return result;
        }
        lastTry = text.trim().isEmpty() ? "(no output, result " + result + ")" : text.trim();
        MirrorTrainers.LOGGER.warn(
                "Bet balance: command '{}' gave no readable number (output: '{}')", cmd, text.trim());
        return -1;
    }

    public static String fmt(long v) {
        // The root locale always groups with commas, for example 1234567 gives "1,234,567".
        return String.format(Locale.ROOT, "%,d", v);
    }
}
