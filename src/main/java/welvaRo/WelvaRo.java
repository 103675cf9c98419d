package welvaRo;

/**
 * Generic class for various stuff which can come in handy when manipulating
 * simulation results.
 *
 */
public class WelvaRo {

    /**
     * Determines the relative densities of a large number of samples based on
     * their distances to other samples. This is done by the summing up the
     * squared distances to every other sample, forming this into a normalized
     * quantity. A high density indicates that this sample lies in a region where
     * the other samples are dense, and a low density vice versa.
     *
     * @param samples Array containing sampled sets of parameter values, the
     * first index should correspond to the particular sample and the second
     * index correspond to the different parameter values.
     *
     * @return Normalized density values at every sampling point.
     */
    public static final double[] sampleLogDensity(double[][] samples) {
        // Initialize some variables
        int numberOfSamples = samples.length;
        // At least one sample is needed. Every row is read up to the length of row 0.
        int numberOfParameters = samples[0].length;

        double dummy = 0;
        // Starting at 0 is enough because every sum of squares is >= 0.
        double densityMaximum = 0;
        double densityMinimum = 0;

        double[] sampleDensity = new double[numberOfSamples];

        // Set initial values to zero
        for (int i = 0; i < numberOfSamples; i++) {
            sampleDensity[i] = 0;
        }

        // Loop over every sample
        for (int l = 0; l < numberOfSamples; l++) {
            // Each pair is visited once with i > l, and its squared distance is added to both
            // samples. For 1-D samples 0, 1 and 3 the sums are 10, 5 and 13.
            for (int i = l + 1; i < numberOfSamples; i++) {
                dummy = 0;

                // Loop over every parameter to determine the distance between all samples
                for (int k = 0; k < numberOfParameters; k++) {
                    dummy += Math.pow((samples[l][k] - samples[i][k]), 2);
                }

                // Accumulate the (squared) distances
                sampleDensity[i] += dummy;
                sampleDensity[l] += dummy;
            }
        }

        // Find maximum and minimum density
        densityMinimum = sampleDensity[0];
        for (int i = 0; i < numberOfSamples; i++) {
            if (sampleDensity[i] > densityMaximum) {
                densityMaximum = sampleDensity[i];
            }
            if (sampleDensity[i] < densityMinimum) {
                densityMinimum = sampleDensity[i];
            }
        }

        // Scales the densities so that the maximum is 0 and minimum is 1
        for (int i = 0; i < numberOfSamples; i++) {
            // With the sums 10, 5 and 13, max is 13 and min is 5, giving 0.375, 1 and 0. The
            // smallest total distance maps to 1.
            sampleDensity[i] = (sampleDensity[i] - densityMaximum) / (densityMinimum - densityMaximum);
        }

        return sampleDensity;
    }

    /**
     * Determines the relative densities of a large number of samples based on
     * their distances to other samples. This is done by the summing up the
     * squared distances to every other sample, forming this into a normalized
     * quantity. A high density indicates that this sample lies in a region where
     * the other samples are dense, and a low density vice versa.
     *
     * @param samples Array containing sampled sets of parameter values, the
     * first index should correspond to the particular sample and the second
     * index correspond to the different parameter values.
     *
     * @return Normalized density values at every sampling point.
     */
    public static final double[] sampleDensity(double[][] samples) {
        // Initialize some variables
        int numberOfSamples = samples.length;
        int numberOfParameters = samples[0].length;

        double dummy = 0;
        double densityMaximum = 0;
        double densityMinimum = 0;

        double[] sampleDensity = new double[numberOfSamples];

        // Set initial values to zero
        for (int i = 0; i < numberOfSamples; i++) {
            sampleDensity[i] = 0;
        }

        // Loop over every sample
        for (int l = 0; l < numberOfSamples; l++) {
            for (int i = l + 1; i < numberOfSamples; i++) {
                dummy = 0;

                // Loop over every parameter to determine the distance between all samples
                for (int k = 0; k < numberOfParameters; k++) {
                    dummy += Math.pow((samples[l][k] - samples[i][k]), 2);
                }

                // Accumulate the (squared) distances
                sampleDensity[i] += dummy;
                sampleDensity[l] += dummy;
            }
        }

        // Gaussian weighting relative to the mean accumulated distance
        dummy = 0;
        for (int l = 0; l < numberOfSamples; l++) {
            dummy += sampleDensity[l];
        }
        // This is the mean accumulated squared distance. For the sums 10, 5 and 13 it is 28/3,
        // about 9.33.
        dummy = dummy / numberOfSamples;

        for (int l = 0; l < numberOfSamples; l++) {
            // With mean 9.33, a sum of 10 gives exp(-10/18.67), about 0.585. Every value lies in
            // (0, 1].
            sampleDensity[l] = Math.exp(-sampleDensity[l]/(2*dummy));
        }

        // Find maximum and minimum density
        densityMinimum = sampleDensity[0];
        densityMaximum = sampleDensity[0];

        for (int i = 0; i < numberOfSamples; i++) {
            if (sampleDensity[i] > densityMaximum) {
                densityMaximum = sampleDensity[i];
            }
            if (sampleDensity[i] < densityMinimum) {
                densityMinimum = sampleDensity[i];
            }
        }

        // Normalisation needs at least two distinct weights. Equal weights throw instead of
        // dividing by zero.
        if (densityMinimum != densityMaximum) {
            // Scales the densities so that the maximum is 1 and minimum is 0
            for (int i = 0; i < numberOfSamples; i++) {
                sampleDensity[i] = (sampleDensity[i] - densityMinimum) / (densityMaximum - densityMinimum);
            }
        } else {
            throw new RuntimeException("Sample density function is constant and not able to be normalized!");
        }


        return sampleDensity;
    }

