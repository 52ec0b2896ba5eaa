// Stand-in for Minecraft's ItemGroup (intermediary class_1761): inert, keeps what the builder was given.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class class_1761 {
    /** Plain fields (not intermediary). */
    public final class_2561 displayName;
    public final class_7914 entries;

    private class_1761(class_7913 b) {
        this.displayName = b.name;
        this.entries = b.entries;
    }

    /** Plain helper: the items the entry collector adds. */
    public List<class_1935> items() {
        List<class_1935> out = new ArrayList<>();
        if (entries != null) entries.accept(new class_8128(), out::add);
        return out;
    }

    /** ItemGroup.Builder: fluent, returns this. */
    public static class class_7913 {
        private class_2561 name = class_2561.method_43473();
        private class_7914 entries;

        /** Plain constructor (FabricItemGroup.builder() makes one). */
        public class_7913() {
        }

        public class_7913 method_47317(class_7914 collector) { entries = collector; return this; }
        /**
         * The icon supplier is dropped here; Minecraft's ItemGroup.Builder keeps it for the tab
         * icon.
         */
        public class_7913 method_47320(Supplier<class_1799> icon) { return this; }
        public class_7913 method_47321(class_2561 name) { this.name = name; return this; }
        public class_1761 method_47324() { return new class_1761(this); }
    }

    /** ItemGroup.EntryCollector. */
    @FunctionalInterface
    public interface class_7914 {
        void accept(class_8128 displayContext, class_7704 entries);
    }

    /** ItemGroup.Entries. */
    @FunctionalInterface
    public interface class_7704 {
        /** add(item). */
        void method_45421(class_1935 item);
    }

    /** ItemGroup.DisplayContext: inert. */
    public static final class class_8128 {
    }
}
