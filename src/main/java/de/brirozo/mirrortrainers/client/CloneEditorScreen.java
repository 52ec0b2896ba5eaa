/*
 * Declares an empty final class whose private constructor prevents instantiation.
 */
package de.brirozo.mirrortrainers.client;

final class CloneEditorScreen {

    private CloneEditorScreen() {
    }

}
