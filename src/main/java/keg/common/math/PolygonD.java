package keg.common.math;

/**
 * Polygon with double coordinates.
 * Only supports testing whether a point lies inside.
 */
public class PolygonD
{
    /**
     * The total number of points. The value of <code>npoints</code>
     * represents the number of valid points in this <code>Polygon</code>
     * and might be less than the number of elements in
     * {@link #xpoints xpoints} or {@link #ypoints ypoints}.
     */
    public int npoints = 0;
    /**
     * The array of X coordinates of this
     * <code>Polygon</code>.
     * The number of elements in this array might be more than the number
     * of X coordinates in this <code>Polygon</code>.
     */
    public double xpoints[] = new double[4];
    /**
     * The array of Y coordinates of this
     * <code>Polygon</code>.
     * The number of elements in this array might be more than the number
     * of Y coordinates in this <code>Polygon</code>.
     */
    public double ypoints[] = new double[4];

    protected Vector2D boundsMin = null;
    protected Vector2D boundsMax = null;

    /**
     * Creates an empty polygon.
     */
    public PolygonD() {
    }
    /**
     * Constructs and initializes a <code>Polygon</code> from the specified
     * parameters.
     * @param xpoints a <code>double</code> array of X coordinates
     * @param ypoints a <code>double</code> array of Y coordinates
     * @param npoints the total number of points in the
     *                           <code>Polygon</code>
     */
    public PolygonD(double xpoints[], double ypoints[], int npoints) {
	this.npoints = npoints;
	this.xpoints = new double[npoints];
	this.ypoints = new double[npoints];
	System.arraycopy(xpoints, 0, this.xpoints, 0, npoints);
	System.arraycopy(ypoints, 0, this.ypoints, 0, npoints);

	// The bounds come from the caller's arrays; they hold the same first npoints values as the
	// copies.
	calculateBounds(xpoints, ypoints, npoints);
    }
    /**
     * With npoints 0 the minimum stays Double.MAX_VALUE and the maximum -Double.MAX_VALUE, so
     * boundingInside is false for every point.
     */
    void calculateBounds(double xpoints[], double ypoints[], int npoints) {
        double boundsMinX = Double.MAX_VALUE;
        double boundsMinY = Double.MAX_VALUE;
        double boundsMaxX = -Double.MAX_VALUE;
        double boundsMaxY = -Double.MAX_VALUE;

        for (int i = 0 ; i < npoints ; i++) {
            double x = xpoints[i];
            boundsMinX = Math.min(boundsMinX, x);
            boundsMaxX = Math.max(boundsMaxX, x);
            double y = ypoints[i];
            boundsMinY = Math.min(boundsMinY, y);
            boundsMaxY = Math.max(boundsMaxY, y);
        }
	boundsMin = new Vector2D(boundsMinX,boundsMinY);
	boundsMax = new Vector2D(boundsMaxX,boundsMaxY);
    }
    boolean boundingInside(double x, double y) {
	// Bounds are computed once. Later changes to xpoints, ypoints or npoints do not update them.
	if (boundsMin == null) calculateBounds(xpoints, ypoints, npoints);
	if (x >= boundsMin.x && x <= boundsMax.x
	    && y >= boundsMin.y && y <= boundsMax.y)
	    return true;
	else
	    return false;
    }
    public boolean inside(Vector2D v){
	return inside(v.x,v.y);
    }
    /**
     * Determines whether the specified coordinates are inside this
     * <code>Polygon</code>.
     * @param x the specified X coordinate to be tested
     * @param y the specified Y coordinate to be tested
     *
     * @return		<code>true</code> if this <code>Polygon</code> contains
     *                          the specified coordinates; <code>false</code>
     *                          otherwise.
     */
    public boolean inside(double x, double y) {
        if(boundingInside(x,y)){
        int hits = 0;

        double yflag0 = 0.0;
        double yflag1;

        // Starts at a vertex not on the horizontal line through y, so yflag0 is set before any
        // edge that begins on that line is checked.
        int startIndex = 0;
        while(startIndex < npoints&&ypoints[startIndex] == y){
            startIndex++;
        }
        for (int loop=0;loop < npoints;loop++){
            // Each pass takes one edge from startIndex to the next vertex, wrapping to 0, so all
            // npoints edges are visited once.
            int nextIndex  = (startIndex == (npoints-1)) ? 0 : (startIndex+1);
            double dx = xpoints[nextIndex] - xpoints[startIndex];
            double dy = ypoints[nextIndex] - ypoints[startIndex];

            // Horizontal edges can never cross the horizontal ray, and dy would be zero in the
            // division below.
            if (dy == 0.0) {
                startIndex = nextIndex;
                continue;
            }

            double lx = x - xpoints[startIndex];
            double ly = y - ypoints[startIndex];
            if (ypoints[nextIndex] == y&&xpoints[nextIndex] >= x) {
                yflag0 = ypoints[startIndex];
            }
            // A vertex on the ray is hit by both edges meeting there (rx 1 and rx 0). One hit is
            // taken back when its neighbours lie on opposite sides, so a real crossing counts once
            // and a touch counts twice.
            if (ypoints[startIndex] == y&&xpoints[startIndex] >= x) {
                if (yflag0 > y) yflag1 = 1.0;
                else yflag1 = 0.0;
                if (yflag1 != (ypoints[nextIndex] > y ? 1 : 0))
                    hits--;
            }

            // rx is how far along the edge the ray's y is reached. Edge (0,0)-(4,2) with point
            // (1,1) gives rx 0.5 and rx*dx 2 >= lx 1, which is a hit.
            float rx = (float)ly / (float)dy;
            if (!(rx >= 0.0 && rx <= 1.0 && rx*dx >= lx)) {
                startIndex = nextIndex;
                continue;
            }
            hits++;
            startIndex = nextIndex;
        }

        // An odd number of crossings to the right means inside (even-odd rule).
        return ((hits % 2) != 0);
        }else{
            return false;
        }
    }

}
