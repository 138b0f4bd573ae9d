/*
 * Mutable pair of double coordinates with a Euclidean length and a scaled copy.
 */
package keg.common.math;

/**
 * Two-dimensional vector with double coordinates.
 */
public class Vector2D {
    public double x;
    public double y;

    public Vector2D(double x, double y) {
	this.x = x;
	this.y = y;
    }
    public double length() {
	return Math.sqrt(x * x + y * y);
    }
    /**
     * Leaves this vector unchanged.
     */
    public Vector2D multiple(double d) {
	return new Vector2D(x * d, y * d);
    }
}
