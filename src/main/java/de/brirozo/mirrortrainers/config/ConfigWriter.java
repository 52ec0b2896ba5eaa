/*
 * Builds JSON-with-comments text: header lines, then a brace-wrapped object whose entries appear
 * in call order, each preceded by its own "//" lines. Each field value is serialized when field is
 * called, so later changes to that object are not picked up. read parses such text back through a
 * lenient JsonReader, which accepts the comments.
 */
package de.brirozo.mirrortrainers.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Tiny helper that writes config files with explanatory "//" comments.
 * Values are rendered via Gson (pretty printed).
 * Reading goes through the same Gson (lenient, so our comments are tolerated).
 */
public final class ConfigWriter {

    private static final Gson GSON = new GsonBuilder()
        .setPrettyPrinting()
        .disableHtmlEscaping()
        .create();

    private final List<String> header = new ArrayList<>();
    private final List<Item> items = new ArrayList<>();

    // name and json are null for a comment-only section
    private record Item(String name, String json, String[] comments) {}

    public ConfigWriter header(String... lines) {
        this.header.addAll(List.of(lines));
        return this;
    }

    public ConfigWriter section(String... lines) {
        items.add(new Item(null, null, lines));
        return this;
    }

    public ConfigWriter field(String name, Object value, String... comments) {
        // Continuation lines of a multi-line pretty-printed value get two extra spaces, so nested
        // objects line up under the field's own indent.
        items.add(new Item(name, GSON.toJson(value).replace("\n", "\n  "), comments));
        return this;
    }

    public String build() {
        StringBuilder out = new StringBuilder();
        for (String h : header) out.append("// ").append(h).append('\n');
        out.append("{\n");
        // Only the last named item omits its comma, so a trailing comment-only section leaves no
        // dangling comma; with no fields this stays -1.
        int lastFieldIndex = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).name() != null) lastFieldIndex = i;
        }
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            if (i > 0) out.append('\n');
            for (String c : it.comments()) out.append("  // ").append(c).append('\n');
            if (it.name() != null) {
                out.append("  \"").append(it.name()).append("\": ").append(it.json());
                if (i != lastFieldIndex) out.append(',');
                out.append('\n');
            }
        }
        out.append("}\n");
        return out.toString();
    }

    public static <T> T read(Reader reader, Class<T> type) {
        JsonReader jr = new JsonReader(reader);
        jr.setLenient(true);
        return GSON.fromJson(jr, type);
    }
}
