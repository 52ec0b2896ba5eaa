// Stand-in for Brigadier's CommandContext: the source and parsed arguments a command runs with.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.SingleRedirectModifier;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;
    private final Command<S> command;
    private final CommandContext<S> child;
    private final SingleRedirectModifier<S> modifier;

    public CommandContext(S source, Map<String, Object> arguments, Command<S> command,
                          CommandContext<S> child, SingleRedirectModifier<S> modifier) {
        this.source = source;
        this.arguments = arguments;
        this.command = command;
        this.child = child;
        this.modifier = modifier;
    }

    public S getSource() { return source; }
    public Command<S> getCommand() { return command; }
    public CommandContext<S> getChild() { return child; }
    public SingleRedirectModifier<S> getRedirectModifier() { return modifier; }

    public CommandContext<S> copyFor(S source) {
        return this.source == source ? this : new CommandContext<>(source, arguments, command, child, modifier);
    }

    public <V> V getArgument(String name, Class<V> clazz) {
        Object v = arguments.get(name);
        if (v == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        // For a primitive class the type check is skipped here; Brigadier maps it to its wrapper
        // and still throws IllegalArgumentException on a mismatch.
        if (!clazz.isPrimitive() && !clazz.isInstance(v))
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + v.getClass().getSimpleName() + ", not " + clazz);
        @SuppressWarnings("unchecked") V r = (V) v;
        return r;
    }
}
