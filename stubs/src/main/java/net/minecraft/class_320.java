// Stand-in for Minecraft's Session (intermediary class_320): the local player's name.
package net.minecraft;

public class class_320 {
    public String method_1676() { return host.Host.localName(); }
}
