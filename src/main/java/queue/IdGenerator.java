package queue;

/**
 * Hands out the ids of the server requests, counting up from a seed.
 */
public class IdGenerator {

    private long last;

    public IdGenerator(int seed) {
        // Only the low 24 bits are kept: seed -1 starts from 16777215.
        last = seed & 0xffffffL;
    }

    public synchronized long next() {
        return ++last;
    }
}
