/*
 * Has no members, and its private constructor prevents any instance.
 */
package de.brirozo.mirrortrainers.net;

final class OpenEditorPayload {

    private OpenEditorPayload() {}
}
