// Stand-in for Minecraft's World (intermediary class_1937): a dimension key, a client flag and the entities in it.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.server.MinecraftServer;

public abstract class class_1937 {
    /** Plain: the vanilla dimension keys. */
    public static final class_5321<class_1937> OVERWORLD = key("overworld");
    public static final class_5321<class_1937> THE_NETHER = key("the_nether");
    public static final class_5321<class_1937> THE_END = key("the_end");

    private final class_5321<class_1937> key;
    private final boolean client;
    private final Map<UUID, class_1297> entities = new LinkedHashMap<>();

    protected class_1937(boolean client) {
        this(OVERWORLD, client);
    }

    protected class_1937(class_5321<class_1937> key, boolean client) {
        this.key = key;
        this.client = client;
    }

    /** Plain: the dimension key for an id such as minecraft:the_nether. */
    public static class_5321<class_1937> key(String path) {
        return class_5321.method_29179(class_7924.field_41223, class_2960.method_60654(path));
    }

    /** getRegistryKey(). */
    public class_5321<class_1937> method_27983() { return key; }
    public boolean method_8608() { return client; }
    public class_5455 method_30349() { return class_5455.INSTANCE; }
    public MinecraftServer method_8503() { return null; }

    /** getChunk(x, z): chunks are always loaded here. */
    public class_2818 method_8497(int chunkX, int chunkZ) {
        // Returns a new empty chunk on each call; Minecraft returns the loaded chunk, loading or
        // generating it.
        return new class_2818();
    }

    /**
     * Plays nothing in this stub; Minecraft's World plays or sends the sound.
     */
    public void method_8396(class_1657 except, class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch) {
    }

    /** Adds the entity to this world (it now belongs here). */
    public boolean method_8649(class_1297 entity) {
        entity.setWorld(this);
        synchronized (entities) {
            // Always returns true, and a second entity with the same UUID replaces the first;
            // Minecraft's server world refuses it and returns false.
            entities.put(entity.method_5667(), entity);
        }
        return true;
    }

    /** Plain: takes the entity out of this world's list. */
    public void removeEntity(class_1297 entity) {
        synchronized (entities) {
            entities.remove(entity.method_5667(), entity);
        }
    }

    /** Plain: a snapshot of the entities in this world. */
    public List<class_1297> entities() {
        synchronized (entities) {
            return new ArrayList<>(entities.values());
        }
    }

    /** Plain: the entity with this UUID, or null. */
    public class_1297 entity(UUID id) {
        synchronized (entities) {
            return entities.get(id);
        }
    }

    public <T extends class_1297> List<T> method_8390(Class<T> cls, class_238 box, Predicate<? super T> pred) {
        List<T> out = new ArrayList<>();
        for (class_1297 e : entities()) {
            if (cls.isInstance(e) && box.contains(e.method_23317(), e.method_23318(), e.method_23321()) && pred.test(cls.cast(e)))
                out.add(cls.cast(e));
        }
        return out;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + key.method_29177() + "]";
    }
}
