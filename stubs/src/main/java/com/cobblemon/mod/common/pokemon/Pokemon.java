// Stand-in for Cobblemon's Pokemon: one Pokémon's data, stats from the usual stat formula, and its NBT form.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.StandInData;
import com.cobblemon.mod.common.api.abilities.Abilities;
import com.cobblemon.mod.common.api.abilities.Ability;
import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveSet;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.status.PersistentStatusContainer;
import java.util.*;
import net.minecraft.*;

public class Pokemon {
    private UUID uuid = UUID.randomUUID();
    private Species species;
    private FormData form;
    private int level = 1;
    private Nature nature = Natures.getNature("hardy");
    private Ability ability;
    private final MoveSet moveSet = new MoveSet();
    private final IVs ivs = new IVs();
    private final EVs evs = new EVs();
    private class_1799 heldItem = class_1799.field_8037;
    private boolean shiny;
    private Gender gender = Gender.GENDERLESS;
    private String nickname;
    private int currentHealth;
    private class_2487 persistentData = new class_2487();
    private final Set<String> forcedAspects = new LinkedHashSet<>();
    private boolean canDropHeldItem = true;
    private boolean battleClone;
    private PokemonEntity entity;

    public Pokemon() {
        setSpecies(StandInData.SPECIES.values().iterator().next());
    }

    /**
     * A fresh Pokémon with plain, predictable values (stand-in): IVs 31, no EVs, a neutral nature,
     * the first regular ability, the last four level-up moves and full health.
     */
    public static Pokemon create(Species species, int level) {
        Pokemon p = new Pokemon();
        p.setSpecies(species);
        p.level = Math.max(1, Math.min(100, level));
        for (Stats s : Stats.values()) p.ivs.set(s, 31);
        float male = species.getMaleRatio();
        // Any positive male ratio always gives MALE here, unlike Cobblemon, which rolls the gender
        // against the ratio.
        p.gender = male < 0 ? Gender.GENDERLESS : male > 0 ? Gender.MALE : Gender.FEMALE;
        p.initializeMoveset();
        p.heal();
        return p;
    }

    /** Resets the moves to the last four level-up moves up to the current level. */
    public void initializeMoveset() {
        moveSet.clear();
        List<MoveTemplate> l = form.getMoves().getLevelUpMovesUpTo(level);
        for (MoveTemplate m : l.subList(Math.max(0, l.size() - MoveSet.MOVE_COUNT), l.size())) moveSet.add(m.create());
    }

    public UUID getUuid() { return uuid; }
    public Species getSpecies() { return species; }

    public void setSpecies(Species species) {
        this.species = species;
        this.form = species.getStandardForm();
        AbilityTemplate a = form.getAbilities().first();
        this.ability = a == null ? null : a.create();
        this.currentHealth = getMaxHealth();
    }

    public FormData getForm() { return form; }
    /** Changes the form; an ability the new form cannot have becomes the form's first ability. */
    public void setForm(FormData form) {
        this.form = form;
        boolean keeps = false;
        for (var pa : form.getAbilities()) keeps |= ability != null && pa.getTemplate() == ability.getTemplate();
        AbilityTemplate first = form.getAbilities().first();
        if (!keeps && first != null) ability = first.create();
        currentHealth = Math.min(currentHealth, getMaxHealth());
    }
    public int getLevel() { return level; }

    public void setLevel(int level) {
        int oldMax = getMaxHealth();
        this.level = Math.max(1, Math.min(100, level));
        currentHealth = oldMax <= 0 ? getMaxHealth() : Math.min(getMaxHealth(), (int) Math.ceil(currentHealth * (double) getMaxHealth() / oldMax));
    }

