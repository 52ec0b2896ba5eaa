/*
 * Handles the battle mirror's two uses on the server: a plain use opens the gym menu through
 * GymNet, and a use on a block either reopens that menu or places the player's gym. Placement
 * reads the player's GymRecord from GymManager and runs only once that record has a type and a
 * team and is not already placed. The mirror is used up only after GymManager.place reports no
 * error.
 */
package de.brirozo.mirrortrainers.item;

import de.brirozo.mirrortrainers.gym.GymManager;
import de.brirozo.mirrortrainers.gym.GymRecord;
import de.brirozo.mirrortrainers.net.GymNet;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1838;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/** The battle mirror item. right-click to open the config GUI. */
public class BattleMirrorItem extends class_1792 {

    public BattleMirrorItem(class_1792.class_1793 settings) {
        super(settings);
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 stack = user.method_5998(hand);
        // When method_8608 is true the method returns before the cast to class_3222, so the
        // network call only happens on the other side.
        if (world.method_8608()) return class_1271.method_29237(stack, true);
        GymNet.openForItem((class_3222) user);
        return class_1271.method_29237(stack, false);
    }

    /** Right-clicking a block places the gym there once it is ready; otherwise the GUI opens. */
    @Override
    public class_1269 method_7884(class_1838 ctx) {
        class_1937 world = ctx.method_8045();
        class_1657 user = ctx.method_8036();
        if (user == null) return class_1269.field_5811;
        if (world.method_8608()) return class_1269.field_5812;
        class_3222 player = (class_3222) user;
        GymRecord r = GymManager.of(player);
        // Any one of these gates sends the player back to the menu instead of placing: no type
        // chosen, a team still required, an empty team, or an existing placement. Only the last
        // adds a warning.
        if (r.type.isEmpty() || r.needsTeam || r.team.isEmpty() || r.placed) {
            if (r.placed) player.method_7353(class_2561.method_43471("mirrortrainers.msg.already_placed").method_27692(class_124.field_1054), true);
            GymNet.openForItem(player);
            return class_1269.field_21466;
        }
        // The target is the neighbour of the clicked position in the direction method_8038
        // returns, so the gym sits beside the clicked block rather than inside it.
        class_2338 pos = ctx.method_8037().method_10093(ctx.method_8038());
        // place returns null on success or a translation key on failure. Adding 180 to the
        // player's method_36454 value turns the gym to face back toward the player.
        String err = GymManager.place(player, (class_3218) world, class_243.method_24955(pos), user.method_36454() + 180f);
        if (err != null) {
            player.method_7353(class_2561.method_43471(err).method_27692(class_124.field_1061), true);
            return class_1269.field_5814;
        }
        // The stack shrinks only after a successful place, so a failed attempt keeps the mirror.
        ctx.method_8041().method_7934(1);
        player.method_7353(class_2561.method_43471("mirrortrainers.msg.placed").method_27692(class_124.field_1060), true);
        return class_1269.field_21466;
    }

    @Override
    public boolean method_7886(class_1799 stack) {
        return true;
    }

    @Override
    public void method_7851(class_1799 stack, class_1792.class_9635 context, List<class_2561> tooltip, class_1836 type) {
        tooltip.add(class_2561.method_43471("mirrortrainers.tooltip.help1").method_27692(class_124.field_1075));
        tooltip.add(class_2561.method_43471("mirrortrainers.tooltip.help2").method_27692(class_124.field_1080));
        tooltip.add(class_2561.method_43471("mirrortrainers.tooltip.help3").method_27692(class_124.field_1063));
    }
}
