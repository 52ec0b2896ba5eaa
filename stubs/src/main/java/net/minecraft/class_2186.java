// Stand-in for Minecraft's EntityArgumentType (intermediary class_2186): an entity selector argument.
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class class_2186 implements ArgumentType<class_2300> {
    private class_2186() {
    }

    /** players(). */
    public static class_2186 method_9308() {
        // Builds the same argument as entities(); Minecraft rejects non-player selectors such as
        // @e while parsing, while here only method_9312 filters them.
        return new class_2186();
    }

    /** Plain: entities(). */
    public static class_2186 entities() {
        return new class_2186();
    }

    @Override
    public class_2300 parse(StringReader reader) throws CommandSyntaxException {
        String s = reader.readUnquotedString();
        if (s.isEmpty()) throw CommandSyntaxException.error("Expected a selector, name or UUID", reader);
        return new class_2300(s);
    }

    /** getPlayers(context, name): throws when no player matches. */
    public static Collection<class_3222> method_9312(CommandContext<class_2168> ctx, String name) throws CommandSyntaxException {
        List<class_3222> out = new ArrayList<>();
        for (class_1297 e : ctx.getArgument(name, class_2300.class).resolve(ctx.getSource(), true)) out.add((class_3222) e);
        if (out.isEmpty()) throw new CommandSyntaxException(new LiteralMessage("No player was found"));
        return out;
    }

    /** Plain: getEntities(context, name): throws when nothing matches. */
    public static Collection<class_1297> getEntities(CommandContext<class_2168> ctx, String name) throws CommandSyntaxException {
        List<class_1297> out = ctx.getArgument(name, class_2300.class).resolve(ctx.getSource(), false);
        if (out.isEmpty()) throw new CommandSyntaxException(new LiteralMessage("No entity was found"));
        return out;
    }
}
