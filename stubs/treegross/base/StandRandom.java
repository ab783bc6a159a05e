/* Stand-in for the tree-growth library (not the original): written from its callers only.
 * Random numbers of a stand. Type 12 switches randomness off (normal draws give 0, uniform
 * draws 0.5); any other type (11 by default) draws real random numbers. */
package treegross.base;

import java.util.Random;

public class StandRandom {

    public static final int RANDOM_ON = 11;
    public static final int RANDOM_OFF = 12;

    public boolean randomOn = true;
    private int randomType = RANDOM_ON;
    private final Random rnd = new Random();

    public void setRandomType(int type) {
        randomType = type;
        randomOn = type != RANDOM_OFF;
    }

    public int getRandomType() {
        return randomType;
    }

    /** uniform in [0,1) */
    public double nextUniform() {
        return randomOn ? rnd.nextDouble() : 0.5;
    }

    /** standard normal */
    public double nextNormal() {
        return randomOn ? rnd.nextGaussian() : 0.0;
    }

    /** standard normal, drawn again until it lies within +-limit */
    public double nextNormal(double limit) {
        double r = nextNormal();
        while (Math.abs(r) > limit) {
            r = nextNormal();
        }
        return r;
    }
}
