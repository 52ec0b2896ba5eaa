// Stand-in for the world's entity storage: persistent entities survive a restart in <world>/host-entities.dat.
package host;

import com.mojang.serialization.Codec;
import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;
import org.slf4j.LoggerFactory;

/**
 * Saves the entities that carry a persistent attachment or were made persistent (class, UUID,
 * dimension, position, look, custom name as plain text, attachments through their codecs, and what
 * the entity's {@code writeHostNbt} adds) and creates them again with their {@code (World)}
 * constructor at the next start; adding them fires ENTITY_LOAD.
 */
final class EntitySaves {
    private EntitySaves() {}

    private static Path file(MinecraftServer s) {
        return s.method_27050(class_5218.field_24188).resolve("host-entities.dat");
    }

    static void save(MinecraftServer s) {
        class_2499 list = new class_2499();
        for (class_3218 w : s.worlds())
            for (class_1297 e : w.entities()) {
                class_2487 att = new class_2487();
                e.attachmentMap().forEach((type, value) -> encode(type, value, att));
                // Entities without a persistent attachment are skipped unless they are class_1308
                // instances whose isPersistent is true, so they are gone after a restart; this
                // differs from a vanilla Minecraft save, which keeps ordinary entities too.
                if (e.method_31481() || att.keys().isEmpty() && !(e instanceof class_1308 m && m.isPersistent())) continue;
                class_2487 t = new class_2487();
                t.method_10582("Class", e.getClass().getName());
                t.method_25927("UUID", e.method_5667());
                t.method_10582("Dim", w.method_27983().method_29177().toString());
                t.method_10549("X", e.method_23317());
                t.method_10549("Y", e.method_23318());
                t.method_10549("Z", e.method_23321());
                t.method_10548("Yaw", e.method_36454());
                t.method_10548("Pitch", e.method_36455());
                // Only the name's plain string is kept, so any styling on it is lost when it is
                // read back; a vanilla Minecraft save keeps the whole name component.
                if (e.customName() != null) t.method_10582("Name", e.customName().getString());
                t.method_10566("Attach", att);
                class_2487 data = new class_2487();
                e.writeHostNbt(data);
                t.method_10566("Data", data);
                list.add(t);
            }
        class_2487 root = new class_2487();
        root.method_10566("Entities", list);
        try {
            class_2507.method_30614(root, file(s));
        } catch (Exception ex) {
            LoggerFactory.getLogger("EntitySaves").warn("Could not save entities", ex);
        }
    }

    @SuppressWarnings("unchecked")
    private static <A> void encode(AttachmentType<A> type, Object value, class_2487 out) {
        Codec<A> codec = type.persistenceCodec();
        if (codec != null) codec.encodeStart(class_2509.field_11560, (A) value).result().ifPresent(n -> out.method_10566(type.identifier().toString(), n));
    }

    static void load(MinecraftServer s) {
        if (!Files.exists(file(s))) return;
        try {
            class_2499 list = class_2507.method_30613(file(s), class_2505.method_53898()).method_10554("Entities", 10);
            for (int i = 0; i < list.size(); i++) {
                class_2487 t = list.method_10602(i);
                class_3218 w = s.method_3847(class_1937.key(t.method_10558("Dim")));
                if (w == null) continue;
                try {
                    class_1297 e = (class_1297) Class.forName(t.method_10558("Class"), true, EntitySaves.class.getClassLoader())
                            .getConstructor(class_1937.class).newInstance(w);
                    e.setUuid(t.method_25926("UUID"));
                    e.method_5808(t.method_10574("X"), t.method_10574("Y"), t.method_10574("Z"), t.method_10583("Yaw"), t.method_10583("Pitch"));
                    if (t.method_10545("Name")) e.method_5665(class_2561.method_43470(t.method_10558("Name")));
                    class_2487 att = t.method_10562("Attach");
                    for (String id : att.keys()) {
                        AttachmentType<?> type = AttachmentRegistry.get(class_2960.method_60654(id));
                        if (type != null && type.persistenceCodec() != null) attach(e, type, att.get(id));
                    }
                    e.readHostNbt(t.method_10562("Data"));
                    w.method_8649(e);
                } catch (ReflectiveOperationException | RuntimeException ex) {
                    LoggerFactory.getLogger("EntitySaves").warn("Could not load entity {}", t.method_10558("Class"), ex);
                }
            }
        } catch (Exception ex) {
            LoggerFactory.getLogger("EntitySaves").warn("Could not load entities", ex);
        }
    }

    private static <A> void attach(class_1297 e, AttachmentType<A> type, class_2520 nbt) {
        type.persistenceCodec().parse(class_2509.field_11560, nbt).result().ifPresent(v -> e.setAttached(type, v));
    }
}
