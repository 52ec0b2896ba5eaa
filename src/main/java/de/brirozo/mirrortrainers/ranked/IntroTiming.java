package de.brirozo.mirrortrainers.ranked;

/** Intro-show timing. All offsets are milliseconds; {@code i} is the team size
 *  (at least 1 is assumed). */
public final class IntroTiming {
	public static final long BOOM      = 3200;
	public static final long MOVE_AT   = 3800;
	public static final long TEAM_AT   = 4400;

	public static final long FLIGHT = 650, WOB = 760, SP_T = 540;
	private IntroTiming() {}

	/**
	 * spR(3)=420, spR(10)=280. The value is capped at 420.
	 */
	public static long spR(int i) { return Math.min(420, 2800 / Math.max(1, i)); }

	/** Start of reveal slot 0. */
	public static long reveal0(int i) {
		// reveal0(1)=6510.
		return TEAM_AT + (Math.max(1, i) - 1) * SP_T + FLIGHT + WOB + 700;
	}

	/** Exit time, after all reveal slots. */
	public static long exitAt(int i) {
		i = Math.max(1, i);
		// exitAt(3)=7590+840+500+700=9630.
		return reveal0(i) + (i - 1) * spR(i) + (i > 1 ? 500 : 0) + 700;
	}

	/** Rank display time, 700 ms after the exit. */
	public static long rankAt(int i) { return exitAt(i) + 700; }

	/** End of the whole show. */
	public static long end(int i) { return rankAt(i) + 3200; }
}
