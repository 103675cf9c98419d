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
}
