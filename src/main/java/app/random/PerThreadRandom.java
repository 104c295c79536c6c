/*
 * Returns the Random kept in its Storage field, checking that the stored object is non-null before
 * casting it to Random.
 */
package app.random;

import internal.NullChecks;

import java.util.Random;

public final class PerThreadRandom extends BaseRandom {

    private final Storage threadRandom = new Storage();

    @Override
    public Random getRandom() {
        Object random = threadRandom.get();
        NullChecks.checkExpressionNotNull(random, "implStorage.get()");
        return (Random) random;
    }
}
