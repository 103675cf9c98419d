/*
 * Exercises each way a graph leaves and re-enters memory. It covers binary state serialisation
 * with every combination of its two flags, XML structure round trips, GML text, Graphviz dot
 * descriptions and rendered image files. model builds the shared graph. Each round trip checks
 * names, subgraph roots, node values and log densities, and that dependent nodes still recompute
 * after a parent changes in the loaded copy. count tallies substrings for the text-format checks.
 */
package seed.minerva;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import seed.minerva.nodetypes.Add;
import seed.minerva.nodetypes.Gaussian1D;
import seed.minerva.nodetypes.ParameterisedScalar1D;
import seed.minerva.nodetypes.ScalarFunction1DConstant;
import seed.minerva.nodetypes.ScalarFunction1DSwitch;
import userModel.UserValue;

public class GraphIOTest {

	/**
	 * JUnit gives each test its own fresh directory and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A model with a subgraph, a getter connected through a method proxy and a janino expression */
	static GraphicalModel model() {
		GraphicalModel g = new GraphicalModel("model");
		Graph sub = new GraphImpl(g, "sub");
		DoubleImpl centre = new DoubleImpl(g, "centre", 0.5);
		// sigma lives in sub while the Gaussian is in the root graph, so this connection crosses
		// graphs.
		new Gaussian1D(g, "gauss", centre, null, new DoubleImpl(sub, "sigma", 2), null, null);
		ScalarFunction1DConstant f = new ScalarFunction1DConstant("f");
		// f is built without a graph and only then added to sub.
		sub.add(f);
		f.setConnection("value", new DoubleImpl(sub, "one", 1));
		ScalarFunction1DSwitch sw = new ScalarFunction1DSwitch(g, "switch", f, f, centre);
		Normal n = new Normal(sub, "n");
		// n's mean is read through the switch's getSwitchX method, not through the switch's
		// default output.
		n.setConnection("mean", sw, "getSwitchX");
		n.setConnection("sigma", new DoubleImpl(sub, "s", 1));
		n.setDouble(1.5);
		// "p0*x*x" with p = {3} evaluates to 3·2·2 = 12 at x = 2, as checked below.
		new ParameterisedScalar1D(g, "expr", new StringImpl(g, "e", "p0*x*x"), new DoubleArrayImpl(g, "p", new double[] { 3 }), null);
		return g;
	}