    /**
     * Sorts a given one dimensional array in ascending order, then gives an
     * array of the indexes to assign the sorted array to its original position.
     * y=array.sort -> [yi,xi] = array.sort
     *
     * @param sortArray The array which will be sorted in ascending order
     * @return The index array used to sort the input array
     */
    public static final int[] sortIndex(double[] sortArray) {
        double[][] indexArray = new double[sortArray.length][2];
        int[] sortedIndex = new int[sortArray.length];

        for (int i = 0; i < sortArray.length; i++) {
            indexArray[i][0] = sortArray[i];
            // The index is stored as a double, which is exact for any array index, so that swaps
            // move it together with its value.
            indexArray[i][1] = i;
        }

        // Call Quick sort algorithm
        QuickSort(indexArray, 0, indexArray.length - 1);
        // Finish the small partitions left unsorted by QuickSort
        insertionSort(indexArray);

        for (int i = 0; i < sortArray.length; i++) {
            // sortedIndex[k] is the original position of the k-th smallest value. For example, {3,
            // 1, 2} gives {1, 2, 0}. The order among equal values is not fixed.
            sortedIndex[i] = (int) indexArray[i][1];
        }

        return sortedIndex;
    }

    /**
     * This is the quicksort function required for sortIndex. Partitions of
     * at most M + 1 elements are left for insertionSort.
     */
    private static void QuickSort(double[][] a, int l, int r) {
        int M = 4;
        // Only partitions of six or more elements are split. Smaller ones are left in place for
        // insertionSort, which finishes them quickly because every element is already inside its
        // final partition.
        if ((r - l) > M) {
            int i = (r + l) / 2;
            if (a[l][0] > a[i][0]) {
                swap(a, l, i);
            }
            if (a[l][0] > a[r][0]) {
                swap(a, l, r);
            }
            if (a[i][0] > a[r][0]) {
                swap(a, i, r);
            }
            int j = r - 1;
            // The pivot is parked at r-1, and the three swaps above leave a[l] <= pivot <= a[r].
            // Those two ends stop the unguarded ++i and --j scans below, so neither scan can leave
            // l..r.
            swap(a, i, j);
            i = l;
            double v = a[j][0];
            while (true) {
                while (a[++i][0] < v);
                while (a[--j][0] > v);
                if (j < i) {
                    break;
                }
                swap(a, i, j);
            }
            // The pivot moves to position i, its final sorted place. Its left side l..j holds
            // values <= pivot and its right side holds values >= pivot.
            swap(a, i, r - 1);
            QuickSort(a, l, j);
            QuickSort(a, i + 1, r);
        }
    }

    /**
     * Insertion sort on the first column, used to complete QuickSort
     */
    private static void insertionSort(double[][] a) {
        for (int i = 1; i < a.length; i++) {
            int j = i;
            while (j > 0 && a[j - 1][0] > a[j][0]) {
                swap(a, j - 1, j);
                j--;
            }
        }
    }

