package de.brirozo.mirrortrainers.clone;

import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.entity.npc.NPCPlayerModelType;
import com.cobblemon.mod.common.entity.npc.NPCPlayerTexture;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.yggdrasil.ProfileResult;

import de.brirozo.mirrortrainers.MirrorTrainers;
import de.brirozo.mirrortrainers.gym.GymManager;
import de.brirozo.mirrortrainers.gym.GymRecord;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2940;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Owner skins for clones.
 *
 * The decoded skin is handed to Cobblemon directly as an {@link NPCPlayerTexture}
 * via reflection; if that fails, Cobblemon's own file loader is used.
 *
 * Two-layer cache:
 *  1. In-memory Map (instant, no I/O)
 *  2. On-disk PNG + meta (survives restarts)
 * Skin is loaded ONCE per owner, then shared across all clones via memory cache.
 * Network fetch happens only when we have no valid local PNG, unless it failed recently.
 */
public final class SkinLoader {
    private SkinLoader() {}

    /**
     * Redirects are always followed; the connect timeout is 8 s, and each request adds its own 10
     * s limit in download.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.ALWAYS)
            .connectTimeout(Duration.ofSeconds(8)).build();

    /** Skins change rarely: re-fetched this often at most (offline fallback). */
    private static final long OFFLINE_MAX_AGE = 7L * 24 * 3600 * 1000;
    /** After a failed fetch: wait before another attempt (no spam). */
    private static final long FAIL_BACKOFF = 10L * 60 * 1000;

    /**
     * at is the fetch time in epoch milliseconds; url is compared with the owner's live profile to
     * detect a changed skin.
     */
    private record Skin(byte[] png, String model, String url, long at) {}

    /** In-memory cache - owner UUID → skin data (shared across all clones). */
    private static final Map<UUID, Skin> MEM = new ConcurrentHashMap<>();
    /** Owner UUID → timestamp of last failed fetch. */
    private static final Map<UUID, Long> FAILED = new ConcurrentHashMap<>();
    /** Clones waiting for a skin, grouped by owner. */
    private static final Map<UUID, List<NPCEntity>> WAITING = new HashMap<>();

    /**
     * At most two skin loads run at once, and the daemon threads do not keep the JVM alive.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "mirrortrainers-skin");
        t.setDaemon(true);
        return t;
    });
    /**
     * Resolved lazily on the first direct hand-over and then reused.
     */
    private static Field F_TEX;
    private static Field F_ASP;

    private static Path dir() {
        return FabricLoader.getInstance().getConfigDir().resolve("mirrortrainers_skins");
    }

