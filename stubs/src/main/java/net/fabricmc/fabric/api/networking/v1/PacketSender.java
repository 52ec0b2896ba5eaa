// Stand-in for Fabric API's PacketSender: only appears as a connection-event parameter here.
package net.fabricmc.fabric.api.networking.v1;

/** The sender handed to JOIN listeners; this mod never uses it. */
public interface PacketSender {
    PacketSender NONE = new PacketSender() {};
}
