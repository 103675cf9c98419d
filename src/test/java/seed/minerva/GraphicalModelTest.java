/*
 * Covers GraphicalModel both as a container of nodes and as a joint density. It builds nodes
 * across a subgraph, looks them up by name and path, and runs the topological sort and the
 * ancestor traversal. It then checks change listeners and subgraph removal. Last it checks the log
 * density summed over active probability nodes, and the free-parameter vector used to read, set
 * and range them. logN, the normal log density with s as a standard deviation, builds the expected
 * sums.
 */
package seed.minerva;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import seed.minerva.nodetypes.Add;
import seed.minerva.nodetypes.Gaussian1D;

public class GraphicalModelTest {

	@Test
	public void buildLookUpTraverseAndRecompute() {
		GraphicalModel model = new GraphicalModel("model");
		Graph sub = new GraphImpl(model, "sub");
		DoubleImpl centre = new DoubleImpl(model, "centre", 1.0);
		DoubleImpl sigma = new DoubleImpl(sub, "sigma", 0.5);
		DoubleArrayImpl knots = new DoubleArrayImpl(sub, "knots", new double[] { 1, 2 });
		DoubleMatrixImpl matrix = new DoubleMatrixImpl(sub, "matrix", new double[][] { { 1, 2 }, { 3, 4 } });
		Gaussian1D g = new Gaussian1D(model, "gauss", centre, null, sigma, null, null);
		// Adding the array {1, 2} and the scalar 1 gives {2, 3}.
		Add sum = new Add(sub, "sum", knots, centre);

		// look-up by name, by path and by graph path
		assertSame(sigma, model.getNode("sub.sigma"));
		assertSame(sub, model.getGraphFromPath("model.sub"));
		// A subgraph resolves the root's path as well.
		assertSame(model, sub.getGraphFromPath("model"));
		assertSame(matrix, sub.getNode("matrix"));
		assertSame(sub, model.getGraphElement("sub"));
		assertEquals("model.sub.knots", knots.getPath());
		assertTrue(model.nodeExists("sub.sum"));
		try {
			// An unknown name throws MinervaRuntimeException instead of returning null.
			model.getNode("sub.nothing");
			fail();
		} catch (MinervaRuntimeException expected) {
		}

		// topological order: parents before their children
		NodeVisitor visitor = new NodeVisitor();
		model.topologicalSort(visitor);
		List<Node> order = visitor.getVisitedNodes();
		// The six nodes are centre, sigma, knots, matrix, gauss and sum.
		assertEquals(6, order.size());
		assertTrue(order.indexOf(centre) < order.indexOf(g));
		assertTrue(order.indexOf(sigma) < order.indexOf(g));
		assertTrue(order.indexOf(knots) < order.indexOf(sum));
		assertTrue(g.getParents().containsAll(Arrays.asList(centre, sigma)));
		assertTrue(centre.getChildren().contains(sum));

		// the dependent nodes follow their parents' values
		assertEquals(1, g.eval(new double[] { 1.0 })[0], 1e-15);
		assertArrayEquals(new double[] { 2, 3 }, sum.getDoubleArray(), 0);
		centre.setDouble(2.0);
		sigma.setDouble(1.0);
		// With centre 2, sigma 1 and x = 1 the value is exp(−(1 − 2)²/2) = exp(−0.5).
		assertEquals(Math.exp(-0.5), g.eval(new double[] { 1.0 })[0], 1e-15);
		assertArrayEquals(new double[] { 3, 4 }, sum.getDoubleArray(), 0);
		knots.setDoubleArray(new double[] { 0 });
		// The result's length follows the array: one knot 0 plus 2 gives {2}.
		assertArrayEquals(new double[] { 2 }, sum.getDoubleArray(), 0);

		// a node outside any graph updates on its own
		new StringImpl("alone", "text").update();
	}

