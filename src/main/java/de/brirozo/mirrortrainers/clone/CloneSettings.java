/*
 * Holds the rules for one mirror battle: difficulty, which battle gimmicks are allowed, a level
 * value and a music id. The usual way to build it is copying each value from the current config.
 */
package de.brirozo.mirrortrainers.clone;

import de.brirozo.mirrortrainers.config.MirrorConfig;

/** Rules of a single battle, taken from the config. */
public final class CloneSettings {
    public int difficulty = 3;
    public boolean mega = true, tera = true, zMove = true, dynamax = true;
    public int level = 0;
    public String music = "mirrortrainers:battle.mirror";

    /**
     * Each field is overwritten from the config, so the field defaults only matter for instances
     * built with the plain constructor.
     */
    public static CloneSettings fromConfig() {
        MirrorConfig c = MirrorConfig.get();
        CloneSettings s = new CloneSettings();
        s.difficulty = c.difficulty;
        s.mega = c.allowMega;
        s.tera = c.allowTera;
        s.zMove = c.allowZMoves;
        s.dynamax = c.allowDynamax;
        s.level = c.forceLevel;
        s.music = c.music;
        return s;
    }
}
