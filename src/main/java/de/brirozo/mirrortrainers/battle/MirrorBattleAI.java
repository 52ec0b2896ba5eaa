package de.brirozo.mirrortrainers.battle;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.InBattleGimmickMove;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.MoveActionResponse;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.ai.RandomBattleAI;
import com.cobblemon.mod.common.battles.ai.StrongBattleAI;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.net.messages.client.battle.BattleHealthChangePacket;

import de.brirozo.mirrortrainers.clone.CloneSettings;

import java.util.Random;

/**
 * Clone AI: delegates the decision to a random or strong base AI, blocks the gimmicks the clone's
 * settings forbid and then may add an allowed gimmick to the chosen move.
 *
 * <p>At low difficulty it skips adding a gimmick about half of the time.
 */
public final class MirrorBattleAI implements BattleAI {
    private final BattleAI inner;
    private final boolean mega;
    private final boolean tera;
    private final boolean zMove;
    private final boolean dynamax;
    private final int skill;
    /**
     * Unseeded, so the skip, dynamax and gimmick choices differ from battle to battle.
     */
    private final Random random = new Random();

    /** Built from the clone's settings: difficulty and the allowed gimmicks. */
    public MirrorBattleAI(CloneSettings s) {
        this.skill = s.difficulty;
        // Zero or negative difficulty gets the random AI; any positive value goes to
        // StrongBattleAI unchanged.
        this.inner = s.difficulty <= 0 ? new RandomBattleAI() : new StrongBattleAI(s.difficulty);
        this.mega = s.mega;
        this.tera = s.tera;
        this.zMove = s.zMove;
        this.dynamax = s.dynamax;
    }

    @Override
    public ShowdownActionResponse choose(ActiveBattlePokemon activeBattlePokemon, PokemonBattle battle,
            BattleSide aiSide, ShowdownMoveset moveset, boolean forceSwitch) {
        // Disallowed gimmicks are blocked so the inner AI never picks them.
        if (moveset != null && !forceSwitch) {
            // The moveset is changed before the inner AI sees it; blocking after the call would
            // let it choose a forbidden gimmick.
            if (!mega) {
                moveset.blockGimmick(ShowdownMoveset.Gimmick.MEGA_EVOLUTION);
                moveset.blockGimmick(ShowdownMoveset.Gimmick.ULTRA_BURST);
            }
            if (!tera) moveset.blockGimmick(ShowdownMoveset.Gimmick.TERASTALLIZATION);
            if (!zMove) moveset.blockGimmick(ShowdownMoveset.Gimmick.Z_POWER);
            if (!dynamax) moveset.blockGimmick(ShowdownMoveset.Gimmick.DYNAMAX);
        }
        ShowdownActionResponse response = inner.choose(activeBattlePokemon, battle, aiSide, moveset, forceSwitch);

        // Forced switches, null movesets and non-move responses go back exactly as the inner AI
        // returned them.
        if (moveset != null && !forceSwitch && response instanceof MoveActionResponse move) {
            String chosen = pickGimmick(activeBattlePokemon, moveset, move);
            // A null from pickGimmick means the inner AI's gimmick is kept only if allowed;
            // otherwise it is cleared below as a second guard.
            if (chosen != null) {
                move.setGimmickID(chosen);
            } else if (move.getGimmickID() != null && !allowed(move.getGimmickID())) {
                move.setGimmickID(null);
            }
        }
        return response;
    }

    /** Whether a gimmick id is allowed by the clone's settings. */
    private boolean allowed(String id) {
        return switch (id) {
            case "mega", "ultra" -> mega;
            case "terastal" -> tera;
            case "zmove" -> zMove;
            case "max" -> dynamax;
            // Unknown ids count as allowed, so they are never stripped.
            default -> true;
        };
    }

    /**
     * Chooses an allowed gimmick for this turn, or null to leave the move as it is. An allowed gimmick
     * already picked by the inner AI is kept; at low difficulty no gimmick is added about half the time.
     */
    private String pickGimmick(ActiveBattlePokemon active, ShowdownMoveset moveset, MoveActionResponse move) {
        if (move.getGimmickID() != null && allowed(move.getGimmickID())) return null; // keep the AI's pick
        // Weak clones skip gimmicks about half of the time.
        if (skill <= 1 && random.nextFloat() < 0.5f) return null;

        // Checked in a fixed order (mega, ultra, zmove, terastal, max) and the first match wins.
        // Difficulty 1 still uses the strong AI but falls under the skip above.
        if (mega && moveset.getCanMegaEvo()) return "mega";
        if (mega && moveset.getCanUltraBurst()) return "ultra";
        // Z-move only when the chosen move has a usable Z counterpart.
        if (zMove && moveset.getCanZMove() != null) {
            // The response's move name must equal a move id in the moveset; with no match no
            // Z-move is added.
            InBattleMove m = findMove(moveset, move.getMoveName());
            if (m != null) {
                InBattleGimmickMove z = m.getGimmickMove();
                if (z != null && !z.getDisabled()) return "zmove";
            }
        }
        if (tera && moveset.getCanTerastallize() != null) return "terastal";
        // Dynamax always on the last healthy Pokémon, otherwise with a 35% chance.
        if (dynamax && moveset.getCanDynamax() && (lastHealthy(active) || random.nextFloat() < 0.35f)) return "max";
        return null;
    }

    private static InBattleMove findMove(ShowdownMoveset moveset, String id) {
        if (moveset.getMoves() == null || id == null) return null;
        for (InBattleMove m : moveset.getMoves()) if (id.equals(m.getId())) return m;
        return null;
    }

    private static boolean lastHealthy(ActiveBattlePokemon active) {
        int alive = 0;
        for (BattlePokemon bp : active.getActor().getPokemonList()) if (bp.getHealth() > 0) alive++;
        // Counts the actor's whole party, the active Pokémon included; with one of six alive, or
        // none, this is true.
        return alive <= 1;
    }

    /** Forward health updates to the wrapped AI. */
    @Override
    public void onHealthChange(BattleHealthChangePacket packet) {
        // Only the wrapped AI receives health updates; this class keeps no health state.
        inner.onHealthChange(packet);
    }
}
