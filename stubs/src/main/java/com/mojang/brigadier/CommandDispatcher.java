// Stand-in for Brigadier's CommandDispatcher: registers command trees, parses a typed line and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.List;

/**
 * Parsing walks the tree from the root: a matching literal child is preferred over argument
 * children, nodes whose requirement fails are invisible, and a node with a redirect continues at
 * its target (the modifier turns the source when the command runs).
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        // Returns the node kept in the tree, which is the earlier one when the name was already
        // registered; Brigadier returns the freshly built node.
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public ParseResults<S> parse(String command, S source) {
        StringReader reader = new StringReader(command);
        CommandContextBuilder<S> ctx = new CommandContextBuilder<>(source);
        try {
            return new ParseResults<>(parseNodes(root, reader, ctx), reader, null);
        } catch (CommandSyntaxException e) {
            return new ParseResults<>(ctx, reader, e);
        }
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getException() != null) throw parse.getException();
        String input = parse.getReader().getString();
        CommandContext<S> ctx = parse.getContext().build();
        S source = ctx.getSource();
        while (ctx.getChild() != null) {
            if (ctx.getRedirectModifier() != null) source = ctx.getRedirectModifier().apply(ctx.copyFor(source));
            ctx = ctx.getChild();
        }
        if (ctx.getCommand() == null)
            throw new CommandSyntaxException(new LiteralMessage("Unknown or incomplete command"), input, input.length());
        return ctx.getCommand().run(ctx.copyFor(source));
    }

    /** Parses the rest of the line below {@code node}; returns the filled context or throws the furthest error. */
    private CommandContextBuilder<S> parseNodes(CommandNode<S> node, StringReader reader, CommandContextBuilder<S> ctx)
            throws CommandSyntaxException {
        List<CommandNode<S>> candidates = new ArrayList<>();
        int start = reader.getCursor();
        String word = reader.getRemaining().split(" ", 2)[0];
        CommandNode<S> lit = node.getChild(word);
        if (lit instanceof LiteralCommandNode<S> && lit.canUse(ctx.getSource())) candidates.add(lit);
        else for (CommandNode<S> c : node.getChildren())
            if (!(c instanceof LiteralCommandNode) && c.canUse(ctx.getSource())) candidates.add(c);
        CommandSyntaxException best = null;
        CommandContextBuilder<S> incomplete = null;
        for (CommandNode<S> child : candidates) {
            reader.setCursor(start);
            CommandContextBuilder<S> c = ctx.copy();
            try {
                child.parse(reader, c);
                if (reader.canRead() && reader.peek() != ' ')
                    throw CommandSyntaxException.error("Expected whitespace to end one argument, but found trailing data", reader);
                c.withCommand(child.getCommand());
                CommandContextBuilder<S> result = c;
                // After a node without a redirect, Brigadier parses children only when at least
                // two characters remain (the space and one more); this stub goes on after any
                // space. So a trailing space reaches the children with an empty remainder, which a
                // greedy string then accepts as an empty argument.
                if (reader.canRead()) {
                    reader.skip();
                    result = child.getRedirect() == null ? parseNodes(child, reader, c)
                            : c.withChild(parseNodes(child.getRedirect(), reader, new CommandContextBuilder<>(ctx.getSource())), child.getRedirectModifier());
                }
                // A parse that ends on a node without a command is kept only if no sibling completes.
                CommandContextBuilder<S> last = result;
                while (last.getChild() != null) last = last.getChild();
                if (last.getCommand() != null) return result;
                if (incomplete == null) incomplete = result;
            } catch (CommandSyntaxException e) {
                if (best == null || e.getCursor() > best.getCursor()) best = e;
            }
        }
        if (incomplete != null) return incomplete;
        if (best != null) throw best;
        reader.setCursor(start + word.length());
        throw CommandSyntaxException.error(node == root ? "Unknown or incomplete command" : "Incorrect argument for command", reader);
    }
}