	@Test
	public void stateRoundTrips() throws Exception {
		GraphicalModel g = model();
		UserValue user = new UserValue();
		user.setName("user");
		user.setDouble(4);
		g.add(user);
		double logpdf = ((Normal) g.getNode("sub.n")).logpdf();
		assertArrayEquals(new double[] { 12 }, ((ParameterisedScalar1D) g.getNode("expr")).eval(new double[] { 2 }), 0);
		// These are the four combinations of serializeState's two flags; each is read back with
		// the same pair.
		boolean[][] modes = { { false, false }, { true, false }, { true, true }, { false, true } };
		for (boolean[] mode : modes) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			g.serializeState(out, mode[0], mode[1]);
			Graph loaded = GraphImpl.deserializeState(new ByteArrayInputStream(out.toByteArray()), mode[0], mode[1]);

			assertEquals("model", loaded.getName());
			// The loaded subgraph's root must be the loaded graph, not the original g.
			assertSame(loaded, loaded.getGraph("sub").getRootGraph());
			Normal n = (Normal) loaded.getNode("sub.n");
			assertEquals(1.5, n.getDouble(), 0);
			assertEquals(4, ((UserValue) loaded.getNode("user")).getDouble(), 0);
			assertEquals(logpdf, n.logpdf(), 1e-15);
			assertArrayEquals(new double[] { 12 }, ((ParameterisedScalar1D) loaded.getNode("expr")).eval(new double[] { 2 }), 0);
			// recomputation after a parent changes, through the proxy and the Gaussian's cache
			Gaussian1D gauss = (Gaussian1D) loaded.getNode("gauss");
			((DoubleImpl) loaded.getNode("centre")).setDouble(1.5);
			assertEquals(1.5, n.mean1D(), 0);
			// After centre moves to 1.5, the Gaussian evaluated at 1.5 is 1, which shows its value
			// was recomputed.
			assertEquals(1, gauss.eval(new double[] { 1.5 })[0], 1e-15);
			((DoubleArrayImpl) loaded.getNode("p")).setDoubleArray(new double[] { 1 });
			// With p0 = 1 the expression gives 1·2·2 = 4.
			assertArrayEquals(new double[] { 4 }, ((ParameterisedScalar1D) loaded.getNode("expr")).eval(new double[] { 2 }), 0);
		}
		// the original is untouched
		assertEquals(0.5, ((DoubleImpl) g.getNode("centre")).getDouble(), 0);
	}

	@Test
	public void structureRoundTripsThroughXml() throws Exception {
		// node classes with public no-argument constructors, a subgraph and a proxy connection
		GraphicalModel g = new GraphicalModel("model");
		Graph sub = new GraphImpl(g, "sub");
		DoubleImpl centre = new DoubleImpl(g, "centre", 0.5);
		Gaussian1D gauss = new Gaussian1D(g, "gauss", centre, null, new DoubleImpl(sub, "sigma", 2), null, null);
		Normal n = new Normal(sub, "n");
		// n's mean comes from gauss through its getCentre method. After loading, this is the
		// connection checked for its proxy method name.
		n.setConnection("mean", gauss, "getCentre");
		n.setConnection("sigma", centre);
		// m takes n, a subgraph node, as its mean.
		new Normal(g, "m", n, centre, 0, ProbabilityNode.OBSERVED);
		// a subgraph's node whose parent is a root node of a type that matches many, and an expression node
		new Add(sub, "outer", new Add(g, "inner", centre, centre), centre);
		new ParameterisedScalar1D(g, "expr", new StringImpl(g, "e", "p0*x"), new DoubleArrayImpl(g, "p", new double[] { 3 }), null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLSerializer.instance().serialize(g, out);
		String xml = out.toString("UTF-8");
		// The XML records the model's Java class, and the loaded graph is checked below to be a
		// GraphicalModel.
		assertTrue(xml.contains("javaclass=\"seed.minerva.GraphicalModel\""));

		Graph loaded = XMLDeserializer.instance().deserialize(new ByteArrayInputStream(out.toByteArray()));
		assertTrue(loaded instanceof GraphicalModel);
		assertEquals("model", loaded.getName());
		assertEquals(1, loaded.getGraphChildren().size());
		assertEquals(g.getAllNodes().size(), loaded.getAllNodes().size());
		for (Node original : g.getAllNodes()) {
			// Node paths begin with "model.", which is stripped to look the node up relative to
			// the loaded root.
			Node copy = loaded.getNode(original.getPath().substring("model.".length()));
			assertEquals(original.getClass(), copy.getClass());
			assertEquals(original.getGraph().getName(), copy.getGraph().getName());
			assertEquals(original.getConnections().size(), copy.getConnections().size());
			for (Connection c : original.getConnections()) {
				Node parent = copy.getParent(c.getConnectionPoint().getName());
				// Parents are compared by path, with null standing for an unconnected point on
				// both sides.
				assertEquals(c.getParent() == null ? null : c.getParent().getPath(), parent == null ? null : parent.getPath());
			}
		}
		Connection proxied = loaded.getNode("sub.n").getConnection("mean");
		assertEquals("getCentre", proxied.getParentMethod().getName());
	}

	@Test
	public void gmlDescription() {
		GraphicalModel g = new GraphicalModel("g");
		Graph sub = new GraphImpl(g, "sub");
		DoubleImpl a = new DoubleImpl(g, "a", 1.1);
		new Normal(sub, "obs", a, new DoubleImpl(g, "s", 0.1), 1.5, ProbabilityNode.OBSERVED);
		new Normal(g, "free", a, a, 0, ProbabilityNode.FREE);
		String gml = new GMLGenerator(g).generate();
		assertEquals(gml, GraphUtil.createGMLDescriptionString(g));
		assertTrue(gml.startsWith("graph\n[\nhierarchic\t1\ndirected 1\n"));
		// There are four value nodes (a, s, obs and free), plus one group entry each for the root
		// and the subgraph.
		assertEquals(4 + 2, count(gml, "\tnode\n"));
		assertEquals(3, count(gml, "\tedge\n"));
		// The two ellipses are the two Normal nodes.
		assertEquals(2, count(gml, "type \"ellipse\""));
		assertTrue(gml.contains("fill \"#808080\""));
		assertTrue(gml.contains("fill \"#CCCCFF\""));
		assertEquals(2, count(gml, "isGroup\t1"));

		// the program's three-node example
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// System.out is captured to read main's output and is restored in the finally block even
		// if main throws.
		System.setOut(new PrintStream(bytes));
		try {
			GMLGenerator.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		String printed = bytes.toString();
		// Three nodes plus one group entry.
		assertEquals(3 + 1, count(printed, "\tnode\n"));
		assertTrue(printed.contains("label \"aobs\"") && printed.contains("label \"Test graph 2\""));
	}

	@Test
	public void graphvizDescriptionAndImage() throws Exception {
		GraphicalModel g = model();
		String dot = GraphUtil.createDotDescriptionString(g, true);
		assertTrue(dot.startsWith("digraph \"model\" {"));
		assertTrue(dot.contains("\"n\" [color=lightblue,style=filled]"));
		assertTrue(dot.contains("\"centre\" -> \"gauss\""));

		File png = new File(tmp.getRoot(), "images/model.png");
		// The images directory does not exist yet, so the call must create it.
		GraphUtil.mustCreateDotImageFile(g, true, "png", null, png.getPath());
		byte[] image = Files.readAllBytes(png.toPath());
		assertTrue(image.length > 100);
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, java.util.Arrays.copyOf(image, 4));
		// names with spaces, and extra parameters
		File spaced = new File(tmp.getRoot(), "my images/model lr.png");
		GraphUtil.mustCreateDotImageFile(g, true, "png", GraphUtil.paramLeftToRight, spaced.getPath());
		assertTrue(spaced.length() > 100);

		// an unknown format is a failure
		File pgn = new File(tmp.getRoot(), "images/model.pgn");
		try {
			GraphUtil.mustCreateDotImageFile(g, true, "pgn", null, pgn.getPath());
			fail();
		} catch (RuntimeException expected) {
		}
		// A failed render leaves no output file behind.
		assertFalse(pgn.exists());
	}

	private static int count(String s, String part) {
		int n = 0;
		// Each search resumes one character past the last match, so overlapping matches are
		// counted too.
		for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + 1))
			n++;
		return n;
	}
}
