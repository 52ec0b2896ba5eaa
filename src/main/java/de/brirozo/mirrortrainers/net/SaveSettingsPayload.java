/*
 * Declares a final, package-private class with no members that nothing can instantiate.
 */
package de.brirozo.mirrortrainers.net;

final class SaveSettingsPayload {
	private SaveSettingsPayload() {}

}
