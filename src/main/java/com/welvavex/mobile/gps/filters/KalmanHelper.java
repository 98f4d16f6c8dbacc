package com.welvavex.mobile.gps.filters;

/**
 * Holds the gains the {@link KalmanGpsProcessor} uses, set from a '|'-separated string:
 * <ol start="0">
 * <li>lowest position gain</li>
 * <li>starting (and highest) position gain</li>
 * <li>velocity gain</li>
 * <li>heading gain</li>
 * <li>position gain factor after a fix that fits the prediction</li>
 * <li>position gain factor after a fix outside the gate</li>
 * <li>lowest speed, in m/s, with a valid heading</li>
 * </ol>
 * For example ".01|.3|.1|.1|.99|1.020408|.75".
 */
public class KalmanHelper {

    static double minPositionGain = .01;
    static double startPositionGain = .3;
    static double velocityGain = .1;
    static double headingGain = .1;
    static double gainDecay = .99;
    static double gainGrowth = 1.020408;
    static double minHeadingSpeed = .75;

    private KalmanHelper() {
    }

    /**
     * Sets the gains. A string with too few values or a value that is not a number leaves the
     * gains as they were.
     *
     * @param gainString the gains, separated by '|'
     */
    public static void setGainString(String gainString) {
        double[] gains = new double[7];
        int from = 0;
        try {
            for (int i = 0; i < gains.length; i++) {
                int to = gainString.indexOf('|', from);
                if (to < 0) {
                    // the last value runs to the end; earlier ones need a separator
                    if (i < gains.length - 1) {
                        return;
                    }
                    to = gainString.length();
                }
                gains[i] = Double.parseDouble(gainString.substring(from, to).trim());
                from = to + 1;
            }
        } catch (NumberFormatException e) {
            return;
        }
        minPositionGain = gains[0];
        startPositionGain = gains[1];
        velocityGain = gains[2];
        headingGain = gains[3];
        gainDecay = gains[4];
        gainGrowth = gains[5];
        minHeadingSpeed = gains[6];
    }
}
