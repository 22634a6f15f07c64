/*
 * Pairs two control points for a curve segment; set replaces both and returns the same instance so
 * it can be chained or reused.
 */
package com.github.gcacace.signaturepad.geometry;

public class ControlPoints {
    public TimedPoint control1;
    public TimedPoint control2;

    public ControlPoints() {
    }

    public ControlPoints set(TimedPoint control1, TimedPoint control2) {
        this.control1 = control1;
        this.control2 = control2;

        return this;
    }
}
