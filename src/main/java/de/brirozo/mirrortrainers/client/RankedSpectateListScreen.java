/*
 * Lists up to five running battles from the "Matches" tag, each with a watch button that sends
 * "r_spec_join" carrying that match's "Id" as "Battle". build and drawContent compute the same row
 * positions, so each button lines up with its card. drawContent slides the cards in one after
 * another, then fills in both trainers, rank and Elo or a casual tag, mode and turn, and a
 * spectator count. Extra matches appear only as a "+N" label. Back sends "r_open".
 */
package de.brirozo.mirrortrainers.client;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/** Active battles the player can spectate; click one to watch. */
public class RankedSpectateListScreen extends GymScreenBase {

    private final class_2499 matches;
    private final Sparks fx = new Sparks(60);
    private static final int ROW_H = 34;
    private static final int MAX_ROWS = 5;

    @Override
    protected String menuTrack() {
        return "mirrortrainers:music.spectate";
    }

    public RankedSpectateListScreen(class_2487 data) {
        super(class_2561.method_43471("mirrortrainers.gui.spec_title"), 474, 262);
        this.matches = data.method_10554("Matches", 10);
        this.accent = 0x7FFFF4;
    }

    @Override
    protected void build() {
        // Rows are capped at MAX_ROWS, exactly as in drawContent; matches past the fifth get no
        // button.
        int rows = Math.min(MAX_ROWS, matches.size());
        for (int i = 0; i < rows; i++) {
            class_2487 m = matches.method_10602(i);
            // Rows are 38 px apart (ROW_H + 4) starting 40 px below the panel top; for example,
            // row 2 sits at py+116.
            int y = py + 40 + i * (ROW_H + 4);
            class_2561 label = class_2561.method_43471("mirrortrainers.gui.spec_watch");
            int w = field_22793.method_27525(label) + 20;
            // Each lambda captures its own m, so every button joins the battle drawn in its row.
            method_37063(class_4185.method_46430(label, b -> {
                class_2487 data = new class_2487();
                data.method_10582("Battle", m.method_10558("Id"));
                send("r_spec_join", data);
            }).method_46434(px + pw - 14 - w, y + 7, w, 20).method_46431());
        }
        method_37063(class_4185.method_46430(class_2561.method_43471("mirrortrainers.gui.back"),
                b -> send("r_open")).method_46434(px + 10, py + ph - 26, 80, 20).method_46431());
    }

