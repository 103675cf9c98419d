package seed.minerva;

import java.util.ArrayList;

import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.DoubleValue;

/**
 * Basic inversion functionality: name, model and report handling.
 */
public abstract class AbstractInversion implements Inversion {
	protected boolean guaranteeCurrentPosition = true;
	protected String name;
	protected GraphicalModel model;
	protected Report report;

	protected ArrayList<ReportObject> reportObjects = new ArrayList<ReportObject>();

	public AbstractInversion(GraphicalModel model) {
		this(model, false);
	}

	/**
	 * Instantiates a new abstract inversion.
	 * 
	 * @param model
	 *            the model
	 * @param doReporting
	 *            create an internal memory report
	 */
	public AbstractInversion(GraphicalModel model, boolean doReporting) {
		this.model = model;

		if (doReporting) {
			report = new MemoryReport();
			initReport();
		}
	}

	public boolean getGuaranteeCurrentPosition() {
		return this.guaranteeCurrentPosition;
	}

	public void setGuaranteeCurrentPosition(boolean guarantee) {
		this.guaranteeCurrentPosition = guarantee;
	}

	/**
	 * Gets the name.
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the report.
	 * 
	 * @return the report
	 */
	public Report getReport() {
		return report;
	}

	/**
	 * Sets the name.
	 * 
	 * @param name
	 *            the new name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Sets the report.
	 * 
	 * @param report
	 *            the new report
	 */
	public void setReport(Report report) {
		this.report = report;
		reportObjects.clear();
		if (report != null)
			initReport();
	}

	public GraphicalModel getModel() {
		return model;
	}

	/**
	 * Implements the refine function by repeated call to subclass's
	 * <code>refine()</code> method.
	 * 
	 * @param num
	 *            the number of repeats
	 */
	public void refine(int num) {
		for (int i = 0; i < num; i++) {
			refine();
		}
	}

	public void addReportObject(String name, Object object, Class type) {
		// create a memory report if none is set yet
		Report.ReportItem item = null;
		if (report == null) {
			report = new MemoryReport();
			initReport();
		}

		if (!type.isAssignableFrom(object.getClass())) {
			throw new MinervaRuntimeException("Report object is not of declared type: " + object.getClass().getCanonicalName() + " != "
					+ type.getCanonicalName());
		}

		if (type == DoubleValue.class) {
			item = this.report.setSequenceItem(name, double.class);
			reportObjects.add(new ReportObject(name, object, DoubleValue.class, item));
		} else if (type == DoubleArray.class) {
			item = this.report.setSequenceItem(name, double[].class);
			reportObjects.add(new ReportObject(name, object, DoubleArray.class, item));
		}

		else
			throw new MinervaRuntimeException("Unsupported report object type: " + type.getCanonicalName());
	}

	public void removeReportObject(String name, Object object, Class type) {
	}

	protected void reportReportObjects(int sequenceNum) {
		for (ReportObject reportObject : reportObjects) {
			if (reportObject.type == DoubleValue.class) {
				report.addSequenceValue(reportObject.reportItem, ((DoubleValue) reportObject.object).getDouble(), sequenceNum);
			} else if (reportObject.type == DoubleArray.class) {
				report.addSequenceValue(reportObject.reportItem, ((DoubleArray) reportObject.object).getDoubleArray().clone(), sequenceNum);
			}
		}
	}

	protected Report.ReportItem logPdfItem;

	protected void initReport() {
		// always report the log pdf, plus every unobserved, non-discrete node of the model

		logPdfItem = this.report.setSequenceItem("inversion.logPdf", double.class);

		ProbabilityNodeVisitor visitor = new ProbabilityNodeVisitor();
		model.topologicalSort(visitor);
		for (ProbabilityNode node : visitor.getVisitedNodes()) {
			if (!node.isObserved() && !(node instanceof Discrete)) {
				if (node.isUnivariate()) {
					addReportObject(node.getName(), node, DoubleValue.class);
				} else {
					addReportObject(node.getName(), node, DoubleArray.class);
				}
			}
		}

	}

	protected static class ReportObject {
		String name;
		Object object;
		Class type;
		Report.ReportItem reportItem;

		public ReportObject(String name, Object object, Class type, Report.ReportItem reportItem) {
			this.name = name;
			this.object = object;
			this.type = type;
			this.reportItem = reportItem;
		}
	}
}