    /**
     * This is the swap function used by QuickSort
     */
    private static void swap(double[][] a, int i, int j) {
        // Both columns are exchanged so that each value keeps its original index.
        double[] T = new double[2];
        T[0] = a[i][0];
        T[1] = a[i][1];
        a[i][0] = a[j][0];
        a[i][1] = a[j][1];
        a[j][0] = T[0];
        a[j][1] = T[1];
    }

    /**
     * Creates a RGB matrix using matlabs colour jet colour scale for colour
     * plots.
     *
     * @param arr Input array to derive RGB values for.
     * @return A matrix containing the RGB values of each value in arr.
     */
    public static final double[][] matlabRGBMatrix(double[] arr) {
        /*
         * Scale a copy of the input array so that values range from 0 to 1
         */
        arr = arr.clone();
        // min and max come from the copy, so the caller's array is never changed.
        double min = arr[0];
        double max = arr[0];

        for (int i = 1; i < arr.length; i++) {
            if (arr[i] > max) {
                max = arr[i];
            }
            if (arr[i] < min) {
                min = arr[i];
            }
        }
        for (int i = 0; i < arr.length; i++) {
            arr[i] = (arr[i] - min) / (max - min);
        }

        /*
         * Now translate all of these values to RGB
         */
        double[][] rgbMatrix = new double[arr.length][3];
        for (int i = 0; i < arr.length; i++) {
            // After min-max scaling the inputs span 0 to 3.9392. The minimum becomes (0.5, 0, 0),
            // and the maximum gets blue 4.5 - 3.9392, about 0.561.
            arr[i] = 3.9392 * arr[i];

            // The pieces meet at 0.5, 1.5, 2.5 and 3.5, so every channel is continuous and stays
            // within [0, 1].
            if (arr[i] <= 0.5) {
                rgbMatrix[i][0] = 0.5 + arr[i];
                rgbMatrix[i][1] = 0;
                rgbMatrix[i][2] = 0;
            } else if (arr[i] <= 1.5) {
                rgbMatrix[i][0] = 1;
                rgbMatrix[i][1] = arr[i] - 0.5;
                rgbMatrix[i][2] = 0;
            } else if (arr[i] <= 2.5) {
                rgbMatrix[i][0] = 2.5 - arr[i];
                rgbMatrix[i][1] = 1;
                rgbMatrix[i][2] = arr[i] - 1.5;
            } else if (arr[i] <= 3.5) {
                rgbMatrix[i][0] = 0;
                rgbMatrix[i][1] = 3.5 - arr[i];
                rgbMatrix[i][2] = 1;
            } else {
                rgbMatrix[i][0] = 0;
                rgbMatrix[i][1] = 0;
                rgbMatrix[i][2] = 4.5 - arr[i];
            }
        }

        return rgbMatrix;
    }

