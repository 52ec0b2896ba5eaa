package de.brirozo.mirrortrainers.client;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.client.gui.summary.widgets.ModelWidget;
import com.cobblemon.mod.common.pokemon.RenderablePokemon;
import com.cobblemon.mod.common.pokemon.Species;

import de.brirozo.mirrortrainers.MirrorTrainers;
import de.brirozo.mirrortrainers.gym.GymTypes;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.joml.Matrix4f;

/**
 * Zeichnet ein Pokémon als Kärtchen: 3D-Modell, Typ-Icons, Level, Geschlecht, Fähigkeit, Wesen,
 * gehaltenes Item, Attacken (in der Farbe ihres Typs) und animierte Werte.
 */
public final class PokeView {
    private PokeView() {}

    private static final int BIG = 4096;

    private static final Map<String, ModelWidget> WIDGETS = new HashMap<>();
    /** Namen und Farben der sechs Werte-Leisten. */
    private static final String[] STAT = {"HP", "Atk", "Def", "SpA", "SpD", "Spe"};
    private static final int[] STAT_COL = {0xFF5959, 0xF5AC78, 0xFAE078, 0x9DB7F5, 0xA7DB8D, 0xFA92B2};
    private static String statKey = "";
    private static long statStart = 0;
    private static int modelFailures = 0;
    /** Höchstzahl live gezeichneter 3D-Modelle pro Bild. */
    private static final int LIVE_DEFAULT = 14;
    private static int liveMax = LIVE_DEFAULT;
    /** Hysterese-Schalter: "langsam" erst über 0,7 Ticks geglätteter Bildzeit, "schnell" erst unter 0,4. */
    private static boolean slow = false;
    /** Geglättete Bildzeit in Client-Ticks. */
    private static float avgTicks = 0.33f;

    /** Erlaubt mehr live gezeichnete Modelle pro Bild (14 bis 60) — außer im langsamen Modus. */
    static void allowModels(int n) { liveMax = slow ? LIVE_DEFAULT : Math.max(LIVE_DEFAULT, Math.min(60, n)); }
    private static int liveCount = 0;
    private static int created = 0;
    /** Wie oft jede Form in diesem Bild schon gezeichnet wurde — gleichzeitige Kopien bekommen
     *  eigene Widgets. */
    private static final Map<String, Integer> USED = new HashMap<>();
    /** Per prewarm schon vorgeladene Formen. */
    private static final Set<String> WARM = new HashSet<>();
    /** Zeitpunkt des letzten Bildes (Nanotime). */
    private static long lastFrameNs = 0;
    /** Zeit seit dem letzten Bild in Client-Ticks — treibt die Modell-Animation. */
    private static float frameTicks = 0.05f;

    /** Reset zu Beginn jedes Bildes; misst dabei die Bildzeit. */
    public static void beginFrame() {
        // liveMax falls back to 14 every frame, so allowModels only has effect when called after
        // beginFrame in the same frame.
        liveCount = 0; liveMax = LIVE_DEFAULT; created = 0; USED.clear();
        long now = System.nanoTime();
        // Converts elapsed nanoseconds to client ticks at 50 ms per tick, so a 16.7 ms frame gives
        // about 0.33. The first frame assumes 0.3, and the range is clamped to 0.01–2 so long
        // pauses don't jump the animation.
        float ticks = lastFrameNs == 0 ? 0.3f : Math.max(0.01f, Math.min(2.0f, (now - lastFrameNs) / 50_000_000f));
        lastFrameNs = now;
        frameTicks = ticks;
        // Exponential smoothing with weight 0.05. Each sample is capped at 1.5 ticks so a single
        // hitch can't push the average past the slow threshold of 0.7 ticks (35 ms); returning to
        // fast needs under 0.4 ticks (20 ms).
        avgTicks += (Math.min(frameTicks, 1.5f) - avgTicks) * 0.05f;
        if (avgTicks > 0.7f) slow = true;
        else if (avgTicks < 0.4f) slow = false;
    }

    /** Typ-ID auf einen schlichten Namen bringen — "cobblemon:fire" wird zu "fire". */
    static String normType(String ty) {
        if (ty == null) return "";
        String r = ty.toLowerCase(Locale.ROOT);
        // Accepts both separators: "cobblemon:fire" and "type.fire" both give "fire".
        int i = Math.max(r.lastIndexOf('.'), r.lastIndexOf(':'));
        return i >= 0 ? r.substring(i + 1) : r;
    }

