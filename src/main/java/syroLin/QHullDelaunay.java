package syroLin;

import oneLiners.AsciiMatrixFile;
import oneLiners.BinaryMatrixFile;
import oneLiners.OneLiners;

import seed.minerva.MinervaSettings;

public class QHullDelaunay
    {
	
	/**
	 * The Delaunay triangles of the points (N x 2) as 0-based point indices: int[nTriangles][3] when
	 * reshape is false, its transpose int[3][nTriangles] when reshape is true (src/main/c/qHullTriangulate.c).
	 */
	public static native int[][] qHullTriangulate(double[][] points, boolean reshape);		
	
	public static void main(String[] args) 
		{
		// the native library: on java.library.path, or the file the setting names
		String libFile=MinervaSettings.instance().getProperty("minerva.qhull.triangulate.libraryFile","default");
		if(libFile.equalsIgnoreCase("default")) System.loadLibrary("qHullTriangulate");
		else System.load(libFile);
		double[][] points=AsciiMatrixFile.mustLoad("/tmp/points.txt",false);
		int[][] idxs=qHullTriangulate(points,true);
		System.out.println(idxs.length+" x "+idxs[0].length);
		BinaryMatrixFile.mustWrite("/tmp/idxs2.bin",OneLiners.intToDouble(idxs),false);
		}
	
    }
