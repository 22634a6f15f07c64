/*
 * Holds a cubic Bezier segment as four timed points and evaluates it. calculate gives one
 * coordinate of the curve at parameter t, and estimateLength sums straight chords between sampled
 * points to approximate the arc length. set overwrites all four points and returns the same
 * instance, so one object can be reused for successive segments.
 */
package com.github.gcacace.signaturepad.geometry;

public class Bezier {
    public TimedPoint start;
    public TimedPoint control1;
    public TimedPoint control2;
    public TimedPoint end;

    public Bezier() {
    }

    /**
     * Cubic Bernstein form: t=0 returns value and t=1 returns value2. For example, t=0.5 gives
     * (value + 3*middle1 + 3*middle2 + value2) / 8.
     */
    public double calculate(float t, float value, float middle1, float middle2, float value2) {
        return (value * (1.0 - t) * (1.0 - t) * (1.0 - t)) +
                (3.0 * middle1 * (1.0 - t) * (1.0 - t) * t) +
                (3.0 * middle2 * (1.0 - t) * t * t) +
                (value2 * t * t * t);
    }


    public Bezier set(TimedPoint start, TimedPoint control1, TimedPoint control2, TimedPoint end) {
        this.start = start;
        this.control1 = control1;
        this.control2 = control2;
        this.end = end;

        return this;
    }

    /**
     * All four points must be set before this call, since each one is dereferenced.
     */
    public float estimateLength() {
        int steps = 10;
        float length = 0;
        double px=0;
        double py=0;

        for (int i = 0; i <= steps; i++) {
            float t = (float) i / steps;
            double x = calculate(t, this.start.x, this.control1.x, this.control2.x, this.end.x);
            double y = calculate(t, this.start.y, this.control1.y, this.control2.y, this.end.y);

           // The first sample only seeds px and py, so eleven samples produce ten chord lengths.
           if (i > 0) {
                double xDiff = x - px;
                double yDiff = y - py;
                
                length += Math.sqrt(xDiff * xDiff + yDiff * yDiff);
            }
            px = x;
            py = y;
        }

        return length;
    }
}
