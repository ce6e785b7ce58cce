/*
 * Computes the parameters of a scroll animation: each start method stores a mode flag, start time,
 * start and end positions and a duration in package-visible fields. fling derives its duration and
 * travel distance from the speed through a logarithmic decay curve. With flywheel on it can add
 * velocity left from a running fling, and it then clamps the end point. The static initializer
 * fills a 101-sample spline table by bisection and scales the viscousFluid easing curve so that an
 * input of 1 maps to 1.
 */
package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.util.FloatMath;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public final class FlingScroller {
    /**
     * Evaluates to about 2.7305 (ln 0.75 divided by ln 0.9, both negative); fling divides by rate
     * minus 1, about 1.7305, and multiplies by rate over rate minus 1, about 1.578.
     */
    private static float DECELERATION_RATE = (float)(Math.log(0.75) / Math.log(0.9));
    private static float flingDistanceScale = 800.0f;
    private static float inflexion = 0.4f;
    private static float oneMinusInflexion = 1.0f - inflexion;
    /**
     * Sample i holds the spline value at i/100; it is filled once in the static block, and the
     * last entry is forced to exactly 1.
     */
    static final float[] splinePositions = new float[101];
    private static float splineScale = 8.0f;
    private static float splineNormalize = 1.0f;

    /**
     * Set to 0 by startScroll and 1 by fling.
     */
    int state;
    int startX;
    int startY;
    int finalX;
    int finalY;
    int minX;
    int maxX;
    int minY;
    int maxY;
    int currX;
    int currY;
    long startTime;
    int duration;
    /**
     * Float reciprocal of duration; a zero duration gives Infinity rather than an exception.
     */
    float durationReciprocal;
    float currDistance;
    float currVelocity;
    Interpolator interpolator;
    /**
     * Starts true; both start methods set it false, and fling reads it to decide whether to carry
     * velocity over.
     */
    boolean finished = true;
    private final float ppi;
    private float velocity;
    private float flingFriction;
    /**
     * When true, a fling started before the previous one finished can inherit its remaining
     * velocity.
     */
    private boolean flywheel;

    static {
        float value;
        float mid;
        float low = 0.0f;

        // bisection search for each sample of the spline table
        for (int i = 0; i <= 100; i++) {
            float alpha = i / 100.0f;
            // low is not reset between samples, so each search starts from the previous sample's
            // lower bound; high always restarts at 1.
            float high = 1.0f;
            float coef;
            do {
                mid = low + (high - low) / 2.0f;
                coef = 3.0f * mid * (1.0f - mid);
                value = ((1.0f - mid) * inflexion + oneMinusInflexion * mid) * coef + mid * mid * mid;
                // The loop exits only through this tolerance check, once the curve value is within
                // 1e-5 of alpha.
                if (Math.abs(value - alpha) < 1.0E-005) {
                    break;
                }
                if (value > alpha) {
                    high = mid;
                } else {
                    low = mid;
                }
            } while (true);
            splinePositions[i] = coef + (mid * mid * mid);
        }

        // Pins the last sample to exactly 1 whatever value the bisection reached.
        splinePositions[100] = 1.0f;
        splineScale = 8.0f;
        // splineNormalize must be 1 while viscousFluid(1) runs so the raw value comes back (about
        // 0.99942 at x = 8); its reciprocal, about 1.00058, then makes viscousFluid(1) return 1.
        splineNormalize = 1.0f;
        splineNormalize = 1.0f / viscousFluid(1.0f);
    }

    /**
     * Uses flywheel mode by default.
     */
    public FlingScroller(Context context, Interpolator interpolator) {
        this(context, interpolator, true);
    }

    public FlingScroller(Context context, Interpolator interpolator, boolean flywheel) {
        this.interpolator = interpolator;
        // Pixels per inch: density times 160, so density 2 gives 320.
        ppi = context.getResources().getDisplayMetrics().density * 160.0f;
        // Friction grows in proportion to ppi, so denser screens get a larger friction value.
        flingFriction = ViewConfiguration.getScrollFriction() * (386.0878f * ppi);
        this.flywheel = flywheel;
    }

    /**
     * Positions are measured from 0: X starts and ends at 0 and Y runs from 0 to dy, so the x, y
     * and dx arguments do not reach the fields.
     */
    public final void startScroll(int x, int y, int dx, int dy, int scrollDuration) {
        state = 0;
        finished = false;
        duration = scrollDuration;
        startTime = AnimationUtils.currentAnimationTimeMillis();
        y = 0;
        x = 0;
        int endY = dy + 0;
        startX = x;
        startY = y;
        finalX = x;
        finalY = endY;
        currDistance = 0;
        currVelocity = dy;
        durationReciprocal = 1.0f / duration;
    }

    public final void fling(int originX, int originY, int velocityX, int velocityY, int boundMinX, int boundMaxX, int boundMinY, int boundMaxY) {
        // Velocity is carried over only when flywheel is on and the previous animation is not
        // finished.
        if (flywheel && !finished) {
            // Remaining speed is the stored speed minus flingFriction times elapsed milliseconds
            // divided by 2000, then split along the previous start-to-final direction.
            float oldVelocity = velocity - (flingFriction * (int)(AnimationUtils.currentAnimationTimeMillis() - startTime)) / 2000F;
            float dx = finalX - startX;
            float dy = finalY - startY;
            float distance = FloatMath.sqrt(dx * dx + dy * dy);
            float oldVelocityX = (dx / distance) * oldVelocity;
            float oldVelocityY = (dy / distance) * oldVelocity;
            // When both sign checks pass, X takes the old X part and the old Y part is added to
            // the new Y velocity.
            if (Math.signum(0.0f) == Math.signum(oldVelocityX) && Math.signum(velocityY) == Math.signum(oldVelocityY)) {
                velocityX = (int)(oldVelocityX + 0.0f);
                velocityY = (int)(oldVelocityY + velocityY);
            }
        }
        state = 1;
        finished = false;
        // Speed is the vector length; for example, (1200, 1600) gives 2000.
        float speed = FloatMath.sqrt(velocityX * velocityX + velocityY * velocityY);
        velocity = speed;
        // Example: speed 2000 gives ln(0.4 × 2000 / 800) = 0, so duration is 1000 ms and
        // totalDistance is 800; faster flings get longer durations and distances. Speed 0 gives ln
        // 0 = negative infinity, which becomes duration 0 and distance 0.
        double logValue = Math.log((inflexion * speed) / flingDistanceScale);
        duration = (int)(1000.0D * Math.exp(logValue / (DECELERATION_RATE - 1.0D)));
        startTime = AnimationUtils.currentAnimationTimeMillis();
        startX = 0;
        startY = originY;
        float directionX;
        float directionY;
        // A zero speed would divide by zero, so the direction falls back to (1, 1); the travel
        // distance is 0 in that case.
        if (speed == 0.0f) {
            directionX = 1.0f;
        } else {
            directionX = velocityX / speed;
        }
        if (speed == 0.0f) {
            directionY = 1.0f;
        } else {
            directionY = velocityY / speed;
        }
        int totalDistance = (int)(Math.exp((DECELERATION_RATE / (DECELERATION_RATE - 1.0D)) * logValue) * flingDistanceScale);
        // The clamp box is set here: X is held to 0..0 and Y to 0..Integer.MAX_VALUE.
        minX = 0;
        maxX = 0;
        minY = 0;
        maxY = Integer.MAX_VALUE;
        // Example: direction (0, 1), distance 800 and startY 100 give finalY 900 and finalX 0.
        finalX = Math.round(directionX * totalDistance) + startX;
        finalX = Math.min(finalX, maxX);
        finalX = Math.max(finalX, minX);
        finalY = Math.round(directionY * totalDistance) + startY;
        finalY = Math.min(finalY, maxY);
        finalY = Math.max(finalY, minY);
    }

    /**
     * With x = 8 × input, the curve is x − (1 − e^−x) below 1, and from 1 up it is 0.3679 + 0.6321
     * × (1 − e^(1−x)). Both pieces give about 0.3679 at x = 1, so the curve is continuous. Input
     * 0.5 gives x = 4 and about 0.9685 before scaling.
     */
    static float viscousFluid(float input)
    {
        float x = splineScale * input;
        float result;
        if (x < 1.0F)
        {
            result = x - (1.0F - (float)Math.exp(-x));
        } else
        {
            result = (1.0F - (float)Math.exp(1.0F - x)) * 0.63212055F + 0.36787945F;
        }
        return result * splineNormalize;
    }
}
