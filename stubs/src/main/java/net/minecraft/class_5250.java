// Stand-in for Minecraft's MutableText (intermediary class_5250): only what this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public final class class_5250 implements class_2561 {
    private final class_7417 content;
    private final List<class_2561> siblings;
    private class_2583 style;

    /** Plain constructor (not intermediary). */
    public class_5250(class_7417 content) {
        this(content, new ArrayList<>(), class_2583.EMPTY);
    }

    private class_5250(class_7417 content, List<class_2561> siblings, class_2583 style) {
        this.content = content;
        this.siblings = siblings;
        this.style = style;
    }

    @Override public List<class_2561> method_10855() { return siblings; }
    @Override public class_2583 method_10866() { return style; }
    @Override public class_7417 method_10851() { return content; }
    @Override public class_5250 method_27661() { return new class_5250(content, new ArrayList<>(siblings), style); }
    @Override public class_5250 method_27662() { return new class_5250(content); }

    /** append(text) → this. */
    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    /** formatted(formatting) → this. */
    public class_5250 method_27692(class_124 f) {
        style = style.withFormatting(f);
        return this;
    }

    /** formatted(formattings...) → this. */
    public class_5250 method_27695(class_124... fs) {
        for (class_124 f : fs) method_27692(f);
        return this;
    }

    /** styled(op) → this. */
    public class_5250 method_27694(UnaryOperator<class_2583> op) {
        style = op.apply(style);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_5250 t && t.content.equals(content) && t.style.equals(style) && t.siblings.equals(siblings);
    }

    @Override
    public int hashCode() {
        return content.hashCode() * 31 + siblings.hashCode();
    }

    /** The flattened plain text (handy for printing). */
    @Override
    public String toString() {
        // Gives only the plain text, unlike Minecraft, whose toString lists the content, siblings
        // and style.
        return getString();
    }
}
