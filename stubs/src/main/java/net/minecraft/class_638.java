// Stand-in for Minecraft's ClientWorld (intermediary class_638): the client's world; its dimension follows the local player's.
package net.minecraft;

public class class_638 extends class_1937 {
    public class_638() {
        super(true);
    }

    /** The dimension the local player is in on the server. */
    @Override
    public class_5321<class_1937> method_27983() {
        class_3222 p = class_746.serverSide();
        return p != null && p.method_37908() != null ? p.method_37908().method_27983() : super.method_27983();
    }
}
