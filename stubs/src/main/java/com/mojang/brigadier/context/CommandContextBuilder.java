// Stand-in for Brigadier's CommandContextBuilder: collects arguments, command and redirect while parsing.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.SingleRedirectModifier;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandContextBuilder<S> {
    private final S source;
    private final Map<String, Object> arguments = new LinkedHashMap<>();
    private Command<S> command;
    private CommandContextBuilder<S> child;
    private SingleRedirectModifier<S> modifier;

    public CommandContextBuilder(S source) {
        this.source = source;
    }

    public S getSource() { return source; }
    public Command<S> getCommand() { return command; }
    public CommandContextBuilder<S> getChild() { return child; }

    public CommandContextBuilder<S> withArgument(String name, Object value) {
        arguments.put(name, value);
        return this;
    }

    public CommandContextBuilder<S> withCommand(Command<S> command) {
        this.command = command;
        return this;
    }

    /** The context that continues after a redirect, and the modifier that turns the source for it. */
    public CommandContextBuilder<S> withChild(CommandContextBuilder<S> child, SingleRedirectModifier<S> modifier) {
        this.child = child;
        this.modifier = modifier;
        return this;
    }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> c = new CommandContextBuilder<>(source);
        c.arguments.putAll(arguments);
        c.command = command;
        c.child = child;
        c.modifier = modifier;
        return c;
    }

    /**
     * Unlike Brigadier, build takes no input string, and the context carries no root node, parsed
     * nodes, range or fork flag.
     */
    public CommandContext<S> build() {
        return new CommandContext<>(source, new LinkedHashMap<>(arguments), command,
                child == null ? null : child.build(), modifier);
    }
}
