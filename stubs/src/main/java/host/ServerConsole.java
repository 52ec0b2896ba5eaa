// Stand-in host console words for the server side: commands, players joining, acting, payloads, items, entities.
package host;

import com.mojang.authlib.GameProfile;
import java.util.Locale;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1297;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1838;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2522;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3966;
import net.minecraft.class_7923;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.server.MinecraftServer;

/** The console lines of the GUIDE that act on the server; each runs on the server thread and is waited for. */
public final class ServerConsole {
    private ServerConsole() {}

    static void init() {
        // The raw line is read here, on the console thread.
        Console.register("/", a -> {
            String cmd = Console.line().substring(1).trim();
            asPlayer(p -> server().method_3734().execute(p.method_5671(), cmd));
        });
        Console.register("console", a -> {
            String cmd = Console.rest(1);
            onServer(() -> server().method_3734().execute(server().method_3739(), cmd));
        });
        Console.register("join", a -> join(arg(a, 1), a.length > 2 && a[2].equalsIgnoreCase("op") ? 2 : 0));
        Console.register("leave", a -> onServer(() -> {
            class_3222 p = server().method_3760().method_14566(arg(a, 1));
            if (p == null) Console.out("[host] no player " + a[1]);
            else leave(p);
        }));
        Console.register("as", a -> {
            String name = arg(a, 1);
            class_3222 p = server().method_3760().method_14566(name);
            if (p == null) Console.out("[host] no player " + name);
            else Host.acting = p.method_7334().getName();
        });
        Console.register("send", a -> {
            String snbt = a.length > 2 ? Console.rest(2) : null;
            asPlayer(p -> send(p, arg(a, 1), snbt));
        });
        Console.register("wait", a -> {
            try {
                Thread.sleep(Long.parseLong(arg(a, 1)));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            server().submitAndWait(() -> {});
        });
        Console.register("give", a -> asPlayer(p -> {
            Commands.giveStacks(p, item(arg(a, 1)), a.length > 2 ? Integer.parseInt(a[2]) : 1);
        }));
        Console.register("hold", a -> asPlayer(p -> {
            int slot = Integer.parseInt(arg(a, 1));
            if (slot < 0 || slot > 8) throw new IllegalArgumentException("hotbar slot 0-8");
            p.method_31548().selectedSlot = slot;
        }));
        // The item's use method is called directly, so Fabric's UseItemCallback never fires here,
        // unlike the game, where the server's interaction manager runs the callback first.
        Console.register("use", a -> asPlayer(p -> {
            class_1799 stack = p.method_6047();
            if (stack.method_7960()) { Console.out("[host] nothing in hand"); return; }
            class_1271<class_1799> r = stack.method_7909().method_7836(p.method_37908(), p, class_1268.field_5808);
            if (r != null && r.value() != null && r.value() != stack) p.method_31548().setStack(p.method_31548().selectedSlot, r.value());
        }));
        // Only the held item's use-on-block method runs: the block's own use and Fabric's
        // UseBlockCallback are skipped, unlike the game.
        Console.register("useon", a -> asPlayer(p -> {
            class_1799 stack = p.method_6047();
            class_2338 pos = new class_2338(Integer.parseInt(arg(a, 1)), Integer.parseInt(arg(a, 2)), Integer.parseInt(arg(a, 3)));
            class_2350 side = a.length > 4 ? class_2350.valueOf(a[4].toUpperCase(Locale.ROOT)) : class_2350.UP;
            stack.method_7909().method_7884(new class_1838(p, class_1268.field_5808, p.method_37908(), pos, side, stack));
        }));
        Console.register("interact", a -> asPlayer(p -> {
            class_1297 e = find(p, arg(a, 1));
            if (e == null) { Console.out("[host] no entity " + a[1]); return; }
            // The callback's result is dropped, so the entity's own interaction never runs even on
            // PASS, unlike the game, which goes on to the entity when the callback passes.
            UseEntityCallback.EVENT.invoker().interact(p, p.method_37908(), class_1268.field_5808, e, new class_3966(e));
        }));
        Console.register("entities", a -> onServer(() -> {
            for (class_3218 w : server().worlds())
                for (class_1297 e : w.entities())
                    Console.out(String.format(Locale.ROOT, "[entity] %s %s '%s' %s %.2f %.2f %.2f yaw %.1f%s", e.method_5667(), e.getClass().getSimpleName(),
                            e.method_5477().getString(), w.method_27983().method_29177(), e.method_23317(), e.method_23318(), e.method_23321(), e.method_36454(),
                            (e instanceof net.minecraft.class_1309 l && !l.effects().isEmpty() ? " effects " + String.join(",", l.effects().keySet()) : "")
                            + (e instanceof com.cobblemon.mod.common.entity.npc.NPCEntity n && n.getTexture().getTexture().length > 0
                                    ? " skin " + n.getTexture().getModel().name().toLowerCase(Locale.ROOT) : "")));
        }));
        Console.register("tp", a -> asPlayer(p -> p.setPos(Double.parseDouble(arg(a, 1)), Double.parseDouble(arg(a, 2)), Double.parseDouble(arg(a, 3)))));
        Console.register("quit", a -> Launcher.shutdown());
    }

    private static MinecraftServer server() {
        MinecraftServer s = Host.server();
        if (s == null) throw new IllegalStateException("the server is not running");
        return s;
    }

    private static String arg(String[] a, int i) {
        if (a.length <= i) throw new IllegalArgumentException("missing argument " + i + " of '" + a[0] + "'");
        return a[i];
    }

    static void onServer(Runnable r) {
        server().submitAndWait(r);
    }

    /** Runs the action on the server thread with the acting player. */
    static void asPlayer(Consumer<class_3222> action) {
        onServer(() -> {
            class_3222 p = acting();
            if (p != null) action.accept(p);
        });
    }

    /** The acting player, or null (said on the console). */
    static class_3222 acting() {
        class_3222 p = server().method_3760().method_14566(Host.actingName());
        if (p == null) Console.out("[host] no player " + Host.actingName());
        return p;
    }

    /** Lets a player join: server-side JOIN, then (for the local player) the client's join. */
    static class_3222 join(String name, int level) {
        class_3222[] out = new class_3222[1];
        onServer(() -> {
            MinecraftServer s = server();
            if (s.method_3760().method_14566(name) != null) { Console.out("[host] " + name + " is already online"); return; }
            GameProfile gp = new GameProfile(class_3222.offlineUuid(name), name);
            Skins.addTextures(gp);
            if (level > 0) s.method_3760().setOp(name, level);
            class_3222 p = new class_3222(s, s.overworld(), gp);
            // A joining player always appears at these fixed coordinates, unlike the game, which
            // places a new player at the world spawn.
            p.setPos(0.5, 64, 0.5);
            s.method_3793().add(gp);
            s.method_3760().add(p);
            s.overworld().method_8649(p);
            s.method_3760().method_43514(class_2561.method_43470(name + " joined the game"), false);
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(p.networkHandler, PacketSender.NONE, s);
            out[0] = p;
        });
        if (out[0] != null && name.equals(Host.localName())) ClientHost.joined(out[0].method_5667(), name);
        return out[0];
    }

    /** A player leaves: DISCONNECT, then out of the world and the player list. */
    static void leave(class_3222 p) {
        MinecraftServer s = server();
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(p.networkHandler, s);
        p.setDisconnected();
        s.method_3760().remove(p);
        p.method_37908().removeEntity(p);
        s.method_3760().method_43514(class_2561.method_43470(p.method_7334().getName() + " left the game"), false);
    }

    /** The acting player sends the mod's action payload: action (max 64) + NBT compound, through the registered C2S codec. */
    private static void send(class_3222 p, String action, String snbt) {
        class_2487 data = snbt == null ? new class_2487() : class_2522.method_10718(snbt);
        class_2960 id = null;
        for (String mod : Launcher.modIds()) {
            class_2960 c = class_2960.method_60655(mod, "action");
            if (PayloadTypeRegistry.playC2S().has(new class_8710.class_9154<>(c))) id = c;
        }
        if (id == null) { Console.out("[host] no C2S payload <modid>:action is registered"); return; }
        class_9129 buf = new class_9129();
        buf.method_10788(action, 64);
        buf.method_10794(data);
        ServerPlayNetworking.receiveFromClient(p, id, buf);
    }

    /** An item by id; without a namespace also any registered item with that path. */
    private static class_1792 item(String raw) {
        class_2960 id = class_2960.method_12829(raw);
        if (id != null && class_7923.field_41178.method_10250(id)) return class_7923.field_41178.method_10223(id);
        if (!raw.contains(":"))
            for (class_2960 k : class_7923.field_41178.method_10235())
                if (k.method_12832().equals(raw)) return class_7923.field_41178.method_10223(k);
        throw new IllegalArgumentException("unknown item " + raw);
    }

    /** An entity in the player's world by UUID prefix or by name (nearest first). */
    private static class_1297 find(class_3222 p, String key) {
        class_1297 best = null;
        for (class_1297 e : p.method_37908().entities()) {
            if (e == p || e.method_31481()) continue;
            boolean hit = e.method_5845().startsWith(key.toLowerCase(Locale.ROOT)) || e.method_5477().getString().equalsIgnoreCase(key)
                    || e.method_5477().getString().toLowerCase(Locale.ROOT).contains(key.toLowerCase(Locale.ROOT));
            if (hit && (best == null || p.method_5858(e) < p.method_5858(best))) best = e;
        }
        return best;
    }
}
