package seed.minerva;

/**
 * An inference method working on a GraphicalModel; each refinement is one step.
 */
public interface Inversion {

	/** One step of the inversion. */
	public void refine();

	/** num steps of the inversion. */
	public void refine(int num);

	public String getName();

	public void setName(String name);

	public Report getReport();

	public void setReport(Report report);

	public GraphicalModel getModel();

	public boolean getGuaranteeCurrentPosition();

	public void setGuaranteeCurrentPosition(boolean guarantee);

	public void addReportObject(String name, Object object, Class type);

	public void removeReportObject(String name, Object object, Class type);
}
