/*
 * Works out the typical range of each parameter of a probability node, and keeps its observed and
 * active flags, calling setChanged on each flag change so that dependent state is recalculated.
 * getTypicalRange returns a manual override as is if one is set. Otherwise it uses the connected
 * bounds, where a scalar bound beats an array bound. Any bound still missing comes from mean ±
 * numSigmaTypicalRange·sigma. Static settings, read once when the class loads and shared by all
 * nodes, decide whether setting a value while a data-source parent is connected is ignored, warned
 * about or raised as an error.
 */
package seed.minerva;

import java.lang.reflect.Field;

import oneLiners.OneLiners;

import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.DoubleValue;

/**
 * Base class for probability nodes.
 */
public abstract class ProbabilityNodeImpl extends StateFullNodeImpl implements ProbabilityNode {


    //*****************************************************************************************************************
    // Static Fields - These control overwriting of dataSrc nodes  - use to suppress/promote warnings/errors
    //*****************************************************************************************************************

    public static final int VALUE_OVERWRITE_ACTION_NONE = 1;
    public static final int VALUE_OVERWRITE_ACTION_WARN = 2;
    public static final int VALUE_OVERWRITE_ACTION_ERROR = 3;
    public static String valueOverwriteActionStr = MinervaSettings.instance().getProperty("minerva.core.actionOnValueSetWhenParentConnected", "error");
    /**
     * Any setting other than "none" or "warn" (case ignored) selects ERROR, so "Warn" gives WARN
     * while "off" or a missing key gives ERROR.
     */
    public static int valueOverwriteAction = valueOverwriteActionStr.equalsIgnoreCase("none") ? VALUE_OVERWRITE_ACTION_NONE :
            valueOverwriteActionStr.equalsIgnoreCase("warn") ? VALUE_OVERWRITE_ACTION_WARN : VALUE_OVERWRITE_ACTION_ERROR;

    /**
     * Static, so the count is shared by every node; nothing in this class resets it.
     */
    public static int valueOverwriteWarningsIssued = 0;
    public static final int valueOverwriteMaxWarnings = 50;

    //*****************************************************************************************************************
    // Fields
    //*****************************************************************************************************************

    public static final String TYPMIN = "typicalMinimum";
    public static final String TYPMAX = "typicalMaximum";

    /** Connected typical range bounds. */
    DoubleArray typicalMinimum;
    DoubleArray typicalMaximum;

    /**
     * Scalar forms of the bounds. When one is set and not NaN, getTypicalRange copies it to every
     * dimension and uses it in place of the array form.
     */
    DoubleValue typicalMinimum1D;
    DoubleValue typicalMaximum1D;

    /** Observed node flag. */
    boolean observed = false;

    /** Active node flag. */
    boolean active = true;

    /** Number of sigmas either side of the mean used for the typical range. */
    double numSigmaTypicalRange = 3;


    /** Typical range definition. */
    double[][] typicalRangeOverride;

    //*****************************************************************************************************************
    // Construction
    //*****************************************************************************************************************

    /** Class constructor taking a String name. */
    public ProbabilityNodeImpl(String name) {
        super(name);

        ConnectionPoint p;

        // The field names are built from the constants, so TYPMIN + "1D" must match
        // typicalMinimum1D exactly; renaming either one breaks the field lookup.
        p = new ConnectionPoint(TYPMIN, new Class[]{DoubleArray.class, DoubleValue.class}, true,
                new Field[]{getField(TYPMIN), getField(TYPMIN + "1D")});
        addConnectionPoint(p);

        p = new ConnectionPoint(TYPMAX, new Class[]{DoubleArray.class, DoubleValue.class}, true,
                new Field[]{getField(TYPMAX), getField(TYPMAX + "1D")});
        addConnectionPoint(p);

    }

    //*****************************************************************************************************************
    // Methods
    //*****************************************************************************************************************

    /** {@inheritDoc} */
    @Override
     public boolean isObserved() {
        return observed;
    }

    /** {@inheritDoc} */
    @Override
     public void setObserved(boolean observed) {
        this.observed = observed;
        // Observing a node forces it to be active, but clearing observed leaves active as it was.
        if (observed)
            active = true;
        setChanged();
    }

    /** {@inheritDoc} */
    @Override
     public boolean isActive() {
        return active;
    }

    /** {@inheritDoc} */
    @Override
    public void setActive(boolean active) {
        this.active = active;
        setChanged();
    }

