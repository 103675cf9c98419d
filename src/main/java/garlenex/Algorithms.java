package garlenex;

import net.jafama.FastMath;

import java.util.ArrayList;

/**
 * Class containing numeric algorithms and utilities.
 * 
 */
public final class Algorithms {

    /**
     * A step length used for numeric differentiation.
     */
    private final static double h = 1e-6;

    /**
     * The proportion used in the golden-section search.
     */
    public final static double GSPROPORTION = 0.38196601125011;

    /**
     * Compute the derivative from a difference using a step length delta.
     * 
     * @param f0 Function value 0
     * @param f1 Function value 1
     * @param dx Step length (delta)
     * @return The derivative
     */
    public final static double derf(double f0, double f1, double dx) {
        return (f1 - f0) / (dx);
    }

    /**
     * Compute the derivative using a difference from a step length delta.
     * 
     * @param f0 Function value 0
     * @param f1 Function value 1
     * @param dx Step length (delta) for the central derivative
     * @return The derivative
     */
    public final static double der(double f0, double f1, double dx) {
        // dx is half the distance between the two samples, as for samples at x - dx and x + dx.
        return (f1 - f0) / (2.0 * dx);
    }

    /**
     * Compute the second derivative using a difference from a step length delta.
     * 
     * @param f0 Function value 0
     * @param f1 Function value 1, where X0 < X1 < X2 and all distances are equal
     * @param f2 Function value 2
     * @param dx Step length (delta) for the central derivative
     * @return The derivative
     */
    public final static double der2(double f0, double f1, double f2, double dx) {
        // The three samples must be evenly spaced by dx. f = x^2 at 0, 1 and 2 gives (4 - 2 + 0)/1
        // = 2.
        return (f2 - 2.0 * f1 + f0) / (dx * dx);
    }

    /**
     * Compute the mixed second derivative using a difference from step lengths dx and dy.
     * 
     * @param fll f(x, y)
     * @param fhl f(x+dx, y)
     * @param flh f(x, y+dy)
     * @param fhh f(x+dx, y+dy)
     * @param dx Step length (delta) for the central derivative : x
     * @param dy Step length (delta) for the central derivative : y
     * @return The derivative
     */
    public final static double der2m(double fll, double fhl, double flh, double fhh, double dx, double dy) {
        // The factor 4 means dx and dy are half the spacing between the low and high samples, as
        // in der.
        return (fhh - flh - fhl + fll) / (4.0 * dx * dy);
    }

    /**
     * Compute the mixed second derivative using a difference from step lengths dx and dy. This version uses
     * one-sided differences.
     * 
     * @param fll f(x, y)
     * @param fhl f(x+dx, y)
     * @param fhh f(x+dx, y+dy)
     * @param flh f(x, y+dy)
     * @param dx Step length (delta) : x
     * @param dy Step length (delta) : y
     * @return The derivative
     */
    public final static double der2mf(double fll, double fhl, double fhh, double flh, double dx, double dy) {
        // The argument order differs from der2m: the third value is f(x+dx, y+dy) and the fourth
        // is f(x, y+dy). Here dx and dy are the full spacing.
        return (fhh - flh - fhl + fll) / (dx * dy);
    }

