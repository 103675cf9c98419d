package syroLin;

import oneLiners.AsciiMatrixFile;
import oneLiners.BinaryMatrixFile;
import oneLiners.OneLiners;

public class QHullDelaunay
    {
	
	public static native int[][] qHullTriangulate(double[][] points, boolean reshape);		
	
	public static void main(String[] args) 
		{
		double[][] points=AsciiMatrixFile.mustLoad("/tmp/points.txt",false);
		int[][] idxs=qHullTriangulate(points,true);
		System.out.println(idxs.length+" x "+idxs[0].length);
		BinaryMatrixFile.mustWrite("/tmp/idxs2.bin",OneLiners.intToDouble(idxs),false);
		}
	
    }
