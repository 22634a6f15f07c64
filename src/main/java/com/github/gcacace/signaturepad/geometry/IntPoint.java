/*
 * Integer point, either built from ints or rounded from a TimedPoint, with value equality and a
 * text form of x followed by y.
 */
package com.github.gcacace.signaturepad.geometry;

class IntPoint {
    final Integer x;
    final Integer y;

    public IntPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
    
    public IntPoint(TimedPoint timedPoint) {
        this.x = Math.round (timedPoint.x);
        this.y = Math.round (timedPoint.y);
    }

    public String format() {
        StringBuilder sb = new StringBuilder();
        sb.append(x);
        // A space separates x from a non-negative y, while a negative y's minus sign acts as the
        // separator, so (3,4) formats as "3 4" and (3,-4) as "3-4".
        if (y >= 0) {
            sb.append(" ");
        }
        sb.append(y);
        return sb.toString();
    }
    /**
     * Gives the offset from pt as text; for example, (5,2) minus (3,4) yields "2-2".
     */
    public String differenceString(IntPoint pt) {
        return new IntPoint(x - pt.x, y - pt.y).toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IntPoint point = (IntPoint) o;

        return x.equals(point.x) && y.equals(point.y);
    }

    @Override
    public int hashCode() {
        int result = x.hashCode();
        result = 31 * result + y.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return format();
    }
}
