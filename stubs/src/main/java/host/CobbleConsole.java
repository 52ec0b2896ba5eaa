// Stand-in console words for the Cobblemon stand-in: pokemon, party, battle (run on the server thread).
package host;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.BattleEndResult;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.AIBattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.battles.*;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import java.util.*;
import net.minecraft.class_3222;

/**
 * {@code pokemon SPECIES [LEVEL] [FORM] [shiny] [pc] [fusion=BODY] [name=NICK]} gives the acting player a Pokémon (fused with BODY as
 * Fusionmon marks it: persistent data {@code fusionmon {headSpecies, bodySpecies}}; nicknamed NICK); {@code party [level SLOT LEVEL]} lists
 * (or sets a party slot's level) party and PC; {@code battle} lists battles; {@code battle choose NAME [MOVE|switch N|bag ITEM|default]…} makes an
 * actor choose (AI actors ask their AI); {@code battle win NAME} / {@code battle forfeit NAME} / {@code battle draw NAME} end a battle.
 */
public final class CobbleConsole {
    private CobbleConsole() {}

    public static void init() {
        Console.register("pokemon", a -> ServerConsole.onServer(() -> give(a)));
        Console.register("party", a -> ServerConsole.asPlayer(p -> party(p, a)));
        Console.register("battle", a -> ServerConsole.onServer(() -> battle(a)));
    }

    private static void give(String[] a) {
        if (a.length < 2) { Console.out("[cobblemon] usage: pokemon SPECIES [LEVEL] [FORM] [shiny] [pc] [fusion=BODY] [name=NICK]"); return; }
        Species sp = PokemonSpecies.getByName(a[1]);
        if (sp == null) { Console.out("[cobblemon] unknown species " + a[1]); return; }
        class_3222 player = ServerConsole.acting();
        if (player == null) return;
        int level = 5;
        boolean pc = false, shiny = false;
        Species fusedWith = null;
        String nick = null;
        FormData form = sp.getStandardForm();
        for (int i = 2; i < a.length; i++) {
            if (a[i].matches("\\d+")) level = Integer.parseInt(a[i]);
            else if (a[i].equalsIgnoreCase("pc")) pc = true;
            else if (a[i].equalsIgnoreCase("shiny")) shiny = true;
            else if (a[i].startsWith("fusion=")) fusedWith = PokemonSpecies.getByName(a[i].substring(7));
            else if (a[i].startsWith("name=")) nick = a[i].substring(5);
            else form = sp.getFormByName(a[i]);
        }
        Pokemon p = Pokemon.create(sp, level);
        p.setForm(form);
        p.setShiny(shiny);
        p.setNickname(nick);
        p.initializeMoveset();
        p.heal();
        if (fusedWith != null) {
            net.minecraft.class_2487 f = new net.minecraft.class_2487();
            f.method_10582("headSpecies", sp.getResourceIdentifier().toString());
            f.method_10582("bodySpecies", fusedWith.getResourceIdentifier().toString());
            p.getPersistentData().method_10566("fusionmon", f);
        }
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        if (pc || !party.add(p)) { Cobblemon.INSTANCE.getStorage().getPC(player).add(p); pc = true; }
        Console.out("[cobblemon] gave " + describe(p) + " to " + Host.actingName() + (pc ? " (PC)" : " (party)"));
    }

    private static String describe(Pokemon p) {
        StringBuilder b = new StringBuilder(p.getDisplayName(false).getString());
        if (!p.getForm().getName().equals("Normal")) b.append(" (").append(p.getForm().getName()).append(")");
        b.append(" Lv.").append(p.getLevel()).append(p.getShiny() ? " shiny" : "").append(" HP ")
                .append(p.getCurrentHealth()).append('/').append(p.getMaxHealth()).append(" [");
        StringJoiner t = new StringJoiner(",");
        for (ElementalType e : p.getTypes()) t.add(e.getName());
        b.append(t).append("] ").append(p.getAbility() == null ? "-" : p.getAbility().getName()).append(" moves:");
        for (Move m : p.getMoveSet()) b.append(' ').append(m.getName());
        return b.append(" id=").append(p.getUuid()).toString();
    }

    private static void party(class_3222 player, String[] a) {
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        PCStore pc = Cobblemon.INSTANCE.getStorage().getPC(player);
        if (a.length > 3 && a[1].equalsIgnoreCase("level") && party.get(Integer.parseInt(a[2]) - 1) != null) party.get(Integer.parseInt(a[2]) - 1).setLevel(Integer.parseInt(a[3]));
        for (int i = 0; i < 6; i++) if (party.get(i) != null) Console.out("[party] " + (i + 1) + ". " + describe(party.get(i)));
        if (party.occupied() == 0) Console.out("[party] (empty)");
        List<Pokemon> box = pc.toList();
        for (int i = 0; i < box.size(); i++) Console.out("[pc] box " + (i / PCStore.BOX_SIZE + 1) + " slot " + (i % PCStore.BOX_SIZE + 1) + ". " + describe(box.get(i)));
    }