    /** Cobblemon-Übersetzungsschlüssel (z. B. "cobblemon.ability.overcoat", "cobblemon.nature.adamant")
     *  in lesbaren Text wandeln; ohne Übersetzung dient der letzte Schlüsselteil als Text. */
    static String tl(String key) {
        if (key == null || key.isEmpty()) return "";
        // Strings that don't look like Cobblemon, ability or nature keys are returned unchanged.
        if (!(key.startsWith("cobblemon.") || key.contains(".ability.") || key.contains(".nature."))) return key;
        String r = class_2561.method_43471(key).getString();
        // An untranslated key comes back as the key itself, which is how a missing translation is
        // detected.
        if (!r.equals(key)) return r;
        // "cobblemon.nature.adamant" becomes "adamant" before capitalising.
        String last = key.substring(key.lastIndexOf('.') + 1).replace('_', ' ');
        return Ui.cap(last);
    }

    /** Kartengröße. */
    public static final int W = 196, H = 152;

    /** Zeichnet ein Pokémon in Kartengröße; t = Zeit für die leichte Modell-Drehung. */
    public static void draw(class_332 g, class_2487 m, int x, int y, float t, int accent) {
        class_327 tr = class_310.method_1551().field_1772;
        int[] st = m.method_10561("Stats");
        // A change in name, level, stats or the moves value restarts the stat and move animations.
        String key = m.method_10558("Name") + m.method_10550("Level") + Arrays.hashCode(st) + m.method_10554("Moves", 10);
        if (!key.equals(statKey)) { statKey = key; statStart = System.currentTimeMillis(); }
        // Rahmen, Fond
        g.method_25294(x - 1, y - 1, x + W + 1, y + H + 1, Ui.argb(accent, 0x90));
        g.method_25294(x, y, x + W, y + H, 0xF0151A2A);

        // Linke Spalte: Modell
        drawModel(g, m, x + 3, y + 3, 86, 86, t);

        // Rechte Spalte: Namenszeile mit Geschlecht/Shiny, Level darunter, Typ-Icons,
        // Fähigkeit, Wesen, Item.
        int tx = x + 94, tw = 98;
        String gender = switch (m.method_10558("Gender")) {
            case "MALE" -> " ♂"; case "FEMALE" -> " ♀"; default -> "";
        };
        boolean shiny = m.method_10577("Shiny");
        g.method_51439(tr, class_2561.method_43470(trim(tr, m.method_10558("Name") + gender + (shiny ? " ★" : ""), tw)),
            tx, y + 5, shiny ? 0xFFD700 : 0xFFFFFF, true);
        g.method_51439(tr, class_2561.method_43469("mirrortrainers.gui.level", new Object[]{m.method_10550("Level")}),
            tx, y + 17, 0xAAAAAA, false);
        int ix = tx;
        // Types are comma-separated; invalid entries are skipped and icons placed 21 px apart.
        for (String ty : m.method_10558("Types").split(",")) {
            if (GymTypes.valid(ty)) { Ui.typeIcon(g, ty, ix, y + 29, 18); ix += 21; }
        }
        g.method_51439(tr, class_2561.method_43470(trim(tr, tl(m.method_10558("Ability")), tw)), tx, y + 52, 0x9FE0FF, false);
        g.method_51439(tr, class_2561.method_43470(trim(tr, tl(m.method_10558("Nature")), tw)), tx, y + 63, 0xC8C8C8, false);
        String held = m.method_10558("Held");
        if (!held.isEmpty()) g.method_51439(tr, class_2561.method_43470(trim(tr, held, tw - 4)), tx, y + 74, 0xFFD966, false);

        // Vier Attacken, je in der Farbe ihres Typs — mit Typ-Icon.
        class_2499 moves = m.method_10554("Moves", 10);
        long nowMs = System.currentTimeMillis();
        // Always four slots; missing moves get a dim placeholder.
        for (int i = 0; i < 4; i++) {
            int mx = x + 3 + (i % 2) * 96, my = y + 94 + (i / 2) * 14;
            if (i < moves.size()) {
                class_2487 mv = moves.method_10602(i);
                String ty = normType(mv.method_10558("Type")); boolean ok = GymTypes.valid(ty);
                int col = ok ? GymTypes.color(ty) : 0x666666;
                // Die Attacken kommen nacheinander herein (kleine Staffelung hinter den Werten).
                float in = Math.max(0f, Math.min(1f, (nowMs - statStart - 120L - i * 80L) / 300f));
                // Quadratic ease-out. The name appears only after 80 % of the slide.
                float ei = 1f - (1f - in) * (1f - in);
                int mw = Math.max(2, Math.round(94 * ei));
                g.method_25294(mx, my, mx + mw, my + 13, 0xFF1A2036);
                g.method_25296(mx, my, mx + mw, my + 13, Ui.argb(col, 0xA0), Ui.argb(col, 0x48));
                g.method_25294(mx, my, mx + 2, my + 13, Ui.argb(col, 0xFF));
                if (in > 0.8f) {
                    // 74 px leaves room for the 11 px type icon on the right; without an icon the
                    // name may use 88 px.
                    g.method_51439(tr, class_2561.method_43470(trim(tr, mv.method_10558("Name"), ok ? 74 : 88)),
                        mx + 5, my + 3, 0xFFFFFFFF, true);
                    if (ok) Ui.typeIcon(g, ty, mx + 94 - 13, my + 1, 11);
                }
            } else g.method_25294(mx, my, mx + 94, my + 13, 0x40202020);
        }

        // Werte animieren: Zahlen zählen hoch, Leisten fahren ein und zeigen dabei einen Glanzstreifen.
        if (st.length == 6) {
            long now = System.currentTimeMillis();
            for (int i = 0; i < 6; i++) {
                int cx = x + 4 + (i % 3) * 64, cy = y + 124 + (i / 3) * 13;
                // Stat i is delayed by 70·i ms over 650 ms with cubic ease-out, so the sixth
                // finishes at 1000 ms.
                float p = Math.max(0f, Math.min(1f, (now - statStart - i * 70L) / 650f));
                p = 1f - (1f - p) * (1f - p) * (1f - p);
                int shown = Math.round(st[i] * p);
                g.method_51439(tr, class_2561.method_43470(STAT[i]), cx, cy, 0xFF8A8AA0, false);
                String v = String.valueOf(shown);
                g.method_51439(tr, class_2561.method_43470(v), cx + 57 - tr.method_1727(v), cy, 0xFFFFFFFF, false);
                int bw = 58;
                // Bar full at 700 for HP and 500 otherwise, e.g. Atk 250 fills 29 of 58 px.
                int fill = Math.round(bw * Math.min(1f, st[i] / (i == 0 ? 700f : 500f)) * p);
                g.method_25294(cx, cy + 9, cx + bw, cy + 11, 0xFF222840);
                if (fill > 0) {
                    g.method_25294(cx, cy + 9, cx + fill, cy + 11, Ui.argb(STAT_COL[i], 0xFF));
                    // The shine moves 1 px per 12 ms over a 72 px cycle, starting 7 px left of the
                    // bar. The i·11 term staggers the bars, and the next line clips it to the
                    // filled part.
                    int sh = cx + (int) ((now / 12 + i * 11) % (bw + 14)) - 7;
                    int s1 = Math.max(cx, sh), s2 = Math.min(cx + fill, sh + 6);
                    if (s2 > s1) g.method_25294(s1, cy + 9, s2, cy + 11, 0x66FFFFFF);
                }
            }
        }
    }

