package garlenex;

/** Calculates weights and nodes (poles) for Gauss quadrature.
 * 
 * This class uses Jacobi-Matrix and its Eigenvalue-decomposition to calculate the values.
 * <br> <br>
 * Vorsicht: Wir treffen die Annahme, dass die matrix diagonaliserbar ist. <br>
 * Wir erhalten außerdem eine ONB und damit orthonormale Eigenvektoren.
 */
public class GaussLegendre {
	
	static final int PRECISION=15;	/// gives 1e-15
	
	int n; // order
	double poles[];
	double weights[];
	double x[];
	double w[];
	
	/** creates an empty GL class object */
	public GaussLegendre() {
		n=-1;
		poles=null;
		weights=null;
		x=null;
		w=null;
	}
	
	
	/** creates a quadrature of specific order
	 *
	 * @param order
	 */
	public GaussLegendre(int order) {
		n=order;
		poles=null;
		weights=null;
		x=null;
		w=null;
		initWeights();
	}
	
	
	/** creates a GL-scheme of specific order, limits and initializes weights and abscissas
	 *
	 * @param order			number of weights/nodes
	 * @param lower			lower integration limit
	 * @param upper			upper integration limit
 	 */
	public GaussLegendre(int order, double lower, double upper) {
		this(order);
		setLimits(lower, upper);
	}
	
	public static void printWeightsAndPoles(int order, double minlim, double maxlim) {
		GaussLegendre gl=new GaussLegendre(order);
		gl.setLimits(minlim, maxlim);
		double w[]=gl.getWeights();
		double p[]=gl.getPoles();
		
		System.out.println("Weights and Poles for order "+order+", interval "+minlim+"->"+maxlim);
		for(int i=0; i<w.length; i++)
			System.out.println(""+i+": "+w[i]+", "+p[i]);
	}
	
	/** sets the order of the GL quadrature and reinitializes the weights/nodes. Doesn't alter any limits */
	public void setOrder(int order) {
		if (n==order)
			return;

		n=order;
		poles=null;
		weights=null;
		x=null;
		w=null;
		initWeights();
	}
	
	/** sets the limits which are used for the integration interval.
	 * Calculating the correspondingly altered nodes is done by simple transformations.
	 * 
	 * @param l		lower limit
	 * @param u		upper limit
	 */
	public void setLimits(double l, double u) {
		this.x=new double[n];
		this.w=new double[n];
		
		double d=(u-l)/2.0;
		for(int i=0; i<n; i++) { 
			x[i]=d*(poles[i]+1)+l;
			w[i]=d*weights[i];
		}
	}
	
	/** returns the nodes of the currently set integration interval */
	public double[] getPoles() { return x; }
	/** returns the weights of the current integration interval */
	public double[] getWeights() { return w; }
	
	/************************************************************************/
	
	/** computes the weights and abscissas (poles) of the Gauss-Legendre quadrature scheme of the specified order on [-1, 1].
	  * The Jacobi matrix J of the three term recurrence relation is built and the abscissas and weights are then extracted from the
	  * Eigenvalue/-Vector decomposition J=V*SpekCol*V^T. */
	private void initWeights() {
	
		poles=new double[n];
		weights=new double[n];
		
		/* Variable Declarations */
		double ja[][]=new double[n][];
		double jv[][]=new double[n][];

		int i,k;	/* Indexvarianblen */
		
		for(i=0; i<n; i++)	ja[i]=new double[i+1];	// unterdiagonalmatrix
		for(k=0; k<n; k++)	jv[k]=new double[n];		// quadratmatrix
		
		/* Jacobimatrix-Construction */
		for(k=0; k<n-1; k++)	/* Nebendiagonalelemente b_k=(k+1)/sqrt(4(k+1)²-1) */
			poles[k]=(k+1)/Math.sqrt(4.0*(k+1)*(k+1)-1);
		
		for(k=0; k<n; k++)
			for(i=0; i<=k; i++)	/* Dreiecksmatrix, also untere hälfte */
				ja[k][i]=(i==k-1)?poles[i]:0;
		
		/* Jacobi-Matrix gegeben*/
		
		jacobi(ja, jv);	/* Eigenvector Matrix v (näherungsweise) von ja bestimmen */
		
		/* Die quadratur x ist um 0, also -1 bis 1 symmetrisch! */
		
		/* Abissci and weights exctraction */
		
		// weights sind die squareelemente der ersten zeile von V
		// achtung, faktor 2 beachten! Nämlich NICHT integral_{-1}^{1} dx = 1 sondern 2!!!
		// die poles sind die diagonalelemente von ja
		
		for(k=0; k<n; k++)
		{
			weights[k]=2.0*(jv[0][k]*jv[0][k]);
			poles[k]=ja[k][k];
		}
		
		return;
	}

	private void jacobi(double ja[][], double jv[][])
	{
		double delta=Math.pow(10,-PRECISION); // numerical exactness is reached when differences of iterations are below this prescribed bound
		double eps=delta;
		double residuum,sum;

		/* Diagonalize ja using the Schwarz/Jacobi transformations */
		
		int i,j,p,q;	/* Indexvariablen */
		
		for(i=0; i<n; i++)
		{
			jv[i][i]=1.0;
			for(j=0; j<n; j++)
				if(i!=j) jv[i][j]=0.0;
		}
		int k=0;	/* number of sweeps without a change of the residuum */
		residuum=Double.MAX_VALUE;
		sum=0.0;
		do
		{											/* repeat until ||F||² < e² or the residuum stagnated 5 times */
			for(p=0; p<n-1; p++) 
				for(q=p+1; q<n; q++)
				{
					if (Math.abs(ja[q][p])>eps)
					{
						double teta=((ja[q][q]-ja[p][p])/(2*ja[q][p]));
						double t=1.0;

						if (Math.abs(teta)>delta)
							t=(teta>0) ? 1/(teta+Math.sqrt(teta*teta+1)) : 1/(teta-Math.sqrt(teta*teta+1));
						
						double c=1/Math.sqrt(1+t*t);
						double s=c*t;
						double r=s/(1+c);

						ja[p][p]-=t*ja[q][p];
						ja[q][q]+=t*ja[q][p];
						ja[q][p]=0.0;

						for(j=0; j<p; j++)
						{
							double g=ja[q][j]+r*ja[p][j];
							double h=ja[p][j]-r*ja[q][j];

							ja[p][j]-=s*g; ja[q][j]+=s*h;
						}
							
						for(i=p+1; i<q; i++)
						{
							double g=ja[q][i]+r*ja[i][p];
							double h=ja[i][p]-r*ja[q][i];
							
							ja[i][p]-=s*g; ja[q][i]+=s*h;
						}
							
						for(i=q+1; i<n; i++)
						{
							double g=ja[i][q]+r*ja[i][p];
							double h=ja[i][p]-r*ja[i][q];
							
							ja[i][p]-=s*g; ja[i][q]+=s*h;
						}
							
						for(i=0; i<n; i++)
						{
							double g=jv[i][q]+r*jv[i][p];
							double h=jv[i][p]-r*jv[i][q];
							
							jv[i][p]-=s*g; jv[i][q]+=s*h;
						}
					}
				}
					
			for(i=1; i<n; i++)
				for(j=0; j<i; j++)
					sum+=ja[i][j]*ja[i][j];
			
			if (Math.abs(residuum-(2*sum-eps*eps))<eps) k++;
			residuum=2*sum-eps*eps;
		} while (2*sum>eps*eps && k<5);

		return;
	}

}