    private static void battle(String[] a) {
        if (a.length == 1) { list(); return; }
        String cmd = a[1].toLowerCase(Locale.ROOT);
        if (a.length < 3 || !Set.of("choose", "win", "forfeit", "draw").contains(cmd)) {
            Console.out("[battle] usage: battle | battle choose NAME [MOVE|switch N|bag ITEM|default]… | battle win NAME | battle forfeit NAME | battle draw NAME");
            return;
        }
        // The longest run of words after the command that names an actor; the rest are choices.
        BattleActor actor = null;
        int used = 0;
        for (int n = a.length - 2; n >= 1 && actor == null; n--) {
            actor = find(String.join(" ", Arrays.copyOfRange(a, 2, 2 + n)));
            used = n;
        }
        if (actor == null) { Console.out("[battle] no actor named " + a[2] + " in a running battle"); return; }
        PokemonBattle battle = actor.getBattle();
        if (cmd.equals("choose")) choose(actor, Arrays.copyOfRange(a, 2 + used, a.length));
        else {
            BattleSide side = actor.getSide();
            boolean forfeit = cmd.equals("forfeit");
            if (cmd.equals("draw")) battle.end(null, BattleEndResult.STOPPED, null);
            else battle.end(forfeit ? side.getOppositeSide() : side, forfeit ? BattleEndResult.FORFEIT : BattleEndResult.VICTORY, forfeit ? actor : null);
        }
        if (battle.getEnded()) Console.out("[battle] " + battle.getBattleId() + " ended: winners " + names(battle.getWinners()) + ", losers " + names(battle.getLosers()));
    }

    private static String names(Collection<BattleActor> actors) {
        StringJoiner j = new StringJoiner(", ");
        for (BattleActor x : actors) j.add(x.getName().getString());
        return j.toString();
    }

    /** An actor of a running battle by name (case and spaces ignored), showdown id (p1, p2) or UUID. */
    private static BattleActor find(String name) {
        String n = name.replace(" ", "");
        for (PokemonBattle b : BattleRegistry.battles()) {
            for (BattleActor x : b.getActors()) {
                String xn = x.getName().getString();
                if (xn.equalsIgnoreCase(name) || xn.replace(" ", "").equalsIgnoreCase(n) || x.getShowdownId().equalsIgnoreCase(n)
                        || x.getUuid().toString().equalsIgnoreCase(n)) return x;
            }
        }
        return null;
    }

    private static void list() {
        List<PokemonBattle> all = BattleRegistry.battles();
        if (all.isEmpty()) Console.out("[battle] no battles");
        for (PokemonBattle b : all) {
            Console.out("[battle] " + b.getBattleId() + " " + b.getFormat().getBattleType().getName() + " turn " + b.getTurn());
            for (BattleActor x : b.getActors()) {
                StringBuilder s = new StringBuilder("[battle]   " + x.getShowdownId() + " " + x.getName().getString() + " (" + x.getType() + ")");
                for (ActiveBattlePokemon ap : x.getActivePokemon()) {
                    BattlePokemon bp = ap.getBattlePokemon();
                    s.append(" ").append(ap.getPNX()).append(": ").append(bp == null ? "-" : bp.getName() + " " + bp.getHealth() + "/" + bp.getMaxHealth());
                }
                Console.out(s.append(x.getMustChoose() ? " - must choose" : " - chosen").toString());
            }
        }
    }

    /** Player actors choose by the given words (checked with isValid); AI actors ask their AI. */
    private static void choose(BattleActor actor, String[] words) {
        if (!actor.getMustChoose()) { Console.out("[battle] " + actor.getName().getString() + " has nothing to choose"); return; }
        if (actor instanceof AIBattleActor ai && words.length == 0) {
            ai.onChoiceRequested();
            Console.out("[battle] " + actor.getName().getString() + " (AI) chose " + chosen(actor));
            actor.getBattle().checkForInputDispatch();
            return;
        }
        List<ShowdownActionResponse> out = new ArrayList<>();
        ShowdownActionRequest req = actor.getRequest();
        int w = 0;
        for (int i = 0; i < actor.getActivePokemon().size(); i++) {
            ActiveBattlePokemon ap = actor.getActivePokemon().get(i);
            ShowdownMoveset ms = i < req.getActive().size() ? req.getActive().get(i) : null;
            ShowdownActionResponse r;
            String word = w < words.length ? words[w++].toLowerCase(Locale.ROOT) : "default";
            if (word.equals("switch") && w < words.length && words[w].matches("\\d+")) {
                int n = Integer.parseInt(words[w++]) - 1;
                List<BattlePokemon> team = actor.getPokemonList();
                r = new SwitchActionResponse(n >= 0 && n < team.size() ? team.get(n).getUuid() : new UUID(0, 0));
            } else if (word.equals("bag") && w < words.length) r = new BagItemActionResponse(words[w++]);
            else if (word.equals("default")) r = new DefaultActionResponse();
            else {
                // A move may be written in several words ("Rock Slide"): take as many as name a move of the set.
                String id = word.replaceAll("[^a-z0-9]", ""), joined = id;
                for (int k = w, end = w + 3; k < words.length && k < end && ms != null; k++) {
                    joined += words[k].toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
                    String j = joined;
                    if (ms.getMoves().stream().anyMatch(m -> m.getId().equals(j))) { id = j; w = k + 1; }
                }
                r = new MoveActionResponse(id, null, null);
            }
            if (!r.isValid(ap, ms, req.forceSwitch(i))) {
                Console.out("[battle] invalid choice for " + ap.getPNX() + ": " + r.toShowdownString(ap, ms));
                return;
            }
            out.add(r);
        }
        actor.setActionResponses(out);
        Console.out("[battle] " + actor.getName().getString() + " chose " + chosen(actor));
        actor.getBattle().checkForInputDispatch();
    }

    private static String chosen(BattleActor actor) {
        StringJoiner j = new StringJoiner("; ");
        List<ShowdownActionResponse> rs = actor.getResponses();
        for (int i = 0; i < rs.size() && i < actor.getActivePokemon().size(); i++) j.add(rs.get(i).toShowdownString(actor.getActivePokemon().get(i), null));
        return j.toString();
    }
}
