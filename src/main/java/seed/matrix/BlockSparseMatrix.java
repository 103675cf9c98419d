/*
 * Stores a large matrix as a list of rectangular sub-blocks, each a Matrix placed at a row/column
 * offset. Any element not covered by a block reads as zero and cannot be set. Reads and writes
 * scan the block list in order and use the first block whose box contains the element. insertBlock
 * rejects overlapping blocks, but addBlock merges them by summing into a dense block that covers
 * both. The matrix can be turned into dense or row-wise sparse form, saved to a compact big-endian
 * binary format and loaded back from it.
 */
package seed.matrix;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import oneLiners.BinaryMatrixFile;

public class BlockSparseMatrix extends Matrix implements Serializable
	{
	private static final long serialVersionUID = -5229697274800811967L;

	public class BlockDef
		{
		/**
		 * Row and column of the block's top-left element within the enclosing matrix.
		 */
		int r0;
		int c0;		
		Matrix mat;
		}
	
	/**
	 * Blocks are searched in list order, so when checks are disabled and blocks overlap, the
	 * earlier block shadows the later one in get, set and isSettable.
	 */
	private ArrayList<BlockDef> blocks=new ArrayList<BlockDef>();
	private boolean disableBlockChecks=false;
	
	public BlockSparseMatrix(double[][] matrix)
		{
		this(matrix,false);
		}
	
	public BlockSparseMatrix(double[][] matrix,boolean disableBlockChecks)
		{
		this.disableBlockChecks=disableBlockChecks;
		numRows=matrix.length;
		// Reads matrix[0], so an input with no rows fails with an ArrayIndexOutOfBoundsException.
		numCols=matrix[0].length;
		blocks.clear();
		insertBlock(0,0,new DenseMatrix(matrix));
		}

	public BlockSparseMatrix(int numRows, int numCols)
		{
		this(numRows,numCols,false);
		}

	public BlockSparseMatrix(int numRows, int numCols, boolean disableBlockChecks)
		{
		this.disableBlockChecks=disableBlockChecks;
		this.numRows=numRows;
		this.numCols=numCols;
		// Leaves the matrix with no blocks, so every element reads as zero until blocks are
		// inserted.
		this.values=new double[0];		
		blocks.clear();
		}

	public BlockSparseMatrix(int numRows, int numCols, double[] flatArray)
		{
		this(numRows,numCols,flatArray,false);
		}

	public BlockSparseMatrix(int numRows, int numCols, double[] flatArray, boolean disableBlockChecks)
		{		
		this.disableBlockChecks=disableBlockChecks;
		this.numRows=numRows;
		this.numCols=numCols;
		int size=numRows*numCols;
		
		blocks.clear();
		if(flatArray.length != size)
			{
			throw new RuntimeException("flatArray.length != numRows*numCols: "+	flatArray.length + " != " + numRows + "*" + numCols);
			}		
		insertBlock(0,0,new DenseMatrix(numRows,numCols,flatArray));
		}
	
	/*
	 * TODO: Profile this and find some quicker way of dealing with it, along with some quicker
	 * way to deal with multiplying blocks together...
	 */
	public void addBlock(int startRow, int startCol, Matrix newBlock)
		{
		// Ignores disableBlockChecks, so the bounds check below always applies; on overlap the two
		// blocks are summed rather than rejected.
		boolean diagonalOnly=newBlock instanceof DiagonalMatrix;
		
		if(startRow+newBlock.numRows>numRows || startCol+newBlock.numCols>numCols)
			{
			throw new IllegalArgumentException("Block exceeds edges of matrix.");
			}
			
		int Br0=startRow;
		int Br1=startRow+newBlock.numRows-1;
		int Bc0=startCol;
		int Bc1=startCol+newBlock.numCols-1;
				
		for(int i=0;i<blocks.size();i++)
			{
			BlockDef block=blocks.get(i);
			int Ar0=block.r0;
			int Ar1=block.r0+block.mat.numRows-1;
			int Ac0=block.c0;
			int Ac1=block.c0+block.mat.numCols-1;
			boolean isDiagonal=block.mat instanceof DiagonalMatrix;
			
			boolean isCollision=isBoxCollision(Ar0,Ac0,Ar1,Ac1,Br0,Bc0,Br1,Bc1);
			
			if(isCollision)
				{
				// The old block is removed before the merged block is added again, so the two are
				// never counted twice; the return below also skips the rest of the list.
				blocks.remove(i);
				
				// Example: A is 2x2 at (0,0) and B is 2x2 at (1,1); C covers rows 0..2 and columns
				// 0..2 as a 3x3 block, and element (1,1) holds A(1,1)+B(0,0).
				int Cc0=Math.min(Ac0, Bc0);
				int Cc1=Math.max(Ac1, Bc1);
				int Cr0=Math.min(Ar0, Br0);
				int Cr1=Math.max(Ar1, Br1);
				int numColsC=Cc1-Cc0+1;
				int numRowsC=Cr1-Cr0+1;
				// Column-major buffer for C, starting at zero, so cells covered by neither block
				// stay zero.
				double[] newFlat=new double[numRowsC*numColsC];
				
				/*
				 * This is the actual computation of a combination matrix C of the additions of A and B...
				 * ... but maybe not optimal, there might be (hopefully is) a better way to do this...
				 */
				for(int c=0;c<block.mat.numCols;c++)
					{
					int Cc=Ac0+c-Cc0;
					for(int r=0;r<block.mat.numRows;r++)
						{
						int Cr=Ar0+r-Cr0;
						
						newFlat[Cc*numRowsC+Cr]=block.mat.get(r,c);
						}
					}
				for(int c=0;c<newBlock.numCols;c++)
					{
					int Cc=Bc0+c-Cc0;					
					for(int r=0;r<newBlock.numRows;r++)
						{
						int Cr=Br0+r-Cr0;
						
						newFlat[Cc*numRowsC+Cr]+=newBlock.get(r,c);
						}
					}
				
				Matrix C=new DenseMatrix(numRowsC,numColsC,newFlat);
				
				// The merged box can overlap further blocks, so the recursive call keeps merging
				// until the new block is disjoint from all others.
				addBlock(Cr0,Cc0,C);
				
				return;
				}
			}
		
		BlockDef newBlockDef=new BlockDef();
		newBlockDef.r0=startRow;
		newBlockDef.c0=startCol;				
		newBlockDef.mat=newBlock;
		
		blocks.add(newBlockDef);
		}
	
	/*
	 * Add a matrix block; unless block checks are disabled, it must fit in the matrix and
	 * must not overlap any existing block
	 */
	public void insertBlock(int startRow, int startCol, Matrix newBlock)
		{
		int blockRows=newBlock.numRows;
		int blockCols=newBlock.numCols;
		
		if(!disableBlockChecks)
			{
			// The end bound is exclusive: a block of 3 rows at row 7 fits exactly when numRows is
			// 10.
			if(startRow+blockRows>numRows || startCol+blockCols>numCols)
				{
				throw new IllegalArgumentException("Block exceeds edges of matrix.");
				}
			
			int Br0=startRow;
			int Br1=startRow+blockRows-1;
			int Bc0=startCol;
			int Bc1=startCol+blockCols-1;
			for(BlockDef block:blocks)
				{
				int Ar0=block.r0;
				int Ar1=block.r0+block.mat.numRows-1;
				int Ac0=block.c0;
				int Ac1=block.c0+block.mat.numCols-1;
				
				boolean isCollision=isBoxCollision(Ar0,Ac0,Ar1,Ac1,Br0,Bc0,Br1,Bc1);
				
				if(isCollision)
					{
					throw new IllegalArgumentException("New block (" + Bc0 + "," + Br0 + ")-(" + Bc1 + "," + Br1 + ") overlaps " +
							"block (" + Ac0 + "," + Ar0 + ")-(" + Ac1 + "," + Ar1 + ").");
					}
				}
			}
		
		BlockDef newBlockDef=new BlockDef();
		newBlockDef.r0=startRow;
		newBlockDef.c0=startCol;				
		newBlockDef.mat=newBlock;
		
		blocks.add(newBlockDef);
		}
	
	/*
	 * Tests for a collision/intersection of two boxes 
	 */
	public final static boolean isBoxCollision(
			int Ar0,int Ac0,int Ar1,int Ac1,
			int Br0,int Bc0,int Br1,int Bc1)
		{
		// Treats both boxes as inclusive ranges and needs overlap on both axes. Rows 0..2 and 2..4
		// collide at row 2, while rows 0..2 and 3..5 do not, because 3<=2 is false.
		boolean isCollision=Bc1>=Ac0 && Bc0<=Ac1 && Br1>=Ar0 && Br0<=Ar1;
		
		return isCollision;
		}
	
	protected BlockSparseMatrix() { }

	@Override
	public Matrix copy()
		{
		BlockSparseMatrix ret=(BlockSparseMatrix)copyBasics();
		ret.disableBlockChecks=disableBlockChecks;
		// Each block is copied deeply and re-inserted, so the copy shares no block storage with
		// this matrix.
		for(BlockDef block:blocks) ret.insertBlock(block.r0,block.c0,block.mat.copy());
		return ret;
		}
		
	public void setFlatArray(double[] values)
		{
		if(values.length!=numRows*numCols)
			{
			throw new RuntimeException("Number of elements in the array has to be numRows*numCols" + 
					" (" + numRows + "*" + numCols + ")");
			}
		this.values=values;
		blocks.clear();
		// Replaces all existing blocks with a single dense block that covers the whole matrix.
		insertBlock(0,0,new DenseMatrix(numRows,numCols,values));
		}
	
	public DenseMatrix toDenseMatrix()
		{
		double[] denseFlat=new double[numRows*numCols];
		
		for(BlockDef block:blocks)
			{
			boolean isDiagonal=block.mat instanceof DiagonalMatrix;
			for(int c=0;c<block.mat.numCols;c++) 
				{
				if(isDiagonal)
					{
					// Only the diagonal of a diagonal block is written; its other cells stay zero.
					denseFlat[(block.c0+c)*numRows+block.r0+c]=block.mat.get(c,c);
					}
				else
					{
					// Copies one column at a time, which assumes the block's flat array is
					// column-major. Example: with numRows=4 and a block at (1,2), block column 0
					// starts at dense offset 2*4+1=9.
					System.arraycopy(block.mat.getFlatArray(),c*block.mat.numRows, denseFlat, 
							(block.c0+c)*numRows+block.r0, block.mat.numRows);
					}
				}
			}
		
		return new DenseMatrix(numRows,numCols,denseFlat);
		}

	@Override
	public int index(int row, int col)
		{
		// Column-major: element (row,col) is at row+col*numRows.
		return row + col*numRows;
		}
		
	@Override
	public boolean isSettable(int row,int col)
		{
		
		for(BlockDef block:blocks)
			{
			int Ar0=block.r0;
			int Ar1=block.r0+block.mat.numRows-1;
			int Ac0=block.c0;
			int Ac1=block.c0+block.mat.numCols-1;
			boolean isDiagonal=block.mat instanceof DiagonalMatrix;
			
			if(row>=Ar0 && row<=Ar1 && col>=Ac0 && col<=Ac1)
				{
				// Inside a diagonal block, only cells with equal offsets from the block corner can
				// be set.
				return isDiagonal?row-Ar0==col-Ac0:true;
				}
			}
		
		return false;
		}
	
	@Override
	public double get(int row, int col)
		{
		for(BlockDef block:blocks)
			{						
			int Ar0=block.r0;
			int Ar1=block.r0+block.mat.numRows-1;
			int Ac0=block.c0;
			int Ac1=block.c0+block.mat.numCols-1;
			boolean isDiagonal=block.mat instanceof DiagonalMatrix;
						
			if(row>=Ar0 && row<=Ar1 && col>=Ac0 && col<=Ac1)
				{
				int blockCol=col-Ac0;
				int blockRow=row-Ar0;
				// An off-diagonal cell inside a diagonal block reads as 0, not through the block.
				return isDiagonal?(blockCol==blockRow?block.mat.get(blockCol,blockCol):0):block.mat.get(blockRow,blockCol);
				}
			}
		
		return 0;
		}
	
	@Override
	public void set(int row, int col, double value)
		{
		for(BlockDef block:blocks)
			{
			int Ar0=block.r0;
			int Ar1=block.r0+block.mat.numRows-1;
			int Ac0=block.c0;
			int Ac1=block.c0+block.mat.numCols-1;
			boolean isDiagonal=block.mat instanceof DiagonalMatrix;
						
			if(row>=Ar0 && row<=Ar1 && col>=Ac0 && col<=Ac1)
				{
				int blockCol=col-Ac0;
				int blockRow=row-Ar0;
				if(isDiagonal && blockCol!=blockRow) throw new RuntimeException("Element (" + row + "," + col + ") " +
						"is off the diagonal in a diagonal block so cannot be set.");
				block.mat.set(blockRow,blockCol,value);
				return;
				}
			}
		
		// Reached when no block covers the element; the structure never grows on set, so blocks
		// have to be placed first.
		throw new RuntimeException("Element (" + row + "," + col + ") " +
				"is not on a block.");
		}

	@Override
	public BlockSparseMatrix transpose()
		{
		BlockSparseMatrix ret=new BlockSparseMatrix(numCols,numRows);
		for(BlockDef block:blocks)
			{
			// Block offsets are swapped along with the dimensions, so block (r0,c0) ends up at
			// (c0,r0).
			ret.insertBlock(block.c0,block.r0,block.mat.transpose());
			}	
		return ret;
		}

	@Override
	public Matrix transposeEquals()
		{
		for(BlockDef block:blocks)
			{
			int tmp=block.c0;
			block.c0=block.r0;
			block.r0=tmp;
			// Mutates the shared BlockDef entries, so a list obtained from getBlocks sees the
			// change.
			block.mat=block.mat.transpose();
			}
		int tmp=numCols;
		numCols=numRows;
		numRows=tmp;
		
		return this;
		}
	
	/*
	 * TODO: Currently this format cannot deal with fully sparse block where one can use coordinate-format
	 * möbius-matrix blocks; i.e. you need to lay down these with a DiagonalMatrix if that is what you want...
	 * 
	 * Format is
	 * 	Header: (numRows,numCols): two int:s
	 *  For each block:
	 *  	(row0,col0): two int:s
	 *  	(numRows,numCols): two int:s
	 *  	isDiagonal: one int (-1 for diagonal, 0 otherwise)
	 *  	For a block that is not diagonal: write rows in row-first sequence (row1col1,row1col2,...)
	 *  	For a diagonal block only write the diagonal elements
	 */
	public void writeToCompactBinaryFile(String fileName) throws IOException
		{
		try(FileOutputStream file=new FileOutputStream(fileName))
			{
			outputCompactBinary(file);
			}
		}
	public void mustWriteToCompactBinaryFile(String fileName)
		{
		try
			{			
			writeToCompactBinaryFile(fileName);
			}
		catch(IOException e)
			{
			throw new RuntimeException(e);
			}
		}
	public void outputCompactBinary(OutputStream out) throws IOException
		{
		// DataOutputStream writes ints and doubles big-endian, which matches the default byte
		// order of the ByteBuffers that fromCompactBinary reads with.
		DataOutputStream ds=new DataOutputStream(out);
		ds.writeInt(this.numRows);
		ds.writeInt(this.numCols);		
		for(BlockDef block:blocks)
			{
			int Ar0=block.r0;
			int Ac0=block.c0;
			boolean isDiagonal=block.mat instanceof DiagonalMatrix;
			
			ds.writeInt(Ar0);
			ds.writeInt(Ac0);
			ds.writeInt(block.mat.numRows);
			ds.writeInt(block.mat.numCols);
			// Each block header is five ints (20 bytes), which is the size that fromCompactBinary
			// reads per block.
			ds.writeInt(isDiagonal?-1:0);
			
			if(isDiagonal)
				{
				for(int i=0;i<block.mat.numRows;i++)
					{
					ds.writeDouble(block.mat.get(i,i));
					}
				}
			else
				{
				for(int i=0;i<block.mat.numRows;i++)
					{
					for(int j=0;j<block.mat.numCols;j++)
						{
						ds.writeDouble(block.mat.get(i,j));
						}
					}
				}			
			}
		}
	public static final BlockSparseMatrix loadCompactBinaryFile(String fileName) throws IOException
		{
		try(FileInputStream file=new FileInputStream(fileName))
			{
			FileChannel ch=file.getChannel();
			
			return fromCompactBinary(ch);
			}
		}
	public static final BlockSparseMatrix mustLoadCompactBinaryFile(String fileName)
		{
		try
			{
			return loadCompactBinaryFile(fileName);			
			}
		catch(IOException e)
			{
			throw new RuntimeException(e);
			}
		}
	public static final BlockSparseMatrix fromCompactBinary(FileChannel in) throws IOException
		{
		// Reads the 8-byte header holding numRows and numCols; the IntBuffer view shares content
		// with bBuf, so it sees the bytes the channel fills in.
		ByteBuffer bBuf=ByteBuffer.allocate(8);
		IntBuffer iBuf=bBuf.asIntBuffer();
		
		in.read(bBuf);
		int nRows=iBuf.get();
		int nCols=iBuf.get();
		
		// The result is built with block checks on, so a file with overlapping or out-of-range
		// blocks makes insertBlock throw.
		BlockSparseMatrix sp=new BlockSparseMatrix(nRows,nCols);
		
		bBuf=ByteBuffer.allocate(5*4);
		iBuf=bBuf.asIntBuffer();
		
		// Read block headers until a full header can no longer be read
		for(	bBuf.rewind(),iBuf.rewind(),in.read(bBuf); 
				bBuf.position()==5*4;
				bBuf.rewind(),iBuf.rewind(),in.read(bBuf))
			{						
			int Ar0=iBuf.get();
			int Ac0=iBuf.get();
			int nRowsBlock=iBuf.get();
			int nColsBlock=iBuf.get();
			
			boolean isDiag=iBuf.get()!=0;
			
			Matrix blockMat;
			if(isDiag)
				{
				// A diagonal block stores only nRowsBlock doubles.
				ByteBuffer bBuf2=ByteBuffer.allocate((nRowsBlock)*8);				
				DoubleBuffer dBuf2=bBuf2.asDoubleBuffer();
				
				in.read(bBuf2);
				
				double[] diagData=new double[nRowsBlock];
				dBuf2.get(diagData);
				blockMat=new DiagonalMatrix(diagData);
				}
			else
				{
				ByteBuffer bBuf2=ByteBuffer.allocate((nRowsBlock*nColsBlock)*8);				
				DoubleBuffer dBuf2=bBuf2.asDoubleBuffer();
				
				in.read(bBuf2);

				double[] blockData=new double[nRowsBlock*nColsBlock];
				dBuf2.get(blockData);
				// Row-major data read as a column-major nColsBlock x nRowsBlock matrix is the
				// transpose of the block. Example: a 2x3 block written as a,b,c,d,e,f loads as
				// columns (a,b,c) and (d,e,f), and the transpose gives back rows [a b c] and [d e
				// f].
				blockMat=new DenseMatrix(nColsBlock,nRowsBlock,blockData).transpose(); // the data are row-first
				}	
					
			sp.insertBlock(Ar0,Ac0,blockMat);
			}		
		
		return sp;
		}
	
	public RowwiseSparseMatrix toRowwiseSorted()
		{
		RowwiseSparseMatrix ret=new RowwiseSparseMatrix(this.numRows, this.numCols);
		
		int nElems=0;
		
		for(BlockDef block:blocks)
			{
			double[] blockFlatData=null;
			if(!(block.mat instanceof DiagonalMatrix))
				{
				// Converted to dense once per block, so column-major indexing br+c*numRows works
				// whatever the block type is.
				blockFlatData=block.mat.toDenseMatrix().getFlatArray();
				}
			
			for(int br=0;br<block.mat.numRows;br++)
				{
				int gr=block.r0+br;
				
				if(block.mat instanceof DiagonalMatrix)
					{
					// A diagonal block adds only one element per row, at column c0+br.
					ret.insertRowPart(gr,block.c0+br,new double[]{block.mat.get(br,br)});
					}
				else
					{
					double[] blockRowData=new double[block.mat.numCols];
					for(int c=0;c<block.mat.numCols;c++) blockRowData[c]=blockFlatData[br+c*block.mat.numRows];
					ret.insertRowPart(gr,block.c0,blockRowData);
					}
				}
			}
		
		return ret;		
		}
	
	public int getNumberOfElementsOccupied()
		{
		int n=0;
		
		for(BlockDef block:blocks)
			{
			// Counts the stored values of each block, which for a diagonal block is not its full
			// row times column area.
			n+=block.mat.values.length;
			}
		
		return n;
		}
	public int getNumberOfNonZeroElements()
		{
		int n=0;
		
		for(BlockDef block:blocks)
			{
			for(int i=0;i<block.mat.values.length;i++)
				{
				if(block.mat.values[i]!=0) n++;
				}
			}
		
		return n;
		}
	
	public void dumpOccupationMask(String fileName)
		{
		double[][] out=new double[numRows][numCols];
		
		for(BlockDef block:blocks)
			{
			for(int c=0;c<block.mat.numCols;c++)
				{
				for(int r=0;r<block.mat.numRows;r++)
					{
					// Marks each block's whole bounding box with 1, including the off-diagonal
					// cells of diagonal blocks.
					out[block.r0+r][block.c0+c]=1;
					}
				}
			}
						
		BinaryMatrixFile.mustWrite(fileName,out,false);
		}

	public ArrayList<BlockDef> getBlocks()
		{
		// Returns the live list, so changes made through it alter this matrix and skip the overlap
		// checks.
		return blocks;
		}
	}