    public static void register() {
        // apply the owner's skin whenever a clone is loaded
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            if (entity instanceof NPCEntity npc && CloneManager.isClone(npc)) {
                UUID owner = CloneManager.ownerOf(npc);
                if (owner != null) {
                    GymRecord rec = GymManager.get(owner);
                    apply(npc, owner, rec == null ? "" : rec.ownerName);
                }
            }
        });
    }

    /** Sets owner's skin at the clone, offline-capable and live-synced. */
    public static void apply(NPCEntity npc, UUID owner, String name) {
        // Without a server or an owner there is nothing to look up, so the clone keeps its current
        // skin.
        MinecraftServer server = npc.method_5682();
        if (server == null || owner == null) {
            return;
        }
        // Only an online owner yields known; it stays null when offline or when no textures
        // property parses.
        class_3222 online = server.method_3760().method_14602(owner);
        String[] known = online == null ? null
                : fromProperties(online.method_7334().getProperties().get("textures"));
        // free asset: the already decoded skin in memory
        Skin mem = MEM.get(owner);
        if (mem != null && fresh(mem, known)) {
            show(npc, mem);
            return;
        }
        // one load per owner, all clones wait and receive the same result
        boolean start;
        // WAITING is a plain HashMap, so every access happens under its lock. The first clone for
        // an owner starts the load; later ones only join the list.
        synchronized (WAITING) {
            List<NPCEntity> l = WAITING.get(owner);
            start = (l == null);
            if (start) {
                l = new ArrayList<>();
                WAITING.put(owner, l);
            }
            l.add(npc);
        }
        if (!start) {
            return;
        }
        String fallbackName = name == null ? "" : name;
        POOL.execute(() -> {
            Skin result = null;
            // Everything is caught so the WAITING entry is always removed below; otherwise no
            // later load for this owner could ever start.
            try {
                result = load(server, owner, fallbackName, known);
            } catch (Throwable t) {
                MirrorTrainers.LOGGER.warn("Skin lookup failed for {}", fallbackName, t);
            }
            Skin done = result;
            // A failed result is not cached in memory, so the next apply retries, limited by
            // FAILED.
            if (done != null) {
                MEM.put(owner, done);
            }
            // Entity changes are made on the server thread. The list is removed under the lock, so
            // clones that arrive afterwards start a new load.
            server.execute(() -> {
                List<NPCEntity> list;
                synchronized (WAITING) {
                    list = WAITING.remove(owner);
                }
                if (list == null) {
                    return;
                }
                // On failure, the waiting clones keep whatever skin they had.
                if (done == null) {
                    MirrorTrainers.LOGGER.warn("No skin found for gym owner {} ({})", fallbackName, owner);
                    return;
                }
                for (NPCEntity n : list) {
                    show(n, done);
                }
            });
        });
    }

    /**
     * With a live URL, only URL equality counts and age is ignored. Offline, the age must be under
     * 604,800,000 ms (7 days).
     */
    private static boolean fresh(Skin s, String[] known) {
        // changed on Mojang servers → fetch new (even if not expired yet)
        if (known != null) {
            return known[0].equals(s.url());
        }
        // offline: trust the cache for up to a week
        return System.currentTimeMillis() - s.at() < OFFLINE_MAX_AGE;
    }

    /**
     * Order: local files, then the failure backoff, then the network. Any result may be stale, and
     * null means no skin at all.
     */
    private static Skin load(MinecraftServer server, UUID owner, String name, String[] known) throws Exception {
        Path png = dir().resolve(owner + ".png");
        Path meta = dir().resolve(owner + ".meta");
        Skin disk = null;
        if (Files.exists(png) && Files.exists(meta)) {
            try {
                // The meta file holds three lines: model, URL, fetch time. These are written at
                // the end of this method.
                String[] m = Files.readString(meta).split("\\n");
                if (m.length < 3) {
                    throw new IllegalStateException("meta incomplete");
                }
                disk = new Skin(Files.readAllBytes(png), m[0].trim(), m[1].trim(), Long.parseLong(m[2].trim()));
            } catch (Exception e) {
                MirrorTrainers.LOGGER.warn("Clone skin cache of {} is unreadable, re-downloading", owner);
                try {
                    Files.deleteIfExists(png);
                    Files.deleteIfExists(meta);
                } catch (Exception ignored) {}
                disk = null;
            }
        }
        if (disk != null && fresh(disk, known)) {
            return disk; // free asset: no network
        }
        Long failed = FAILED.get(owner);
        // Within 600,000 ms (10 minutes) of a failure, the disk copy is returned even if it is not
        // fresh.
        if (failed != null && System.currentTimeMillis() - failed < FAIL_BACKOFF) {
            return disk; // recently failed: stale local one (or none)
        }
        // A live URL skips the session lookup entirely.
        String[] info = known != null ? known : lookup(server, owner, name);
        byte[] bytes = info == null ? null : download(info[0]);
        if (bytes == null) {
            FAILED.put(owner, System.currentTimeMillis());
            return disk; // offline or no skin set: cache so far
        }
        FAILED.remove(owner);
        Skin fresh = new Skin(bytes, info[1], info[0], System.currentTimeMillis());
        // The PNG is written before the meta, and the meta is what marks the cache as complete.
        Files.createDirectories(dir());
        Files.write(png, bytes);
        Files.writeString(meta, fresh.model() + "\n" + fresh.url() + "\n" + fresh.at());
        return fresh;
    }

    /** Set once the direct hand-over failed; the file loader is used from then on. */
    private static boolean reflectionBroken = false;
    /** Logs the active direct hand-over only once. */
    private static boolean directLogged = false;

    /** Sets the decoded skin on the clone. */
    private static void show(NPCEntity npc, Skin s) {
        // A removed clone is skipped, since a result can arrive after the clone has gone.
        if (npc.method_31481()) {
            return; // already removed
        }
        // Any model other than "slim" falls back to DEFAULT.
        NPCPlayerModelType mt = "slim".equals(s.model())
                ? NPCPlayerModelType.SLIM : NPCPlayerModelType.DEFAULT;
        // Fast path: put the already decoded skin directly into Cobblemon's
        // internal state via reflection.
        if (!reflectionBroken) {
            // After one failure, reflectionBroken stays set for the rest of the process, and every
            // later call goes straight to the file loader.
            try {
                if (F_TEX == null) {
                    F_TEX = NPCEntity.class.getDeclaredField("NPC_PLAYER_TEXTURE");
                    F_TEX.setAccessible(true);
                    F_ASP = NPCEntity.class.getDeclaredField("appliedAspects");
                    F_ASP.setAccessible(true);
                }
                // swap the model aspect too (otherwise slim/default stays wrong
                // and the layer does not refresh properly)
                @SuppressWarnings("unchecked")
                Set<String> asp = (Set<String>) F_ASP.get(npc);
                // Both model aspects are removed first, so exactly one remains, for example
                // "model-slim".
                asp.remove("model-default");
                asp.remove("model-slim");
                asp.add("model-" + mt.name().toLowerCase(Locale.ROOT));
                // NPC_PLAYER_TEXTURE is read as a static field, hence get(null).
                npc.method_5841().method_12778((class_2940) F_TEX.get(null), new NPCPlayerTexture(s.png(), mt));
                npc.updateAspects();
                if (!directLogged) {
                    directLogged = true;
                    MirrorTrainers.LOGGER.info(
                            "Clone skins: direct hand-over to Cobblemon is active (no file read on the main thread).");
                }
                return;
            } catch (Throwable t) {
                reflectionBroken = true; // the Cobblemon version fits no longer
                MirrorTrainers.LOGGER.warn("Clone skins: direct hand-over not possible"
                        + " (Cobblemon changed?), falling back to Cobblemon's file loader", t);
            }
        }
        // Fallback: Cobblemon's own file loader reads the cached PNG.
        try {
            // This depends on the cached PNG being present in dir(), named after the owner UUID.
            npc.loadTexture(dir().resolve(CloneManager.ownerOf(npc) + ".png").toUri(), mt);
        } catch (Throwable t) {
            MirrorTrainers.LOGGER.warn("Could not apply skin to clone", t);
        }
    }

    private static String[] fromProperties(Collection<Property> props) {
        for (Property p : props) {
            // The first property that parses wins; null if none does.
            String[] r = parse(new String(Base64.getDecoder().decode(p.value()), StandardCharsets.UTF_8));
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    //[0]=texture URL, [1]=model
    private static String[] parse(String json) {
        // Bad JSON or a missing textures, SKIN or url entry yields null rather than an exception.
        try {
            JsonObject skin = JsonParser.parseString(json).getAsJsonObject()
                    .getAsJsonObject("textures").getAsJsonObject("SKIN");
            // Only the textures.minecraft.net host is moved to https.
            String url = skin.get("url").getAsString()
                    .replace("http://textures.minecraft.net", "https://textures.minecraft.net");
            boolean slim = skin.has("metadata") && skin.getAsJsonObject("metadata").has("model")
                    && "slim".equals(skin.getAsJsonObject("metadata").get("model").getAsString());
            return new String[]{url, slim ? "slim" : "default"};
        } catch (Exception e) {
            return null;
        }
    }

    /** Direct fetch of the skin PNG. */
    private static byte[] download(String url) {
        try {
            HttpResponse<byte[]> r = HTTP.send(HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(10)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
            // Any status other than 200, or any exception, becomes null, which load counts as a
            // failed fetch.
            return r.statusCode() == 200 ? r.body() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Session profile by UUID, else by cached username → {texture URL, model}. */
    private static String[] lookup(MinecraftServer server, UUID owner, String name) {
        try {
            MinecraftSessionService ss = server.method_3844();
            GameProfile gp = null;
            // Tries the UUID first. Then it tries the stored name through the server's profile
            // cache, re-fetched by its id. If that re-fetch returns null, the cached profile is
            // used as is.
            ProfileResult res = ss.fetchProfile(owner, false);
            if (res != null) {
                gp = res.profile();
            }
            if (gp == null && !name.isBlank() && server.method_3793() != null) {
                Optional<GameProfile> cached = server.method_3793().method_14515(name);
                if (cached.isPresent()) {
                    ProfileResult res2 = ss.fetchProfile(cached.get().getId(), false);
                    gp = res2 != null ? res2.profile() : cached.get();
                }
            }
            if (gp == null) {
                return null;
            }
            MinecraftProfileTexture skin = ss.getTextures(gp).skin();
            if (skin == null) {
                return null;
            }
            String url = skin.getUrl();
            // Same https upgrade as in parse, so URLs from both sources compare equal in fresh.
            if (url.startsWith("http://textures.minecraft.net")) {
                url = url.replace("http://", "https://");
            }
            return new String[]{url, "slim".equals(skin.getMetadata("model")) ? "slim" : "default"};
        } catch (Exception e) { // unknown name, network
            return null;
        }
    }
}
