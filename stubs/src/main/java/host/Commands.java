// Stand-in commands of the host: vanilla tp / execute in … run / effect / give, and small working stand-ins of other mods' money and suffix commands.
package host;

import static net.minecraft.class_2170.method_9244;
import static net.minecraft.class_2170.method_9247;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_7923;

/**
 * Registered on the server's own dispatcher before the mods' commands. Money balances (by player
 * UUID) and suffixes (by name) are kept in {@code <world>/host-mods.json}.
 */
public final class Commands {
    private static final Map<String, Long> BALANCES = new TreeMap<>();
    private static final Map<String, String> SUFFIXES = new TreeMap<>();

    private Commands() {}

    /** A player's money balance (0 when never paid). */
    public static synchronized long balance(UUID player) {
        return BALANCES.getOrDefault(player.toString(), 0L);
    }

    /** A player's suffix, or null. */
    public static synchronized String suffix(String name) {
        return SUFFIXES.get(name.toLowerCase(Locale.ROOT));
    }

    public static void register(CommandDispatcher<class_2168> d) {
        load();
        var root = d.getRoot();
        // tp
        d.register(method_9247("tp").requires(s -> s.method_9259(2))
                .then(method_9244("x", StringArgumentType.word()).then(method_9244("y", StringArgumentType.word())
                        .then(method_9244("z", StringArgumentType.word()).executes(c -> tp(c, List.of(self(c)))))))
                .then(method_9244("targets", class_2186.entities())
                        .then(method_9244("destination", class_2186.entities()).executes(c -> {
                            // This entity-to-entity form is reachable only after a targets
                            // argument, so there is no single-argument tp DESTINATION that moves
                            // the executor, unlike vanilla.
                            class_1297 to = class_2186.getEntities(c, "destination").iterator().next();
                            return teleport(c, class_2186.getEntities(c, "targets"), (class_3218) to.method_37908(),
                                    to.method_23317(), to.method_23318(), to.method_23321(), to.method_36454(), to.method_36455());
                        }))
                        .then(method_9244("x", StringArgumentType.word()).then(method_9244("y", StringArgumentType.word())
                                .then(method_9244("z", StringArgumentType.word()).executes(c -> tp(c, class_2186.getEntities(c, "targets")))
                                        .then(method_9244("yaw", StringArgumentType.word()).executes(c -> tp(c, class_2186.getEntities(c, "targets")))
                                                .then(method_9244("pitch", StringArgumentType.word()).executes(c -> tp(c, class_2186.getEntities(c, "targets"))))))))));
        // execute in <dimension> run <command>
        d.register(method_9247("execute").requires(s -> s.method_9259(2))
                .then(method_9247("in").then(method_9244("dimension", StringArgumentType.word())
                        .then(method_9247("run").redirect(root, c -> {
                            String dim = StringArgumentType.getString(c, "dimension");
                            class_2960 id = class_2960.method_12829(dim);
                            class_3218 w = id == null ? null : c.getSource().method_9211().method_3847(class_1937.key(id.toString()));
                            if (w == null) throw error("Unknown dimension '" + dim + "'");
                            return c.getSource().withWorld(w);
                        })))));
        // effect give|clear
        d.register(method_9247("effect").requires(s -> s.method_9259(2))
                .then(method_9247("give").then(method_9244("targets", class_2186.entities())
                        .then(method_9244("effect", StringArgumentType.word()).executes(c -> effect(c, 30, 0))
                                .then(method_9244("seconds", IntegerArgumentType.integer(1, 1000000)).executes(c -> effect(c, IntegerArgumentType.getInteger(c, "seconds"), 0))
                                        .then(method_9244("amplifier", IntegerArgumentType.integer(0, 255))
                                                .executes(c -> effect(c, IntegerArgumentType.getInteger(c, "seconds"), IntegerArgumentType.getInteger(c, "amplifier")))
                                                .then(method_9244("hideParticles", StringArgumentType.word())
                                                        .executes(c -> effect(c, IntegerArgumentType.getInteger(c, "seconds"), IntegerArgumentType.getInteger(c, "amplifier")))))))))
                .then(method_9247("clear").then(method_9244("targets", class_2186.entities()).executes(c -> clear(c, null))
                        .then(method_9244("effect", StringArgumentType.word()).executes(c -> clear(c, effectId(c)))))));
        // give <targets> <item> [count]
        d.register(method_9247("give").requires(s -> s.method_9259(2))
                .then(method_9244("targets", class_2186.method_9308()).then(method_9244("item", StringArgumentType.word())
                        .executes(c -> give(c, 1))
                        .then(method_9244("count", IntegerArgumentType.integer(1)).executes(c -> give(c, IntegerArgumentType.getInteger(c, "count")))))));
        // cobbledollars give|remove <players> <amount>, query [player]
        d.register(method_9247("cobbledollars")
                .then(method_9247("give").requires(s -> s.method_9259(2)).then(method_9244("targets", class_2186.method_9308())
                        .then(method_9244("amount", LongArgumentType.longArg(0)).executes(c -> money(c, 1)))))
                .then(method_9247("remove").requires(s -> s.method_9259(2)).then(method_9244("targets", class_2186.method_9308())
                        .then(method_9244("amount", LongArgumentType.longArg(0)).executes(c -> money(c, -1)))))
                .then(method_9247("query").executes(c -> query(c, List.of(c.getSource().playerOrThrow())))
                        .then(method_9244("targets", class_2186.method_9308()).executes(c -> query(c, class_2186.method_9312(c, "targets"))))));
        // lp user <player> meta setsuffix <priority> <suffix> | removesuffix <priority> [suffix] | info
        d.register(method_9247("lp").requires(s -> s.method_9259(2)).then(method_9247("user").then(method_9244("player", StringArgumentType.word())
                .then(method_9247("meta")
                        .then(method_9247("setsuffix").then(method_9244("priority", IntegerArgumentType.integer())
                                .then(method_9244("suffix", StringArgumentType.greedyString()).executes(c -> suffix(c, unquote(StringArgumentType.getString(c, "suffix")))))))
                        .then(method_9247("removesuffix").then(method_9244("priority", IntegerArgumentType.integer()).executes(c -> suffix(c, null))
                                .then(method_9244("suffix", StringArgumentType.greedyString()).executes(c -> suffix(c, null)))))
                        .then(method_9247("info").executes(c -> {
                            // LuckPerms' meta info lists prefixes, suffixes and meta with their
                            // priorities, while here only the single stored suffix is shown.
                            String name = lpName(c);
                            feedback(c, "[LP] " + name + " has suffix " + (suffix(name) == null ? "(none)" : "\"" + suffix(name) + "\""));
                            return 1;
                        }))))));
    }