    /**
     * Set the typical parameter range manually for this node.  Forces an immediate override of anything return from getTypicalRange().
     * @param ranges parameter range.  [paramIndex][0=low,1=high]
     */
    @Override
    public void setTypicalRangeOverride(double[][] ranges) {

        // Only the first row's length is checked; a null or empty array throws before this point.
        // The caller's array is stored without a copy, so later edits to it show through
        // getTypicalRange.
        if (ranges[0].length != 2)
            throw new IllegalArgumentException("setTypicalRange() takes double[paramIndex][0=low,1=high]");
        this.typicalRangeOverride = ranges;
    }

    /** Warn (or fail, depending on valueOverwriteAction) when a value is set while a 'valueDataSource' parent is connected. */
    public final void issueValueOverwriteWarning() {

         // NONE always returns at once. WARN returns silently once more than
         // valueOverwriteMaxWarnings warnings have been issued. ERROR never returns here.
         if (valueOverwriteAction==VALUE_OVERWRITE_ACTION_NONE || (valueOverwriteAction!=VALUE_OVERWRITE_ACTION_ERROR && valueOverwriteWarningsIssued>valueOverwriteMaxWarnings))
             return;

        System.err.println("WARNING: value of '"+getPath()+"' is being set as if it were a property, but we have a connected 'valueDataSource' parent.");

        valueOverwriteWarningsIssued++;

        // In WARN mode with a maximum of 50, the banner and stack dump appear on the 1st and 51st
        // calls only. The 51st call also prints the suppression notice, and from the 52nd call on
        // nothing is printed.
        if (valueOverwriteWarningsIssued==1 || valueOverwriteWarningsIssued>valueOverwriteMaxWarnings || valueOverwriteAction==VALUE_OVERWRITE_ACTION_ERROR) {
            System.err.println("---------------------------------------------------------------------------------\n"+
            "Either suppress these errors/warnings by setting 'minerva.core.actionOnValueSetWhenParentConnected' to 'none' in your global minerva-settings file, \n"+
            "surpress them in the code by setting the static member ProbabilityNodeImpl.valueOverwriteAction to VALUE_OVERWRITE_ACTION_NONE or call \n" +
            "GraphUtil.disconnectActiveFreeNodesFromValueDataSources() before calling whatever is calling the set method (like an optimiser).\n" +
            "-------------------------Stack Trace Follows: ----------------------------------------------\n");
            // The counter has already been incremented and the banner printed before the exception
            // is thrown.
            if (valueOverwriteAction==VALUE_OVERWRITE_ACTION_ERROR)
                throw new RuntimeException("ERROR: value of '"+getPath()+"' is being set as if it were a property, but we have a connected 'valueDataSource' parent.");
            else {
                Thread.dumpStack();
                System.err.println("---------------------------------------------------------------------------------\n");
                if (valueOverwriteWarningsIssued>=valueOverwriteMaxWarnings)
                    System.err.println("Any further of these warnings will be surpressed.");
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public double[][] getTypicalRange() {

        // Get out quick if we have been overriden
        if (typicalRangeOverride != null)
            return typicalRangeOverride;

        // Calculate range based on mean / sigma
        double[] typMin = null;
        double[] typMax = null;
        // One row per dimension. Any connected bound array must have at least dim() entries, or
        // the copy loops below overrun.
        double[][] ret = new double[dim()][2];

        if (typicalMinimum != null)
            typMin = typicalMinimum.getDoubleArray();

        if (typicalMaximum != null)
            typMax = typicalMaximum.getDoubleArray();

        // A NaN scalar counts as unset, so the array bound read above is kept.
        if (typicalMinimum1D != null) {
            double v = typicalMinimum1D.getDouble();
            if (!Double.isNaN(v))
                typMin = OneLiners.fillArray(v,dim());
        }

        if (typicalMaximum1D != null) {
            double v = typicalMaximum1D.getDouble();
            if (!Double.isNaN(v))
                typMax = OneLiners.fillArray(v,dim());
        }

        // Mean and sigma are computed only when a bound is still missing. Both ends are filled
        // first, then overwritten by whichever bound exists. For example, mean 5, sigma 2, three
        // sigmas and a connected maximum of 10 give [-1, 10].
        if (typMin == null || typMax == null) {
            double[] m = mean();
            double[] s = sigma();
            for (int i = 0; i < ret.length; i++) {
                ret[i][0] = m[i] - numSigmaTypicalRange * s[i];
                ret[i][1] = m[i] + numSigmaTypicalRange * s[i];
            }
        }

        if (typMin != null) {
            for (int i = 0; i < ret.length; i++) {
                ret[i][0] = typMin[i];
            }
        }

        if (typMax != null) {
            for (int i = 0; i < ret.length; i++) {
                ret[i][1] = typMax[i];
            }
            // Both branches return the same array, so the result does not depend on typMax beyond
            // the copy.
            return ret;

        } else
            return ret;

    }
}
