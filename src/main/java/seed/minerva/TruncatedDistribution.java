package seed.minerva;

/** Truncated distribution interface. */
public interface TruncatedDistribution {

    /** Connection Point name for lower bound. */
    public static final String LOW = "low";

    /** Connection Point name for upper bound. */
    public static final String HIGH = "high";

    /** Bounds that will never be overridden. */
    public double[][] getHardLimits();


}
