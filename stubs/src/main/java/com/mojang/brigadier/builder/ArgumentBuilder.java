// Stand-in for Brigadier's ArgumentBuilder: fluent building of a node with children, requirement, command and redirect.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.SingleRedirectModifier;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.Collection;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final RootCommandNode<S> arguments = new RootCommandNode<>();
    private Command<S> command;
    private Predicate<S> requirement = s -> true;
    private CommandNode<S> target;
    /**
     * Brigadier's builder keeps a RedirectModifier that can fan out to many sources and a fork
     * flag, set through fork and forward; this stub keeps only a single-source modifier and has
     * neither method.
     */
    private SingleRedirectModifier<S> modifier;

    protected abstract T getThis();

    public abstract CommandNode<S> build();

    public T then(ArgumentBuilder<S, ?> argument) {
        return then(argument.build());
    }

    public T then(CommandNode<S> node) {
        if (target != null) throw new IllegalStateException("Cannot add children to a redirected node");
        arguments.addChild(node);
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public T redirect(CommandNode<S> target) {
        return redirect(target, null);
    }

    public T redirect(CommandNode<S> target, SingleRedirectModifier<S> modifier) {
        if (!arguments.getChildren().isEmpty()) throw new IllegalStateException("Cannot redirect a node with children");
        this.target = target;
        this.modifier = modifier;
        return getThis();
    }

    public Collection<CommandNode<S>> getArguments() { return arguments.getChildren(); }
    public Command<S> getCommand() { return command; }
    public Predicate<S> getRequirement() { return requirement; }
    public CommandNode<S> getRedirect() { return target; }
    public SingleRedirectModifier<S> getRedirectModifier() { return modifier; }

    /** Copies the collected children into the built node. */
    protected <N extends CommandNode<S>> N withChildren(N node) {
        for (CommandNode<S> c : getArguments()) node.addChild(c);
        return node;
    }
}