	@Test
	public void subgraphTreesListenersAndAncestors() {
		GraphicalModel model = new GraphicalModel("model");
		GraphImpl a = new GraphImpl(model, "a"), b = new GraphImpl(a, "b"), c = new GraphImpl(b, "c"), leaf = new GraphImpl(model, "leaf");
		// the root's listeners hear of a node added to a subgraph
		List<Graph> heard = new ArrayList<Graph>();
		model.addGraphChangedListener(heard::add);
		new DoubleImpl(c, "x", 1);
		// The root's listener is told exactly once, with the root as argument, even though the
		// node sits three levels down.
		assertEquals(Arrays.asList(model), heard);

		// a removed leaf is its own root, and a removed subgraph the root of its own tree
		model.removeGraph(leaf);
		assertSame(leaf, leaf.getRootGraph());
		// Called on a detached graph, broadcastChanges must run without error.
		leaf.broadcastChanges();
		model.removeGraph(a);
		for (Graph g : new Graph[] { a, b, c })
			assertSame(a, g.getRootGraph());

		// a diamond: top reaches bottom through left and right, and is visited once
		DoubleImpl top = new DoubleImpl(model, "top", 1), one = new DoubleImpl(model, "one", 1);
		Add bottom = new Add(model, "bottom", new Add(model, "left", top, one), new Add(model, "right", top, one));
		NodeVisitor visitor = new NodeVisitor();
		model.depthFirstAncestorTraversal(visitor, bottom);
		// Four ancestors are left, right, top and one, each counted once although top is reached
		// twice.
		assertEquals(4, visitor.getVisitedNodes().size());
	}

	@Test
	public void logPdfAndFreeParameters() {
		GraphicalModel model = new GraphicalModel("model");
		DoubleImpl zero = new DoubleImpl(model, "zero", 0), two = new DoubleImpl(model, "two", 2), one = new DoubleImpl(model, "one", 1);
		Normal mu = new Normal(model, "mu", zero, two, 0.5, ProbabilityNode.FREE);
		Normal y = new Normal(model, "y", mu, one, 1.5, ProbabilityNode.OBSERVED);
		DoubleArrayImpl m2 = new DoubleArrayImpl(model, "m2", new double[] { 0, 0 });
		MultivariateNormal v = new MultivariateNormal(model, "v", m2, new DoubleArrayImpl(model, "var", new double[] { 1, 4 }),
				new double[] { 1, -2 }, ProbabilityNode.FREE);
		Normal off = new Normal(model, "off", zero, one, 3, ProbabilityNode.FREE);
		off.setActive(false);

		assertEquals(Arrays.asList(y), model.getObservedNodes());
		// off is inactive, so it is left out. The order follows the order in which nodes were
		// added.
		assertEquals(Arrays.asList(mu, v), model.getUnobservedNodes());
		// The three active probability nodes are mu, y and v.
		assertEquals(3, model.getActiveProbabilityNodes().size());
		// Constants are not probability nodes, so y's only active probability ancestor is mu.
		assertEquals(Arrays.asList(mu), model.getActiveProbabilityNodeAncestors(y));
		// observing a node activates it
		off.setObserved(true);
		assertTrue(off.isActive());
		off.setObserved(false);
		off.setActive(false);

		// v's variances 1 and 4 become standard deviations 1 and 2.
		double expected = logN(0.5, 0, 2) + logN(1.5, 0.5, 1) + logN(1, 0, 1) + logN(-2, 0, 2);
		assertEquals(expected, model.logPdf(), 1e-12);
		// mu gives one entry and v gives two, in node order.
		assertArrayEquals(new double[] { 0.5, 1, -2 }, model.getFreeParameters(), 0);

		// 1.0 goes to mu and {0, 2} goes to v.
		model.setFreeParameters(new double[] { 1.0, 0, 2 });
		assertEquals(1.0, mu.getDouble(), 0);
		assertArrayEquals(new double[] { 0, 2 }, v.getDoubleArray(), 0);
		assertEquals(logN(1, 0, 2) + logN(1.5, 1, 1) + logN(0, 0, 1) + logN(2, 0, 2), model.logPdf(), 1e-12);
		assertEquals(model.logPdf(), model.getLogPdfFunction().eval(new double[] { 1.0, 0, 2 }), 1e-12);

		// typical ranges: mean -+ 3 sigma, and overrides split over the nodes
		double[][] ranges = model.getTypicalRangeForFreeParameters();
		// mu has mean 0 and sd 2, giving ±6. Entry 2 is v's second component, whose variance 4
		// also gives sd 2.
		assertArrayEquals(new double[] { -6, 6 }, ranges[0], 1e-12);
		assertArrayEquals(new double[] { -6, 6 }, ranges[2], 1e-12);
		model.overrideTypicalRangesForFreeParameters(new double[][] { { -1, 1 }, { -2, 2 }, { -3, 3 } });
		// The third override row lands on v's second component.
		assertArrayEquals(new double[] { -3, 3 }, v.getTypicalRange()[1], 0);
		assertArrayEquals(new double[] { -1, 1 }, model.getTypicalRangeForFreeParameters()[0], 0);
	}

	private static double logN(double x, double m, double s) {
		return -Math.log(Math.sqrt(2 * Math.PI) * s) - 0.5 * (x - m) * (x - m) / (s * s);
	}
}
