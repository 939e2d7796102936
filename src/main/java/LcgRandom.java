/**
 * Static 48-bit linear congruential generator seeded from the clock; nextBits returns the top bits
 * of the advanced seed.
 */
public final class LcgRandom {
	public static long total = 0L;
	public static int count = 0;
	public static int index = 0;
	private static long seed = System.currentTimeMillis();

	public static final int nextBits (int bits) {
		seed = seed * 25214903917L + 11L & 281474976710655L;
		return (int)(seed >>> (48 - bits));
	}
}
