/*
 * Wires up the client side: a key (GLFW I) that opens the hub, menu music ticking every client
 * tick, the ranked timer HUD, a state reset on disconnect, and one receiver that routes each
 * server DataPayload by its kind string. Payload work is deferred to the client executor; a few
 * kinds patch an already open screen of the matching type instead of replacing it, and most
 * spectate kinds are dropped unless a spectate screen is open. State held in TbData, HubScreen
 * modules, RankedTimerHud and BattleMusic outlives screens until a disconnect clears it.
 */
package de.brirozo.mirrortrainers.client;

import com.cobblemon.mod.common.client.CobblemonClient;

import de.brirozo.mirrortrainers.net.DataPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2487;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

/**
 * Client entrypoint: keybinding, packet receivers, music/timer plumbing.
 */
public class MirrorTrainersClient implements ClientModInitializer {

    /**
     * Assigned once in onInitializeClient and polled in the tick handler.
     */
    private static class_304 gymKey;

    /**
     * True while a Cobblemon battle is active on the client; false if the lookup fails.
     */
    private static boolean inBattle() {
        // Catching Throwable rather than Exception means any failure of the Cobblemon lookup,
        // including errors, counts as no battle, so the hub key keeps working.
        try {
            return CobblemonClient.INSTANCE.getBattle() != null;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public void onInitializeClient() {
        gymKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.mirrortrainers.gyms", class_3675.class_307.field_1668, GLFW.GLFW_KEY_I, "key.categories.mirrortrainers"));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            MenuMusic.tick();
            // The loop drains every press queued for this tick so none carry over; once the first
            // press opens the hub, the open-screen check stops the rest.
            while (gymKey.method_1436()) {
                // Only in a world, not in battle, not over another open screen.
                if (client.field_1724 != null && client.field_1755 == null && !inBattle()) {
                    client.method_1507(new HubScreen(true));
                }
            }
        });

        RankedTimerHud.register();
        // Stops music, clears the timer, TbData and module list so nothing from this server shows
        // on the next connection.
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> {
            BattleMusic.stopNow();
            RankedTimerHud.clear();
            TbData.reset();
            HubScreen.resetModules();
        });

        ClientPlayNetworking.registerGlobalReceiver(DataPayload.ID, (payload, ctx) -> {
            // Runs the body on the client's executor so screen and state changes happen there
            // rather than in the networking callback.
            ctx.client().execute(() -> {
                class_310 mc = ctx.client();
                class_2487 d = payload.data();
                switch (payload.kind()) {
                    case "pick_type" -> mc.method_1507(new PickTypeScreen(false, ""));
                    case "main" -> mc.method_1507(new MainScreen(d));
                    case "team_pick" -> mc.method_1507(new TeamPickScreen(d));
                    case "gyms" -> mc.method_1507(new GymsScreen(d));
                    case "admin" -> mc.method_1507(new AdminScreen(d));

                    case "r_home" -> {
                        // Refresh a live home screen in place; otherwise open it, remembering
                        // whether it was opened from the hub.
                        if (mc.field_1755 instanceof RankedHomeScreen hs) {
                            hs.update(d);
                        } else {
                            // Must be read before the new screen replaces the current one, or the
                            // hub check would always be false.
                            boolean fromHub = mc.field_1755 instanceof HubScreen;
                            mc.method_1507(new RankedHomeScreen(d,
                                    fromHub));
                        }
                    }
                    case "r_team" -> mc.method_1507(new RankedTeamScreen(d));
                    case "r_season" -> mc.method_1507(new RankedSeasonScreen(d));
                    case "r_intro" -> mc.method_1507(new RankedIntroScreen(d));
                    case "c_intro" -> mc.method_1507(new CasualIntroScreen(d));
                    case "c_board" -> mc.method_1507(new BoardScreen(d, false));
                    case "r_board" -> mc.method_1507(new BoardScreen(d, true));
                    case "c_result" -> mc.method_1507(new CasualResultScreen(d));
                    case "r_result" -> mc.method_1507(new RankedResultScreen(d));
                    case "r_seasons" -> mc.method_1507(new RankedSeasonsScreen(d));
                    case "r_history" -> mc.method_1507(new RankedHistoryScreen(d));
                    case "r_rewards" -> mc.method_1507(new RankedRewardsScreen(d));
                    case "r_spec_list" -> mc.method_1507(new RankedSpectateListScreen(d));
                    case "r_spec_state" -> {
                        // Update a live spectate screen in place; only open a new one when the
                        // Open flag is set.
                        if (mc.field_1755 instanceof RankedSpectateScreen ss) ss.update(d);
                        else if (d.method_10577("Open"))
                            mc.method_1507(new RankedSpectateScreen(d));
                    }
                    // This and the following spectate kinds only act on a live spectate screen;
                    // with any other screen open they are silently dropped.
                    case "r_spec_pick" -> {
                        if (mc.field_1755 instanceof RankedSpectateScreen ss) {
                            ss.pick(d);
                        }
                    }
                    case "r_spec_mybet" -> {
                        if (mc.field_1755 instanceof RankedSpectateScreen ss) {
                            ss.myBet(d);
                        }
                    }
                    // Demo balance and diagnostic text for the spectate screen.
                    case "r_spec_bal" -> {
                        if (mc.field_1755 instanceof RankedSpectateScreen ss) {
                            ss.demoBalance(d.method_10537("Bal"),
                                    d.method_10558("Diag"));
                        }
                    }
                    case "r_spec_betno" -> {
                        if (mc.field_1755 instanceof RankedSpectateScreen ss) {
                            ss.betDenied(d);
                        }
                    }
                    case "r_spec_end" -> {
                        if (mc.field_1755 instanceof RankedSpectateScreen ss) {
                            ss.ended(d);
                        }
                    }
                    // Track is a string key from the payload, handed to BattleMusic unchanged.
                    case "music" -> BattleMusic.play(d.method_10558("Track"));
                    // Ms is read as a long and handed to the HUD, which draws it from the callback
                    // registered above.
                    case "r_timer" -> RankedTimerHud.set(d.method_10537("Ms"));
                    case "r_banlist" -> mc.method_1507(new RankedBanlistScreen(d));
                    case "r_bans" -> {
                        // Patch an open ban screen in place rather than rebuilding it.
                        if (mc.field_1755 instanceof RankedBanScreen bs) {
                            bs.setBans(d);
                        } else {
                            mc.method_1507(new RankedBanScreen(d));
                        }
                    }
                    // Installed modules as reported by the server.
                    case "modules" -> HubScreen.setModules(d);
                    // Forwarded to TbData by kind.
                    case "tb_home", "tb_catalog", "tb_info", "tb_own", "tb_saved", "tb_players",
                         "tb_inbox", "tb_dummy" ->
                            TbData.onData(payload.kind(), d);
                    default -> { /* unknown — ignore */ }
                }
            });
        });
    }
}
