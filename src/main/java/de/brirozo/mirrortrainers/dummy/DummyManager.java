package de.brirozo.mirrortrainers.dummy;

import de.brirozo.mirrortrainers.MirrorTrainers;
import de.brirozo.mirrortrainers.net.DataPayload;
import de.brirozo.mirrortrainers.net.TeamBuilderNet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/**
 * Per-player test dummy store: TEAMS saved teams of up to six mons each,
 * kept in one NBT file per player.
 */
public final class DummyManager {

    static final int TEAMS = 4;     // saved teams the player can switch between
    static final int MAX_FOES = 6;  // foes a dummy can fill in the battle builder
    private DummyManager() {
    }

    /**
     * Unknown ids are ignored. Saved data always passes through cleanAll first, so the file only
     * ever holds normalised teams.
     */
    public static void handle(class_3222 sp, String id, class_2487 data) {
        switch (id) {
            case "tb_dummy_get" -> sendDummy(sp);
            case "tb_dummy_save" -> save(sp, DummyManager.cleanAll(data));
            default -> {}
        }
    }

    private static void sendDummy(class_3222 sp) {
        ServerPlayNetworking.send(sp, new DataPayload("tb_dummy", load(sp)));
    }

    /** Normalise the whole store: selected team index plus exactly TEAMS teams of up
     * to six cleaned mons each (mons without species are dropped). */
    static class_2487 cleanAll(class_2487 in) {
        class_2487 out = new class_2487();
        // Sel is clamped to 0..TEAMS-1; for example, 7 becomes 3 and -1 becomes 0.
        out.method_10569("Sel", Math.max(0, Math.min(TEAMS - 1, in.method_10550("Sel"))));
        // exactly TEAMS teams (an absent team is an empty one)
        class_2499 src = in.method_10554("Teams", 10);
        class_2499 teams = new class_2499();
        // Teams beyond TEAMS in the input are ignored.
        for (int t = 0; t < TEAMS; t++) {
            class_2499 mons = new class_2499();
            if (t < src.size()) {
                class_2499 ml = src.method_10602(t).method_10554("Mons", 10);
                // Keeps the first six mons with a non-empty Sp; entries after that are dropped.
                for (int i = 0; i < ml.size() && mons.size() < MAX_FOES; i++) {
                    class_2487 m = ml.method_10602(i);
                    if (!m.method_10558("Sp").isEmpty()) mons.add(clean(m));
                }
            }
            class_2487 team = new class_2487();
            team.method_10566("Mons", mons);
            teams.add(team);
        }
        out.method_10566("Teams", teams);
        return out;
    }

    private static String clip(String s, int n) {
        // null gives "", and a longer string is cut to its first n characters.
        return s == null ? "" : s.length() > n ? s.substring(0, n) : s;
    }

    /** Clamp ONE mon: EVs kept in the legal range (252 each, 510 total), Tera type
     * clipped, AI flag / gimmick / dummy level clamped, origin set to "wish". */
    static class_2487 clean(class_2487 in) {
        // Every key set below is derived from the raw input in, not from c.
        class_2487 c = TeamBuilderNet.cleanMember(in);
        int[] ev = in.method_10561("Ev");
        int[] clamped = new int[6];
        int sum = 0;
        // Each EV is first clamped to 0-252, then trimmed so the running total never exceeds 510.
        // Later stats therefore lose the excess: six values of 252 become 252, 252, 6, 0, 0, 0.
        // Missing entries count as 0.
        for (int i = 0; i < 6; i++) {
            clamped[i] = i < ev.length ? Math.max(0, Math.min(252, ev[i])) : 0;
            if (sum + clamped[i] > 510) clamped[i] = Math.max(0, 510 - sum);
            sum += clamped[i];
        }
        c.method_10539("Ev", clamped);
        // Locale.ROOT keeps the lowercasing independent of the server's locale. The result is cut
        // to 24 characters.
        c.method_10582("Tera", clip(in.method_10558("Tera").toLowerCase(Locale.ROOT), 24));
        // Any value other than 1 becomes 0.
        c.method_10569("Ai", in.method_10550("Ai") == 1 ? 1 : 0); // AI flag: 1 or 0
        c.method_10569("Gim", Math.max(0, Math.min(4, in.method_10550("Gim"))));
        c.method_10569("DLv", Math.max(0, Math.min(10, in.method_10550("DLv")))); // capped 10
        c.method_10582("Org", "wish");
        // a dummy has no owner: clear the signature
        c.method_10582("Sig", "");
        return c;
    }

    // ---------- storage ----------

    private static Path file(MinecraftServer server, UUID id) {
        // One file per player UUID, named "<uuid>_dummy.dat" inside the mirrortrainers_teams
        // folder.
        return server.method_27050(class_5218.field_24188)
            .resolve("mirrortrainers_teams").resolve(id + "_dummy.dat");
    }

    private static class_2487 load(class_3222 sp) {
        try {
            Path f = file(sp.method_5682(), sp.method_5667());
            if (Files.exists(f)) {
                class_2487 root = class_2507.method_30613(f, class_2505.method_53898());
                // Files already in the current format also go through cleanAll, so hand-edited
                // values are clamped when read.
                if (root.method_10545("Teams")) return cleanAll(root);
                // older single-mon file: wrap its "Dummy" tag as the only mon of team 0
                class_2487 legacy = new class_2487();
                class_2499 teams = new class_2499();
                class_2487 team0 = new class_2487();
                class_2499 mons = new class_2499();
                // The old mon is taken over only if it has a species; otherwise team 0 stays
                // empty.
                if (!root.method_10562("Dummy").method_10558("Sp").isEmpty()) {
                    mons.add(root.method_10562("Dummy"));
                }
                team0.method_10566("Mons", mons);
                teams.add(team0);
                legacy.method_10566("Teams", teams);
                return cleanAll(legacy);
            }
        } catch (Exception e) {
            MirrorTrainers.LOGGER.warn("Could not read the test dummy of {}", sp.method_7334().getName(), e);
        }
        // A missing or unreadable file still yields a normalised store with TEAMS empty teams.
        return cleanAll(new class_2487());
    }

    private static void save(class_3222 sp, class_2487 dummies) {
        try {
            Path f = file(sp.method_5682(), sp.method_5667());
            Files.createDirectories(f.getParent());
            // write to a temp file first, then replace the real one
            Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
            class_2507.method_30614(dummies, tmp);
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            MirrorTrainers.LOGGER.warn("Could not save the test dummy of {}", sp.method_7334().getName(), e);
        }
    }
}
