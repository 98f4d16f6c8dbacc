package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.gps.GpsFixData;

/**
 * Smooths the speed with a finite impulse response filter: the output speed is the weighted sum
 * of the newest speeds, coefficient 0 weighing the newest. Until enough speeds have been seen,
 * the used weights are scaled up to sum to the same total.
 */
public class SpeedFirFilter implements GpsFixFilter {

    private double[] coefficients;
    private double[] speeds;
    private int count;

    /**
     * @param coefficients the weights, newest speed first
     */
    public SpeedFirFilter(double[] coefficients) {
        this.coefficients = coefficients;
        speeds = new double[coefficients.length];
    }

    public GpsFixData getFilteredFix(GpsFixData fix) {
        if (!fix.hasSpeed()) {
            return fix;
        }
        // shift the history, newest at index 0
        for (int i = speeds.length - 1; i > 0; i--) {
            speeds[i] = speeds[i - 1];
        }
        speeds[0] = fix.getSpeed();
        if (count < speeds.length) {
            count++;
        }

        double total = 0;
        double used = 0;
        double all = 0;
        for (int i = 0; i < coefficients.length; i++) {
            all += coefficients[i];
            if (i < count) {
                total += coefficients[i] * speeds[i];
                used += coefficients[i];
            }
        }
        double speed = (used == 0) ? fix.getSpeed() : total * all / used;

        fix = FixCopy.copy(fix);
        fix.setSpeed(speed);
        return fix;
    }

    public void reset() {
        count = 0;
    }
}
