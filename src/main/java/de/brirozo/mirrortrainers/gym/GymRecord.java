package de.brirozo.mirrortrainers.gym;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;

/**
 * One player's gym: everything about it, with NBT save/load.
 *
 * <p>The clone's battle data is not stored here field by field - it's the {@code team} tag,
 * a list of Pokemon compound tags.
 */
public final class GymRecord {
    /**
     * This is the record's fixed key. toNbt writes it under Owner, and fromNbt reads it back
     * first.
     */
    public final UUID owner;
    public String ownerName = "";
    public String type = "";

    /** The clone's battle data - the NBT of each gym Pokemon. See the class doc. */
    public class_2499 team = new class_2499();
    public String pendingType = "";
    /** True while the gym still needs a team to be saved into {@link #team}. */
    public boolean needsTeam = false;

    public boolean placed = false;
    /**
     * Null means no clone. toNbt then omits the Clone key, and fromNbt restores null.
     */
    public UUID cloneId = null;

    // --- position ---
    public String dim = "minecraft:overworld";
    public double x, y, z;
    public float yaw;
    public long takeBackAt = 0;
    /** false = the gym spot exists but the gym is switched off right now. */
    public boolean enabled = true;
    /** Cooldown in seconds; -1 = not set (also what saves without the key read as). */
    public int cooldownSec = -1;

    // --- reward ---
    /** Reward item NBT. Empty = no item reward. */
    public class_2487 reward = new class_2487();
    /** Optional reward command. Empty = none. */
    public String rewardCommand = "";
    /**
     * Player uuids are saved as a list of strings, and entries that fail to parse are skipped on
     * load.
     */
    public Set<UUID> claimed = new HashSet<>();

    // --- win/loss tally ---
    public int wins = 0;
    public int losses = 0;

    // --- economy ---
    /** Dollars held in this gym's vault. */
    public long vault = 0;
    /** Time of this gym's last income collection. */
    public long lastCollect = 0;
    /** Income accrued but not yet paid out. */
    public long owedDollars = 0;
    /** Refund counter. */
    public int refund = 0;

    public GymRecord(UUID owner) { this.owner = owner; }

    /** Rewardable even with no item - a gym can hand out a command alone. */
    public boolean hasReward() {
        // A blank command counts as none, so whitespace alone does not make a gym rewardable.
        return !reward.method_33133() || !rewardCommand.isBlank();
    }

    public class_2487 toNbt() {
        class_2487 t = new class_2487();
        t.method_25927("Owner", owner);
        t.method_10582("OwnerName", ownerName);
        t.method_10582("Type", type);
        t.method_10566("Team", team);
        t.method_10582("Pending", pendingType);
        t.method_10556("NeedsTeam", needsTeam);
        t.method_10556("Placed", placed);
        if (cloneId != null) t.method_25927("Clone", cloneId);
        t.method_10582("Dim", dim);
        t.method_10549("X", x);
        t.method_10549("Y", y);
        t.method_10549("Z", z);
        t.method_10548("Yaw", yaw);
        t.method_10544("TakeBackAt", takeBackAt);
        t.method_10556("Enabled", enabled);
        t.method_10569("Cooldown", cooldownSec);
        t.method_10566("Reward", reward);
        t.method_10582("RewardCmd", rewardCommand);
        t.method_10569("Refund", refund);
        t.method_10544("Owed", owedDollars);
        t.method_10544("Vault", vault);
        t.method_10569("Wins", wins);
        t.method_10569("Losses", losses);
        t.method_10544("LastCollect", lastCollect);
        class_2499 c = new class_2499();
        for (UUID u : claimed) c.add(class_2519.method_23256(u.toString()));
        t.method_10566("Claimed", c);
        return t;
    }

    public static GymRecord fromNbt(class_2487 t) {
        GymRecord r = new GymRecord(t.method_25926("Owner"));
        r.ownerName = t.method_10558("OwnerName");
        r.type = t.method_10558("Type");
        r.team = t.method_10554("Team", 10); // 10 = compound tag
        r.pendingType = t.method_10558("Pending");
        r.needsTeam = t.method_10577("NeedsTeam");
        r.placed = t.method_10577("Placed");
        r.cloneId = t.method_25928("Clone") ? t.method_25926("Clone") : null;
        // This always overwrites dim, so the overworld default applies only to records created in
        // code.
        r.dim = t.method_10558("Dim");
        r.x = t.method_10574("X");
        r.y = t.method_10574("Y");
        r.z = t.method_10574("Z");
        r.yaw = t.method_10583("Yaw");
        r.takeBackAt = t.method_10537("TakeBackAt");
        // a missing key means the gym is switched on
        r.enabled = !t.method_10545("Enabled") || t.method_10577("Enabled");
        // absent key = -1 (not set), not "no cooldown"
        r.cooldownSec = t.method_10545("Cooldown") ? t.method_10550("Cooldown") : -1;
        r.reward = t.method_10562("Reward");
        r.rewardCommand = t.method_10558("RewardCmd");
        r.refund = t.method_10550("Refund");
        r.owedDollars = t.method_10537("Owed");
        r.vault = t.method_10537("Vault");
        r.wins = t.method_10550("Wins");
        r.losses = t.method_10550("Losses");
        r.lastCollect = t.method_10537("LastCollect");
        // 8 is the string tag type, matching how toNbt writes Claimed.
        for (class_2520 e : t.method_10554("Claimed", 8)) {
            try { r.claimed.add(UUID.fromString(e.method_10714())); } catch (IllegalArgumentException ignored) {}
        }
        return r;
    }
}