    public Nature getNature() { return nature; }
    public Ability getAbility() { return ability; }
    public MoveSet getMoveSet() { return moveSet; }
    public IVs getIvs() { return ivs; }
    public EVs getEvs() { return evs; }
    public boolean getShiny() { return shiny; }
    public void setShiny(boolean shiny) { this.shiny = shiny; }
    public Gender getGender() { return gender; }
    public void setNickname(String nickname) { this.nickname = nickname; }
    public class_2487 getPersistentData() { return persistentData; }
    public Set<String> getForcedAspects() { return forcedAspects; }
    /** No status conditions in the stand-in. */
    public PersistentStatusContainer getStatus() { return null; }
    public PokemonEntity getEntity() { return entity; }
    public void setEntity(PokemonEntity entity) { this.entity = entity; }
    public boolean isBattleClone() { return battleClone; }
    public void setBattleClone(boolean battleClone) { this.battleClone = battleClone; }
    public void setCanDropHeldItem$common(boolean canDrop) { this.canDropHeldItem = canDrop; }

    /** Form aspects, forced aspects and "shiny". */
    public Set<String> getAspects() {
        Set<String> s = new LinkedHashSet<>(forcedAspects);
        s.addAll(form.getAspects());
        if (shiny) s.add("shiny");
        return s;
    }

    public Iterable<ElementalType> getTypes() { return form.getTypes(); }
    public ElementalType getPrimaryType() { return form.getPrimaryType(); }

    public class_5250 getDisplayName(boolean showTitle) {
        return nickname != null && !nickname.isEmpty() ? class_2561.method_43470(nickname) : species.getTranslatedName();
    }

    /** HP = (2B+IV+EV/4)·L/100 + L + 10; others = ((2B+IV+EV/4)·L/100 + 5)·nature. */
    public int getStat(Stats stat) {
        int base = form.getBaseStats().getOrDefault(stat, 50);
        int core = (2 * base + ivs.getOrDefault(stat) + evs.getOrDefault(stat) / 4) * level / 100;
        return stat == Stats.HP ? core + level + 10 : (int) ((core + 5) * (nature == null ? 1.0 : nature.multiplier(stat)));
    }

    public int getMaxHealth() { return getStat(Stats.HP); }
    public int getAttack() { return getStat(Stats.ATTACK); }
    public int getDefence() { return getStat(Stats.DEFENCE); }
    public int getSpecialAttack() { return getStat(Stats.SPECIAL_ATTACK); }
    public int getSpecialDefence() { return getStat(Stats.SPECIAL_DEFENCE); }
    public int getSpeed() { return getStat(Stats.SPEED); }
    public int getCurrentHealth() { return currentHealth; }
    public void setCurrentHealth(int hp) { currentHealth = Math.max(0, Math.min(getMaxHealth(), hp)); }

    public void heal() {
        currentHealth = getMaxHealth();
        moveSet.heal();
    }

    public class_1799 heldItem() { return heldItem.method_7972(); }

    /** Puts a copy of one of {@code stack} in the hand and returns the previous item. */
    public class_1799 swapHeldItem(class_1799 stack, boolean decrement, boolean playSound) {
        class_1799 old = heldItem;
        if (stack.method_7960()) heldItem = class_1799.field_8037;
        else {
            heldItem = stack.method_7972();
            heldItem.method_7939(1);
            if (decrement) stack.method_7934(1);
        }
        return old;
    }

    /** A copy through NBT; a new UUID when asked. */
    public Pokemon clone(boolean newUUID, class_5455 registryAccess) {
        Pokemon p = new Pokemon().loadFromNBT(registryAccess, saveToNBT(registryAccess, new class_2487()));
        if (newUUID) p.uuid = UUID.randomUUID();
        return p;
    }

