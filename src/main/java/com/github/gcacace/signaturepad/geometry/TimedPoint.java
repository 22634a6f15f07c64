/*
 * Mutable point stamped with wall-clock milliseconds whenever set is called; it gives the
 * Euclidean distance to another point and the speed in distance per millisecond.
 */
package com.github.gcacace.signaturepad.geometry;

public class TimedPoint {
    public float x;
    public float y;
    public long timestamp;

    public float velocityFrom(TimedPoint previous) {
        float velocity = distanceTo(previous) / (this.timestamp - previous.timestamp);

        // Equal positions with equal timestamps give 0/0, which is NaN and becomes 0. A nonzero
        // distance over zero time gives infinity, which is kept.
        if (Float.isNaN(velocity))
            velocity = 0.0f;

        return velocity;
    }

    public TimedPoint set(float x, float y) {
        this.x = x;
        this.y = y;
        timestamp = System.currentTimeMillis();

        return this;
    }

    public float distanceTo(TimedPoint point) {
        return (float) Math.sqrt(Math.pow(point.x - x, 2) + Math.pow(point.y - y, 2));
    }
}
