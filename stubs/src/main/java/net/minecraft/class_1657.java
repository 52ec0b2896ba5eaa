// Stand-in for Minecraft's PlayerEntity (intermediary class_1657): profile, inventory and messages.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_1657 extends class_1309 {
    private final GameProfile profile;
    private final class_1661 inventory = new class_1661();

    protected class_1657(class_1937 world, GameProfile profile) {
        super(world);
        this.profile = profile;
        setUuid(profile.getId());
    }

    /** getGameProfile(). */
    public GameProfile method_7334() { return profile; }

    /** getInventory(). */
    public class_1661 method_31548() { return inventory; }

    /** getName(): the profile name. */
    @Override
    public class_2561 method_5477() {
        return class_2561.method_43470(profile.getName());
    }

    /** getStackInHand(hand): the main hand is the selected hotbar slot. */
    @Override
    public class_1799 method_5998(class_1268 hand) {
        return hand == class_1268.field_5808 ? inventory.mainHandStack() : super.method_5998(hand);
    }

    @Override
    public void method_5673(class_1304 slot, class_1799 stack) {
        if (slot == class_1304.field_6173) inventory.setStack(inventory.selectedSlot, stack);
        else super.method_5673(slot, stack);
    }

    /**
     * sendMessage(text, overlay): printed as {@code [chat] text} or {@code [actionbar] text},
     * with the player's name after the kind when it is not the local player.
     */
    public void method_7353(class_2561 message, boolean overlay) {
        String who = profile.getName().equals(host.Host.localName()) ? "" : " " + profile.getName();
        host.Console.out("[" + (overlay ? "actionbar" : "chat") + who + "] " + message.getString());
    }

    /** giveItemStack(stack): into the inventory; false (with the rest left in the stack) if it did not fit. */
    public boolean method_7270(class_1799 stack) {
        return inventory.method_7394(stack);
    }

    /** dropItem(stack, retainOwnership): spawns an item entity at the player's feet. */
    public class_1542 method_7328(class_1799 stack, boolean retainOwnership) {
        if (stack.method_7960()) return null;
        class_1542 item = new class_1542(method_37908(), stack.method_7972());
        item.setPos(method_23317(), method_23318(), method_23321());
        stack.method_7939(0);
        if (method_37908() instanceof class_3218 sw) sw.method_8649(item);
        return item;
    }
}
