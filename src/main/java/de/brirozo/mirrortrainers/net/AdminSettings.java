package de.brirozo.mirrortrainers.net;

import de.brirozo.mirrortrainers.config.MirrorConfig;
import de.brirozo.mirrortrainers.ranked.RankedConfig;
import de.brirozo.mirrortrainers.ranked.RankedManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/** Gemeinsamer Aufbau der Admin-Schalterliste. Reihenfolge bestimmt die Anzeige.
 *  Werte kommen aus dem RAM-Zustand der Konfigs. */
public final class AdminSettings {
    private AdminSettings() {}

    /** i ganze Zahl, d Kommazahl, b Ja/Nein. */
    public record Def(String key, String group, String sec, char type,
            double min, double max, double step, DoubleSupplier get, DoubleConsumer set) {}

    public static final List<Def> ALL = new ArrayList<>();

    /** Bearbeitbare Texte (Labels, Befehlsvorlagen). */
    public record TDef(String key, int max, Supplier<String> get, Function<String, Boolean> set) {}
    public static final List<TDef> TEXTS = new ArrayList<>();


    public static final int MAX_RANKS = 12;
    private static String sec = "general";
    private static void gi(String k, double min, double max, double s,
                           DoubleSupplier g, DoubleConsumer c) { ALL.add(new Def(k, "gym", sec, 'i', min, max, s, g, c)); }
    private static void gb(String k, DoubleSupplier g, DoubleConsumer c) { ALL.add(new Def(k, "gym", sec, 'b', 0, 1, 1, g, c)); }
    private static void ri(String k, double min, double max, double s,
                           DoubleSupplier g, DoubleConsumer c) { ALL.add(new Def(k, "ranked", sec, 'i', min, max, s, g, c)); }
    private static void rd(String k, double min, double max, double s,
                           DoubleSupplier g, DoubleConsumer c) { ALL.add(new Def(k, "ranked", sec, 'd', min, max, s, g, c)); }
    private static void rb(String k, DoubleSupplier g, DoubleConsumer c) { ALL.add(new Def(k, "ranked", sec, 'b', 0, 1, 1, g, c)); }

    /** Ranglisten-Eintrag fuer Index, oder null. */
    private static RankedConfig.RankDef rank(int i) {
        List<RankedConfig.RankDef> l = RankedConfig.get().ranks;
        return i >= 0 && i < l.size() ? l.get(i) : null;
    }

    private static double rankGet(int i, String f) {
        RankedConfig.RankDef r = rank(i);
        if (r == null) return 0;
        switch (f) {
            case "elo": return r.minElo;
            case "money":
                for (String c : r.winCommands)
                    if (c.startsWith(moneyCmd())) {
                        try { return Integer.parseInt(c.substring(moneyCmd().length()).trim()); }
                        catch (NumberFormatException e) { return 0; }
                    }
                return 0;
            case "season": return r.seasonAmount;
            default: // wish
                for (String c : r.winCommands)
                    if (c.startsWith("give {player} " + wishId() + " ")) {
                        try { return Integer.parseInt(c.substring(("give {player} " + wishId() + " ").length()).trim()); }
                        catch (NumberFormatException e) { return 0; }
                    }
                return 0;
        }
    }

    private static void rankSet(int i, String f, int v) {
        RankedConfig.RankDef r = rank(i);
        if (r == null) return;
        switch (f) {
            case "elo":
                if (!r.champion) {
                    r.minElo = v;
                    RankedConfig.get().ranks.sort((a, b) -> Integer.compare(a.minElo, b.minElo));
                }
                break;
            case "money":
                r.winCommands.removeIf(c -> c.startsWith(moneyCmd()));
                if (v > 0) {
                    r.winCommands.add(moneyCmd() + v);
                    r.winText = "+" + v + " " + RankedConfig.get().moneyLabel;
                } else r.winText = "";
                break;
            case "season":
                r.seasonAmount = v;
                break;
            default: // wish
                r.winCommands.removeIf(c -> c.startsWith("give {player} " + wishId() + " "));
                r.icons.removeIf(c -> c.startsWith(wishId()));
                if (v > 0) {
                    r.winCommands.add(0, "give {player} " + wishId() + " " + v);
                    r.icons.add(0, wishId() + " x" + v);
                }
                break;
        }
    }

    // Wunsch-ID und Geld-Befehl kommen aus der aktuellen Konfig, nicht hartcodiert.
    private static String wishId() { return RankedConfig.get().rewardItem; }
    private static String moneyCmd() { return RankedConfig.get().moneyCommand + " "; }

