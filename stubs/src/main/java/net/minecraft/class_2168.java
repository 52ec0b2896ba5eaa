// Stand-in for Minecraft's ServerCommandSource (intermediary class_2168): who runs a command, where, and where its output goes.
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final class_2165 output;
    private final class_243 pos;
    private final class_3218 world;
    private final int level;
    private final String name;
    private final MinecraftServer server;
    private final class_1297 entity;
    private final boolean silent;

    public class_2168(class_2165 output, class_243 pos, class_3218 world, int level, String name, MinecraftServer server, class_1297 entity) {
        this(output, pos, world, level, name, server, entity, false);
    }

    private class_2168(class_2165 output, class_243 pos, class_3218 world, int level, String name, MinecraftServer server, class_1297 entity, boolean silent) {
        this.output = output;
        this.pos = pos;
        this.world = world;
        this.level = level;
        this.name = name;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    /** getServer(). */
    public MinecraftServer method_9211() { return server; }
    /** getPlayer(): null unless a player runs the command. */
    public class_3222 method_44023() { return entity instanceof class_3222 p ? p : null; }
    public boolean method_9259(int level) { return this.level >= level; }

    /** withSilent(): no feedback is sent. */
    public class_2168 method_9217() { return new class_2168(output, pos, world, level, name, server, entity, true); }
    /** withLevel(level). */
    public class_2168 method_9206(int level) { return new class_2168(output, pos, world, level, name, server, entity, silent); }
    /** withOutput(output). */
    public class_2168 method_36321(class_2165 output) { return new class_2168(output, pos, world, level, name, server, entity, silent); }
    /** Plain: the same source in another world (execute in). */
    public class_2168 withWorld(class_3218 world) { return new class_2168(output, pos, world, level, name, server, entity, silent); }

    /** Plain getters. */
    public class_3218 world() { return world; }
    public class_1297 entity() { return entity; }

    /** Plain: the player, or a command error for other sources. */
    public class_3222 playerOrThrow() throws CommandSyntaxException {
        if (entity instanceof class_3222 p) return p;
        throw new CommandSyntaxException(new LiteralMessage("A player is required to run this command here"));
    }

    /** sendFeedback(supplier, broadcastToOps): to the output unless silent. */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        // Ignores broadcastToOps; Minecraft's ServerCommandSource also sends the feedback to
        // online operators when it is true.
        if (!silent && output.method_9200()) output.method_43496(feedback.get());
    }

    /** Plain: an error message in red, to the output when it tracks output. */
    public void sendError(class_2561 message) {
        // Ignores the silent flag, whereas Minecraft's sendError sends nothing from a silent
        // source.
        if (output.method_9202()) output.method_43496(class_2561.method_43473().method_10852(message).method_27692(class_124.field_1061));
    }
}
