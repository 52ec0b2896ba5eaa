// Stand-in for Minecraft's PlayerAdvancementTracker (intermediary class_2985): only what this mod's mixin targets.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

/** One player's advancements. Completing one announces it in chat to every player. */
public class class_2985 {
    private final class_3222 owner;
    private final Set<String> done = new HashSet<>();

    public class_2985(class_3222 owner) {
        this.owner = owner;
    }

    /**
     * grantCriterion: completes the advancement (each stand-in advancement has the one criterion
     * given) and announces it through the player manager. False if it was done already.
     */
    public boolean method_12878(String advancement, String criterion) {
        // Any one criterion completes the advancement, and completion is always announced.
        // Minecraft waits for all required criteria and announces only when allowed.
        if (!done.add(advancement)) return false;
        class_2561 msg = class_2561.method_43470(owner.method_5477().getString() + " completed the advancement [" + advancement + "]");
        owner.method_5682().method_3760().method_43514(msg, false);
        return true;
    }
}
