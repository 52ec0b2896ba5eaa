/*
 * Parses SNBT text with class_2522.method_10718, runs the tag through TeamBuilderNet.cleanMember
 * or cleanTeam, and checks the result either as whole SNBT text or by reading a single key.
 */
package de.brirozo.mirrortrainers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.brirozo.mirrortrainers.net.TeamBuilderNet;

import net.minecraft.class_2522;

import org.junit.jupiter.api.Test;

/** The server's limits on saved and shared teams (TeamBuilderNet.cleanMember / cleanTeam), on NBT written as SNBT. */
class TeamBuilderRulesTest {
    private static String member(String snbt) {
        // Comparing toString output checks key order and tag suffixes as well as values:
        // cleanMember writes its keys in its own order (Sp, Asp, Form, ...) whatever order the
        // input had.
        return TeamBuilderNet.cleanMember(class_2522.method_10718(snbt)).toString();
    }

    @Test
    void memberLevelEvIvMovesAndOriginAreClamped() {
        // level 0 → 1; EVs 252 each until the 510 total, negatives 0; IVs 0..31, missing ones 31; four moves;
        // an unknown origin is a wish, and AltFus is dropped from a wish
        assertEquals("{Sp:\"cobblemon:pikachu\",Asp:[],Form:\"\",BForm:\"\",Lv:1,Nat:\"adamant\",Ab:\"\",Item:\"\",Gen:\"\","
                        + "Shiny:0b,Org:\"wish\",Sig:\"\",Mv:[\"a\",\"b\",\"c\",\"d\"],Ev:[I;252,252,6,0,0,0],Iv:[I;31,0,31,31,31,31]}",
                member("{Sp:\"cobblemon:pikachu\",Lv:0,Nat:\"adamant\",Org:\"hacked\",AltFus:1b,Mv:[\"a\",\"b\",\"c\",\"d\",\"e\"],"
                        + "Ev:[I;252,252,252,252,-5],Iv:[I;40,-1]}"));
        // level 150 → 100; 300 → 252, the stat that crosses 510 gets the rest; an own copy keeps AltFus and its Sig
        assertEquals("{Sp:\"x\",Asp:[],AltFus:1b,Form:\"\",BForm:\"\",Lv:100,Nat:\"\",Ab:\"\",Item:\"\",Gen:\"\",Shiny:1b,"
                        + "Org:\"own\",Sig:\"s\",Mv:[],Ev:[I;252,0,100,100,58,0],Iv:[I;31,31,31,31,31,31]}",
                member("{Sp:\"x\",Lv:150,Org:\"own\",AltFus:1b,Sig:\"s\",Shiny:1b,Ev:[I;300,-4,100,100,100,100]}"));
    }

    @Test
    void teamNameModeAndSizeAreLimited() {
        String m = "{Sp:\"x\",Lv:5}";
        String t = TeamBuilderNet.cleanTeam(class_2522.method_10718("{Name:\"A team name of thirty chars\",Mode:\"ranked\",Mons:["
                + String.join(",", m, m, m, m, m, m, m) + "]}")).toString();
        // The 27-character name comes back as its first 24 characters, and the unknown mode ranked
        // becomes singles.
        assertEquals("{Name:\"A team name of thirty ch\",Mode:\"singles\",Mons:[", t.substring(0, t.indexOf('[') + 1));
        // Seven members go in; counting the Sp: keys in the text shows that six come out.
        assertEquals(6, t.split("Sp:").length - 1);
        // doubles and free are kept as they are, even in a tag with no Name or Mons.
        assertEquals("doubles", TeamBuilderNet.cleanTeam(class_2522.method_10718("{Mode:\"doubles\"}")).method_10558("Mode"));
        assertEquals("free", TeamBuilderNet.cleanTeam(class_2522.method_10718("{Mode:\"free\"}")).method_10558("Mode"));
    }
}
