/*
 * Sets up the mod when it loads: it loads the config, registers the Battle Mirror item, the
 * persistent clone-data attachment, the UI, result and battle-music sound events and a creative
 * item group, then hooks the module handlers into the game. It also registers the startup setup
 * check, a join listener and the admin and Team Builder commands. The static fields register their
 * entries when the class is first loaded, and onInitialize adds the rest. The reload command and
 * the join listener both push module state to clients through ModulesNet: reload sends it to
 * everyone, and join sends it only to the joining player.
 */
package de.brirozo.mirrortrainers;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import de.brirozo.mirrortrainers.battle.RewardHandler;
import de.brirozo.mirrortrainers.clone.InteractionHandler;
import de.brirozo.mirrortrainers.clone.SkinLoader;
import de.brirozo.mirrortrainers.config.MirrorConfig;
import de.brirozo.mirrortrainers.gym.GymCleanup;
import de.brirozo.mirrortrainers.gym.GymManager;
import de.brirozo.mirrortrainers.item.BattleMirrorItem;
import de.brirozo.mirrortrainers.net.GymNet;
import de.brirozo.mirrortrainers.ranked.RankedManager;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1814;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_7923;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MirrorTrainers implements ModInitializer {
    public static final String MOD_ID = "mirrortrainers";
    /**
     * The logger uses a display name rather than MOD_ID, so log lines show "Mirror Trainers".
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("Mirror Trainers");

    /** The gym item. */
    public static final class_1792 BATTLE_MIRROR = class_2378.method_10230(class_7923.field_41178, id("battle_mirror"),
            new BattleMirrorItem(new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8903)));

    /** Persisted clone data. */
    public static final AttachmentType<class_2487> CLONE_DATA = AttachmentRegistry.<class_2487>builder()
            .persistent(class_2487.field_25128).buildAndRegister(id("clone"));

    /** UI open sound. */
    public static final class_3414 UI_OPEN = class_2378.method_10230(class_7923.field_41172, id("ui.open"),
            class_3414.method_47908(id("ui.open")));
    /** Battle music keys; each is registered as the sound event "battle.<key>". */
    public static final String[] MUSIC = {"mirror", "rival", "champion", "custom_1", "custom_2", "custom_3", "ranked", "silent"};
    /** Ranked screen sounds. */
    public static final class_3414 UI_RANKED_MENU = class_2378.method_10230(class_7923.field_41172, id("ui.ranked_menu"),
            class_3414.method_47908(id("ui.ranked_menu")));
    /**
     * The same sound id is used as the registry key and as the sound event's own id, in the same
     * way as reg below.
     */
    public static final class_3414 UI_RANKED_ACTION = class_2378.method_10230(class_7923.field_41172, id("ui.ranked_action"),
            class_3414.method_47908(id("ui.ranked_action")));
    /** Result screen sounds. */
    public static final class_3414 R_WIN = reg("result.win");
    public static final class_3414 R_LOSE = reg("result.lose");
    public static final class_3414 R_TICK = reg("result.tick");
    public static final class_3414 R_WHOOSH = reg("result.whoosh");
    public static final class_3414 R_CARD = reg("result.card");
    public static final class_3414 R_REWARD = reg("result.reward");
    public static final class_3414 R_RANKUP = reg("result.rankup");

    /**
     * Registers a sound event under the mod namespace and returns it, so each result-sound field
     * takes one call and its key always matches its sound id.
     */
    private static class_3414 reg(String path) {
        return class_2378.method_10230(class_7923.field_41172, id(path), class_3414.method_47908(id(path)));
    }

    /**
     * Puts a path in the mod's namespace, so id("ui.open") gives mirrortrainers:ui.open.
     */
    public static class_2960 id(String path) {
        return class_2960.method_60655(MOD_ID, path);
    }

    @Override
    public void onInitialize() {
        // Loads the config first, before any module handler or command is registered.
        MirrorConfig.load();

        // Music keys are registered here in a loop rather than as fields, so nothing keeps a
        // reference to them. For example, "rival" becomes the sound event
        // mirrortrainers:battle.rival.
        for (String m : MUSIC) {
            class_2960 sid = id("battle." + m);
            class_2378.method_10230(class_7923.field_41172, sid, class_3414.method_47908(sid));
        }

        // The creative tab holds only the Battle Mirror and uses it as the tab icon.
        class_2378.method_10230(class_7923.field_44687, id("main"),
                FabricItemGroup.builder()
                        .method_47320(() -> new class_1799(BATTLE_MIRROR))
                        .method_47321(class_2561.method_43471("itemGroup.mirrortrainers"))
                        .method_47317((ctx, entries) -> entries.method_45421(BATTLE_MIRROR))
                        .method_47324());

        // Runs the setup check once the server has fully started, so the worlds it looks up for
        // ranked arenas exist by then.
        ServerLifecycleEvents.SERVER_STARTED.register(ServerCheck::log);
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                de.brirozo.mirrortrainers.net.ModulesNet.send(handler.field_14140));

        GymNet.register();
        GymManager.register();
        InteractionHandler.register();
        RewardHandler.register();
        GymCleanup.register();
        SkinLoader.register();
        de.brirozo.mirrortrainers.net.MusicNet.register();
        RankedManager.register();

        // /multibattle reload | check | season (reset|end) | give, aliased as /mirrortrainers; plus /teambuilder.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, env) -> {
            // Every subcommand under this root needs permission level 2.
            LiteralArgumentBuilder<class_2168> root = class_2170.method_9247("multibattle")
                    .requires(src -> src.method_9259(2))
                    .then(class_2170.method_9247("reload").executes(ctx -> {
                        // Reloads both config files and then broadcasts module state, so connected
                        // clients see any module that was turned on or off without having to
                        // rejoin.
                        MirrorConfig.load();
                        de.brirozo.mirrortrainers.ranked.RankedConfig.load();
                        de.brirozo.mirrortrainers.net.ModulesNet.broadcast(ctx.getSource().method_9211());
                        ctx.getSource().method_9226(
                                () -> class_2561.method_43470("Mirror Trainers config reloaded."), true);
                        return 1;
                    }))
                    .then(class_2170.method_9247("check").executes(ctx -> {
                        // Each line from ServerCheck starts with a 5-character tag, either "WARN "
                        // or "OK   ". substring(5) cuts the tag off, and the tag picks the text
                        // colour. For example, "WARN Ranked..." is shown as "Ranked..." in the
                        // warning colour.
                        for (String line : ServerCheck.run(ctx.getSource().method_9211())) {
                            boolean warn = line.startsWith("WARN");
                            ctx.getSource().method_9226(() -> class_2561.method_43470(line.substring(5).trim())
                                    .method_27692(warn ? class_124.field_1054 : class_124.field_1060), false);
                        }
                        return 1;
                    }))
                    .then(class_2170.method_9247("season")
                            .then(class_2170.method_9247("reset").executes(ctx -> {
                                // Unlike the other subcommands, the reset and end feedback is
                                // broadcast to other operators (flag true), as the reload feedback
                                // is.
                                de.brirozo.mirrortrainers.ranked.RankedManager.resetAll(ctx.getSource().method_9211());
                                ctx.getSource().method_9226(() -> class_2561.method_43470("Ranked reset: season 1, all Elo and history cleared."), true);
                                return 1;
                            }))
                            .then(class_2170.method_9247("end").executes(ctx -> {
                                de.brirozo.mirrortrainers.ranked.RankedManager.endSeason(ctx.getSource().method_9211());
                                ctx.getSource().method_9226(() -> class_2561.method_43470("Ranked season ended."), true);
                                return 1;
                            })))
                    .then(class_2170.method_9247("give")
                            .then(class_2170.method_9244("players", class_2186.method_9308())
                                    .executes(ctx -> {
                                        java.util.Collection<class_3222> ps =
                                                class_2186.method_9312(ctx, "players");
                                        // Each selected player gets a new mirror stack through
                                        // GymManager.give and a translated chat message.
                                        for (class_3222 p : ps) {
                                            GymManager.give(p, new class_1799(BATTLE_MIRROR));
                                            p.method_7353(class_2561.method_43471("mirrortrainers.msg.received_mirror"), false);
                                        }
                                        // The command result is the number of players who received
                                        // a mirror, so selecting three players returns 3.
                                        return ps.size();
                                    })));
            // Top-level shortcut: open the Team Builder directly.
            dispatcher.register(class_2170.method_9247("teambuilder")
                    .executes(ctx -> {
                        // If the source is not a player, such as the console, pl is null and the
                        // command returns 0 without doing anything.
                        class_3222 pl = ctx.getSource().method_44023();
                        if (pl == null) return 0;
                        // Opens the Team Builder by sending the "tb_open" action with an empty
                        // compound, as if it had come from the client.
                        de.brirozo.mirrortrainers.net.TeamBuilderNet.handle(pl, "tb_open", new class_2487());
                        return 1;
                    }));
            // The root must be registered before the alias, because redirect needs the node
            // returned here.
            var node = dispatcher.register(root);
            // The alias checks permission level 2 again on its own literal, so /mirrortrainers is
            // restricted the same way as /multibattle.
            dispatcher.register(class_2170.method_9247("mirrortrainers")
                    .requires(src -> src.method_9259(2))
                    .redirect(node));
        });

        // Warn if the Cobblemon method the no-drops fix relies on is missing.
        try {
            // This reflection probe only checks that the Cobblemon method exists. Catching
            // Throwable means a missing class, a missing method or a linkage error only logs the
            // warning, and loading still continues.
            Class.forName("com.cobblemon.mod.common.entity.pokemon.PokemonServerDelegate").getDeclaredMethod("doDeathDrops");
        } catch (Throwable t) {
            LOGGER.warn("Cobblemon's PokemonServerDelegate.doDeathDrops was not found - the no-drops fix for battle Pokemon is inactive, drops may return. Please update Cobblemon Multi Battle.");
        }
        LOGGER.info("Mirror Trainers loaded");
    }
}
