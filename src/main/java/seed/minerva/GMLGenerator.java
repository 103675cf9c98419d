/*
 * Builds a GML text description of a graphical model for a graph viewer. init gives every node,
 * the model itself and every subgraph a sequential integer id. generate then writes one node block
 * per model node, one edge per parent-to-child link, and one group node per graph. Each writer
 * looks ids up in graphelem_id_map, so init must run before any of them. The gid lines place nodes
 * and subgraphs inside the group node of their owning graph.
 */
package seed.minerva;

import java.util.HashMap;
import java.util.Set;

import seed.minerva.nodetypes.DoubleValue;

public class GMLGenerator {
	GraphicalModel g;
	HashMap<Integer,GraphElement> id_graphelem_map = new HashMap<Integer,GraphElement>();
	/**
	 * The element-to-id map is the one every writer reads; id_graphelem_map holds the same pairs
	 * keyed the other way.
	 */
	HashMap<GraphElement,Integer> graphelem_id_map = new HashMap<GraphElement,Integer>();
	/**
	 * Counter behind nextId; it is incremented before use, so the first id handed out is 1.
	 */
	int idCounter = 0;
	
	StringBuffer out;
	
	public GMLGenerator(GraphicalModel g) {
		this.g = g;
	}
	
	/**
	 * Generate the GML file as a string.
	 * @return the string description of the gml file
	 */
	public String generate() {
		// Resets the buffer and assigns all ids up front, so edges and gid lines can refer to
		// elements that are written later in the output.
		init();
		
		out.append("graph\n");
		out.append("[\n");
		// In yEd-style GML, hierarchic together with the isGroup and gid entries below lets group
		// nodes contain other nodes.
		out.append("hierarchic	1\n");
		out.append("directed 1\n");
		
		// write Nodes
		Set<Node> nodes = g.getAllNodes();
		for (Node node: nodes) {
			// Probability nodes are drawn as ellipses, gray when observed and light blue
			// otherwise; every other node is an orange rounded rectangle.
			if (node instanceof ProbabilityNode)
				writeProbabilityNode((ProbabilityNode)node, 1);
			else
				writeStandardNode(node, 1);
		}
		// write edges
		for (Node node: nodes) {
			// One edge is written per child, from parent to child with an empty label; a node
			// without children contributes no edges.
			Set<Node> children = node.getChildren();
			for (Node child: children) {
				writeStandardEdge(node, child, "", 1);
			}
		}
		// write graphs
		writeGraph(g, 1);
		Set<seed.minerva.Graph> graphs = g.getAllSubgraphs();
		for (seed.minerva.Graph graph: graphs) {
			writeGraph(graph, 1);
		}
		
		out.append("]\n");
		
		return out.toString();
	}
	
	private void init() {
		out = new StringBuffer();
		
		// init ids
		Set<Node> nodes = g.getAllNodes();
		for (Node node: nodes) {
			registerGraphElement(node);
		}
		// The model is registered after all nodes, so with three nodes they get ids 1 to 3, the
		// model gets 4, and subgraphs start at 5.
		registerGraphElement(g);
		Set<seed.minerva.Graph> graphs = g.getAllSubgraphs();
		for (seed.minerva.Graph graph: graphs) {
			registerGraphElement(graph);
		}
	}
	
	private void registerGraphElement(GraphElement elem) {
		int id = nextId();
		id_graphelem_map.put(id, elem);
		graphelem_id_map.put(elem, id);
	}

	private void writeProbabilityNode(ProbabilityNode node, int level) {
		// Unboxing the looked-up id throws NullPointerException if init did not register this
		// node.
		int id = graphelem_id_map.get(node);
		
		String tabs="";
		// One tab per level; every call here passes level 1, giving a single tab of indentation.
		for (int i=0; i<level; i++)tabs+="\t";
		
		out.append(tabs+"node\n");
		out.append(tabs+"[\n");
		out.append(tabs+"	id "+id+"\n");
		out.append(tabs+"	label \""+node.getName()+"\"\n");
		out.append(tabs+"	graphics\n");
		out.append(tabs+"	[\n");
		out.append(tabs+"		type \"ellipse\"\n");
		if (node.isObserved())
			out.append(tabs+"		fill \"#808080\"\n");
		else
			out.append(tabs+"		fill \"#CCCCFF\"\n");
		out.append(tabs+"		outline \"#000000\"\n");
		out.append(tabs+"		dropShadowOffsetX 5\n");
		out.append(tabs+"		dropShadowOffsetY 5\n");
		out.append(tabs+"		leftBorderInset 0.0\n");
		out.append(tabs+"		rightBorderInset 0.0\n");
		out.append(tabs+"	]\n");
		// Links the node to the group node of the graph that owns it.
		out.append(tabs+"	gid "+graphelem_id_map.get(node.getGraph())+"\n");
		out.append(tabs+"]\n");
	}
	