    /** Kürzt den Text mit "…", bis er in die Breite w passt. */
    private static String trim(class_327 tr, String s, int w) {
        if (tr.method_1727(s) <= w) return s;
        while (s.length() > 1 && tr.method_1727(s + "…") > w) s = s.substring(0, s.length() - 1);
        return s + "…";
    }

    static void drawModel(class_332 g, class_2487 m, int bx, int by, int bw, int bh, float t) {
        drawModel(g, m, bx, by, bw, bh, t, true);
    }

    /** Zeichnet nur das Modell (kein Rahmen, keine Zeilen).
     *  live=false ⇒ nur der Anfangsbuchstabe statt des 3D-Modells. */
    static void drawModel(class_332 g, class_2487 m, int bx, int by, int bw, int bh, float t, boolean live) {
        drawModel(g, m, bx, by, bw, bh, t, live, true, 325f, 30f);
    }

    /** bg=false ⇒ keine eigene Hintergrundfüllung; rot/sway: Grundwinkel und Schwanken. */
    static void drawModel(class_332 g, class_2487 m, int bx, int by, int bw, int bh, float t, boolean live,
                          boolean bg, float rot, float sway) { drawModel(g, m, bx, by, bw, bh, t, live, bg, rot, sway, 0); }

    /** head: so viele Pixel über dem Feld dürfen Kopf/Ohren des Modells ragen (seitlich ein Teil davon). */
    static void drawModel(class_332 g, class_2487 m, int bx, int by, int bw, int bh, float t, boolean live,
                          boolean bg, float rot, float sway, int head) {
        if (bg) {
            g.method_25296(bx, by, bx + bw, by + bh, 0xFF1B2338, 0xFF0A0E18);
            // Weicher Lichtschimmer am Boden
            g.method_25296(bx, by + (bh * 3) / 4, bx + bw, by + bh, 0x00FFFFFF, 0x22FFFFFF);
        }
        // Nur begrenzt viele Live-Modelle pro Bild; der Rest zeigt den Anfangsbuchstaben.
        if (live && liveCount >= liveMax) live = false;
        if (live) liveCount++;
        if (!live) {
            String n = m.method_10558("Name");
            if (n.isEmpty()) {
                String sp0 = m.method_10558("Species");
                // "cobblemon:pikachu" gives "pikachu"; without a colon, indexOf is -1 and the
                // whole string is kept.
                n = sp0.substring(sp0.indexOf(':') + 1);
            }
            if (!n.isEmpty()) {
                class_327 tr = class_310.method_1551().field_1772;
                g.method_51448().method_22903();
                g.method_51448().method_46416(bx + bw / 2f, by + bh / 2f - 8, 0f);
                g.method_51448().method_22905(2.5f, 2.5f, 1f);
                g.method_25300(tr, n.substring(0, 1).toUpperCase(), 0, 0, 0x55607A);
                g.method_51448().method_22909();
            }
            return;
        }
        // While 3D is off or a screen is opening, nothing is drawn here beyond the background.
        if (modelFailures <= 5 && !GymScreenBase.opening) {
            String sp = m.method_10558("Species");
            if (BAD.contains(sp)) { unknown(g, bx, by, bw, bh); return; }
            try {
                class_2499 asp = m.method_10554("Asp", 8);
                StringBuilder kb = new StringBuilder(sp.length() + 16).append(sp);
                for (int ai = 0; ai < asp.size(); ai++) kb.append('|').append(asp.method_10608(ai));
                String key = kb.toString();
                // Gleiche Form mehrfach im selben Bild: bis zu drei Kopien bekommen eigene Widgets.
                int dup = Math.min(3, USED.merge(key, 1, Integer::sum) - 1);
                if (dup > 0) key = key + "#" + dup;
                // Battle-pose widgets get their own key, so a pose set on them never leaks into
                // normal cards.
                boolean fight = PokeView.battlePose;
                if (fight) key = key + "|battle";
                ModelWidget w = WIDGETS.get(key);
                if (w == null) {
                    // Höchstens ein neues Widget pro Bild — die Modell-Erstellung ist teuer.
                    if (created >= 1) return;
                    created++;
                    // Above 110 cached widgets the whole cache is dropped. WARM is cleared with it
                    // so prewarm builds the forms again.
                    if (WIDGETS.size() > 110) { WIDGETS.clear(); WARM.clear(); }
                    Species species = PokemonSpecies.getByIdentifier(class_2960.method_60654(sp));
                    // Unknown species are remembered and shown as "?" from then on.
                    if (species == null) { BAD.add(sp); return; }
                    Set<String> aspects = new HashSet<>();
                    for (class_2520 e : asp) aspects.add(e.method_10714());
                    RenderablePokemon rp = new RenderablePokemon(species, aspects, class_1799.field_8037);
                    // Großes Widget; Lage und Größe werden unten pro Bild gesetzt.
                    w = new ModelWidget(0, 0, BIG, BIG, rp, 2f, 325f, -10.0, false, false, 13);
                    WIDGETS.put(key, w);
                }
                // Modell in das Feld einpassen: Bildskalierung aus der Pose-Matrix messen, danach
                // Basisgröße und Versatz setzen.
                Matrix4f pm = g.method_51448().method_23760().method_23761();
                float sx = pm.m00(), sy = pm.m11();
                int x0 = Math.round(bx * sx + pm.m30());
                int y0 = Math.round(by * sy + pm.m31());
                int sw = Math.max(1, Math.round(bw * sx));
                int sh = Math.max(1, Math.round(bh * sy));
                int sz = Math.min(sw, sh);
                // Kopffreiheit über dem Feld, nach oben durch clipTop begrenzt.
                int hr = head <= 0 ? 0 : Math.round(head * sy);
                int yTop = Math.max(0, y0 - hr);
                if (PokeView.clipTop != Integer.MIN_VALUE) yTop = Math.max(yTop, Math.round(PokeView.clipTop * sy + pm.m31()));
                // Recomputed after the clipTop clamp so the offset matches the headroom actually
                // granted.
                hr = y0 - yTop;
                // Sideways headroom is at most 20 % of the field width, e.g. 17 px for an 86 px
                // field with a large head value.
                int side = head <= 0 ? 0 : Math.round(Math.min(head, bw * 0.2f) * sx);
                // Scale 2 fits a 66 px square, so a 132 px square gives 4.
                w.setBaseScale(2f * sz / 66f);
                // -10 at 66 px scales with the square. The extra half of (sh - sz) centres
                // vertically when the field is taller than wide. Adding hr keeps the model in
                // place even though the widget top moved up by hr.
                w.setOffsetY(-10d * sz / 66d + (sh - sz) / 2d + hr);
                // Widget horizontal auf die Feldmitte zentrieren.
                w.method_46421(x0 + sw / 2 - BIG / 2);
                w.method_46419(yTop);
                // Grundwinkel plus sanftes Schwanken.
                w.getRotationVector().y = rot + (float) Math.sin(t * 0.045f) * sway;
                w.setShouldRender(true);
                if (fight) applyBattlePose(w);
                // In Bildschirmkoordinaten zeichnen (Pose zurückgesetzt), auf das Feld plus Seitenrand beschnitten.
                g.method_51448().method_22903();
                // The widget already receives screen pixels, so pose and normal matrices are
                // reset. The push/pop restores them afterwards.
                g.method_51448().method_23760().method_23761().identity();
                g.method_51448().method_23760().method_23762().identity();
                g.method_44379(Math.max(0, x0 - side), yTop, x0 + sw + side, y0 + sh);
                // finally pops scissor and pose even if rendering throws, so later drawing is not
                // clipped or shifted.
                try { w.method_25394(g, 0, 0, PokeView.still ? 0f : PokeView.frameTicks); }
                finally { g.method_44380(); g.method_51448().method_22909(); }
            } catch (Throwable ex) {
                // Nicht zeichenbare Spezies merken; bei zu vielen Fehlern 3D ganz abschalten.
                if (!sp.isEmpty() && BAD.size() <= 12) BAD.add(sp);
                else modelFailures = 99;
                MirrorTrainers.LOGGER.warn("3D model of {} could not be drawn", sp, ex);
                unknown(g, bx, by, bw, bh);
            }
        }
    }