    private static CommandSyntaxException error(String message) {
        return new CommandSyntaxException(new LiteralMessage(message));
    }

    private static void feedback(CommandContext<class_2168> c, String text) {
        c.getSource().method_9226(() -> class_2561.method_43470(text), true);
    }

    private static class_1297 self(CommandContext<class_2168> c) throws CommandSyntaxException {
        if (c.getSource().entity() == null) throw error("An entity is required to run this command here");
        return c.getSource().entity();
    }

    /** A coordinate: a number, or ~ / ~N relative to {@code base}. */
    private static double coord(String s, double base) throws CommandSyntaxException {
        try {
            // Only absolute numbers and ~ offsets are read here, so a ^ local coordinate, which
            // vanilla's tp accepts, ends in the "Expected a coordinate" error.
            if (s.startsWith("~")) return base + (s.length() > 1 ? Double.parseDouble(s.substring(1)) : 0);
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw error("Expected a coordinate, found '" + s + "'");
        }
    }

    private static String opt(CommandContext<class_2168> c, String name) {
        try {
            return StringArgumentType.getString(c, name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static int tp(CommandContext<class_2168> c, Collection<class_1297> targets) throws CommandSyntaxException {
        class_1297 first = targets.iterator().next();
        double x = coord(opt(c, "x"), first.method_23317()), y = coord(opt(c, "y"), first.method_23318()), z = coord(opt(c, "z"), first.method_23321());
        // Yaw and pitch are read separately, so a yaw without a pitch is accepted, whereas
        // vanilla's rotation argument needs both.
        String yaw = opt(c, "yaw"), pitch = opt(c, "pitch");
        return teleport(c, targets, c.getSource().world(), x, y, z,
                yaw == null ? Float.NaN : (float) coord(yaw, first.method_36454()), pitch == null ? Float.NaN : (float) coord(pitch, first.method_36455()));
    }

    /** Moves each target (into the world when it differs); NaN angles keep the target's own. */
    private static int teleport(CommandContext<class_2168> c, Collection<class_1297> targets, class_3218 world,
                                double x, double y, double z, float yaw, float pitch) {
        for (class_1297 e : targets) {
            if (world != null && e.method_37908() != world) {
                e.method_37908().removeEntity(e);
                world.method_8649(e);
            }
            e.method_5808(x, y, z, Float.isNaN(yaw) ? e.method_36454() : yaw, Float.isNaN(pitch) ? e.method_36455() : pitch);
        }
        String who = targets.size() == 1 ? targets.iterator().next().method_5477().getString() : targets.size() + " entities";
        feedback(c, String.format(Locale.ROOT, "Teleported %s to %.2f, %.2f, %.2f", who, x, y, z));
        return targets.size();
    }

    private static String effectId(CommandContext<class_2168> c) {
        String id = StringArgumentType.getString(c, "effect");
        return id.contains(":") ? id : "minecraft:" + id;
    }

    private static List<class_1309> living(CommandContext<class_2168> c) throws CommandSyntaxException {
        List<class_1309> out = new ArrayList<>();
        for (class_1297 e : class_2186.getEntities(c, "targets")) if (e instanceof class_1309 l) out.add(l);
        if (out.isEmpty()) throw error("Unable to apply this effect (target is either immune to effects, or has something stronger)");
        return out;
    }

    /**
     * The hideParticles word is never passed on, and the effect id is not checked against the
     * effect registry. Vanilla takes a boolean that hides the particles, and its effect argument
     * rejects an unknown id while parsing.
     */
    private static int effect(CommandContext<class_2168> c, int seconds, int amplifier) throws CommandSyntaxException {
        List<class_1309> ts = living(c);
        for (class_1309 l : ts) l.addEffect(effectId(c), seconds * 20, amplifier);
        feedback(c, "Applied effect " + effectId(c) + " to " + names(ts));
        return ts.size();
    }

    private static int clear(CommandContext<class_2168> c, String id) throws CommandSyntaxException {
        int n = 0;
        List<class_1309> ts = living(c);
        for (class_1309 l : ts) if (l.clearEffect(id)) n++;
        if (n == 0) throw error("Target has no effects to remove");
        feedback(c, (id == null ? "Removed every effect from " : "Removed effect " + id + " from ") + names(ts));
        return n;
    }

    private static int give(CommandContext<class_2168> c, int count) throws CommandSyntaxException {
        // The item is a bare id looked up only when the command runs, whereas vanilla's item
        // argument also takes components and rejects an unknown item while parsing.
        String raw = StringArgumentType.getString(c, "item");
        class_2960 id = class_2960.method_12829(raw);
        if (id == null || !class_7923.field_41178.method_10250(id)) throw error("Unknown item '" + raw + "'");
        class_1792 item = class_7923.field_41178.method_10223(id);
        Collection<class_3222> ps = class_2186.method_9312(c, "targets");
        for (class_3222 p : ps) giveStacks(p, item, count);
        feedback(c, "Gave " + count + " [" + new class_1799(item).method_7964().getString() + "] to " + names(ps));
        return ps.size();
    }

    /** Puts count of the item into the player's inventory in full stacks; what does not fit is dropped. */
    static void giveStacks(class_3222 p, class_1792 item, int count) {
        for (int left = count; left > 0; ) {
            class_1799 stack = new class_1799(item, Math.min(left, item.maxCount()));
            left -= stack.method_7947();
            if (!p.method_7270(stack)) p.method_7328(stack, false);
        }
    }

    private static String names(Collection<? extends class_1297> es) {
        return es.size() == 1 ? es.iterator().next().method_5477().getString() : es.size() + " players";
    }

    private static int money(CommandContext<class_2168> c, int sign) throws CommandSyntaxException {
        long amount = LongArgumentType.getLong(c, "amount");
        Collection<class_3222> ps = class_2186.method_9312(c, "targets");
        synchronized (Commands.class) {
            for (class_3222 p : ps) {
                long now = balance(p.method_5667()) + sign * amount;
                if (now < 0) throw error(p.method_7334().getName() + " does not have enough CobbleDollars");
            }
            for (class_3222 p : ps) BALANCES.put(p.method_5667().toString(), balance(p.method_5667()) + sign * amount);
            save();
        }
        for (class_3222 p : ps)
            feedback(c, (sign > 0 ? "Gave " : "Removed ") + String.format(Locale.ROOT, "%,d", amount) + " CobbleDollars "
                    + (sign > 0 ? "to " : "from ") + p.method_7334().getName());
        return ps.size();
    }

    private static int query(CommandContext<class_2168> c, Collection<class_3222> ps) {
        long last = 0;
        for (class_3222 p : ps) {
            last = balance(p.method_5667());
            feedback(c, p.method_7334().getName() + " has " + String.format(Locale.ROOT, "%,d", last) + " CobbleDollars");
        }
        return (int) Math.min(Integer.MAX_VALUE, last);
    }

    private static String lpName(CommandContext<class_2168> c) {
        String arg = StringArgumentType.getString(c, "player");
        try {
            class_3222 p = c.getSource().method_9211().method_3760().method_14602(UUID.fromString(arg));
            if (p != null) return p.method_7334().getName();
        } catch (IllegalArgumentException e) {
            // a name
        }
        class_3222 p = c.getSource().method_9211().method_3760().method_14566(arg);
        return p != null ? p.method_7334().getName() : arg;
    }

    private static String unquote(String s) {
        s = s.trim();
        return s.length() >= 2 && (s.startsWith("\"") && s.endsWith("\"") || s.startsWith("'") && s.endsWith("'")) ? s.substring(1, s.length() - 1) : s;
    }

    /**
     * The priority is parsed but never used, so each player holds one suffix and removesuffix
     * drops it whatever priority or text is given. LuckPerms keeps suffixes by priority and
     * removes only the matching ones.
     */
    private static int suffix(CommandContext<class_2168> c, String suffix) {
        String name = lpName(c);
        synchronized (Commands.class) {
            if (suffix == null) SUFFIXES.remove(name.toLowerCase(Locale.ROOT));
            else SUFFIXES.put(name.toLowerCase(Locale.ROOT), suffix);
            save();
        }
        feedback(c, suffix == null ? "[LP] " + name + " had their suffix removed" : "[LP] Set suffix \"" + suffix + "\" for " + name);
        return 1;
    }

    private static Path file() {
        return Host.server().method_27050(class_5218.field_24188).resolve("host-mods.json");
    }

    private static synchronized void load() {
        BALANCES.clear();
        SUFFIXES.clear();
        try {
            if (!Files.exists(file())) return;
            JsonObject o = new Gson().fromJson(Files.readString(file(), StandardCharsets.UTF_8), JsonObject.class);
            if (o.has("balances")) o.getAsJsonObject("balances").entrySet().forEach(e -> BALANCES.put(e.getKey(), e.getValue().getAsLong()));
            if (o.has("suffixes")) o.getAsJsonObject("suffixes").entrySet().forEach(e -> SUFFIXES.put(e.getKey(), e.getValue().getAsString()));
        } catch (IOException | RuntimeException e) {
            org.slf4j.LoggerFactory.getLogger("Commands").warn("Could not read {}", file(), e);
        }
    }

    private static synchronized void save() {
        Gson g = new Gson();
        JsonObject o = new JsonObject();
        o.add("balances", g.toJsonTree(BALANCES));
        o.add("suffixes", g.toJsonTree(SUFFIXES));
        try {
            Files.writeString(file(), g.toJson(o), StandardCharsets.UTF_8);
        } catch (IOException e) {
            org.slf4j.LoggerFactory.getLogger("Commands").warn("Could not write {}", file(), e);
        }
    }
}
