/*
 * Gives the mean of a connected DoubleArray as a single double. The mean is computed by
 * Algorithms.mean on each getDouble call, and updateState keeps no state.
 */
package seed.minerva.nodetypes;

import garlenex.Algorithms;

import seed.minerva.ConnectionPoint;
import seed.minerva.Graph;
import seed.minerva.Node;
import seed.minerva.StateFullNodeImpl;

public class Mean extends StateFullNodeImpl implements DoubleValue{

	DoubleArray values;
	
	public Mean(){
		this(null,"mean",null);
	}
	
    public Mean(String name){
    	this(null,name,null);
	}	
		
	public Mean(Graph g,String name){
		this(g,name,null);
	}

	public Mean(Graph g,String name,DoubleArray values){
		super(name);
		addConnectionPoint(new ConnectionPoint("values", DoubleArray.class, false, getField("values")));
		if(g!=null)g.add(this);
		// Unlike adding to the graph, the connection is made whenever values is given, even if
		// there is no graph.
		if(values!= null) this.setConnection("values", (Node) values);
	}
	
	@Override
	public double getDouble() {
		update();
		return Algorithms.mean(values.getDoubleArray());
	}

	@Override
	public void updateState(){}

}
