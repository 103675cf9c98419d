/*
 * Checks GraphUtil's consistency helpers on a small two-level model. The update and tidy-up checks
 * must pass on an unchanged model and throw once a value moves. It also covers connectedNodes,
 * disableAll and detaching free nodes from the nodes that supply their values.
 */
package seed.minerva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import seed.minerva.nodetypes.Add;

public class GraphUtilTest {

	private static GraphicalModel model() {
		GraphicalModel model = new GraphicalModel("model");
		Graph sub = new GraphImpl(model, "sub");
		// m is in the root graph and s in sub, so the model spans both graphs.
		DoubleImpl m = new DoubleImpl(model, "m", 1), s = new DoubleImpl(sub, "s", 2);
		Add shifted = new Add(sub, "shifted", m, new DoubleImpl(sub, "shift", 0.5));
		Normal mu = new Normal(model, "mu", shifted, s, 0.3, ProbabilityNode.FREE);
		new Normal(sub, "y", mu, s, 1.2, ProbabilityNode.OBSERVED);
		return model;
	}

	@Test
	public void updateAndTidyUpChecks() {
		GraphicalModel model = model();
		assertTrue(GraphUtil.checkUpdate(model));

		// The snapshot must be taken before tidyUp, because postTidyUpCheck compares the tidied
		// model against it.
		Object[] before = GraphUtil.postTidyUpCheckInit(model);
		model.tidyUp();
		GraphUtil.postTidyUpCheck(model, before, 1e-12);
		GraphUtil.aggressiveTidyUpCheck(model, 1e-12);

		// a model whose log density moved is reported
		((DoubleImpl) model.getNode("m")).setDouble(5);
		try {
			GraphUtil.postTidyUpCheck(model, before, 1e-12);
			fail();
		} catch (RuntimeException expected) {
		}

		// disabling every probability node leaves nothing to sum
		assertEquals(6, GraphUtil.connectedNodes(model.getNode("mu")).size());
		GraphUtil.disableAll(model);
		assertEquals(0, model.logPdf(), 0);
	}

	@Test
	public void disconnectedFreeNodesKeepTheirSourcesValues() {
		GraphicalModel model = new GraphicalModel("model");
		DoubleImpl one = new DoubleImpl(model, "one", 1);
		Normal a = new Normal(model, "a", new DoubleImpl(model, "zero", 0), one, 0.65, ProbabilityNode.FREE);
		// a's value is now supplied by aSource, 0.75, instead of its own 0.65.
		a.setConnection(Univariate.VALUE, new DoubleImpl(model, "aSource", 0.75));
		MultivariateNormal b = new MultivariateNormal(model, "b", new DoubleArrayImpl(model, "m", new double[2]), one,
				new double[2], ProbabilityNode.FREE);
		b.setConnection(Multivariate.VALUE, new DoubleArrayImpl(model, "bSource", new double[] { 1, 2 }));
		GraphUtil.disconnectActiveFreeNodesFromValueDataSources(model, true);
		assertEquals(0.75, a.getDouble(), 0);
		// b keeps {1, 2}, and with zero mean and unit variance its log density is −0.5(1 + 4) −
		// log 2π.
		assertEquals(-0.5 * (1 + 4) - Math.log(2 * Math.PI), b.logpdf(), 1e-12);
	}
}
