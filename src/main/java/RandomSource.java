/*
 * Gives bounded random integers from one static Random, which only the constructor creates, so
 * construct an instance before calling nextBounded.
 */
import java.util.Random;

public final class RandomSource {

    public static Random random;

    public RandomSource() {
        random = new Random();
    }

    public static int nextBounded(int bound) {
        // The mask keeps the low 16 bits (0 to 65535) before the remainder, so bound must be
        // positive; bound 10 with 65535 gives 5.
        return (random.nextInt() & 0xffff) % bound;
    }
}
