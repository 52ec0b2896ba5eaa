// Stand-in for Minecraft's Text (intermediary class_2561): only what this mod calls.
package net.minecraft;

import java.util.List;

/** A text component: content, style and siblings. getString() flattens it, translating through the lang files. */
public interface class_2561 extends com.mojang.brigadier.Message, class_5348 {
    /** translatable(key). */
    static class_5250 method_43471(String key) {
        return new class_5250(new class_2588(key, new Object[0]));
    }

    /** translatable(key, args). */
    static class_5250 method_43469(String key, Object... args) {
        return new class_5250(new class_2588(key, args));
    }

    /** literal(text). */
    static class_5250 method_43470(String text) {
        return new class_5250(new class_7417.Literal(text));
    }

    /** empty(). */
    static class_5250 method_43473() {
        return new class_5250(class_7417.Literal.EMPTY);
    }

    /** getSiblings(). */
    List<class_2561> method_10855();

    /** getStyle(). */
    class_2583 method_10866();

    /** getContent(). */
    class_7417 method_10851();

    /** copy(): content, style and siblings. */
    class_5250 method_27661();

    /** copyContentOnly(): the content without style or siblings. */
    class_5250 method_27662();

    @Override
    default String getString() {
        StringBuilder sb = new StringBuilder(method_10851().asPlain());
        for (class_2561 s : method_10855()) sb.append(s.getString());
        return sb.toString();
    }
}