    public class_2487 saveToNBT(class_5455 registryAccess, class_2487 nbt) {
        nbt.method_25927("UUID", uuid);
        nbt.method_10582("Species", species.getResourceIdentifier().toString());
        nbt.method_10582("Form", form.getName());
        nbt.method_10569("Level", level);
        nbt.method_10582("Nature", nature.getName().toString());
        if (ability != null) nbt.method_10582("Ability", ability.getName());
        class_2499 moves = new class_2499();
        for (Move m : moveSet) {
            class_2487 mc = new class_2487();
            mc.method_10582("MoveName", m.getName());
            mc.method_10569("MovePP", m.getCurrentPp());
            moves.add(mc);
        }
        nbt.method_10566("MoveSet", moves);
        nbt.method_10539("IVs", ivs.toArray());
        nbt.method_10539("EVs", evs.toArray());
        if (!heldItem.method_7960()) {
            class_2487 h = new class_2487();
            h.method_10582("id", class_7923.field_41178.method_10221(heldItem.method_7909()).toString());
            h.method_10569("count", heldItem.method_7947());
            nbt.method_10566("HeldItem", h);
        }
        nbt.method_10556("Shiny", shiny);
        nbt.method_10582("Gender", gender.name());
        if (nickname != null) nbt.method_10582("Nickname", nickname);
        nbt.method_10569("Health", currentHealth);
        class_2499 forced = new class_2499();
        for (String a : forcedAspects) forced.add(class_2519.method_23256(a));
        nbt.method_10566("ForcedAspects", forced);
        nbt.method_10566("PersistentData", persistentData.method_10553());
        nbt.method_10556("CanDropHeldItem", canDropHeldItem);
        return nbt;
    }

    public Pokemon loadFromNBT(class_5455 registryAccess, class_2487 nbt) {
        Species sp = PokemonSpecies.getByName(nbt.method_10558("Species"));
        if (sp == null) throw new IllegalArgumentException("Unknown species " + nbt.method_10558("Species"));
        setSpecies(sp);
        if (nbt.method_25928("UUID")) uuid = nbt.method_25926("UUID");
        form = sp.getFormByName(nbt.method_10558("Form"));
        level = Math.max(1, Math.min(100, nbt.method_10550("Level")));
        Nature n = Natures.getNature(nbt.method_10558("Nature"));
        if (n != null) nature = n;
        AbilityTemplate a = Abilities.get(nbt.method_10558("Ability"));
        if (a != null) ability = a.create();
        moveSet.clear();
        class_2499 moves = nbt.method_10554("MoveSet", 10);
        for (int i = 0; i < moves.size(); i++) {
            class_2487 mc = moves.method_10602(i);
            MoveTemplate t = Moves.getByName(mc.method_10558("MoveName"));
            if (t != null) moveSet.add(new Move(t, mc.method_10550("MovePP")));
        }
        ivs.fromArray(nbt.method_10561("IVs"));
        evs.fromArray(nbt.method_10561("EVs"));
        heldItem = class_1799.field_8037;
        if (nbt.method_10545("HeldItem")) {
            class_2487 h = nbt.method_10562("HeldItem");
            class_2960 id = class_2960.method_12829(h.method_10558("id"));
            class_1792 item = id == null ? null : class_7923.field_41178.method_10223(id);
            if (item != null) heldItem = new class_1799(item, Math.max(1, h.method_10550("count")));
        }
        shiny = nbt.method_10577("Shiny");
        try { gender = Gender.valueOf(nbt.method_10558("Gender")); } catch (IllegalArgumentException e) { gender = Gender.GENDERLESS; }
        nickname = nbt.method_10545("Nickname") ? nbt.method_10558("Nickname") : null;
        forcedAspects.clear();
        class_2499 forced = nbt.method_10554("ForcedAspects", 8);
        for (int i = 0; i < forced.size(); i++) forcedAspects.add(forced.method_10608(i));
        persistentData = nbt.method_10562("PersistentData").method_10553();
        canDropHeldItem = !nbt.method_10545("CanDropHeldItem") || nbt.method_10577("CanDropHeldItem");
        currentHealth = nbt.method_10545("Health") ? Math.max(0, Math.min(getMaxHealth(), nbt.method_10550("Health"))) : getMaxHealth();
        return this;
    }

    @Override public String toString() { return species.getName() + " Lv." + level + " (" + uuid + ")"; }
}
