package de.brirozo.mirrortrainers.client;

import java.text.Normalizer;
import java.util.Locale;

import net.minecraft.class_1074;

/** Suchhilfen: Eingabe normalisieren und Ids ueber die
 *  Cobblemon-Uebersetzungsschluessel (cobblemon.species/move/ability/type.*)
 *  auf lokalisierte Namen abbilden. */
final class Srch {
    private Srch() {}

    /** Vergleichsbasis: NFKC + Kleinschrift + Trim. */
    static String norm(String s) {
        if (s == null) return "";
        // Locale.ROOT keeps lowercasing independent of the default locale. null gives "".
        return Normalizer.normalize(s, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT).replace('\u3000', ' ').trim();
    }

    private static String tr(String key) {
        // A missing key yields "" instead of the raw key.
        return class_1074.method_4663(key) ? class_1074.method_4662(key) : "";
    }

    private static String bare(String id) {
        if (id == null) return "";
        int c = id.indexOf(':');
        // The namespace is dropped, so "cobblemon:Pikachu" becomes "pikachu".
        return (c >= 0 ? id.substring(c + 1) : id).toLowerCase(Locale.ROOT);
    }

    /** Anzeigename (lokalisiert) einer Spezies, "" wenn kein Schluessel existiert. */
    static String species(String id) { return tr("cobblemon.species." + bare(id) + ".name"); }
    /**
     * Unlike species, these keys have no ".name" suffix.
     */
    static String move(String id) { return tr("cobblemon.move." + bare(id)); }
    static String ability(String id) { return tr("cobblemon.ability." + bare(id)); }
    static String type(String id) { return tr("cobblemon.type." + bare(id)); }
}