    @Override
    protected void drawContent(class_332 g, int mx, int my, float pt) {
        int rows = Math.min(MAX_ROWS, matches.size());
        for (int i = 0; i < rows; i++) {
            class_2487 m = matches.method_10602(i);
            int y = py + 40 + i * (ROW_H + 4);
            int x = px + 10, w = pw - 20;

            // Entrance progress for row i rises from 0 at pt = 3i to 1 at pt = 3i + 10. For
            // example, row 2 is at 0 when pt is 6 and at 0.5 when pt is 11; at 0 the row is
            // skipped.
            float in = Math.min(1f, Math.max(0f, (pt - i * 3f) / 10f));
            if (in <= 0f) continue;
            // The pose push confines this row's slide offset to the row; the matching pop comes
            // after the text.
            g.method_51448().method_22903();
            // The row starts 24 px to the right and eases to 0 as in reaches 1.
            g.method_51448().method_46416(Math.round((1 - Ui.ease(in)) * 24f), 0, 0);

            // The hover test uses the untranslated bounds, ignoring the slide offset.
            boolean hot = Ui.inside(mx, my, x, y, w, ROW_H);
            int ca = Ui.hex(m.method_10558("ColorA")), cb = Ui.hex(m.method_10558("ColorB"));
            // The background and the two side bars in each trainer's color fade in with in.
            g.method_25294(x, y, x + w, y + ROW_H, Ui.argb(hot ? 0x1A2440 : 0x0F1626, (int)(230 * in)));
            g.method_25294(x, y, x + 3, y + ROW_H, Ui.argb(ca, (int)(255 * in)));
            g.method_25294(x + w - 3, y, x + w, y + ROW_H, Ui.argb(cb, (int)(255 * in)));
            if (hot) g.method_25294(x + 3, y, x + w - 3, y + 1, Ui.argb(0x7FFFF4, 150));

            // Text appears only once the row is more than 60% in, which keeps it off the fastest
            // part of the slide.
            if (in > 0.6f) {
                g.method_51439(field_22793, class_2561.method_43470(m.method_10558("NameA"))
                        .method_27694(s -> s.method_10982(true).method_36139(ca)), x + 10, y + 5, -1, true);
                // casual battles show a casual tag instead of rank and Elo
                g.method_51439(field_22793, class_2561.method_43470(m.method_10577("Casual")
                        ? class_2561.method_43471("mirrortrainers.gui.spec_casual").getString()
                        : m.method_10558("RankA") + " · " + m.method_10550("EloA")), x + 10, y + 18,
                        m.method_10577("Casual") ? 0xFF7FD8B4 : 0xFFAAB6D4, false);

                String nb = m.method_10558("NameB");
                int nbw = field_22793.method_1727(nb);
                // The VS and info column is centered 20 px left of the row's middle.
                int cx = x + w / 2 - 20;

                g.method_51439(field_22793, class_2561.method_43470("VS"), cx - 6, y + 5, 0xFFFFE08A, true);
                String info = class_2561.method_43471(m.method_10577("Casual")
                        ? "mirrortrainers.gui.spec_casual" : "mirrortrainers.gui.spec_ranked").getString()
                        + " · " + class_2561.method_43469("mirrortrainers.gui.spec_turn", m.method_10550("Turn")).getString()
                        + " · " + class_2561.method_43471(
                                "doubles".equals(m.method_10558("Mode")) ? "mirrortrainers.gui.spec_mode_doubles"
                                        : "mirrortrainers.gui.spec_mode_singles").getString();
                // The mode, turn and casual/ranked summary is fitted into 150 px centered on that
                // column.
                Ui.fitCentered(g, field_22793, info, cx, y + 18, 150, 0xFF8892AC, false);

                // Trainer B's text starts at bx - 20 but never left of cx + 40, so a long name
                // cannot overlap the VS column.
                int bx = x + w - 100 - nbw;
                g.method_51439(field_22793, class_2561.method_43470(nb)
                        .method_27694(s -> s.method_10982(true).method_36139(cb)), Math.max(cx + 40, bx - 20), y + 5, -1, true);
                // trainer B — casual tag when the battle is casual
                String rb = m.method_10577("Casual")
                        ? class_2561.method_43471("mirrortrainers.gui.spec_casual").getString()
                        : m.method_10558("RankB") + " · " + m.method_10550("EloB");
                int rbw = field_22793.method_1727(rb);
                g.method_51439(field_22793, class_2561.method_43470(rb), Math.max(cx + 40, bx - 20), y + 18, 0xFFAAB6D4, false);

                // spectator count
                int total = m.method_10550("WatchA") + m.method_10550("WatchB");
                // The spectator count adds both sides' watchers and is drawn only when at least
                // one spectator is present.
                if (total > 0) {
                    g.method_51439(field_22793, class_2561.method_43470("• " + total),
                            x + w - 100 - 30, y + 12, 0xFF7FFFF4, false);
                }
            }
            g.method_51448().method_22909();
        }
        // Matches beyond MAX_ROWS are not listed; only their count is shown, for example "+3" for
        // eight matches.
        if (matches.size() > MAX_ROWS)
            g.method_51439(field_22793, class_2561.method_43470("+" + (matches.size() - MAX_ROWS)),
                    px + pw / 2 - 6, py + ph - 22, 0xFF8892AC, false);

        // The spark effect is drawn last, after the rows have been drawn and their poses popped,
        // and only while it holds anything.
        if (!fx.isEmpty()) fx.draw(g, fx.dt());
    }
}
