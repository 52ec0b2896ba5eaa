// Stand-in for Cobblemon's ModelWidget: a Pokémon model widget that draws nothing but keeps its rotation and pose.
package com.cobblemon.mod.common.client.gui.summary.widgets;

import com.cobblemon.mod.common.pokemon.RenderablePokemon;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import org.joml.Vector3f;

public class ModelWidget extends class_339 {
    private final Vector3f rotationVector;
    private final State state = new State();

    public ModelWidget(int x, int y, int width, int height, RenderablePokemon pokemon, float baseScale, float rotationY,
                       double offsetY, boolean playCryOnClick, boolean shouldFollowCursor, int partialTicksFactor) {
        super(x, y, width, height, class_2561.method_43473());
        this.rotationVector = new Vector3f(13f, rotationY, 0f);
    }

    public Vector3f getRotationVector() { return rotationVector; }
    public void setBaseScale(float baseScale) {}
    public void setOffsetY(double offsetY) {}
    public void setShouldRender(boolean shouldRender) {}
    public State getState() { return state; }

    /** Draws nothing (no models in the stand-in). */
    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {}

    /** The model state: its model and the current pose. */
    public static class State {
        private final Model currentModel = new Model();
        private String currentPose = "standing";

        public Model getCurrentModel() { return currentModel; }
        public String getCurrentPose() { return currentPose; }
        public void setCurrentPose(String pose) { currentPose = pose; }
    }

    /** A model with named poses. */
    public static class Model {
        private final Map<String, Object> poses = new LinkedHashMap<>();

        Model() {
            for (String p : new String[]{"standing", "walking", "battle_idle", "battle_standing"}) poses.put(p, p);
        }

        public Map<String, Object> getPoses() { return poses; }
    }
}
