// Stand-in for the sign-in service's profile and texture servers: a tiny HTTP server on 127.0.0.1 serving <gameDir>/skins/<name>.png.
package host;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.minecraft.MinecraftProfileTextures;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.yggdrasil.ProfileResult;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import org.slf4j.LoggerFactory;

/**
 * Skins of players: a PNG named after the player in {@code <gameDir>/skins} (a file
 * {@code <name>.slim} beside it marks the slim model). Texture URLs point at
 * {@code http://127.0.0.1:<port>/<name>.png}, port from the system property
 * {@code host.textures.port} (default 25580).
 */
public final class Skins {
    /** The session service handed out by MinecraftServer.getSessionService(). */
    public static final MinecraftSessionService SESSION = new MinecraftSessionService() {
        @Override
        public ProfileResult fetchProfile(UUID id, boolean requireSecure) {
            // requireSecure is ignored, and the profile is built from the online player list or
            // the skin folder alone, not from a profile server.
            String name = nameOf(id);
            if (name == null) return null;
            GameProfile gp = new GameProfile(id, name);
            addTextures(gp);
            return new ProfileResult(gp);
        }

        @Override
        public MinecraftProfileTextures getTextures(GameProfile profile) {
            if (!hasSkin(profile.getName())) return MinecraftProfileTextures.EMPTY;
            // Textures come straight from the skin folder without reading or checking the
            // profile's textures property, unlike the real session service, which decodes that
            // signed property.
            return new MinecraftProfileTextures(new MinecraftProfileTexture(url(profile.getName()),
                    slim(profile.getName()) ? Map.of("model", "slim") : Map.of()), null, null);
        }
    };
    private static HttpServer http;

    private Skins() {}

    /** The bound port, else the configured one. */
    public static int port() {
        return http != null ? http.getAddress().getPort() : Integer.getInteger("host.textures.port", 25580);
    }

    static Path dir() {
        return Host.gameDir().resolve("skins");
    }

    private static boolean safe(String name) {
        return name != null && name.matches("[A-Za-z0-9_.-]{1,32}") && !name.contains("..");
    }

    public static boolean hasSkin(String name) {
        return Host.gameDir() != null && safe(name) && Files.isRegularFile(dir().resolve(name + ".png"));
    }

    static boolean slim(String name) {
        return Files.exists(dir().resolve(name + ".slim"));
    }

    public static String url(String name) {
        return "http://127.0.0.1:" + port() + "/" + name + ".png";
    }

    /** The name for a UUID: an online player, else a skin file whose offline UUID matches. */
    static String nameOf(UUID id) {
        MinecraftServer s = Host.server();
        class_3222 p = s == null ? null : s.method_3760().method_14602(id);
        if (p != null) return p.method_7334().getName();
        if (Host.gameDir() == null || !Files.isDirectory(dir())) return null;
        try (Stream<Path> files = Files.list(dir())) {
            return files.map(f -> f.getFileName().toString()).filter(f -> f.endsWith(".png"))
                    .map(f -> f.substring(0, f.length() - 4)).filter(n -> class_3222.offlineUuid(n).equals(id))
                    .findFirst().orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    /** Puts the signed-in "textures" property (Base64 JSON with textures.SKIN.url) on a profile with a skin. */
    public static void addTextures(GameProfile gp) {
        if (!hasSkin(gp.getName())) return;
        JsonObject skin = new JsonObject();
        skin.addProperty("url", url(gp.getName()));
        if (slim(gp.getName())) {
            JsonObject meta = new JsonObject();
            meta.addProperty("model", "slim");
            skin.add("metadata", meta);
        }
        JsonObject tex = new JsonObject();
        tex.add("SKIN", skin);
        JsonObject root = new JsonObject();
        root.addProperty("profileId", gp.getId().toString().replace("-", ""));
        root.addProperty("profileName", gp.getName());
        root.add("textures", tex);
        // The property gets no signature, unlike the sign-in service, whose textures property
        // always comes signed.
        gp.getProperties().put("textures", new Property("textures",
                Base64.getEncoder().encodeToString(root.toString().getBytes(StandardCharsets.UTF_8))));
    }

    /** Starts the texture server; when the port is taken (another game runs), a free port is used instead. */
    public static synchronized void start() {
        if (http != null) return;
        try {
            try {
                http = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
            } catch (java.net.BindException e) {
                http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                LoggerFactory.getLogger("Skins").info("Port {} in use, texture server on port {}", Integer.getInteger("host.textures.port", 25580), port());
            }
        } catch (IOException e) {
            LoggerFactory.getLogger("Skins").warn("Texture server not started: {}", e.toString());
            return;
        }
        http.createContext("/", ex -> {
            String f = ex.getRequestURI().getPath().substring(1);
            String name = f.endsWith(".png") ? f.substring(0, f.length() - 4) : null;
            byte[] body = null;
            if (hasSkin(name)) body = Files.readAllBytes(dir().resolve(name + ".png"));
            if (body == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream o = ex.getResponseBody()) {
                    o.write(body);
                }
            }
            ex.close();
        });
        // Started from a daemon thread, so the server's own dispatcher thread is a daemon too.
        Thread t = new Thread(http::start, "Texture server");
        t.setDaemon(true);
        t.start();
    }

    /** Stops the texture server. */
    public static synchronized void stop() {
        if (http != null) http.stop(0);
        http = null;
    }
}