    static {
        // --- Gym ---
        sec = "mod";
        gb("gymEnabled", () -> MirrorConfig.get().gymEnabled ? 1.0 : 0.0,
                v -> MirrorConfig.get().gymEnabled = v > 0);
        gb("teamBuilderEnabled", () -> MirrorConfig.get().teamBuilderEnabled ? 1.0 : 0.0,
                v -> MirrorConfig.get().teamBuilderEnabled = v > 0);
        // Ranked-Hauptschalter, erscheint als Modul-Schalter.
        rb("rankedEnabled", () -> RankedConfig.get().rankedEnabled ? 1.0 : 0.0,
                v -> RankedConfig.get().rankedEnabled = v > 0);
        sec = "general";
        gb("welcomeMirror", () -> MirrorConfig.get().welcomeMirror ? 1.0 : 0.0,
                v -> MirrorConfig.get().welcomeMirror = v > 0);
        gb("teleportEnabled", () -> MirrorConfig.get().teleportEnabled ? 1.0 : 0.0,
                v -> MirrorConfig.get().teleportEnabled = v > 0);
        gb("requireOwnerOnline", () -> MirrorConfig.get().requireOwnerOnline ? 1.0 : 0.0,
                v -> MirrorConfig.get().requireOwnerOnline = v > 0);
        gb("ownerCanChallengeOwnGym",
                () -> MirrorConfig.get().ownerCanChallengeOwnGym ? 1.0 : 0.0,
                v -> MirrorConfig.get().ownerCanChallengeOwnGym = v > 0);

        sec = "rules";
        gi("difficulty", 0, 5, 1, () -> MirrorConfig.get().difficulty,
                v -> MirrorConfig.get().difficulty = (int) v);
        gi("forceLevel", 0, 100, 5, () -> MirrorConfig.get().forceLevel,
                v -> MirrorConfig.get().forceLevel = (int) v);
        gb("allowMega", () -> MirrorConfig.get().allowMega ? 1.0 : 0.0,
                v -> MirrorConfig.get().allowMega = v > 0);
        gb("allowTera", () -> MirrorConfig.get().allowTera ? 1.0 : 0.0,
                v -> MirrorConfig.get().allowTera = v > 0);
        gb("allowZMoves", () -> MirrorConfig.get().allowZMoves ? 1.0 : 0.0,
                v -> MirrorConfig.get().allowZMoves = v > 0);
        gb("allowDynamax", () -> MirrorConfig.get().allowDynamax ? 1.0 : 0.0,
                v -> MirrorConfig.get().allowDynamax = v > 0);

        sec = "rewards";
        gi("cloneWinDollars", 0, 100_000_000, 500,
                () -> MirrorConfig.get().cloneWinDollars,
                v -> MirrorConfig.get().cloneWinDollars = (int) v);
        gi("cloneVaultMax", 0, 100_000_000, 5000,
                () -> MirrorConfig.get().cloneVaultMax,
                v -> MirrorConfig.get().cloneVaultMax = (int) v);
        gi("challengerWinDollars", 0, 100_000_000, 500,
                () -> MirrorConfig.get().challengerWinDollars,
                v -> MirrorConfig.get().challengerWinDollars = (int) v);

        sec = "cooldowns";
        gi("vaultCollectCooldownHours", 0, 720, 6,
                () -> MirrorConfig.get().vaultCollectCooldownHours,
                v -> MirrorConfig.get().vaultCollectCooldownHours = (int) v);
        gi("winRewardCooldownMinutes", 0, 10080, 10,
                () -> MirrorConfig.get().winRewardCooldownMinutes,
                v -> MirrorConfig.get().winRewardCooldownMinutes = (int) v);
        gi("defaultChallengeCooldownSeconds", 0, 86400, 600,
                () -> MirrorConfig.get().defaultChallengeCooldownSeconds,
                v -> MirrorConfig.get().defaultChallengeCooldownSeconds = (int) v);
        gi("nextGymCooldownMinutes", 0, 1440, 1,
                () -> MirrorConfig.get().nextGymCooldownMinutes,
                v -> MirrorConfig.get().nextGymCooldownMinutes = (int) v);
        gi("takeBackCooldownMinutes", 0, 10080, 10,
                () -> MirrorConfig.get().takeBackCooldownMinutes,
                v -> MirrorConfig.get().takeBackCooldownMinutes = (int) v);
        gi("teleportCooldownSeconds", 0, 3600, 5,
                () -> MirrorConfig.get().teleportCooldownSeconds,
                v -> MirrorConfig.get().teleportCooldownSeconds = (int) v);

        // --- Ranked ---
        sec = "general";
        rb("allowSpectate", () -> RankedConfig.get().allowSpectate ? 1.0 : 0.0,
                v -> RankedConfig.get().allowSpectate = v > 0);
        rb("blockBagItems", () -> RankedConfig.get().blockBagItems ? 1.0 : 0.0,
                v -> RankedConfig.get().blockBagItems = v > 0);
        rb("broadcastQueue", () -> RankedConfig.get().broadcastQueue ? 1.0 : 0.0,
                v -> RankedConfig.get().broadcastQueue = v > 0);
        ri("turnTimerSeconds", 10, 600, 10,
                () -> RankedConfig.get().turnTimerSeconds,
                v -> RankedConfig.get().turnTimerSeconds = (int) v);
        sec = "queue";
        ri("cooldownMinutes", 0, 1440, 1,
                () -> RankedConfig.get().cooldownMinutes,
                v -> { RankedConfig.get().cooldownMinutes = (int) v;
                    RankedManager.applyCooldownChange(); });
        ri("forfeitBanMinutes", 0, 1440, 5,
                () -> RankedConfig.get().forfeitBanMinutes,
                v -> RankedConfig.get().forfeitBanMinutes = (int) v);
        ri("maxQueueTime", 30, 3600, 30,
                () -> RankedConfig.get().maxQueueTime,
                v -> RankedConfig.get().maxQueueTime = (int) v);
        ri("maxEloDifference", 100, 5000, 100,
                () -> RankedConfig.get().maxEloDifference,
                v -> RankedConfig.get().maxEloDifference = (int) v);
        sec = "teams";
        ri("singlesTeamSize", 1, 6, 1,
                () -> RankedConfig.get().singlesTeamSize,
                v -> RankedConfig.get().singlesTeamSize = (int) v);
        ri("level", 0, 100, 5, () -> RankedConfig.get().level,
                v -> RankedConfig.get().level = (int) v);
        ri("doublesTeamSize", 2, 6, 1,
                () -> RankedConfig.get().doublesTeamSize,
                v -> RankedConfig.get().doublesTeamSize = (int) v);
        sec = "fusion";
        rb("fusionmonEnabled", () -> RankedConfig.get().fusionmonEnabled ? 1.0 : 0.0,
                v -> RankedConfig.get().fusionmonEnabled = v > 0);
        sec = "casual";
        rb("casualEnabled", () -> RankedConfig.get().casualEnabled ? 1.0 : 0.0,
                v -> RankedConfig.get().casualEnabled = v > 0);
        rb("casualForceLevel", () -> RankedConfig.get().casualForceLevel ? 1.0 : 0.0,
                v -> RankedConfig.get().casualForceLevel = v > 0);
        ri("casualLevel", 1, 100, 5,
                () -> RankedConfig.get().casualLevel,
                v -> RankedConfig.get().casualLevel = (int) v);
        ri("casualMaxTeamSize", 1, 6, 1,
                () -> RankedConfig.get().casualMaxTeamSize,
                v -> RankedConfig.get().casualMaxTeamSize = (int) v);
        ri("casualCooldownSeconds", 0, 3600, 10,
                () -> RankedConfig.get().casualCooldownSeconds,
                v -> RankedConfig.get().casualCooldownSeconds = (int) v);
        ri("casualTurnTimerSeconds", 0, 600, 10,
                () -> RankedConfig.get().casualTurnTimerSeconds,
                v -> RankedConfig.get().casualTurnTimerSeconds = (int) v);
        sec = "elo";
        ri("initialElo", 0, 20000, 50,
                () -> RankedConfig.get().initialElo,
                v -> RankedConfig.get().initialElo = (int) v);
        ri("minElo", 0, 20000, 50, () -> RankedConfig.get().minElo,
                v -> RankedConfig.get().minElo = (int) v);
        ri("eloKFactor", 8, 400, 8, () -> RankedConfig.get().eloKFactor,
                v -> RankedConfig.get().eloKFactor = (int) v);
        rd("loserProtectionRate", 0, 1, 0.1,
                () -> RankedConfig.get().loserProtectionRate,
                v -> RankedConfig.get().loserProtectionRate = v);
        rd("minEloGainRate", 0, 1, 0.1, () -> RankedConfig.get().minEloGainRate,
                v -> RankedConfig.get().minEloGainRate = v);
        rd("streakBonusPerWin", 0, 1, 0.05,
                () -> RankedConfig.get().streakBonusPerWin,
                v -> RankedConfig.get().streakBonusPerWin = v);
        rd("maxEloMultiplier", 1, 10, 0.5,
                () -> RankedConfig.get().maxEloMultiplier,
                v -> RankedConfig.get().maxEloMultiplier = v);
        ri("streakBonusMax", 0, 20, 1,
                () -> RankedConfig.get().streakBonusMax,
                v -> RankedConfig.get().streakBonusMax = (int) v);
        sec = "season";
        ri("seasonDays", 0, 730, 1, () -> RankedConfig.get().seasonDays,
                v -> RankedConfig.get().seasonDays = (int) v);
        ri("seasonMonths", 1, 24, 1,
                () -> RankedConfig.get().seasonMonths,
                v -> RankedConfig.get().seasonMonths = (int) v);
        ri("championStreak", 1, 100, 1,
                () -> RankedConfig.get().championStreak,
                v -> RankedConfig.get().championStreak = (int) v);
        sec = "bets";
        rb("betEnabled", () -> RankedConfig.get().betEnabled ? 1.0 : 0.0,
                v -> RankedConfig.get().betEnabled = v > 0);
        ri("betFeePercent", 0, 50, 1,
                () -> RankedConfig.get().betFeePercent,
                v -> RankedConfig.get().betFeePercent = (int) v);
        ri("betMaxFaints", 1, 12, 1, () -> RankedConfig.get().betMaxFaints,
                v -> RankedConfig.get().betMaxFaints = (int) v);
        ri("betCallSeconds", 5, 120, 5, () -> RankedConfig.get().betCallSeconds,
                v -> RankedConfig.get().betCallSeconds = (int) v);
        // Bearbeitbare Texte und Labels, in Listenreihenfolge.
        TEXTS.add(new TDef("betBalanceCommand", 120,
                () -> RankedConfig.get().betBalanceCommand,
                v -> { RankedConfig.get().betBalanceCommand = v; return true; }));
        TEXTS.add(new TDef("betTakeCommand", 120,
                () -> RankedConfig.get().betTakeCommand,
                v -> { RankedConfig.get().betTakeCommand = v; return true; }));
        TEXTS.add(new TDef("betPayCommand", 120,
                () -> RankedConfig.get().betPayCommand,
                v -> { RankedConfig.get().betPayCommand = v; return true; }));

        TEXTS.add(new TDef("moneyLabel", 16,
                () -> RankedConfig.get().moneyLabel,
                v -> {
            // Alle gespeicherten Gewinntexte auf das neue Label umziehen.
            RankedConfig c = RankedConfig.get();
            String old = c.moneyLabel;
            for (RankedConfig.RankDef r : c.ranks)
                if (r.winText != null && r.winText.endsWith(" " + old))
                    r.winText = r.winText.substring(0, r.winText.length() - old.length()) + v;
            c.moneyLabel = v; return true;
        }));

        TEXTS.add(new TDef("moneyCommand", 120,
                () -> RankedConfig.get().moneyCommand,
                v -> {
            // Geld-Belohnungsbefehle umstellen ("alter " + Betrag -> "neuer " + Betrag).
            RankedConfig c = RankedConfig.get();
            String o = c.moneyCommand + " ";
            for (RankedConfig.RankDef r : c.ranks)
                for (int j = 0; j < r.winCommands.size(); j++)
                    if (r.winCommands.get(j).startsWith(o))
                        r.winCommands.set(j, v + " " + r.winCommands.get(j).substring(o.length()));
            c.moneyCommand = v; return true;
        }));

        TEXTS.add(new TDef("rewardLabel", 16,
                () -> RankedConfig.get().rewardLabel,
                v -> { RankedConfig.get().rewardLabel = v; return true; }));

        TEXTS.add(new TDef("rewardItem", 80,
                () -> RankedConfig.get().rewardItem,
                v -> {
            // Nur registrierte Item-IDs zulassen.
            class_2960 id = class_2960.method_12829(v);
            if (id == null || !class_7923.field_41178.method_10250(id)) return false;
            // Wunsch-Befehle und Anzeigebilder der Raenge umstellen.
            RankedConfig c = RankedConfig.get();
            String o = "give {player} " + c.rewardItem + " ";
            for (RankedConfig.RankDef r : c.ranks) {
                for (int j = 0; j < r.winCommands.size(); j++)
                    if (r.winCommands.get(j).startsWith(o))
                        r.winCommands.set(j, "give {player} " + v + " " + r.winCommands.get(j).substring(o.length()));
                for (int j = 0; j < r.icons.size(); j++)
                    if (r.icons.get(j).startsWith(c.rewardItem + " x"))
                        r.icons.set(j, v + r.icons.get(j).substring(c.rewardItem.length()));
            }
            c.rewardItem = v; return true;
        }));

        TEXTS.add(new TDef("seasonLabel", 16,
                () -> RankedConfig.get().seasonLabel,
                v -> { RankedConfig.get().seasonLabel = v; return true; }));

        TEXTS.add(new TDef("seasonRewardCommand", 120,
                () -> RankedConfig.get().seasonRewardCommand,
                v -> { RankedConfig.get().seasonRewardCommand = v; return true; }));

        // Rangliste bearbeitbar (Raenge werden beim Setzen der ELO neu sortiert).
        for (int i = 0; i < MAX_RANKS; i++) {
            final int idx = i;
            for (String f : new String[]{"elo", "money", "wish", "season"}) {
                double max = f.equals("wish") ? 64 : f.equals("elo") ? 20000 : 100_000_000;
                double step = f.equals("wish") ? 1 : f.equals("elo") ? 50 : f.equals("money") ? 500 : 1000;
                ALL.add(new Def("rk" + i + "_" + f, "rank", "rank", 'i', 0, max, step,
                        () -> rankGet(idx, f), v -> rankSet(idx, f, (int) v)));
            }
        }
    }