    /** Modelle in Kampfpose zeichnen. */
    static boolean battlePose = false;
    /** true ⇒ die Animation steht still. */
    static boolean still = false;
    /** GUI-Pixel-Oberkante, über die Modelle nicht ragen dürfen. MIN_VALUE: keine Grenze. */
    static int clipTop = Integer.MIN_VALUE;
    /** Gewählte Kampfpose je Widget ("" = keine gefunden). */
    private static final Map<ModelWidget, String> POSES = new WeakHashMap<>();
    private static boolean poseBroken = false;
    private static Method POSE_SET;
    /** Per Reflexion gesuchte Methoden — einmal suchen, nicht pro Bild. NONE markiert "nicht gefunden",
     *  damit ein fehlender Eintrag davon unterscheidbar bleibt. */
    private static final Map<String, Method> METHODS = new HashMap<>();
    private static final Method NONE;
    static { Method n = null; try { n = Object.class.getMethod("hashCode"); } catch (Throwable ignored) {} NONE = n; }
    private static Method find(Class<?> c, String name, int params) {
        String k = c.getName() + "#" + name + "/" + params;
        Method m = METHODS.get(k);
        if (m == null) {
            for (Method x : c.getMethods())
                if (x.getName().equals(name) && x.getParameterCount() == params) { m = x; break; }
            METHODS.put(k, m == null ? NONE : m);
            // The first lookup returns the result directly, which may be null; later lookups
            // translate NONE back to null.
            return m;
        }
        return m == NONE ? null : m;
    }

