package garlenex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.triangulate.DelaunayTriangulationBuilder;
import org.locationtech.jts.triangulate.quadedge.Vertex;

/**
 * Linear interpolation of scattered 2-D data over a triangulation of the points: inside each
 * triangle the interpolant is the plane through its three corners; outside the triangulation
 * (the convex hull of the points, for a Delaunay triangulation) it is the outside value.
 */
public class DelaunayTriangulationInterpolation {

	/** Tolerance on the barycentric coordinates, so points on shared edges are inside */
	private static final double EPS = 1e-12;

	private final int[][] triangles;
	private final double[][] points;
	private double[] f;
	private final double outsideValue;
	/** per triangle: the inverse of [[x1-x0, x2-x0], [y1-y0, y2-y0]] */
	private final double[][] inverse;

	/**
	 * @param triangles the triangles, [triangle][3], as 0-based indices into points
	 * @param points the points, [point][0=x,1=y]
	 * @param f the values at the points
	 */
	public DelaunayTriangulationInterpolation(int[][] triangles, double[][] points, double[] f, double outsideValue) {
		this.triangles = triangles;
		this.points = points;
		this.f = f;
		this.outsideValue = outsideValue;
		inverse = new double[triangles.length][];
		for (int t = 0; t < triangles.length; t++) {
			double[] p0 = points[triangles[t][0]], p1 = points[triangles[t][1]], p2 = points[triangles[t][2]];
			double a = p1[0] - p0[0], b = p2[0] - p0[0], c = p1[1] - p0[1], d = p2[1] - p0[1], det = a * d - b * c;
			inverse[t] = new double[] { d / det, -b / det, -c / det, a / det };
		}
	}

	/** Triangulates the points (Delaunay) itself. */
	public DelaunayTriangulationInterpolation(double[][] points, double[] f, double outsideValue) {
		this(delaunay(points), points, f, outsideValue);
	}

	private static int[][] delaunay(double[][] points) {
		Map<Coordinate, Integer> index = new HashMap<Coordinate, Integer>();
		List<Coordinate> sites = new ArrayList<Coordinate>();
		for (int i = 0; i < points.length; i++) {
			Coordinate c = new Coordinate(points[i][0], points[i][1]);
			if (!index.containsKey(c)) {
				index.put(c, i);
				sites.add(c);
			}
		}
		DelaunayTriangulationBuilder builder = new DelaunayTriangulationBuilder();
		builder.setSites(sites);
		@SuppressWarnings("unchecked")
		List<Vertex[]> tris = builder.getSubdivision().getTriangleVertices(false);
		int[][] ret = new int[tris.size()][3];
		for (int t = 0; t < ret.length; t++)
			for (int k = 0; k < 3; k++)
				ret[t][k] = index.get(tris.get(t)[k].getCoordinate());
		return ret;
	}

	/** The interpolated values at the points (x[i], y[i]) */
	public double[] eval(double[] x, double[] y) {
		double[] ret = new double[x.length];
		points: for (int i = 0; i < x.length; i++) {
			for (int t = 0; t < triangles.length; t++) {
				double[] p0 = points[triangles[t][0]], m = inverse[t];
				double dx = x[i] - p0[0], dy = y[i] - p0[1];
				double l1 = m[0] * dx + m[1] * dy, l2 = m[2] * dx + m[3] * dy;
				if (l1 >= -EPS && l2 >= -EPS && l1 + l2 <= 1 + EPS) {
					ret[i] = (1 - l1 - l2) * f[triangles[t][0]] + l1 * f[triangles[t][1]] + l2 * f[triangles[t][2]];
					continue points;
				}
			}
			ret[i] = outsideValue;
		}
		return ret;
	}

	/** New values at the same points */
	public void setF(double[] f) {
		this.f = f;
	}
}