    /** Baut die Wertetabelle aus dem RAM-Zustand. */
    public static class_2499 describe() {
        class_2499 out = new class_2499();
        boolean textsDone = false;
        for (Def d : ALL) {
            class_2487 c = new class_2487();
            String group = d.group();
            if (d.sec().equals("mod")) group = "mod";
            // Texte vor den ersten Ranglisten-Zeilen einreihen.
            if (group.equals("rank") && !textsDone) {
                textsDone = true;
                for (TDef t : TEXTS) {
                    class_2487 tc = new class_2487();
                    tc.method_10582("Key", t.key());
                    tc.method_10582("Group", "ranked");
                    tc.method_10582("Sec", "texts");
                    tc.method_10582("Type", "t");
                    tc.method_10582("Sval", t.get().get());
                    tc.method_10569("Max", t.max());
                    out.add(tc);
                }
            }
            if (group.equals("rank")) {
                int idx = Integer.parseInt(d.key().substring(2, d.key().indexOf('_')));
                RankedConfig.RankDef r = rank(idx);
                if (r == null) continue;
                String f = d.key().substring(d.key().indexOf('_') + 1);
                if (f.equals("elo") && r.champion) continue; // Meister-ELO fix
                group = "rk:" + r.name;
                c.method_10582("Label", f); // kurzer Feldname als Label
            }
            c.method_10582("Key", d.key());
            c.method_10582("Group", group);
            c.method_10582("Sec", d.sec());
            c.method_10582("Type", String.valueOf(d.type()));
            c.method_10549("Val", d.get().getAsDouble());
            c.method_10549("Min", d.min());
            c.method_10549("Max", d.max());
            c.method_10549("Step", d.step());
            out.add(c);
        }
        return out;
    }