    /** Spezies, deren Modell sich nicht zeichnen lässt. */
    private static final Set<String> BAD = new HashSet<>();

    /** Setzt per Reflexion eine Kampfpose (Posen-Schlüssel mit "battle", bevorzugt mit "stand" oder
     *  "idle") am Zustand des Widgets. Scheitert die Reflexion, bleibt die Funktion dauerhaft aus. */
    private static void applyBattlePose(ModelWidget w) {
        if (poseBroken) return;
        try {
            String best = POSES.get(w);
            Method getState = find(w.getClass(), "getState", 0);
            if (getState == null) { poseBroken = true; return; }
            Object st = getState.invoke(w);
            if (st == null) return;
            if (best == null) {
                // Posen einmal pro Widget durchsuchen.
                Method gm = find(st.getClass(), "getCurrentModel", 0);
                Object model = gm == null ? null : gm.invoke(st);
                if (model == null) return;
                Method gp = find(model.getClass(), "getPoses", 0);
                Object poses = gp == null ? null : gp.invoke(model);
                // An empty result is stored as well, so a model without battle poses is not
                // searched again every frame.
                best = "";
                if (poses instanceof Map<?, ?> pm) {
                    String alt = "";
                    for (Object k : pm.keySet()) {
                        String ks = String.valueOf(k).toLowerCase(Locale.ROOT);
                        if (!ks.contains("battle")) continue;
                        // Stehende Kampfpose bevorzugen, sonst die erste gefundene.
                        if (ks.contains("stand") || ks.contains("idle")) { best = String.valueOf(k); break; }
                        if (alt.isEmpty()) alt = String.valueOf(k);
                    }
                    if (best.isEmpty()) best = alt;
                }
                POSES.put(w, best);
            }
            if (best.isEmpty()) return;
            Method set = POSE_SET;
            if (set == null) {
                for (Method m : st.getClass().getMethods())
                    if (m.getName().equals("setCurrentPose") && m.getParameterCount() == 1
                        && m.getParameterTypes()[0] == String.class) { set = m; break; }
                if (set == null) { poseBroken = true; return; }
                POSE_SET = set;
            }
            Method get = find(st.getClass(), "getCurrentPose", 0);
            // The setter is only called when the current pose differs.
            if (get == null || !best.equals(get.invoke(st))) set.invoke(st, best);
        } catch (Throwable ex) { poseBroken = true; }
    }

