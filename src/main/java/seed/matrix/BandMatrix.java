/*
 * Holds a square band matrix compactly: each column stores only its band entries, with the band
 * index varying fastest, and index maps (row, col) into that array. isSettable tells which pairs
 * lie in the band; transpose rebuilds a copy with the diagonal counts swapped, which
 * transposeEquals adopts.
 */
package seed.matrix;

public class BandMatrix extends Matrix
	{
	int numLowerDiagonals;
	int numUpperDiagonals;	
	
	/*
	 * Order the elements as the upper-first, column-major ordering of the flipped matrix
	 */
	public BandMatrix(double[][] bands, int numUpperDiagonals, int numLowerDiagonals)
		{
		this.numUpperDiagonals=numUpperDiagonals;
		this.numLowerDiagonals=numLowerDiagonals;
		this.numCols=bands[0].length;
		this.numRows=numCols;
		this.values=new double[bands.length*bands[0].length];
		for(int i=0;i<bands.length;i++)
			{
			if(bands[i].length!=numCols) throw new RuntimeException("Band arrays to BandMatrix constructor"+
					" must be of the same length, equal to the number of columns");
			// Band i of column j lands at i+j*bands.length, so each column occupies one contiguous
			// block of bands.length entries.
			for(int j=0;j<bands[i].length;j++) values[i+j*bands.length]=bands[i][j];
			}
		}	
	
	protected BandMatrix() {}
	
	public int getNumLowerDiagonals() { return numLowerDiagonals; }

	public int getNumUpperDiagonals() { return numUpperDiagonals; }
	
	@Override
	public int index(int row,int col)
		{
		// The main diagonal sits at band offset numUpperDiagonals; with one upper and one lower
		// diagonal, (2,1) maps to 1+2-1+1*3=5.
		return numUpperDiagonals+row-col+col*(numLowerDiagonals+numUpperDiagonals+1);
		}
	
	@Override
	public Matrix copy()
		{
		BandMatrix ret=(BandMatrix)copyBasics();
		ret.numLowerDiagonals=numLowerDiagonals;
		ret.numUpperDiagonals=numUpperDiagonals;
		return ret;
		}
	
	@Override
	public boolean isSettable(int row,int col)
		{
		if(col-numUpperDiagonals<=row && row<=col+numLowerDiagonals) return true;
		return false;
		}
	
	@Override
	public Matrix transposeEquals()
		{
		BandMatrix t=(BandMatrix)transpose();
		values=t.values;
		numLowerDiagonals=t.numLowerDiagonals;
		numUpperDiagonals=t.numUpperDiagonals;
		return this;
		}
	
	@Override
	public Matrix transpose()
		{		
		BandMatrix ret=(BandMatrix)copy();
		// Swapped counts keep the same band width, so the copied storage still fits.
		ret.numLowerDiagonals=numUpperDiagonals;
		ret.numUpperDiagonals=numLowerDiagonals;
		for(int j=0;j<numCols;j++) 
			for(int i=Math.max(j-numLowerDiagonals,0);i<Math.min(j+numUpperDiagonals+1,numRows);i++)
				ret.set(i,j,get(j,i));
		return ret;
		}
	
	@Override
	public boolean isSquare()
		{
		return true;
		}
	
	}