    /** Prueft, ob der Schluessel ein Modul-Schalter ist. */
    public static boolean isModule(String key) {
        return key.equals("gymEnabled") || key.equals("teamBuilderEnabled")
                || key.equals("rankedEnabled");
    }

    /** Setzt einen Wert, haelt ihn im Bereich/Raster und speichert. */
    public static boolean set(String key, double value) {
        for (Def d : ALL) {
            if (!d.key().equals(key)) continue;
            double v = Math.max(d.min(), Math.min(d.max(), value));
            if (d.type() == 'i' || d.type() == 'b') v = Math.round(v);
            else v = Math.round(v * 100) / 100.0;
            d.set().accept(v);
            if (d.group().equals("gym")) MirrorConfig.save();
            else RankedConfig.save();
            return true;
        }
        return false;
    }

    /** Setzt einen Text, prueft Laenge und Zulaessigkeit. */
    public static boolean setText(String key, String value) {
        for (TDef t : TEXTS) {
            if (!t.key().equals(key)) continue;
            String v = value == null ? "" : value.replaceAll("[\\r\\n\\u0000-\\u001f]", "").trim();
            if (v.length() > t.max()) v = v.substring(0, t.max());
            boolean labelLike = key.endsWith("Label");
            if (v.isEmpty() && (labelLike || key.equals("moneyCommand") || key.equals("rewardItem"))) return false;
            if (!t.set().apply(v)) return false;
            RankedConfig.save();
            return true;
        }
        return false;
    }

    /** Notschalter je Modus serverseitig; andere Scopes werden ignoriert. */
    public static void setEmergency(String scope, boolean on) {
        if ("gym".equals(scope)) { MirrorConfig.get().gymBattlesDisabled = on; MirrorConfig.save(); }
        else if ("ranked".equals(scope)) { RankedConfig.get().rankedDisabled = on; RankedConfig.save(); }
    }
}
