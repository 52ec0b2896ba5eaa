/*
 * An empty holder that cannot be instantiated and has no members.
 */
package de.brirozo.mirrortrainers.clone;

final class MirrorItemData {
    private MirrorItemData() {}
}