    /**
     * Builds a density map of a line on the given grid, normalized separately
     * within each poloidal slice around the centre.
     *
     * @param line Line points, first index 0 for x and 1 for y.
     * @param xGrid Grid x values.
     * @param yGrid Grid y values.
     * @param centre Centre point (x, y) for the poloidal angle.
     * @param numberLinePoints Number of equally spaced resamples along the line.
     * @param numberPoloidalSlices Number of angular slices used for normalization.
     * @return Density values on the grid.
     */
    public static final double[][] lineDensityPlot(double[][] line, double[] xGrid, double[] yGrid,
            double[] centre, int numberLinePoints, int numberPoloidalSlices){

        // line[0] holds x and line[1] holds y, and the point count comes from line[0].
        double[] lineIncrementalLength = new double[line[0].length];

        // Cumulative arc length along the line
        lineIncrementalLength[0] = 0;
        for(int i = 1; i < line[0].length; i++){
            lineIncrementalLength[i] = lineIncrementalLength[i-1];
            lineIncrementalLength[i] += Math.sqrt(Math.pow(line[0][i]-line[0][i-1],2)+Math.pow(line[1][i]-line[1][i-1],2));
        }

        // Resample the line at equal arc length spacing
        double[][] lineResamples = new double[2][numberLinePoints];
        double currentLength = 0;
        double currentInterp = 0;
        int currentInnerIndex = 0;
        // Dividing by n-1 puts the first and last resamples on the line's ends, so
        // numberLinePoints must be at least 2. For example, length 10 with n = 5 gives spacing 2.5
        // and samples at 0, 2.5, 5, 7.5 and 10.
        double lcfsLineIncrement = lineIncrementalLength[lineIncrementalLength.length-1]/(numberLinePoints-1);
        for(int i = 0; i < lineResamples[0].length; i++){
            currentLength = i*lcfsLineIncrement;

            // The resample lengths only increase, so the search restarts from the last segment
            // found instead of from 0.
            for(int j=currentInnerIndex; j < (lineIncrementalLength.length-1); j++){
                // The j == length-2 clause catches the last resample. Its length equals the total
                // length, or rounds just past it, so the strict < test alone would never match and
                // the point would stay at (0, 0).
                if(currentLength >= lineIncrementalLength[j] && (currentLength < lineIncrementalLength[j+1] || j == lineIncrementalLength.length-2)){
                    currentInterp = (currentLength-lineIncrementalLength[j])/(lineIncrementalLength[j+1]-lineIncrementalLength[j]);

                    lineResamples[0][i] = (line[0][j+1]*currentInterp) + (line[0][j]*(1-currentInterp));
                    lineResamples[1][i] = (line[1][j+1]*currentInterp) + (line[1][j]*(1-currentInterp));

                    currentInnerIndex = j;
                    break;
                }
            }
        }

        int plotXGridSize = xGrid.length;
        int plotYGridSize = yGrid.length;

        double[][] densityValues = new double[plotXGridSize][plotYGridSize];
        double[][] polodialAngle = new double[plotXGridSize][plotYGridSize];

        // Poloidal angle of every grid point around the centre
        for(int i = 0; i < plotXGridSize; i++){
            for(int j = 0; j < plotYGridSize; j++){
                densityValues[i][j] = 0;
                polodialAngle[i][j] = Math.atan2(yGrid[j]-centre[1], xGrid[i]-centre[0]);

                if(polodialAngle[i][j] < 0){
                    // atan2 returns values in (-pi, pi]. Shifting the negative ones gives [0,
                    // 2pi), which matches the slice bounds 2*pi*k/n to 2*pi*(k+1)/n. A grid point
                    // exactly at the centre gets angle 0.
                    polodialAngle[i][j] += 2*Math.PI;
                }
            }
        }


        // Sum a Gaussian kernel around every resampled line point
        for(int i = 0; i < numberLinePoints; i++){
            double currentYSampleValue = lineResamples[1][i];
            double currentXSampleValue = lineResamples[0][i];

            for(int j = 0; j < plotXGridSize; j++){
                for(int k = 0; k < plotYGridSize; k++){
                    // The kernel is exp(-d^2 / (0.5 h^2)), where h is the resample spacing. At d =
                    // h each sample adds exp(-2), about 0.135.
                    densityValues[j][k] += Math.exp(-((currentYSampleValue-yGrid[k])*(currentYSampleValue-yGrid[k])
                            + (currentXSampleValue-xGrid[j])*(currentXSampleValue-xGrid[j]))/(0.5*lcfsLineIncrement*lcfsLineIncrement));
                }
            }
        }


        // Normalize each poloidal slice by its own maximum
        for(int k = 0; k < numberPoloidalSlices; k++){

            // Every kernel sum is positive, so any grid point in the slice replaces -1. A slice
            // with no grid points is never divided.
            double maxSliceValue = -1;
            for(int i = 0; i < plotXGridSize; i++){
                for(int j = 0; j < plotYGridSize; j++){
                    if(densityValues[i][j] > maxSliceValue &&
                        polodialAngle[i][j] >= (2*k*Math.PI/numberPoloidalSlices) &&
                        polodialAngle[i][j] < (2*(k+1)*Math.PI/numberPoloidalSlices)){
                        maxSliceValue = densityValues[i][j];
                    }
                }
            }

            for(int i = 0; i < plotXGridSize; i++){
                for(int j = 0; j < plotYGridSize; j++){
                    if(polodialAngle[i][j] >= (2*k*Math.PI/numberPoloidalSlices) &&
                        polodialAngle[i][j] < (2*(k+1)*Math.PI/numberPoloidalSlices)){
                        // After this step the largest value in every non-empty slice is exactly 1.
                        densityValues[i][j] = densityValues[i][j]/maxSliceValue;
                    }
                }
            }
        }

        return densityValues;

    }
}