    private static void unknown(class_332 g, int bx, int by, int bw, int bh) {
        class_327 tr = class_310.method_1551().field_1772;
        g.method_51448().method_22903();
        g.method_51448().method_46416(bx + bw / 2f, by + bh / 2f - 8, 0f);
        g.method_51448().method_22905(2.5f, 2.5f, 1f);
        g.method_25300(tr, "?", 0, 0, 0x55607A);
        g.method_51448().method_22909();
    }

    /** Zeichnet ein Modell unsichtbar vor, damit sein Widget angelegt wird; true, wenn die Form schon
     *  bereit ist oder 3D ganz aus ist. */
    public static boolean prewarm(class_332 g, class_2487 m) {
        if (modelFailures > 5) return true; // gar kein 3D-Betrieb — warten nützt nichts
        if (GymScreenBase.opening) return false;
        String key = m.method_10558("Species") + String.valueOf(m.method_10554("Asp", 8));
        if (WARM.contains(key)) return true;
        // Höchstens ein neues Widget pro Bild (siehe drawModel).
        if (created >= 1) return false;
        // Draws a 2×2 field at the origin without sway. This returns false even after drawing, so
        // true comes only on a later call.
        drawModel(g, m, 0, 0, 2, 2, 0f, true, false, 325f, 0f); // 2×2 in der Ecke, ohne Hintergrund
        WARM.add(key);
        return false;
    }

    /** Kleines Kärtchen (Modell + Namenszeile) — ohne die Info-Spalte der großen Karte. */
    public static void drawBrief(class_332 g, class_2487 m, int x, int y, int size, float t, int accent) {
        class_327 tr = class_310.method_1551().field_1772;
        g.method_25294(x - 1, y - 1, x + size + 1, y + size + 11, Ui.argb(accent, 0x70));
        g.method_25294(x, y, x + size, y + size + 10, 0xFF0C101C);
        drawModel(g, m, x, y, size, size, t);
        String n = m.method_10558("Name");
        g.method_51439(tr, class_2561.method_43470(trim(tr, n, size)), x + 1, y + size + 1,
            m.method_10577("Shiny") ? 0xFFD700 : 0xDDDDDD, false);
    }
}