    /**
     * Compute the difference of a function. The number of terms in the returned vector is one less than the number of
     * terms in the input.
     * 
     * @param f The function whose difference is to be computed.
     * @return An array containing the differences.
     */
    public final static double[] diff(double[] f) {
        // An empty input gives a size of -1 and throws NegativeArraySizeException. A single
        // element gives an empty result.
        double[] ret = new double[f.length - 1];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = f[i + 1] - f[i];
        }
        return ret;
    }

    /**
     * Differentiate a function numerically. Central differentation is used for the interior points.
     * 
     * @param x The x-array
     * @param f The function to differentiate
     * @return The derivative array
     */
    public final static double[] der(double[] x, double[] f) {
        double[] ret = new double[x.length];
        // Both ends use one-sided differences and the interior uses central ones. x and f need at
        // least two points, and two points return right after the ends.
        ret[0] = derf(f[0], f[1], x[1] - x[0]);
        ret[ret.length - 1] = derf(f[ret.length - 2], f[ret.length - 1], x[ret.length - 1] - x[ret.length - 2]);
        if (ret.length == 2) {
            return ret;
        }
        for (int i = 1; i < ret.length - 1; i++) {
            // The half-span is passed because der divides by 2*dx, and the two neighbours need not
            // be equally far from x[i]. For x = {0, 1, 3} and f = {0, 1, 9}: ret[1] = 9/3 = 3.
            ret[i] = der(f[i - 1], f[i + 1], (x[i + 1] - x[i - 1]) / 2.0);
        }
        return ret;
    }

    /**
     * Compute dot product between vector a and vector b.
     * 
     * @param a First vector.
     * @param b Second vector.
     * @return The dot product.
     */
    public final static double dot(double[] a, double[] b) {
        // Only the first three components are used, whatever the array lengths.
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /**
     * Compute the length of the vector a.
     * 
     * @param a A vector.
     * @return The length.
     */
    public final static double veclength(double[] a) {
        double sum2 = 0.0;
        for (int i = 0; i < a.length; i++) {
            sum2 += a[i] * a[i];
        }
        return Math.sqrt(sum2);
    }

    /**
     * Cross product between vector a and b, a x b.
     * 
     * @param a Vector a
     * @param b Vector b
     * @return The cross product
     */
    public final static double[] cross(double[] a, double[] b) {
        // Both inputs need at least three components, and the result follows the right-hand rule.
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    /**
     * Normalize the length of a vector
     * 
     * @param a The vector
     * @return The normalized vector. Notice that the vector input argument is also modified (the same reference is
     *         returned).
     */
    public final static double[] reNorm(double[] a) {
        // A zero vector divides 0 by 0 and leaves NaN in every component. Only the first three
        // components change.
        double l = FastMath.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
        a[0] /= l;
        a[1] /= l;
        a[2] /= l;
        return a;
    }

    /**
     * Calculate the distance from a 3D point to a 3D line
     * 
     * @param a The first point of the 3D line
     * @param b The second point of the 3D line
     * @param c A point in space, whose distance to the line (abs) is returned by the function
     * @return The distance from the line to the supplied point
     */
    public final static double distLinePoint(double[] a, double[] b, double[] c) {
        double[] ab = new double[] {b[0] - a[0], b[1] - a[1], b[2] - a[2]};
        double[] ac = new double[] {c[0] - a[0], c[1] - a[1], c[2] - a[2]};
        double[] abxac = cross(ab, ac);
        // |ab x ac| is the area of the parallelogram, and dividing by |ab| leaves its height. a =
        // (0,0,0), b = (1,0,0), c = (0,2,0) gives 2. Equal a and b give 0/0, NaN.
        return Math.sqrt(dot(abxac, abxac) / dot(ab, ab));
    }

    /**
     * Intersection of two line segments in 2D
     * 
     * @param p1 First point of the first line
     * @param p2 Second point of the first line
     * @param p3 First point of the second line
     * @param p4 Second point of the second line
     * @return An array containing the line parameters of the intersection, pa for the first line and pb for the
     *         second line. A null is returned if the lines are parallel.
     */
    public final static double[] intersectionTwoLineSegments2D(double[] p1, double[] p2, double[] p3, double[] p4) {
        // The lines are p1 + pa*(p2 - p1) and p3 + pb*(p4 - p3), and Cramer's rule gives pa and pb
        // over the shared denominator d. Values outside [0, 1] place the crossing beyond that
        // segment. For p1 = (0,0), p2 = (2,0), p3 = (1,-1), p4 = (1,1): d = 4 and pa = pb = 0.5,
        // giving the point (1, 0).
        double[] ret = new double[2];

        // ret = pa*(p2-p1)+p1
        // ret = pb*(p4-p3)+p3

        double d =
                (p4[1] - p3[1]) * (p2[0] - p1[0]) - (p4[0] - p3[0]) * (p2[1] - p1[1]);
        // n_a and n_b are calculated as seperate values for readability
        if (d == 0.0) {
            // Collinear lines also have d = 0 and return null.
            return null; // parallel lines
        }
        double n = (p4[0] - p3[0]) * (p1[1] - p3[1]) - (p4[1] - p3[1]) * (p1[0] - p3[0]);
        double pa = n / d;
        ret[0] = pa;

        n = (p2[0] - p1[0]) * (p1[1] - p3[1]) - (p2[1] - p1[1]) * (p1[0] - p3[0]);
        double pb = n / d;
        ret[1] = pb;

        return ret;
    }

    /**
     * Returns true if there is an intersection between the two line segments specified by the input and the
     * intersection point is returned in the hitCoords vector.
     * 
     * @param x1 First point of the first line segment: x
     * @param y1 First point of the first line segment: y
     * @param x2 Second point of the first line segment: x
     * @param y2 Second point of the first line segment: y
     * @param x3 First point of the second line segment: x
     * @param y3 First point of the second line segment: y
     * @param x4 Second point of the second line segment: x
     * @param y4 Second point of the second line segment: y
     * @param hitCoord The intersection point of the two lines is returned. Modified input.
     * @return True or false depending on whether there is an intersection or not, respectively.
     */
    public final static boolean intersectionTwoLineSegments2D(double x1, double y1,
            double x2, double y2, double x3, double y3, double x4, double y4,
            double[] hitCoord) {
        // For parallel or collinear segments the denominators are zero, so ua and ub become
        // infinite or NaN, every comparison below fails, and the result is false.
        double ua = ((x4 - x3) * (y1 - y3) - (y4 - y3) * (x1 - x3))
                / ((y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1));
        double ub = ((x2 - x1) * (y3 - y1) - (y2 - y1) * (x3 - x1))
                / ((y2 - y1) * (x4 - x3) - (x2 - x1) * (y4 - y3));
        // hitCoord receives the crossing of the infinite lines, and is written even when the
        // segments miss each other.
        if (hitCoord != null) {
            hitCoord[0] = x1 + ua * (x2 - x1);
            hitCoord[1] = y1 + ua * (y2 - y1);
        }
        // Both ends are inclusive, so a crossing at a segment endpoint counts.
        if (ua >= 0 && ua <= 1 && ub >= 0 && ub <= 1) {
            return true;
        }
        return false;
    }

    /**
     * Checks the line segment defined by the two end points with the polygon specified by the coordinate array and
     * finds each intersection.
     * 
     * @param bx The x-coordinate of the bounding polygon
     * @param by The y-coordinate of the bounding polygon
     * @param x1 End point 1 : x
     * @param y1 End point 1 : y
     * @param x2 End point 2 : x
     * @param y2 End point 2 : y
     * @return The intersection points. Element 0 contains the x-array of the intersection points, whereas element 1
     *         contains the y-array. The number of intersection points is np=length(result[0]).
     */
    public final static double[][] intersectionLineSegmentPolygon2D(double[] bx, double[] by,
            double x1, double y1, double x2, double y2) {
        DynamicDoubleArray xIntersect = new DynamicDoubleArray();
        DynamicDoubleArray yIntersect = new DynamicDoubleArray();
        double[] hitCoord = new double[2];
        // Edges join consecutive points, so a closed polygon must repeat its first point at the
        // end. A crossing exactly at a shared vertex is reported once for each of its two edges.
        for (int i = 0; i < bx.length - 1; i++) {
            if (intersectionTwoLineSegments2D(x1, y1, x2, y2, bx[i], by[i], bx[i + 1],
                    by[i + 1], hitCoord)) {
                // hitCoord is reused for every edge, so its values are copied out at once.
                xIntersect.add(hitCoord[0]);
                yIntersect.add(hitCoord[1]);
            }
        }
        return new double[][] {xIntersect.getTrimmedArray(),
                yIntersect.getTrimmedArray()};
    }

    /**
     * <p>
     * Unconstrained minimization using a golden-section search. Three arguments need to be given to the golden-section
     * search, interval [a b c]. It is assumed that a < b < c. Furthermore, the function values corresponding to the
     * three abscissae will also have to be given and stored in the first argument xt and the second argument ft.
     * </p>
     * <p>
     * The function evaluates a new point in the larger of the two intervals [a b] and [b c], at a distance of
     * GSPROPORTION times that interval from b, and then updates the triplet. The function should be called iteratively
     * until a given tolerance is reached. The length of the xt and ft triplet remains 3.
     * </p>
     * 
     * @param xt The current triplet of parameter values (x0, x1, x2). The array is modified by the function.
     * @param ft The current triplet of function values (f(x0), f(x1), f(x2)). The array is modified by the function.
     * @param f A function whose minimum is sought (also a function of only one single independent scalar).
     */
    public final static void gssearch(double[] xt, double[] ft, IFunction f) {

        // xt must be ascending, with ft[1] below ft[0] and ft[2]. Every branch keeps that true, so
        // repeated calls shrink [a, c] around a minimum.
        double a = xt[0];
        double b = xt[1];
        double c = xt[2];

        // Probing the longer side means the longer side is the one that shrinks. GSPROPORTION is
        // (3 - sqrt(5))/2.
        if (b - a > c - b) { // evaluate the "bigger" interval
            double x = b - GSPROPORTION * (b - a);
            double fx = f.eval(x);
            if (fx < ft[1]) {
                // shift triplet left and replace
                xt[2] = xt[1];
                ft[2] = ft[1];
                xt[1] = x;
                ft[1] = fx;
            } else {
                // replace triplet leftmost value
                xt[0] = x;
                ft[0] = fx;
            }
        } else {
            // For a = 0, b = 1, c = 3 the right side is longer and x = 1 + 0.382*2 = 1.764. A
            // lower f(x) makes x the new middle and b the new left end, otherwise x becomes the
            // new right end.
            double x = b + GSPROPORTION * (c - b);
            double fx = f.eval(x);
            if (fx < ft[1]) {
                xt[0] = xt[1];
                ft[0] = ft[1];
                xt[1] = x;
                ft[1] = fx;
            } else {
                xt[2] = x;
                ft[2] = fx;
            }
        }
    }

    /**
     * <p>
     * Unconstrained minimization using a quadratic or parabolic search to find a minimum. The function fits a parabola
     * through a given triplet [a b c] and evaluates the function at the vertex of the parabola. If the new value is
     * lower than f(b), it replaces the middle value of the triplet.
     * </p>
     * <p>
     * The input arguments are assumed by the function to be given in the order [a b c].
     * </p>
     * 
     * @param xt The current triplet of parameter values [a b c]. The array is modified by the function.
     * @param ft The current triplet of function values [f(a) f(b) f(c)]. The array is modified by the function.
     * @param f A function whose minimum is sought (also a function of only one single independent scalar).
     * @return true on success, false otherwize
     */
    public final static boolean parabolicsearch(double[] xt, double[] ft, IFunction f) {

        double a = xt[0];
        double b = xt[1];
        double c = xt[2];

        double fbc = ft[1] - ft[2];
        double fba = ft[1] - ft[0];

        // denom is zero when the three points are collinear. There is then no vertex, and the call
        // returns false without changing anything.
        double denom = ((b - a) * fbc - (b - c) * fba);
        if (denom == 0) {
            return false;
        }

        // This is the vertex of the parabola through the triplet. For f = x^2 at -1, 0.5 and 2:
        // fbc = -3.75, fba = -0.75 and denom = -6.75, the numerator is -6.75, so x = 0.5 - 0.5 =
        // 0.
        double x = b - 0.5 * ((b - a) * (b - a) * fbc - (b - c) * (b - c) * fba)
                / denom;
        double fx = f.eval(x);
        // Only the middle point is replaced. A vertex that does not lower f(b) changes nothing and
        // returns false.
        if (fx < ft[1]) {
            // replace triplet middle value
            xt[1] = x;
            ft[1] = fx;
            return true;
        }
        return false;
    }

    /**
     * Perform a composite trapezoidal integration. Only use in case of constant dx.
     * 
     * @param f Function to be integrated
     * @param dx The constant step-length
     * @return The integral
     */
    public final static double trapz(double[] f, double dx) {
        int n = f.length;
        // End points weigh one half and interior points one. f = {0, 1, 2} with dx = 1 gives 0.5*2
        // + 1 = 2. A single element gives f[0]*dx.
        double sum = 0.5 * (f[0] + f[n - 1]);
        for (int i = 1; i < n - 1; i++) {
            sum += f[i];
        }
        return sum * dx;
    }

    /**
     * Create an array of poles for Gauss-Legendre quadrature order n. The Poles and weights must then be adjusted for
     * the current limits of integration using {@link #transformGaussLegendrePolesAndWeights(double[][], double, double)
     * transform}. The integral at [a,b] is then computed by multiplying the weights with the integration function
     * evaluated at the poles. Notice that the limits of definition for the Gauss-Legendre quadrature is -1 .. +1.
     * 
     * @param n The order of Gauss-Legendre quadrature
     * @return An array containing the poles and weights in a two-dimensional array
     */
    public final static double[][] createGaussLegendrePolesAndWeights(int n) {
        // m is a one-element counter of sweeps whose residual barely changed. Five such sweeps end
        // the iteration even if the off-diagonal sum never drops below the tolerance.
        int[] m = new int[1];
        double[]
                poles = new double[n], weights = new double[n];
        double[][]
                ja = new double[n][],
                jv = new double[n][];
        final double PREC = 15;

        for (int i = 0; i < n; i++) {
            // ja stores only the lower triangle of the symmetric matrix. Row k has k+1 entries, so
            // ja[q][p] is only ever read with p <= q.
            ja[i] = new double[i + 1];
        }
        for (int k = 0; k < n; k++) {
            jv[k] = new double[n];
        }

        /* Initialization of Jacobi-matrix. */
        for (int k = 0; k < n - 1; k++) {
            // The Legendre recurrence gives the Jacobi matrix a zero diagonal and off-diagonal
            // values k/sqrt(4k^2-1) for k = 1..n-1. Until the end, poles holds these n-1 values,
            // and then the eigenvalues overwrite them. For n = 2 the single value is 1/sqrt(3),
            // about 0.5774.
            poles[k] = (k + 1) / Math.sqrt(4.0 * (k + 1) * (k + 1) - 1.0);
        }

        // Places the off-diagonal values just below the diagonal. Every other lower entry,
        // including the diagonal, starts at zero.
        for (int k = 0; k < n; k++) {
            for (int i = 0; i <= k; i++) {
                if (i == k - 1) {
                    ja[k][i] = poles[i];
                } else {
                    ja[k][i] = 0.0;
                }
            }
        }

        // With PREC at 15, both small and eps are 1e-15. eps decides which entries still need a
        // rotation and when the sum below the diagonal counts as converged.
        double small = Math.pow(10.0, -PREC);
        double eps = small;

        /* Initializing the transition-matrix. */
        for (int i = 0; i < n; i++) {
            // jv starts as the identity and accumulates every rotation, so its columns end up as
            // the eigenvectors.
            jv[i][i] = 1.0;
            for (int j = 0; j < n; j++) {
                if (i != j) {
                    jv[i][j] = 0.0;
                }
            }
        }

        /* Cyclic Jacobi iteration */
        m[0] = 0;
        double residuum = Double.MAX_VALUE, sum = 0.0;
        do {
            /* solving the eigenvalue problem */
            for (int p = 0; p < n - 1; p++) {
                for (int q = p + 1; q < n; q++) {
                    // Entries already within eps of zero are skipped, so later sweeps only rotate
                    // where work remains.
                    if (Math.abs(ja[q][p]) > eps) {

                        double t = 1.0;
                        // teta is cot(2*phi) for the angle phi that zeroes ja[q][p]. t is the
                        // smaller root of t^2 + 2*teta*t - 1 = 0, which keeps |t| <= 1 and the
                        // rotation at no more than 45 degrees.
                        double teta = (ja[q][q] - ja[p][p]) / (2.0 * ja[q][p]);
                        // When teta is within small of zero the two diagonal entries are equal,
                        // and t stays 1, a 45 degree rotation.
                        if (Math.abs(teta) > small) {
                            if (teta > 0) {
                                t = +1.0 / (teta + Math.sqrt(teta * teta + 1.0));
                            } else {
                                t = -1.0 / (-teta + Math.sqrt(teta * teta + 1.0));
                            }
                        }

                        double h, g;
                        // c and s are the cosine and sine of the rotation. r = s/(1+c) is
                        // tan(phi/2), so each update below adds a small correction to the old
                        // value instead of recombining two large terms.
                        double c = 1.0 / Math.sqrt(1.0 + t * t);
                        double s = c * t;
                        double r = s / (1.0 + c);
                        // Both diagonal updates use t and the old ja[q][p], so ja[q][p] may only
                        // be zeroed after these two lines.
                        ja[p][p] = ja[p][p] - t * ja[q][p];
                        ja[q][q] = ja[q][q] + t * ja[q][p];
                        ja[q][p] = 0.0;

                        // Because only the lower triangle is stored, the entries the rotation
                        // touches are read in three ranges. Columns before p come from rows p and
                        // q, indices between p and q from column p and row q, and rows after q
                        // from columns p and q.
                        for (int j = 0; j < p; j++) {
                            // Rotation:
                            g = ja[q][j] + r * ja[p][j];
                            h = ja[p][j] - r * ja[q][j];
                            ja[p][j] = ja[p][j] - s * g;
                            ja[q][j] = ja[q][j] + s * h;
                        }
                        for (int i = p + 1; i < q; i++) {
                            // Rotation:
                            g = ja[q][i] + r * ja[i][p];
                            h = ja[i][p] - r * ja[q][i];
                            ja[i][p] = ja[i][p] - s * g;
                            ja[q][i] = ja[q][i] + s * h;
                        }
                        for (int i = q + 1; i < n; i++) {
                            // Rotation:
                            g = ja[i][q] + r * ja[i][p];
                            h = ja[i][p] - r * ja[i][q];
                            ja[i][p] = ja[i][p] - s * g;
                            ja[i][q] = ja[i][q] + s * h;
                        }
                        // Applies the same rotation to columns p and q of jv, so the recorded
                        // transform stays in step with ja.
                        for (int i = 0; i < n; i++) {
                            // Recording transition:
                            g = jv[i][q] + r * jv[i][p];
                            h = jv[i][p] - r * jv[i][q];
                            jv[i][p] = jv[i][p] - s * g;
                            jv[i][q] = jv[i][q] + s * h;
                        }
                    }
                }
            }

            /* Summing of elements beneath diagonal: */
            for (int i = 1; i < n; i++) {
                for (int j = 0; j < i; j++) {
                    sum = sum + ja[i][j] * ja[i][j];
                }
            }

            // The counter only advances when the residual changed by less than eps since the last
            // sweep, which marks a sweep that made no progress.
            if (Math.abs(residuum - (2.0 * sum - eps * eps)) < eps) {
                m[0] = m[0] + 1;
            }

            residuum = 2.0 * sum - eps * eps;

        } while (2.0 * sum > eps * eps && m[0] < 5);

        for (int j = 0; j < n; j++) {
            // Each weight is 2 times the squared first component of its eigenvector, the 2 being
            // the length of [-1, 1]. For n = 2 the eigenvectors are (1, 1)/sqrt(2) and (1,
            // -1)/sqrt(2), giving weights 1 and 1 at poles of plus and minus 0.5774. Because the
            // eigenvectors are orthonormal, the weights always sum to 2.
            weights[j] = 2.0 * jv[0][j] * jv[0][j];
            poles[j] = ja[j][j];
        }

        // The poles come out in the order the rotations leave them on the diagonal; they are not
        // sorted.
        return new double[][] {poles, weights};
    }

    /**
     * Transform the already calculated Pole and weigth arrays according to a new limit for the interval of integration.
     * The default limits is -1 to + 1 [-1, +1].
     * 
     * @param pw The array containing the Gauss-Legendre poles and weights
     * @param lowerLimit The lower limit of the interval
     * @param upperLimit The upper limit of the interval
     * @return The array of size [2][n] where the poles are contained in x[0][ ] and the weights in x[1][ ]
     */
    public final static double[][] transformGaussLegendrePolesAndWeights(double[][] pw,
            double lowerLimit, double upperLimit) {
        int n = pw[0].length;
        double[]
                poles = pw[0], weights = pw[1];
        // d is half the new interval length, and x maps -1 to lowerLimit and +1 to upperLimit. For
        // [0, 4], d = 2 and the pole 0 becomes 2.
        double d = (upperLimit - lowerLimit) / 2.0;
        // The returned two dimensional array
        double[]
                x = new double[n], w = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = d * (poles[i] + 1.0) + lowerLimit;
            // The weights scale by d, so their sum goes from 2 to the interval length. New arrays
            // are returned and pw is left as it was.
            w[i] = d * weights[i];
        }
        return new double[][] {x, w};
    }

    /**
     * Bisection iteration for finding a zero crossing of a function. The interval containing the zero crossing is
     * halved at each call.
     * 
     * @param (Input/output) xv An array containing the current points a, b and c stored as {a b c}
     * @param (Input/output) fv An array containing the current function values for a, b and c
     * @param f The scalar function
     */
    public final static void bisect(double[] xv, double[] fv, Algorithms.IFunction f) {
        // This assumes a sign change between a and c. When f(b) is exactly zero the product is 0,
        // so the else branch moves a onto b and the zero stays at the new a. xv = {0, 1, 2} with
        // the crossing in [0, 1] becomes {0, 0.5, 1}.
        if (fv[0] * fv[1] < 0.0) {
            // we have a zero crossing between a and b
            xv[2] = xv[1]; // new c=b
            fv[2] = fv[1]; // new fc=fb
        } else {
            // The zero crossing is rather between b and c
            xv[0] = xv[1]; // new a=b
            fv[0] = fv[1]; // new fa=fb
        }

        // Create a new midpoint b
        xv[1] = (xv[0] + xv[2]) / 2.0;
        fv[1] = f.eval(xv[1]);
    }

    /**
     * Interface to be used when delivering a function to solve a ordinary differential equation via the
     * Runge{@link #rungeKutta(ODEFunction, double[], double, double, int) Kutta} algorithm.
     */
    public interface ODEFunction {

        /**
         * Implement dxdt = f(x, t).
         * 
         * @param (Input) x The current x-vector
         * @param (Input) t The current value of t (time)
         * @param (Store) dxdt The returned dxdt=f(x,t). Dimension must equal I<sub>L</sub>(x) since this array is used
         *            as a storage internally in the Runge-Kutta algorithm.
         */
        void value(double[] x, double t, double[] dxdt);

    }

    /**
     * Evaluate a single Runge-Kutta step for the first derivative representing one single ordinary differential
     * equation (ODE). Used internally by the algorithm (this function).
     * 
     * @param f The user implements dxdt = f(x, t)
     * @param h The Runge-Kutta step-length
     * @param xcur Input/output : The current x-vector as input and then next x-vector as output.
     * @param tcur Input/output : The current t-value as input and then next t-value as output. The length of the array
     *            is 1.
     * @param storage The storage used by the function. Dim [5][number of eqs].
     */
    public final static void rungeKuttaStep(ODEFunction f, double h, double[] xcur, double[] tcur,
            double[][] storage) {
        // storage[0] keeps the starting x because xcur is overwritten with each trial state. f
        // receives these trial states in xcur, so any reference f keeps to x will see later
        // values. storage must be at least [5][xcur.length].
        int dim = xcur.length;

        for (int i = 0; i < dim; i++) {
            storage[0][i] = xcur[i];
        }

        // storage rows 1 to 4 receive the slopes k1..k4 at t, t+h/2, t+h/2 and t+h.
        double t = tcur[0];
        // Calculate the first four derivatives according to the algorithm:
        f.value(xcur, t, storage[1]);
        for (int i = 0; i < dim; i++) {
            xcur[i] = storage[0][i] + h / 2.0 * (storage[1][i]);
        }
        f.value(xcur, t + h / 2.0, storage[2]);
        for (int i = 0; i < dim; i++) {
            xcur[i] = storage[0][i] + h / 2.0 * (storage[2][i]);
        }
        f.value(xcur, t + h / 2.0, storage[3]);
        for (int i = 0; i < dim; i++) {
            xcur[i] = storage[0][i] + h * (storage[3][i]);
        }
        f.value(xcur, t + h, storage[4]);
        // Finally calculate the new x and return vector
        for (int i = 0; i < dim; i++) {
            // These are the fourth-order weights (k1 + 2*k2 + 2*k3 + k4)/6.
            xcur[i] = storage[0][i] + h / 6.0
                    * (storage[1][i] + 2.0 * storage[2][i] + 2.0 * storage[3][i]
                            + storage[4][i]);
        }

        // Update the tcurrent value (xcur is up-to-date)
        tcur[0] = t + h;
    }

    /**
     * Compute the trajectory by calculating the solution to the ordinary differential equations (ODEs). Calculate the
     * solution to the first derivative in X array , where tInit represents the initial time. The step time setting is
     * also needed along with the number of Runge-Kutta steps. A total number of numPoints times h length for the
     * duration of the simulation.
     * 
     * @param f The user implements dxdt = f(x, t) to compute the first-order derivative.
     * @param xinit Initial vector
     * @param tInit Initial time
     * @param h Simulation step time
     * @param numPoints Total number of points, including the initial point
     * @return A two-dimensional array with the calculated trajectory. The first index 0 holds the time and the
     *         following indices the dimensions of X. The second index contains the trajectory in time steps of h. The
     *         dimension of the returned two-dimensional array is X.length + 1, numPoints.
     */
    public final static double[][] rungeKutta(ODEFunction f, double[] xinit, double tInit,
            double h, int numPoints) {

        // Row 0 of ret holds time and rows 1..dim the state. Column 0 is written unconditionally,
        // so numPoints must be at least 1.
        int dim = xinit.length;
        double[][]
                ret = new double[dim + 1][numPoints];
        double[][] storage = new double[5][dim];
        // xcur is a copy, so the steps leave xinit unchanged.
        double[] xcur = new double[dim];
        double[] tcur = new double[1];
        // Create space for results
        ret[0][0] = tInit;
        tcur[0] = tInit;
        for (int j = 0; j < dim; j++) {
            ret[j + 1][0] = xinit[j];
            xcur[j] = xinit[j];
        }

        for (int i = 1; i < numPoints; i++) {
            // Time is recomputed from tInit for each step instead of carried from the last one, so
            // rounding in t does not build up. Step i starts at tInit + h*(i-1), and ret[0][i] is
            // that plus h.
            tcur[0] = tInit + h * (i - 1);

            rungeKuttaStep(f, h, xcur, tcur, storage);

            ret[0][i] = tcur[0];
            for (int j = 0; j < dim; j++) {
                ret[j + 1][i] = xcur[j];
            }

        }

        return ret;
    }

    /**
     * Rotation matrix about an arbitrary the vector v (unit length assumed).
     * 
     * @param v Rotation direction (unit length assumed).
     * @param theta Rotation angle about the direction v.
     * @return The 3x3 rotation matrix.
     */
    public final static double[][] rotationMatrix(double[] v, double theta) {
        double[][] ret = new double[3][3];
        double vx = v[0], vy = v[1], vz = v[2];
        double c = Math.cos(theta), s = Math.sin(theta), ic = 1.0 - c;

        // This is Rodrigues' form c*I + (1-c)*v*v^T + s*[v]x. For v = (0, 0, 1) and theta = pi/2
        // it maps (1, 0, 0) to (0, 1, 0). A v that is not of unit length gives a matrix that is
        // not a rotation.
        ret[0][0] = c + ic * vx * vx;
        ret[0][1] = ic * vx * vy - s * vz;
        ret[0][2] = ic * vx * vz + s * vy;
        ret[1][0] = ic * vy * vx + s * vz;
        ret[1][1] = c + ic * vy * vy;
        ret[1][2] = ic * vy * vz - s * vx;
        ret[2][0] = ic * vz * vx - s * vy;
        ret[2][1] = ic * vz * vy + s * vx;
        ret[2][2] = c + ic * vz * vz;
        return ret;
    }

    /**
     * Rotation matrix (3x3) computed from Euler angles.
     * 
     * @param thetax (in) Rotation about x axis (radians)
     * @param thetay (in) Rotation about y axis (radians)
     * @param thetaz (in) Rotation about z axis (radians)
     * @return The 3x3 rotation matrix.
     */
    public final static double[][] rotationMatrix(double thetax, double thetay,
            double thetaz) {
        double[][] ret = new double[3][3];
        double cx = Math.cos(thetax);
        double cy = Math.cos(thetay);
        double cz = Math.cos(thetaz);
        // With the sines negated, setting two angles to zero gives the right-handed rotation about
        // the remaining axis. For thetax alone, ret[2][1] = sin(thetax), the same as
        // rotationMatrix(v, theta) gives for v = (1, 0, 0).
        double sx = -Math.sin(thetax);
        double sy = -Math.sin(thetay);
        double sz = -Math.sin(thetaz);

        ret[0][0] = cz * cy + sz * sx * sy;
        ret[0][1] = sz * cx;
        ret[0][2] = -cz * sy + sz * sx * cy;
        ret[1][0] = -sz * cy + cz * sx * sy;
        ret[1][1] = cz * cx;
        ret[1][2] = sz * sy + cz * sx * cy;
        ret[2][0] = cx * sy;
        ret[2][1] = -sx;
        ret[2][2] = cx * cy;
        return ret;
    }

    /**
     * Rotation matrix (3x3) computed from a 3x3 transformation matrix.
     * 
     * @param axes 3x3 transformation matrix
     * @return The 3x3 rotation matrix.
     */
    public final static double[][] rotationMatrix(double[][] axes) {
        // The angles are read as if axes were the transpose of the matrix from
        // rotationMatrix(thetax, thetay, thetaz): axes[1][2] is matched with ret[2][1], which
        // there equals sin(thetax). A matrix built from given angles and then transposed gives
        // back the same angles when |thetax| < pi/2. asin limits thetax to [-pi/2, pi/2], so
        // cos(thetax) >= 0 and the two atan2 calls need no sign correction.
        double thetax = Math.asin(axes[1][2]);
        double thetay = -Math.atan2(axes[0][2], axes[2][2]);
        double thetaz = -Math.atan2(axes[1][0], axes[1][1]);
        return rotationMatrix(thetax, thetay, thetaz);
    }

    /**
     * Rotate a vector using a rotation matrix.
     * 
     * @param rot Rotation matrix (3x3) computed from e.g. rotationMatrix( ).
     * @param r Vector to be rotated.
     * @return The rotated vector.
     */
    public final static double[] rotateVector(double[][] rot, double[] r) {
        double[] ret = new double[3];

        ret[0] = rot[0][0] * r[0] + rot[0][1] * r[1] + rot[0][2] * r[2];
        ret[1] = rot[1][0] * r[0] + rot[1][1] * r[1] + rot[1][2] * r[2];
        ret[2] = rot[2][0] * r[0] + rot[2][1] * r[1] + rot[2][2] * r[2];
        return ret;
    }

    /**
     * Create a transformation matrix (3x3) from the given axes (3x3). The rows are copied.
     * 
     * @param axes The axes.
     * @return The 3x3 transformation matrix.
     */
    public final static double[][] transformationMatrix(double[][] axes) {
        double[][] ret = new double[3][];

        // The rows are cloned so that later changes to axes do not reach the result.
        ret[0] = axes[0].clone();
        ret[1] = axes[1].clone();
        ret[2] = axes[2].clone();
        return ret;
    }

    /**
     * Transformation of a vector  <b>r<sub>g</sub></b> /meters/ from a global coordinate system (<b>r<sub>g</sub></b>) to a local 
     * coordinate system (<b>r<sub>l</sub></b>) given a transformation matrix representing new axes vector directions in columns of the 
     * matrix and given the origin of the local coordinate system in the global system.
     * 
     * @param trans Local axes transposed.
     * @param origo The origin of the local coordinate system is in <b>r<sub>g</sub></b> coordinates
     * @param rg The vector position in global coordinates.
     * @return The vector in local coordinates.
     */
    public final static double[] coordinateTransform(double[][] trans, double[] origo,
            double[] rg) {

        // Translate first, then rotate. The inverse below undoes this in reverse order, so
        // transinv must be the inverse of trans, which is its transpose when the axes are
        // orthonormal.
        double[] rt = new double[] {rg[0] - origo[0], rg[1] - origo[1], rg[2] - origo[2]};
        return rotateVector(trans, rt);
    }

    /**
     * The inverse of the method coordinateTransform(double[,], double[], double[]) .
     * 
     * @see #coordinateTransform(double[][], double[], double[])
     */
    public final static double[] coordinateTransformInverse(double[][] transinv,
            double[] origo, double[] rl) {
        // Rotates before adding the origin, the reverse of coordinateTransform.
        double[] ret = rotateVector(transinv, rl);
        ret[0] += origo[0];
        ret[1] += origo[1];
        ret[2] += origo[2];
        return ret;

    }

    /**
     * Calculate the inverse of the 3x3 matrix {@code m}. No check is made if the determinant is zero or within some
     * small epsilon.
     * 
     * @param m The 3x3 input matrix.
     * @return The inverse matrix.
     */
    public final static double[][] inv3x3(double[][] m) {
        double[][] ret = new double[3][3];
        // This is the adjugate over the determinant, so a singular m gives infinite or NaN entries
        // rather than an exception.
        double deti = 1. / det3x3(m);

        ret[0][0] = deti * (m[1][1] * m[2][2] - m[1][2] * m[2][1]);
        ret[0][1] = deti * (m[0][2] * m[2][1] - m[0][1] * m[2][2]);
        ret[0][2] = deti * (m[0][1] * m[1][2] - m[0][2] * m[1][1]);
        ret[1][0] = deti * (m[1][2] * m[2][0] - m[1][0] * m[2][2]);
        ret[1][1] = deti * (m[0][0] * m[2][2] - m[0][2] * m[2][0]);
        ret[1][2] = deti * (m[0][2] * m[1][0] - m[0][0] * m[1][2]);
        ret[2][0] = deti * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
        ret[2][1] = deti * (m[0][1] * m[2][0] - m[0][0] * m[2][1]);
        ret[2][2] = deti * (m[0][0] * m[1][1] - m[0][1] * m[1][0]);
        return ret;
    }

    /**
     * The determinant of a 3x3 matrix.
     * 
     * @param m A 3x3 matrix.
     * @return The determinant of the input matrix.
     */
    public final static double det3x3(double[][] m) {
        return m[0][0] * (m[1][1] * m[2][2] - m[2][1] * m[1][2])
                - m[0][1] * (m[1][0] * m[2][2] - m[2][0] * m[1][2])
                + m[0][2] * (m[1][0] * m[2][1] - m[2][0] * m[1][1]);
    }

    /**
     * The determinant of a 2x2 matrix.
     * 
     * @param m A 2x2 matrix.
     * @return The determinant of the input matrix.
     */
    public final static double det2x2(double[][] m) {
        return m[0][0] * m[1][1] - m[0][1] * m[1][0];
    }

    /**
     * Calculate the inverse of the 2x2 matrix. No check is made if the determinant is zero.
     * 
     * @param m The 2x2 input matrix.
     * @return The inverse matrix.
     */
    public static double[][] inv2x2(double[][] m) {
        double[][] ret = new double[2][2];
        double deti = 1. / det2x2(m);
        ret[0][0] = deti * m[1][1];
        ret[0][1] = -deti * m[0][1];
        ret[1][0] = -deti * m[1][0];
        ret[1][1] = deti * m[0][0];
        return ret;
    }

    /**
     * Hyperbolic arc sinus
     * 
     * @param x The independent variable
     * @return The hyperbolic arc sinus function of x
     */
    public final static double asinh(double x) {
        return Math.log(x + Math.sqrt(1 + x * x));
    }

    /**
     * Unwrap a continuous phase array [0 .. 2*pi]
     * 
     * @param phi The phase array [0 .. 2*pi]
     * @return The unwrapped array
     */
    public final static double[] unwrap(double[] phi) {
        double dphi;
        double[] ret = new double[phi.length];
        ret[0] = phi[0];
        // Each jump is folded into [-pi, pi] by whole turns and added to the running value, so the
        // output leaves [0, 2pi] as the phase keeps turning. For {6.0, 0.2} the jump -5.8 becomes
        // 0.483 and the second value 6.483. An empty input throws at ret[0].
        for (int i = 0; i < phi.length - 1; i++) {
            dphi = phi[i + 1] - phi[i];
            while (dphi > Math.PI) {
                dphi -= 2 * Math.PI;
            }
            while (dphi < -Math.PI) {
                dphi += 2 * Math.PI;
            }
            ret[i + 1] = ret[i] + dphi;
        }
        return ret;
    }

    /**
     * Returns a vector containing the cumulative sum of the elements of {@code v}
     * 
     * @param v The input array
     * @return The cumulative sum vector
     */
    public final static double[] cumsum(double[] v) {
        double[] ret = new double[v.length];
        // An empty input throws at ret[0].
        ret[0] = v[0];
        for (int i = 1; i < ret.length; i++) {
            ret[i] = ret[i - 1] + v[i];
        }
        return ret;
    }

    /**
     * Binary search elements in an ascending ordered array. The returned index is:
     * <ul>
     * <li> -1 if {@code xv<x[0]}</li>
     * <li> x.length if {@code xv>x[x.length-1]}</li>
     * <li> x.length-2 if {@code xv==x[x.length-1]}</li>
     * <li> {@code jl} otherwise where {@code jl} is the largest index in the range {@code x[jl]<=xv<x[jl+1]}</li>
     * </ul>
     * 
     * @param x The sorted array (ascending)
     * @param xv The value to search for
     * @return The index as described above
     */
    public final static int binarySearch(double[] x, double xv) {
        int num = x.length;
        int ju, jm, jl;
        // Values outside the range return before the search, so the later test for xv > x[num-1]
        // can no longer be true.
        if (xv > x[num - 1]) {
            return x.length;
        }
        if (xv < x[0]) {
            return -1;
        }
        // jl and ju start outside the array as sentinels. The loop keeps x[jl] <= xv < x[ju],
        // treating x[-1] as minus infinity and x[num] as plus infinity.
        jl = -1;
        ju = num;
        while (ju - jl > 1) // If we are not yet done,
        {
            jm = (ju + jl) >> 1; // Compute a midpoint,
            if (xv >= x[jm]) {
                jl = jm; // and replace either lower limit
            } else {
                ju = jm; // or upper limit, as appropriate.
            }
        }
        if (xv > x[num - 1]) {
            return num;
        } else if (xv == x[0]) {
            return 0;
        } else if (xv == x[num - 1]) {
            return num - 2;
        } else {
            return jl;
        }

    }

    /**
     * Calculate the contour lines for a two-dimensional surface plot.
     * 
     * @param xp x-array on the plot
     * @param yp y-arrau on the plot
     * @param fp The function value in the plot points. The first index is for varying x. The second index is for varying
     *            y. This implies that the fp must be of size [xp.length][yp.length].
     * @param cval The required contour value (height).
     * @return A three dimensional array containing the line segments. The first index is the number of the contour
     *         segment. The segment is given in the last two indices, who are x y values enumerated by 0:0 0:1 1:0 and
     *         1:1. For example, ret[2][0][1] is the y coordinate (index 1) for the first end-point (index 0) of the
     *         third line segment (index 2). A case search need to be preformed to link the segments together.
     */
    public final static double[][][] contour(double[] xp, double[] yp, double[][] fp,
            double cval) {

        ArrayList<double[][]> lineSegs = new ArrayList<double[][]>();
        double[][][]
                ret = null;

        // Cell (i, j) spans xp[i]..xp[i+1] and yp[j]..yp[j+1], so both loops stop one short of
        // each length.
        for (int i = 0; i < xp.length - 1; i++) {
            for (int j = 0; j < yp.length - 1; j++) {
                // ret is overwritten for every cell, and null means the cell holds no crossing.
                ret = contourSegment(xp[i], yp[j], xp[i + 1] - xp[i], yp[j + 1] - yp[j],
                        fp[i][j], fp[i + 1][j], fp[i + 1][j + 1], fp[i][j + 1], cval,
                        null);
                if (ret != null) {
                    for (int k = 0; k < ret.length; k++) {
                        lineSegs.add(ret[k]);
                    }
                }
            }
        }

        // The segments are not linked. An endpoint on an edge shared by two cells appears once in
        // each cell's segment.
        return lineSegs.toArray(new double[lineSegs.size()][][]);
    }

    /**
     * Calculate the contour line starting at the cell given by the indices (ixstart, iystart). The contour is traced
     * in both directions from the starting cell. If the trace returns to the starting point a closed curve is
     * returned.
     * 
     * @param xp x-array on the plot
     * @param yp y-arrau on the plot
     * @param fp The function value in the plot points. The first index is for varying x. The second index is for varying
     *            y. This implies that the fp must be of size [xp.length][yp.length].
     * @param ixstart,iystart The starting point for the contour line search.
     * @param cval The required contour value (height).
     * @return The x-values in an array of x-values and the corresponding y-values in an array of y-values
     */
    public final static double[][] contourTrace(double[] xp, double[] yp, double[][] fp,
            int ixstart, int iystart, double cval) {

        // The start cell must hold a crossing, otherwise the trace returns null. Only the first
        // segment of that cell is traced.
        double[][][] firstLineSegs = contourSegment(xp[ixstart], yp[iystart],
                xp[ixstart + 1] - xp[ixstart], yp[iystart + 1] - yp[iystart],
                fp[ixstart][iystart], fp[ixstart + 1][iystart],
                fp[ixstart + 1][iystart + 1], fp[ixstart][iystart + 1], cval, null);

        // If the first contour segment could not be found the trace fails
        if (firstLineSegs == null) {
            return null;
        }

        DynamicDoubleArray
                x0 = new DynamicDoubleArray(100), y0 = new DynamicDoubleArray(100),
                x1 = new DynamicDoubleArray(100), y1 = new DynamicDoubleArray(100);
        // visited is shared by both directions, so the second trace cannot walk back over cells
        // already taken by the first.
        boolean[][] visited = new boolean[fp.length][fp[0].length];
        final double tol = 1e-12;
        double[]
                xp0, yp0, xp1, yp1, x = null, y = null;

        /* 
        * Trace in both directions from the starting point. Stop if the 
        * origin is reached. 
        */
        x0.add(firstLineSegs[0][0][0]);
        y0.add(firstLineSegs[0][0][1]);
        // The start cell is marked before tracing so that neither direction re-enters it.
        visited[ixstart][iystart] = true;
        singleSidedContourTrace(xp, yp, fp, ixstart, iystart, visited, cval, x0, y0);
        // The first trace leaves through the segment's first endpoint. If it ends at the second
        // endpoint, the contour is a closed loop. tol is absolute. Cells sharing an edge compute
        // its crossing from the same corner values and coordinates, so matching endpoints agree
        // well within it.
        if (Math.abs(x0.getArray()[x0.size() - 1] - firstLineSegs[0][1][0]) < tol
                && Math.abs(y0.getArray()[y0.size() - 1] - firstLineSegs[0][1][1]) < tol) {
            // We have a closed curve, i.e. loop.
            x0.add(firstLineSegs[0][0][0]);
            // Repeating the first point closes the polyline.
            y0.add(firstLineSegs[0][0][1]);
            x = x0.getTrimmedArray();
            y = y0.getTrimmedArray();
        } else {
            x1.add(firstLineSegs[0][1][0]);
            y1.add(firstLineSegs[0][1][1]);
            singleSidedContourTrace(xp, yp, fp, ixstart, iystart, visited, cval, x1, y1);
            xp0 = x0.getTrimmedArray();
            yp0 = y0.getTrimmedArray();
            xp1 = x1.getTrimmedArray();
            yp1 = y1.getTrimmedArray();

            // Merge the different traces.
            x = new double[xp0.length + xp1.length];
            y = new double[xp0.length + xp1.length];
            for (int i = 0; i < xp0.length; i++) {
                // The first trace is reversed, so the merged line runs from its far end to the
                // start segment's first endpoint and then continues with the second trace from the
                // second endpoint.
                x[i] = xp0[xp0.length - i - 1];
                y[i] = yp0[yp0.length - i - 1];
            }
            for (int i = 0; i < xp1.length; i++) {
                x[i + xp0.length] = xp1[i];
                y[i + yp0.length] = yp1[i];
            }
        }
        return new double[][] {x, y};
    }

    /*
    * Perform a single sided trace along a contour line, starting at the first point in x and y, until no further
    * adjacent unvisited segment is found.
    */
    private final static void singleSidedContourTrace(double[] xp, double[] yp, double[][] fp, int ix,
            int iy, boolean[][] visited, double cval, DynamicDoubleArray x, DynamicDoubleArray y) {

        double[][][]
                lineSegs;
        int[] n = new int[1];
        int[] ixv = new int[1], iyv = new int[1];
        int iprevx = -1, iprevy = -1;
        double
                cx = x.getArray()[0], cy = y.getArray()[0];
        final double tol = 1e-12;

        while (true) {
            // find the next line segment
            ixv[0] = ix;
            iyv[0] = iy;
            lineSegs = findSurrounding(xp, yp, fp, visited, cval, ixv, iyv, n, cx, cy);
            if (lineSegs == null) {
                break;
            }
            iprevx = ix;
            iprevy = iy;
            // The trace moves into the found cell. A segment may touch the current point with
            // either end, so the other end becomes the new current point.
            ix = ixv[0];
            iy = iyv[0];

            /*
            * Check if the line segment is on the contour line we look for
            */
            if (Math.abs(cx - lineSegs[0][0][0]) < tol && Math.abs(cy - lineSegs[0][0][1]) < tol) {
                // Continue from the other end point of the segment
                cx = lineSegs[0][1][0];
                cy = lineSegs[0][1][1];
                x.add(cx);
                y.add(cy);
                // Marking the cell keeps the next search from picking the same segment again.
                visited[ix][iy] = true;
            } else if (Math.abs(cx - lineSegs[0][1][0]) < tol
                    && Math.abs(cy - lineSegs[0][1][1]) < tol) {
                // Reverse the line segment orientation
                cx = lineSegs[0][0][0];
                cy = lineSegs[0][0][1];
                x.add(cx);
                y.add(cy);
                visited[ix][iy] = true;
            } else {
                // We are done
                break;
            }
        }
    }

    /**
     * Compute the segment of a contour line which is adjacent to the point (x, y) and not previously visited.
     * 
     * @param xp x-array on the plot
     * @param yp y-arrau on the plot
     * @param fp The function value in the plot points. The first index is for varying x. The second index is for varying
     *            y. This implies that the fp must be of size [xp.length][yp.length].
     * @param visited A marker array which can take a map in indices already examined.
     * @param cval The required contour value (height).
     * @param icx, icy An x,y index pair as input. Updated at exit to the array indices for which the line segment was
     *            found.
     * @param n A value indicating which square was found containing the contour segment.
     * @param x,y Test coordinate must be on the contour line segment to be selected.
     * @return The line segments found, or null if none was found
     */
    public final static double[][][] findSurrounding(double[] xp, double[] yp, double[][] fp,
            boolean[][] visited, double cval, int[] icx, int[] icy, int[] n, double x, double y) {

        int numx = xp.length;
        int numy = yp.length;
        double[][][] lineSegs;
        final double tol = 1e-12;
        int
                ix, iy;

        // Search 8 immediate neighbours
        for (int i = 0; i < 8; i++) {
            // Only the eight neighbours are searched, not the cell itself. corners lists them
            // starting with the cell at iy-1 and going round, and the first match wins.
            ix = icx[0] + corners[i][0];
            iy = icy[0] + corners[i][1];
            // A cell index must stay below length-1, because each cell also reads index+1.
            if (ix >= 0 && ix < numx - 1 && iy >= 0 && iy < numy - 1
                    && !visited[ix][iy]) {
                lineSegs = contourSegment(
                        xp[ix], yp[iy],
                        xp[ix + 1] - xp[ix], yp[iy + 1] - yp[iy],
                        fp[ix][iy], fp[ix + 1][iy], fp[ix + 1][iy + 1], fp[ix][iy + 1],
                        cval,
                        n);
                // n[0] is tested before lineSegs, which is null for cases 0 and 15. Empty cells
                // are marked visited so later searches skip them. Cells whose segment does not
                // touch the point stay unvisited for later passes.
                if (n[0] == 0 || n[0] == 15) {
                    /*
                    * The "square" supplied does not containing a contour line
                    * segment
                    */
                    visited[ix][iy] = true;
                } else if (Math.abs(lineSegs[0][0][0] - x) < tol && Math.abs(lineSegs[0][0][1] - y) < tol) {
                    // Line segment found
                    icx[0] = ix;
                    // icx and icy are written only when a segment is found; on a null return they
                    // still hold the input cell.
                    icy[0] = iy;
                    return lineSegs;
                } else if (Math.abs(lineSegs[0][1][0] - x) < tol && Math.abs(lineSegs[0][1][1] - y) < tol) {
                    // Line segment found
                    icx[0] = ix;
                    icy[0] = iy;
                    return lineSegs;
                }
            }
        }
        return null;
    }

    /* Index adjustments used for the <code>findSurrounding()</code> */
    private final static int[][]
            corners = new int[][] {{0, -1}, {-1, -1}, {-1, 0}, {-1, 1}, {0, 1}, {1, 1}, {1, 0},
            {1, -1}};

    /**
     * Finds the intersection of a grid square with a contour line (marching squares). The segments are returned in
     * the order they were found by the contour algorithm.
     * 
     * @param x00,y00 The square start coordinates
     * @param dx,dy The square delta x, y coordinates
     * @param f00 Value at upper left point
     * @param f10 Value at upper right point
     * @param f11 Value at lower right point
     * @param f01 Value at lower left point
     * @param cval Contour value searched for
     * @param nv An integer value in the range [0, 15] indicating which case of the square was found
     * @return The line segments found within the square, or null if none
     */
    public final static double[][][] contourSegment(double x00, double y00,
            double dx, double dy, double f00, double f10, double f11, double f01,
            double cval, int[] nv) {

        double[][][] ret = null;
        // n packs the corners above cval as bits: f00 gives 1, f01 gives 2, f11 gives 4 and f10
        // gives 8. A value equal to cval counts as below. Cases k and 15-k have the same
        // crossings, so they share code.
        int n = 0;

        // Test if upper left point is above the desired contour value.
        if (f00 > cval) {
            n++;
        }

        // Test if upper right point is above the desired contour value.
        if (f10 > cval) {
            n += 8;
        }

        // Test if lower right point is above the desired contour value.
        if (f11 > cval) {
            n += 4;
        }

        // Test if lower left point is above the desired contour value.
        if (f01 > cval) {
            n += 2;
        }

        switch (n) {
        case 0:
        case 15:
            // No intersection in this square
            break;
        // Only f00 is on its own side, so the line cuts the edge x = x00 and the edge y = y00.
        case 1:
        case 14:
            ret = new double[1][2][2];
            ret[0][0][0] = x00;
            // This is linear interpolation along the edge. With f00 = 1, f01 = 0 and cval = 0.5
            // the crossing sits at y00 + 0.5*dy.
            ret[0][0][1] = y00 + dy * (cval - f00) / (f01 - f00);
            ret[0][1][0] = x00 + dx * (cval - f00) / (f10 - f00);
            ret[0][1][1] = y00;
            break;
        // Only f01 is on its own side, so the line cuts the edge x = x00 and the edge y = y00 +
        // dy.
        case 2:
        case 13:
            ret = new double[1][2][2];
            ret[0][0][0] = x00;
            ret[0][0][1] = y00 + dy * (cval - f00) / (f01 - f00);
            ret[0][1][0] = x00 + dx * (cval - f01) / (f11 - f01);
            ret[0][1][1] = y00 + dy;
            break;
        // f00 and f01 are on the same side, so the line runs from the edge y = y00 to the edge y =
        // y00 + dy.
        case 3:
        case 12:
            ret = new double[1][2][2];
            ret[0][0][0] = x00 + dx * (cval - f00) / (f10 - f00);
            ret[0][0][1] = y00;
            ret[0][1][0] = x00 + dx * (cval - f01) / (f11 - f01);
            ret[0][1][1] = y00 + dy;
            break;
        // Only f11 is on its own side, so the line cuts the edge y = y00 + dy and the edge x = x00
        // + dx.
        case 4:
        case 11:
            ret = new double[1][2][2];
            ret[0][0][0] = x00 + dx * (cval - f01) / (f11 - f01);
            ret[0][0][1] = y00 + dy;
            ret[0][1][0] = x00 + dx;
            ret[0][1][1] = y00 + dy * (cval - f10) / (f11 - f10);
            break;
        // Case 5 is a saddle, with f00 and f11 above and f10 and f01 below. Two segments are
        // returned: the first cuts off corner f00 and the second cuts off corner f11.
        case 5:
            ret = new double[2][2][2];
            ret[0][0][0] = x00;
            ret[0][0][1] = y00 + dy * (cval - f00) / (f01 - f00);
            ret[0][1][0] = x00 + dx * (cval - f00) / (f10 - f00);
            ret[0][1][1] = y00;
            ret[1][0][0] = x00 + dx * (cval - f01) / (f11 - f01);
            ret[1][0][1] = y00 + dy;
            ret[1][1][0] = x00 + dx;
            ret[1][1][1] = y00 + dy * (cval - f10) / (f11 - f10);
            break;
        // f00 and f10 are on one side and f01 and f11 on the other, so the line runs from x = x00
        // to x = x00 + dx.
        case 6:
        case 9:
            ret = new double[1][2][2];
            ret[0][0][0] = x00;
            ret[0][0][1] = y00 + dy * (cval - f00) / (f01 - f00);
            ret[0][1][0] = x00 + dx;
            ret[0][1][1] = y00 + dy * (cval - f10) / (f11 - f10);
            break;
        // Only f10 is on its own side, so the line cuts the edge y = y00 and the edge x = x00 +
        // dx.
        case 7:
        case 8:

            ret = new double[1][2][2];
            ret[0][0][0] = x00 + dx * (cval - f00) / (f10 - f00);
            ret[0][0][1] = y00;
            ret[0][1][0] = x00 + dx;
            ret[0][1][1] = y00 + dy * (cval - f10) / (f11 - f10);
            break;
        // Case 10 is the other saddle, with f01 and f10 above. The first segment cuts off corner
        // f01 and the second cuts off corner f10.
        case 10:
            ret = new double[2][2][2];
            ret[0][0][0] = x00;
            ret[0][0][1] = y00 + dy * (cval - f00) / (f01 - f00);
            ret[0][1][0] = x00 + dx * (cval - f01) / (f11 - f01);
            ret[0][1][1] = y00 + dy;
            ret[1][0][0] = x00 + dx * (cval - f00) / (f10 - f00);
            ret[1][0][1] = y00;
            ret[1][1][0] = x00 + dx;
            ret[1][1][1] = y00 + dy * (cval - f10) / (f11 - f10);
            break;
        }

        // Save the value of the marching squares case
        if (nv != null) {
            // nv receives the case even when ret is null, which lets findSurrounding tell empty
            // cells from cells with a crossing.
            nv[0] = n;
        }
        return ret;
    }

    /**
     * QuickSort, ascending order; Create an ascending array and an index array.
     * 
     * @param a (Input/Output) The array to order
     * @param ia (Output) The indexes.
     */
    public final static void quicksort(double[] a, int[] ia)
    {

        // ia, if given, must be at least as long as a. It starts as 0..n-1 and is permuted
        // alongside a, so ia[k] ends as the original position of the k-th smallest value: {10, 5,
        // 20} gives {5, 10, 20} and {1, 0, 2}.
        if (ia != null) {
            for (int i = 0; i < a.length; i++) {
                ia[i] = i;
            }
        }
        quicksortpart(a, 0, a.length - 1, ia);
    }

    /**
     * QuickSort, ascending order. Order an integer array
     * 
     * @param a The array to order.
     * @param ia The indexes.
     */
    public final static void quicksortInt(int[] a, int[] ia)
    {

        if (ia != null) {
            for (int i = 0; i < a.length; i++) {
                ia[i] = i;
            }
        }
        quicksortpartInt(a, 0, a.length - 1, ia);
    }

    /**
     * Re-order an array according to the index array obtained from one of the quicksort() functions. An example:
     * Create an ascending array and an index array: double[] a = { 10, 5, 20 }; int[] ia = new int[3];
     * Algorithms.quicksort( a, ia ); => {5,10,20}, {1,0,2}
     * 
     * @param a The array to re-order.
     * @param ia The indexes used to perform the re-ordering
     */
    public final static void order(double[] a, int[] ia)
    {
        // The clone is needed because a is read and written in the same pass. ia must hold a
        // permutation of 0..a.length-1.
        double[] ac = a.clone();
        for (int i = 0; i < a.length; i++) {
            a[i] = ac[ia[i]];
        }
    }

    /* Ordering by quicksort algorithm */
    private final static void quicksortpart(double[] a, int left, int right, int[] ia)
    {
        int i;
        // A range of zero or one element is already sorted.
        if (right <= left) {
            return;
        }
        i = partition(a, left, right, ia);
        quicksortpart(a, left, i - 1, ia);
        quicksortpart(a, i + 1, right, ia);
    }

    /* Ordering of an integer array by quicksort algorithm */
    private final static void quicksortpartInt(int[] a, int left, int right, int[] ia)
    {
        int i;
        if (right <= left) {
            return;
        }
        i = partitionInt(a, left, right, ia);
        quicksortpartInt(a, left, i - 1, ia);
        quicksortpartInt(a, i + 1, right, ia);
    }

    /* Helper function for the quick sort */
    private final static int partition(double[] a, int left, int right, int[] ia)
    {
        // a[right] is the pivot. The upward scan needs no bound check, because it stops at
        // a[right] at the latest, which is not less than itself. The downward scan stops at left
        // explicitly. Values equal to the pivot stop both scans and get swapped, which spreads
        // runs of equal values over both sides.
        int i = left - 1;
        int j = right; /* numbers greater are on the right side */
        int swapI;
        double swapD;
        while (true) {
            while (a[++i] < a[right]) {
                ; // Next number
            }
            /* Next smaller number */
            while (a[right] < a[--j]) {
                if (j == left) {
                    break;
                }
            }
            if (i >= j) {
                break;
            }
            swapD = a[i];
            a[i] = a[j];
            a[j] = swapD;
            if (ia != null) {
                swapI = ia[i];
                ia[i] = ia[j];
                ia[j] = swapI;
            }
        }
        // Swap the partition element into place
        swapD = a[i];
        // Places the pivot at i, with nothing greater to its left and nothing smaller to its
        // right. The recursion then leaves index i out.
        a[i] = a[right];
        a[right] = swapD;
        if (ia != null) {
            swapI = ia[i];
            ia[i] = ia[right];
            ia[right] = swapI;
        }
        // Return the partition index
        return i;
    }

    /* Helper function for the quick sort */
    private final static int partitionInt(int[] a, int left, int right, int[] ia)
    {
        int i = left - 1;
        int j = right; /* numbers greater are on the right side */
        int swapI;
        int swapD;
        while (true) {
            while (a[++i] < a[right]) {
                ; // Next number
            }
            /* Next smaller number */
            while (a[right] < a[--j]) {
                if (j == left) {
                    break;
                }
            }
            if (i >= j) {
                break;
            }
            swapD = a[i];
            a[i] = a[j];
            a[j] = swapD;
            if (ia != null) {
                swapI = ia[i];
                ia[i] = ia[j];
                ia[j] = swapI;
            }
        }
        // Swap the partition element into place
        swapD = a[i];
        a[i] = a[right];
        a[right] = swapD;
        if (ia != null) {
            swapI = ia[i];
            ia[i] = ia[right];
            ia[right] = swapI;
        }
        // Return the partition index
        return i;
    }

    /**
     * Find the maximum value of the array {@code v}. An array element stores the index of the maximum for the input array
     * if {@code index!=null}. Also calculated for NaN's. NaN values will in that case become max if NaN is the first
     * element in the array.
     * 
     * @param v The array to find the maximum for
     * @param index The index of the if {@code !=null}.
     * @return The maximum
     */
    public final static double max(double[] v, int[] index) {
        double
                maxv = v[0];
        int iv = 0;
        for (int i = 1; i < v.length; i++)
        {
            // Strict > keeps the first index among equal maxima. A NaN compares false either way,
            // so it is returned only when it is v[0].
            if (v[i] > maxv)
            {
                maxv = v[i];
                iv = i;
            }

        }
        if (index != null) {
            index[0] = iv;
        }
        return maxv;
    }

    /**
     * @see #max(double[], int[])
     * 
     * @param v
     * @return The maximum
     */
    public final static double max(double[] v) {
        return max(v, null);
    }

    /**
     * Find the minimum value of the array {@code v}. An array element stores the index of the minimum for the input array
     * if {@code index!=null}. Also calculated for NaN's. NaN values will in that case become min if NaN is the first
     * element in the array.
     * 
     * @param v The array to find the minimum for
     * @param index The index of the if {@code !=null}.
     * @return The minimum
     */
    public final static double min(double[] v, int[] index) {
        double
                minv = v[0];
        int iv = 0;
        for (int i = 1; i < v.length; i++)
        {
            // Strict < keeps the first index among equal minima. A NaN is returned only when it is
            // v[0].
            if (v[i] < minv)
            {
                minv = v[i];
                iv = i;
            }

        }
        if (index != null) {
            index[0] = iv;
        }
        return minv;
    }

    /**
     * @see #min(double[], int[])
     * 
     * @param v
     * @return The minimum
     */
    public final static double min(double[] v) {
        return min(v, null);
    }
    
    /**
     * Find the maximum of a two dimensional double array. If the second argument is not a null, the indices of the
     * maximum are returned returned in it.
     * 
     * @param v Array for which the maximum should be found
     * @param index The if the index of the max specified
     * @return The maximum value of v
     */
    public final static double max(double[][] v, int[] index) {
        double
                maxv = v[0][0];
        int iv = 0, jv = 0;
        for (int i = 0; i < v.length; i++) {
            // Every row is walked with the length of v[0], so rows must be at least that long.
            // Ties keep the first hit in row-major order.
            for (int j = 0; j < v[0].length; j++) {

                if (v[i][j] > maxv) {
                    maxv = v[i][j];
                    iv = i;
                    jv = j;
                }
            }
        }
        if (index != null) {
            index[0] = iv;
            index[1] = jv;
        }
        return maxv;
    }

    /**
     * Find the maximum of a two dimensional double array.
     * 
     * @param v Array for which the maximum should be found
     * @return The maximum value of v
     */
    public final static double max(double[][] v) {
        return max(v, null);
    }

    /**
     * Find the minimum of a two dimensional double array. If the second argument is not a null, the indices of the
     * minimum are returned returned in it.
     * 
     * @param v Array for which the minimum should be found
     * @param index The if the index of the min specified
     * @return The minimum value of v
     */
    public final static double min(double[][] v, int[] index) {
        double
                minv = v[0][0];
        int iv = 0, jv = 0;
        for (int i = 0; i < v.length; i++) {
            // Rows must be at least as long as v[0]. Ties keep the first hit in row-major order.
            for (int j = 0; j < v[0].length; j++) {

                if (v[i][j] < minv) {
                    minv = v[i][j];
                    iv = i;
                    jv = j;
                }
            }
        }
        if (index != null) {
            index[0] = iv;
            index[1] = jv;
        }
        return minv;
    }

    /**
     * Find the minimum of a two dimensional double array.
     * 
     * @param v Array for which the minimum should be found
     * @return The minimum value of v
     */
    public final static double min(double[][] v) {
        return min(v, null);
    }

    /**
     * Mean values of the elements
     * 
     * @param v The array for which the mean should be calculated
     * @return The mean value
     */
    public final static double mean(double[] v) {
        double
                ret = 0.0;
        for (int i = 0; i < v.length; i++) {
            ret += v[i];
        }
        // An empty array gives 0/0, NaN.
        return ret / v.length;
    }

    /**
     * Calculate the mean of a dataset excluding all NaN elements. If the entire dataset consists only of NaN values, then
     * the mean is NaN meaning "Not a Number".
     * 
     * @param v The array for which the mean should be calculated
     * @return The mean value
     */
    public final static double nanmean(double[] v) {
        double ret = 0.0;
        int numNaN = 0;
        for (int i = 0; i < v.length; i++) {
            if (Double.isNaN(v[i])) {
                numNaN++;
            } else {
                ret += v[i];
            }
        }
        // An empty array also has numNaN equal to v.length and returns NaN.
        return (numNaN == v.length) ? Double.NaN : (ret / (v.length - numNaN));
    }

    /**
     * \sigma^2
     * 
     * @param x The argument
     * @return The variance
     */
    public final static double var(double[] x) {
        double m = 0, m2 = 0;

        for (int i = 0; i < x.length; i++) {
            m += x[i];
            m2 += x[i] * x[i];
        }
        double n = x.length;
        // Divides by n, not n-1, using the sums of x and x^2 from one pass. {1, 2, 3} gives (14 -
        // 36/3)/3 = 0.667. An empty input gives NaN.
        return (1.0 / n) * (m2 - m * m / n);
    }

    /**
     * \sigma
     * 
     * @param x The argument
     * @return The standard deviation
     */
    public final static double std(double[] x) {
        return Math.sqrt(var(x));
    }

    /**
     * Histogram creator function
     * 
     * @param d The input values
     * @param numBins Number of bins
     * @return The output on abscissa in element 0 and the counts on ordinata in element 1
     */
    public final static double[][] hist(double[] d, int numBins) {
        double dmin = min(d, null);
        double dmax = max(d, null);
        double[] x = new double[numBins];
        // x holds the left edge of each bin, with the first edge at dmin and the last at dmax.
        double dx = (dmax - dmin) / (numBins - 1);
        for (int i = 0; i < numBins; i++) {
            x[i] = dmin + i * dx;
        }

        double[] f = new double[numBins];
        for (int i = 0; i < d.length; i++) {
            // Scaling by numBins-1 puts only values equal to dmax in the last bin. For d = {0, 1,
            // 2, 3} and numBins = 3: dx = 1.5, x = {0, 1.5, 3}, the bins are 0, 0, 1, 2 and the
            // counts {2, 1, 1}. If every value is equal the index is (int) of NaN, which Java
            // turns into 0, so all counts go to bin 0.
            int left = (int) Math.floor((numBins - 1) * (d[i] - dmin) / (dmax - dmin));
            f[left] += 1.0;
        }
        return new double[][] {x, f};
    }

    /**
     * Fits a polynomial p(x) = b*x + a of first order (degree) to x (arg 0) and y (arg1) data in a least squares
     * sense.
     * 
     * @param x The x array
     * @param y The y array
     * @return ret[0]=a and ret[1]=b
     */
    public final static double[] lineFit(double[] x, double[] y) {
        // For x = {0, 1, 2} and y = {1, 3, 5}: cov = 4/3 and var = 2/3, so b = 2 and a = 3 - 2*1 =
        // 1. A constant x makes var zero.
        double b = cov(x, y) / var(x);
        double a = mean(y) - b * mean(x);
        return new double[] {a, b};
    }

    /**
     * Find the eigen vectors and eigenvalues of the 2X2 matrix A, ( vec1, vec2, val1, val2) = eig(A)
     */
    public final static double[][] eigenVecsAndVals2x2(double[][] A) {
        double l1, l2;
        double T;
        double D;
        double rt;

        T = A[0][0] + A[1][1];
        D = A[0][0] * A[1][1] - A[0][1] * A[1][0];
        // The eigenvalues are T/2 plus or minus sqrt(T^2/4 - D), so l1 >= l2. For A = {{2, 1}, {1,
        // 2}}: T = 4, D = 3, l1 = 3 and l2 = 1.
        rt = FastMath.sqrt(T * T / 4 - D);
        l1 = T / 2 + rt;
        l2 = T / 2 - rt;
        double v1x, v1y, v2x, v2y;

        // For a diagonal matrix the eigenvalues are reset to the diagonal entries in their own
        // order, so l1 >= l2 may then fail.
        if (A[1][0] == 0) {
            if (A[0][1] == 0) {
                v1x = 1;
                v1y = 0;
                l1 = A[0][0];
                v2x = 0;
                v2y = 1;
                l2 = A[1][1];
            } else {
                // When A[1][0] is zero the eigenvectors come from the first row, with x
                // non-negative. Below they come from the second row, with y non-negative. Each is
                // scaled to unit length, so the example above gives v1 = (0.707, 0.707).
                v1x = FastMath.sqrt(A[0][1] * A[0][1]
                        / ((A[0][0] - l1) * (A[0][0] - l1) + A[0][1] * A[0][1]));
                v1y = (l1 - A[0][0]) * v1x / A[0][1];
                v2x = FastMath.sqrt(A[0][1] * A[0][1]
                        / ((A[0][0] - l2) * (A[0][0] - l2) + A[0][1] * A[0][1]));
                v2y = (l2 - A[0][0]) * v2x / A[0][1];
            }
        } else {
            v1y = FastMath.sqrt(A[1][0] * A[1][0]
                    / ((l1 - A[1][1]) * (l1 - A[1][1]) + A[1][0] * A[1][0]));
            v1x = (l1 - A[1][1]) * v1y / A[1][0];
            v2y = FastMath.sqrt(A[1][0] * A[1][0]
                    / ((l2 - A[1][1]) * (l2 - A[1][1]) + A[1][0] * A[1][0]));
            v2x = (l2 - A[1][1]) * v2y / A[1][0];
        }

        // Layout: {v1, v2, {l1, l2}}.
        return new double[][] {{v1x, v1y}, {v2x, v2y}, {l1, l2,}};
    }

    /**
     * Correlation coefficient between two arrays x and y.
     * 
     * @param x The x array
     * @param y The y array
     * @return The correlation coefficient
     */
    public final static double corr(double[] x, double[] y) {
        double mx = 0, my = 0, mx2 = 0, my2 = 0, mxy = 0;

        for (int i = 0; i < x.length; i++) {
            mx += x[i];
            my += y[i];
            mx2 += x[i] * x[i];
            my2 += y[i] * y[i];
            mxy += x[i] * y[i];
        }
        // The factors of n cancel, so plain sums are enough. A constant array makes the
        // denominator zero.
        return (x.length * mxy - mx * my)
                / Math.sqrt((x.length * mx2 - mx * mx) * (x.length * my2 - my * my));
    }

    /**
     * Covariance between x and y.
     * 
     * @param x The x array
     * @param y The y array
     * @return The co-variance
     */
    public final static double cov(double[] x, double[] y) {
        double mx = 0, my = 0, mxy = 0;

        for (int i = 0; i < x.length; i++) {
            mx += x[i];
            my += y[i];
            mxy += x[i] * y[i];
        }
        // Also divides by n, matching var, so the ratio in lineFit is the least squares slope.
        return mxy / x.length - mx * my / (x.length * x.length);
    }

    /**
     * Creates x and y grid from the input arguments. In contrast to the Matlab function, this function returns only
     * 2-dimensional arrays.
     * 
     * @param x The x array
     * @param y The y array
     * @return [zero][one] where [zero][i][j]=x[j] and [one][i][j]=y[i]
     */
    public final static double[][][] meshgrid(double[] x, double[] y) {
        double[][]
                xgrid = new double[y.length][x.length], ygrid = new double[y.length][x.length];
        // The first index follows y and the second follows x, so each grid is y.length by
        // x.length.
        for (int i = 0; i < y.length; i++) {
            for (int j = 0; j < x.length; j++) {
                xgrid[i][j] = x[j];
                ygrid[i][j] = y[i];
            }
        }
        return new double[][][] {xgrid, ygrid};
    }

    /**
     * Tests whether the specified coordinates are inside the polygon, using a ray-crossing test. The polygon is
     * assumed to be closed, i.e. the last point equal to the first point.
     * 
     * @param bx x-coordinate array for the polygon
     * @param by y-coordinate array for the polygon
     * @param x The x-coordinate to be checked
     * @param y The y-coordinate to be checked
     * @return true if the point (x, y) is inside the bounding set of the polygon; false otherwise.
     */
    public final static boolean isWithinPolygon(double x, double y, double[] bx,
            double[] by) {

        boolean c = false;
        // The closing point is not counted, and j starts at the last unique point, so the first
        // edge tested joins it to point 0.
        int npol = bx.length - 1;
        for (int i = 0, j = npol - 1; i < npol; j = i++) {
            // The half-open test by[i] <= y < by[j] counts a ray through a vertex once and never
            // admits a horizontal edge, so the division cannot be by zero. Each edge crossing to
            // the right of (x, y) flips c.
            if ((((by[i] <= y) && (y < by[j])) || ((by[j] <= y) && (y < by[i])))
                    && (x < (bx[j] - bx[i]) * (y - by[i]) / (by[j] - by[i]) + bx[i])) {
                c = !c;
            }
        }
        return c;
    }

    /**
     * Calculate the area of the polygon.
     * 
     * @param x x coordinate array
     * @param y y coordinate array
     * @return The area of the polygon
     */
    public final static double polygonArea(double[] x, double[] y) {
        double area = 0.0;

        int n;

        // We want the first element of the first vector in the array to be
        // unique
        if (x[0] == x[x.length - 1] && y[0] == y[y.length - 1]) {
            // A repeated closing point is dropped so that open and closed inputs give the same n.
            // The modulo below then supplies the closing edge.
            n = x.length - 1;
        } else {
            n = x.length;
        }

        // This is the shoelace sum. Its sign follows the traversal direction and is dropped at the
        // end, so a unit square gives 1 either way.
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            area += x[i] * y[j];
            area -= y[i] * x[j];
        }
        area /= 2.0;

        return (area < 0 ? -area : area);
    }

    /**
     * Calculate the length of the polygon.
     * 
     * @param x x coordinate array
     * @param y y coordinate array
     * @return The length of the polygon
     */
    public final static double polygonLength(double[] x, double[] y) {
        // The perimeter includes the edge from the last unique point back to the first. Open and
        // closed inputs give the same result, and a unit square gives 4.
        double length = 0.0;

        int n;

        // We want the first element of the first vector in the array to be
        // unique
        if (x[0] == x[x.length - 1] && y[0] == y[y.length - 1]) {
            n = x.length - 1;
        } else {
            n = x.length;
        }

        // n-1 in order to avoid the boudary
        for (int i = 0; i < n - 1; i++) {
            length += Math.sqrt((x[i + 1] - x[i]) * (x[i + 1] - x[i]) + (y[i + 1] - y[i])
                    * (y[i + 1] - y[i]));
        }

        // Add the boundary length
        length += Math.sqrt((x[n - 1] - x[0]) * (x[n - 1] - x[0]) + (y[n - 1] - y[0])
                * (y[n - 1] - y[0]));

        return length;
    }

    /**
     * The angle stretches the interval [0 .. 2pi] corresponding to the quadrants in the x-y plane traversed counter
     * clockwise.
     * 
     * @param x The x-coordinate relative an origo
     * @param y The y-coordinate relative an origo
     * @return The angle
     */
    public final static double angle(double x, double y) {
        double angle = Math.atan2(y, x);
        // Maps atan2's range (-pi, pi] onto [0, 2pi), so (0, -1) gives 3pi/2.
        return angle < 0 ? (2 * Math.PI + angle) : angle;
    }

    /**
     * Calculate the centroid of the polygon.
     * 
     * @param x x coordinate array
     * @param y y coordinate array
     * @return The center and area of the polygon, [cx cy area]
     */
    public final static double[] polygonCentroid(double[] x, double[] y) {
        int n;

        // We want the first element of the first vector in the array to be
        // unique
        if (x[0] == x[x.length - 1] && y[0] == y[y.length - 1]) {
            n = x.length - 1;
        } else {
            n = x.length;
        }

        double cx = 0.0;
        double cy = 0.0;
        double area = 0.0;
        double factor = 0.0;

        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            factor = (x[i] * y[j] - x[j] * y[i]);
            cx += (x[i] + x[j]) * factor;
            cy += (y[i] + y[j]) * factor;
            area += x[i] * y[j];
            area -= y[i] * x[j];
        }
        area /= 2.0;
        // The signed area is used here, so the orientation sign cancels against the sums. Only the
        // returned area is made positive. For the unit square (0,0), (1,0), (1,1), (0,1): area 1
        // and centroid (0.5, 0.5). A zero area makes the centroid infinite or NaN.
        factor = 1.0 / (6.0 * area);

        cx *= factor;
        cy *= factor;

        return new double[] {cx, cy, Math.abs(area)};
    }

    /**
     * Stretches the area represented by a bounding polygon with a given amount (the distance in meters is supplied) at
     * each polygon point. A point on the polygon boundary is stretched along a path coinciding with the angle bisector
     * from each edge included. Notice, the area of the polygon increases only for convex angles. If the polygon's curve
     * does not define a convex angle, the stretching is instead along the <tt>opposite</tt> angle bisector, i.e." in the
     * "wrong" direction".
     * 
     * @param polygon
     *            The x,y polygon to stretch stored as {@code {x,y}}. It
     *            must hold that {@code polygon[0][0]==polygon[0]
     *            [polygon[0].length-1]} and {@code polygon[1][0]==polygon[1][
     *            polygon[0].length-1]}.
     * @param distance
     *            The distance to stretch.
     * @return The polygon given as {@code {xret,yret}}.
     */
    public final static double[][] stretchPolygon(double[][] polygon, double distance) {
        double[][] ret = new double[2][polygon[0].length];
        // The centroid only serves to tell which side of the first edge the interior lies on.
        double[] centre = polygonCentroid(polygon[0], polygon[1]);
        // pointing outwards or inwards
        double direction =
                Algorithms.cross(new double[] {polygon[0][1] - polygon[0][0],
                        polygon[1][1] - polygon[1][0], 0}, new double[] {
                        centre[0] - polygon[0][0], centre[1] - polygon[1][0], 0})[2];
        // direction is the z component of (first edge) x (first point to centroid). It is positive
        // when the centroid lies to the left of the edge from point 0 to point 1.
        boolean clockwise = (direction > 0);

        int numPoints = polygon[0].length;
        int numUniquePoints;
        // Must not have first & last equal to enumerate them twice
        if ((polygon[0][0] == polygon[0][numPoints - 1])
                && (polygon[1][0] == polygon[1][numPoints - 1])) {
            // A repeated closing point is left out of the loop so the first corner is not
            // stretched twice. It is restored from the first output point after the loop.
            numUniquePoints = numPoints - 1;
        } else {
            numUniquePoints = numPoints;
        }

        for (int i = 0; i < numUniquePoints; i++) {
            // Calculate angle bisector for a polygon corner starting at
            // the first point
            int p1, p2, p3;
            // The first and last unique corners take their neighbour from the opposite end of the
            // point list.
            if (i == 0) {
                p1 = numUniquePoints - 1;
                p2 = 0;
                p3 = 1;
            } else if (i == numUniquePoints - 1) {
                p1 = i - 1;
                p2 = i;
                p3 = 0;
            } else {
                p1 = i - 1;
                p2 = i;
                p3 = i + 1;
            }
            // angle(dy, -dx) of an edge is its direction turned 90 degrees clockwise. So theta1
            // and theta2 are the right-hand normals of the incoming and outgoing edges, each in
            // [0, 2pi).
            double theta1 =
                    Algorithms.angle(
                            polygon[1][p2] - polygon[1][p1],
                            polygon[0][p1] - polygon[0][p2]);
            double theta2 =
                    Algorithms.angle(
                            polygon[1][p3] - polygon[1][p2],
                            polygon[0][p2] - polygon[0][p3]);
            // The bisector is taken as the mean of the two normal angles. Pi is added when the
            // centroid is not on the left of the first edge, because the right-hand normals then
            // point inwards.
            double theta = (theta1 + theta2) * 0.5;
            theta += (clockwise) ? (0.0) : (Math.PI); // wrong direction

            // Averaging two angles that straddle 0/2pi points the opposite way. Normals at 350 and
            // 10 degrees average to 180 instead of 0, so pi is added back.
            if (((theta1 >= 3.0 / 2.0 * Math.PI) && (theta2 <= Math.PI)) ||
                    ((theta2 >= 3.0 / 2.0 * Math.PI) && (theta1 <= Math.PI))) {
                theta = theta + Math.PI; // rotate the wrong direction PI
            }

            // The point moves by distance along the bisector, so its offset from each adjacent
            // edge is distance times the cosine of half the angle between the normals. That offset
            // is smaller than distance unless the corner is straight.
            ret[0][i] = polygon[0][i] + distance * Math.cos(theta);
            ret[1][i] = polygon[1][i] + distance * Math.sin(theta);
        }
        if (numPoints != numUniquePoints) // Equal first and last points
        // originally
        {
            // Keeps the output closed when the input was closed.
            ret[0][numPoints - 1] = ret[0][0];
            ret[1][numPoints - 1] = ret[1][0];
        }

        return ret;
    }

    /**
     * Returns the perpendicular vector to the specified vector in counter clockwise direction if clockwise=false and in
     * clockwise otherwise. The absolute, perpendicular, length of the vector remains the same after the transformation,
     * only the orientation is changed.
     * 
     * @param x
     * @param y
     * @param clockwise
     * @return double []
     */
    public static double[] perpendicularVector2D(double x, double y,
            boolean clockwise) {
        // clockwise gives (y, -x) and otherwise (-y, x), so (1, 0) becomes (0, -1) or (0, 1).
        return new double[] {(clockwise ? (1) : (-1)) * y, (clockwise ? (-1) : (1))
                * x};
    }

    /**
     * Interface to be used when the function to calculate in the one-dimensional case (a scalar function).
     */
    public interface IFunction {

        /**
         * Implement "double&nbsp;eval(double&nbsp;x)".
         * 
         * @param x The parameter supplied to the function through the input argument. This is always a scalar.
         */
        double eval(double x);

    }

    /**
     * <p>
     * Perform a single Newton-Raphson iteration over the function f(x). Store the new x and the new evaluation.
     * </p>
     * <p>
     * This method only make sense for minimization in case the value of the included {@code IFunction.eval()} is equal
     * to the derivative of the function to minimize with respect to the supplied variable.
     * </p>
     * 
     * @see #optNewton1D(IFunction, double[], double[], double)
     * @param f The function to evaluate.
     * @param xcur The current x as input and the next x as output (size 1)
     * @param fcur The current f(x) as input and the next f(x) as output (size 1). Notice that this method uses this
     *            argument as a part of an internal computation. It must supply the value of the function to evaluate.
     * @param delta The current step-length for numeric differentiation
     */
    public final static void newton1D(IFunction f, double[] xcur, double[] fcur,
            double delta) {

        // f is the derivative of the function to minimise, so this is Newton's root step on f with
        // its slope from a forward difference. fcur[0] must already hold f(xcur[0]). A zero slope
        // gives an infinite step.
        double f1 = f.eval(xcur[0] + delta);
        double dfdx = derf(fcur[0], f1, delta);
        xcur[0] -= fcur[0] / dfdx;
        fcur[0] = f.eval(xcur[0]);
    }

    /**
     * <p>
     * Perform a single Newton-Raphson iteration over the function f(x). Store the new x and the new evaluation. In
     * contrast to the {@link #newton1D(IFunction, double[], double[], double) newton1D}, the function supplied to this
     * method should correspond to the original function to minimize; not its derivative.
     * </p>
     * 
     * @see #newton1D(IFunction, double[], double[], double)
     * @param f The function to evaluate.
     * @param xcur The current x as input and the next x as output (size 1)
     * @param fcur The current f(x) as input and the next f(x) as output (size 1). Notice that this method uses this
     *            argument as a part of an internal computation. It must supply the value of the function to evaluate.
     * @param delta The current step-length for numeric differentiation
     */
    public final static void optNewton1D(IFunction f, double[] xcur, double[] fcur,
            double delta) {

        double x = xcur[0];

        // The samples are at x - delta, x and x + delta, and der divides by 2*delta while der2
        // divides by delta^2. The step goes to the vertex of the local parabola, which is a
        // maximum when d2fdx2 is negative. fcur[0] must already hold f(x).
        double f0 = f.eval(x - delta);
        double f1 = fcur[0];
        double f2 = f.eval(x + delta);

        // numeric first and second derivatives
        double dfdx = der(f0, f2, delta);
        double d2fdx2 = der2(f0, f1, f2, delta);

        x -= dfdx / d2fdx2;
        xcur[0] = x;
        fcur[0] = f.eval(x);
    }

    /**
     * <p>
     * Perform a single gradient descent iteration over the function f(x). Store the new x and the new evaluation.
     * </p>
     * 
     * @param f The function to minimize.
     * @param xcur The current x as input and the next x as output (size 1). Automatically modified by the function.
     * @param fcur The current f(x) as input and the next f(x) as output (size 1). Notice that this method uses this
     *            argument as a part of an internal computation. The input value must be the evaluated function to
     *            minimize.
     * @param delta The current step-length for numeric differentiation
     * @param step The current step length for the gradient descent
     */
    public final static void optGradientDescent1D(IFunction f, double[] xcur,
            double[] fcur, double delta, double step) {

        // fcur is assumed to be f(x)
        double f0 = fcur[0];
        double f1 = f.eval(xcur[0] + delta);

        // This is a forward difference, so the slope estimate is centred at x + delta/2. A
        // positive step moves downhill.
        double dfdx = derf(f0, f1, delta);
        xcur[0] += -step * dfdx;
        fcur[0] = f.eval(xcur[0]);
    }

    /**
     * Complete elliptic integral of the second kind.
     * 
     * @param k2 the argument m of elliptic functions, see Abramowitz & Stegun, chapter 17. Note that some definitions
     *            in the literature involve the modulus {@code k}, defined as {@code m = k^2}.
     * @return The approximated integral value
     */
    public final static double ellipticE(double k2) {
        return ellipticA(k2, aE, bE);
    }

    /* Constants for the complete elliptic integrals of the first and second kind. */
    private static final double[]
            aE = new double[] {1.0, 0.44325141463, 0.0626060122, 0.04757383546, 0.01736506451},
            bE = new double[] {0.0, 0.24998368310, 0.09200180037, 0.04069697536, 0.00526449639},
            aK = new double[] {1.38629436112, 0.09666344259, 0.03590092383, 0.03742563713,
                    0.01451196212},
            bK = new double[] {0.5, 0.12498593597, 0.06880248576, 0.03328355346,
                    0.00441787012};

    /**
     * Complete elliptic integral of the first kind.
     * 
     * @param k2 the argument m of elliptic functions, see Abramowitz & Stegun, chapter 17. Note that some definitions
     *            in the literature involve the modulus {@code k}, defined as {@code m = k^2}.
     * @return The approximated integral value
     */
    public final static double ellipticK(double k2) {
        return ellipticA(k2, aK, bK);
    }

    /* Helper function for ellipticE(double) and ellipticK(double) */
    public static final double ellipticA(double m, double[] a, double[] b) {
        // The result is a degree-four polynomial in m1 = 1 - m plus a second polynomial times
        // log(1/m1). The loop bound of 5 needs five coefficients in both a and b. At m = 0 the log
        // term vanishes, and the aK and aE coefficients each sum to 1.5707963268, pi/2. At m = 1
        // the log is infinite.
        double m1 = 1.0 - m;
        double sum_a = 0.0, sum_b = 0.0;
        double m1potenz = 1.0;
        for (int i = 0; i < 5; i++)
        {
            sum_a += a[i] * m1potenz;
            sum_b += b[i] * m1potenz;
            m1potenz *= m1;
        }
        return (sum_a + sum_b * Math.log(1.0 / m1));
    }

    /**
     * MOD Modulus after division. The result is in the range [0, B) for positive B.
     * 
     * @param a Numerator
     * @param b Denominator
     */
    public final static double mod(double a, double b) {
        // Java's % keeps the sign of a, so a negative remainder is shifted by b: mod(-1, 3) = -1 +
        // 3 = 2.
        double ret = a % b;
        return (ret < 0) ? (ret + b) : (ret);
    }

    /**
     * Compute the solution (t) to the ray tracing equation, i.e. the current position (P) plus the current direction
     * (D1) intersects a single surface, which is specified by V, A and theta, i.e. a cone with vertex V, axis A and
     * vertex angle theta. If the intersection of the cone and the current ray trace does not exists, an empty array is
     * returned.
     * 
     * @param P The current position (an x,y,z coordinate pair), not necessarily on the cone
     * @param D1 The current direction, x,y,z components, not necessarily of unit length
     * @param V The vertex (x,y,z coordinate pair) of the g cone
     * @param A The axis (x,y,z coordinate pair) of the g cone
     * @param theta The vertex angle (in radians) of the g cone
     * @return If the current position plus t*D1 intersects with the g cone; the two values of t on the ray tracing
     *         equation are returned.
     */
    public final static double[] coneLineIntersection(double[] P, double[] D1,
            double[] V, double[] A, double theta) {

        // Points on the cone satisfy (A.D)^2 = cos^2(theta)*|D|^2, with D the offset from V,
        // written as D^T M D = 0 where M = A*A^T - cos^2(theta)*I. theta is the angle between axis
        // and surface only when A has unit length. Squaring admits both halves of the double cone,
        // so a root may lie on the half that opens away from A.
        double gamma2 = Math.cos(theta);
        gamma2 *= gamma2;

        double[][] M = new double[][] {
                {(A[0] * A[0] - gamma2), (A[0] * A[1]), (A[0] * A[2])},
                {(A[1] * A[0]), (A[1] * A[1] - gamma2), (A[1] * A[2])},
                {(A[2] * A[0]), (A[2] * A[1]), (A[2] * A[2] - gamma2)}};

        // Substituting D = Delta + t*D1 gives c2*t^2 + 2*c1*t + c0 = 0, hence b = 2*c1 below.
        double[] Delta = new double[] {P[0] - V[0], P[1] - V[1], P[2] - V[2]};

        double c0 = (Delta[0] * (M[0][0] * Delta[0] + M[0][1] * Delta[1] + M[0][2]
                * Delta[2])
                + Delta[1] * (M[1][0] * Delta[0] + M[1][1] * Delta[1] + M[1][2]
                        * Delta[2])
                + Delta[2] * (M[2][0] * Delta[0] + M[2][1] * Delta[1] + M[2][2] * Delta[2]));

        double c1 = (D1[0] * (M[0][0] * Delta[0] + M[0][1] * Delta[1] + M[0][2]
                * Delta[2])
                + D1[1] * (M[1][0] * Delta[0] + M[1][1] * Delta[1] + M[1][2]
                        * Delta[2])
                + D1[2] * (M[2][0] * Delta[0] + M[2][1] * Delta[1] + M[2][2] * Delta[2]));

        double c2 = (D1[0] * (M[0][0] * D1[0] + M[0][1] * D1[1] + M[0][2] * D1[2])
                + D1[1] * (M[1][0] * D1[0] + M[1][1] * D1[1] + M[1][2] * D1[2]) + D1[2]
                * (M[2][0] * D1[0] + M[2][1] * D1[1] + M[2][2] * D1[2]));

        double a = c2;
        double b = 2.0 * c1;
        double c = c0;

        double b24ac, rb24ac;
        // A zero discriminant still returns two equal roots, unlike cylinderLineIntersection. The
        // first root takes +sqrt, so it is the larger one when c2 > 0. When c2 = 0 the roots are
        // infinite or NaN.
        if ((b24ac = b * b - 4.0 * a * c) < 0) {
            return new double[0];
        }
        rb24ac = Math.sqrt(b24ac);
        return new double[] {(-b + rb24ac) / (2 * a), (-b - rb24ac) / (2 * a)};
    }

    /**
     * Compute the solution (t) to the ray tracing equation, i.e. the line through L with direction V intersects an
     * infinite cylinder whose axis passes through point C in direction U, with a radius squared r2. If the
     * intersection does not exist, an empty array is returned.
     * 
     * @param L A point on the line (an x,y,z coordinate pair), not necessarily on the cylinder
     * @param V The direction of the line
     * @param C A point on the axis of the cylinder (x,y,z coordinate pair)
     * @param U The direction of the cylinder axis used in the calculation. NB: Must be of unity length!
     * @param r2 The square of the radius of the g cylinder (square of the actual radius as the name suggests)
     * @return If the line L plus t*V intersects with the g cylinder; the two values of t on the ray tracing equation
     *         are returned.
     */
    public final static double[] cylinderLineIntersection(double[] L, double[] V,
            double[] C, double[] U, double r2) {

        // For unit U, the distance of a point P from the axis is |U x (P - C)|. With P = L + t*V
        // this becomes |t*UxV + UxCL|, and squaring it against r2 gives the quadratic below.
        double[] UxV = new double[] {U[1] * V[2] - U[2] * V[1], -U[0] * V[2] + U[2]
                * V[0], U[0] * V[1] - U[1] * V[0]};

        double[] UxCL = new double[] {U[1] * (L[2] - C[2]) - U[2] * (L[1] - C[1]),
                -U[0] * (L[2] - C[2]) + U[2] * (L[0] - C[0]),
                U[0] * (L[1] - C[1]) - U[1] * (L[0] - C[0])};

        double a = UxV[0] * UxV[0] + UxV[1] * UxV[1] + UxV[2] * UxV[2];
        double b = 2 * (UxV[0] * UxCL[0] + UxV[1] * UxCL[1] + UxV[2] * UxCL[2]);
        double c = UxCL[0] * UxCL[0] + UxCL[1] * UxCL[1] + UxCL[2] * UxCL[2] - r2;

        double b24ac, rb24ac;
        // A tangent line, with zero discriminant, returns no roots. A line parallel to the axis
        // makes a and b both zero, so it also returns here instead of dividing by zero.
        if ((b24ac = b * b - 4.0 * a * c) <= 0) {
            return new double[0];
        }
        rb24ac = Math.sqrt(b24ac);
        return new double[] {(-b + rb24ac) / (2 * a), (-b - rb24ac) / (2 * a)};
    }

    /**
     * Determine the t for which the first line with the point {@code A} and the direction {@code u} is closest to the second
     * line with the point {@code B} and the direction {@code v}. Also known as "skew lines". t * u + A is closest to s * v + B where 
     * A, B are points in the lines and u and v are the unit direction vectors of the lines.
     * 
     * @param A Point on the line 1
     * @param u Direction of line 1
     * @param B Point on the line 2
     * @param v Direction of line 2
     * @return The t for line 1.
     */
    public final static double pointOnLineNearestAnotherLine(double[] A, double[] u,
            double[] B, double[] v) {

        double[] C = new double[] {A[0] - B[0], A[1] - B[1], A[2] - B[2]};

        double uv = u[0] * v[0] + u[1] * v[1] + u[2] * v[2];
        double Cv = C[0] * v[0] + C[1] * v[1] + C[2] * v[2];
        double Cu = C[0] * u[0] + C[1] * u[1] + C[2] * u[2];

        // Setting the derivatives of |C + t*u - s*v|^2 to zero gives s = Cv + t*uv and t*(1 -
        // uv^2) = Cv*uv - Cu. The plain 1 relies on u and v being of unit length, and parallel
        // lines make the denominator zero. Example: A = (0,0,0), u = (1,0,0), B = (2,0,1), v =
        // (0,1,0) gives t = 2.
        return (Cv * uv - Cu) / (1 - uv * uv);
    }

}