	private void writeStandardNode(Node node, int level) {
		int id = graphelem_id_map.get(node);
		
		String tabs="";
		for (int i=0; i<level; i++)tabs+="\t";
		
		out.append(tabs+"node\n");
		out.append(tabs+"[\n");
		out.append(tabs+"	id "+id+"\n");
		out.append(tabs+"	label \""+node.getName()+"\"\n");
		out.append(tabs+"	graphics\n");
		out.append(tabs+"	[\n");
		out.append(tabs+"		type \"roundrectangle\"\n");
		out.append(tabs+"		fill \"#FF6600\"\n");
		out.append(tabs+"		outline \"#000000\"\n");
		out.append(tabs+"		dropShadowOffsetX 5\n");
		out.append(tabs+"		dropShadowOffsetY 5\n");
		out.append(tabs+"		leftBorderInset 0.0\n");
		out.append(tabs+"		rightBorderInset 0.0\n");
		out.append(tabs+"	]\n");
		out.append(tabs+"	gid "+graphelem_id_map.get(node.getGraph())+"\n");
		out.append(tabs+"]\n");
}
	
	private void writeStandardEdge(Node source, Node target, String label, int level) {
		int idSource = graphelem_id_map.get(source);
		int idTarget = graphelem_id_map.get(target);
		
		String tabs="";
		for (int i=0; i<level; i++)tabs+="\t";
		
		out.append(tabs+"edge\n");
		out.append(tabs+"[\n");
		out.append(tabs+"	source "+idSource+"\n");
		out.append(tabs+"	target "+idTarget+"\n");
		out.append(tabs+"	label \""+label+"\"\n");
		out.append(tabs+"	graphics\n");
		out.append(tabs+"	[\n");
		out.append(tabs+"		fill \"#000000\"\n");
		out.append(tabs+"	]\n");
		out.append(tabs+"]\n");
	}
	
	private void writeGraph(Graph graph, int level) {
		int id = graphelem_id_map.get(graph);
		
		String tabs="";
		for (int i=0; i<level; i++)tabs+="\t";
		
		out.append(tabs+"node\n");
		out.append(tabs+"[\n");
		out.append(tabs+"	id "+id+"\n");
		out.append(tabs+"	label \""+graph.getName()+"\"\n");
		out.append(tabs+"	graphics\n");
		out.append(tabs+"	[\n");
		out.append(tabs+"		type \"roundrectangle\"\n");
		out.append(tabs+"		fill \"#CAECFF84\"\n");
		out.append(tabs+"		outline \"#666699\"\n");
		out.append(tabs+"		outlineStyle \"dotted\"\n");
		out.append(tabs+"		topBorderInset 0.0\n");
		out.append(tabs+"		bottomBorderInset 0.0\n");
		out.append(tabs+"		leftBorderInset 0.0\n");
		out.append(tabs+"		rightBorderInset 0.0\n");
		out.append(tabs+"	]\n");
		out.append(tabs+"	LabelGraphics\n");
		out.append(tabs+"	[\n");
		out.append(tabs+"		text \""+graph.getName()+"\"\n");
		out.append(tabs+"		fill \"#99CCFF\"\n");
		out.append(tabs+"		fontSize 15\n");
		out.append(tabs+"		fontName \"Dialog\"\n");
		out.append(tabs+"		alignment \"right\"\n");
		out.append(tabs+"		autoSizePolicy \"node_width\"\n");
		out.append(tabs+"		anchor \"t\"\n");
		out.append(tabs+"		borderDistance 0.0\n");
		out.append(tabs+"	]\n");
		out.append(tabs+"	isGroup	1\n");
		// Only graphs with a parent get a gid, which nests a subgraph inside its parent's group
		// node.
		Graph parent = graph.getGraphParent();
		if (parent!=null)
			out.append(tabs+"	gid "+graphelem_id_map.get(parent)+"\n");
		out.append(tabs+"]\n");
	}
	
	private int nextId() {
		idCounter++;
		return idCounter;
	}
	
	public static void main(String[] args) {
	    runTest();
	}
	
	public static void runTest() {
		// Builds a tiny model of two constant values feeding an observed Normal node and prints
		// its GML to standard output.
		GraphicalModel g = new GraphicalModel("Test graph 2"); 
		DoubleValue a = new DoubleImpl(g, "a", 1.1);
		DoubleValue s = new DoubleImpl(g, "s", 0.1);
		new Normal(g, "aobs", a, s, 1.5, ProbabilityNode.OBSERVED);
		GMLGenerator gml = new GMLGenerator(g);
		System.out.println(gml.generate());
	}
}
