package de.brirozo.mirrortrainers.client;

import de.brirozo.mirrortrainers.gym.GymTypes;

/**
 * The colour a gym type is painted in.
 */
final class GymTypeColor {
    private GymTypeColor() {}

	static int of(String type) {
		// Null becomes the empty string, and the type is lowercased before lookup.
		return GymTypes.color(type == null ? "" : type.toLowerCase());
	}
}
