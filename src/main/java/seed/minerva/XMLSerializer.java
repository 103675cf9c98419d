/*
 * Turns a Graph, with its subgraphs and nodes, into the JAXB objects of the seed.minerva.ws
 * package and marshals them as XML to a stream. One shared instance holds the JAXB context and a
 * map from each graph element to its XML object. serialize clears the map and lets
 * createGraphElements allocate an empty XML object for every graph and node. Only then does it
 * fill them through createGraph and createNode. This way a connection can point at its parent's
 * XML object whatever order the nodes are visited in.
 */
package seed.minerva;

import java.io.OutputStream;
import java.util.HashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

public class XMLSerializer {

	private static XMLSerializer instance = null;
	JAXBContext jaxbContext;
	
	HashMap<GraphElement,seed.minerva.ws.GraphElement> map = new HashMap<GraphElement,seed.minerva.ws.GraphElement>();
	
	protected XMLSerializer() {
		try {
			// The context is built from the package name, so that package must carry JAXB
			// metadata; a failure is printed and rethrown as a runtime exception.
			jaxbContext = JAXBContext.newInstance("seed.minerva.ws");
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new MinervaRuntimeException("Could not create JAXB context: seed.minerva.ws");
		}
	}
	
	public static XMLSerializer instance() {
		// The instance is created on the first call and reused afterwards.
		if (instance==null)
			instance = new XMLSerializer();
		return instance;
	}

	public void serialize(Graph g, OutputStream out) throws Exception {
		Marshaller ma = jaxbContext.createMarshaller();
		
		// create XML elements
		map.clear();
		// Must run before createGraph, which looks up every element in the map and casts it.
		createGraphElements(g);

		// create XML
		ma.marshal(createGraph(g),out);
	}
	
	private void createGraphElements(Graph graph) throws Exception {
		
		// first map current graph to a new XML graph
		map.put(graph, new seed.minerva.ws.Graph()); 
		
		// assign XML elements now to all remaining graphs
		for (Graph g : graph.getAllSubgraphs())
			map.put(g, new seed.minerva.ws.Graph());

		// finally, assign XML elements to all nodes
		for (Node node : graph.getAllNodes())
			map.put(node, new seed.minerva.ws.Node());
	}
		
	private seed.minerva.ws.Graph createGraph(Graph graph) throws Exception {
		// Recursion through getGraphChildren and getNodes fills in the objects allocated in the
		// first pass.
		seed.minerva.ws.Graph graph_xml=(seed.minerva.ws.Graph)map.get(graph);
		graph_xml.setName(graph.getName());
		graph_xml.setJavaclass(graph.getClass().getName());
	
		// add all subgraphs
		for (Graph subgraph : graph.getGraphChildren())
			graph_xml.getSubgraphs().add(createGraph(subgraph));
		
		// add all nodes
		for (Node node : graph.getNodes())
			graph_xml.getNodes().add(createNode(node));
		
		return graph_xml;
	}

	private seed.minerva.ws.Node createNode(Node node) throws Exception {
		seed.minerva.ws.Node node_xml=(seed.minerva.ws.Node)map.get(node);
		node_xml.setName(node.getName());
		node_xml.setJavaclass(node.getClass().getName());

		// configure now all connections of current nodes
		for (Connection connection : node.getConnections()) {
			seed.minerva.ws.Connection connection_xml = new seed.minerva.ws.Connection();
			connection_xml.setName(connection.getConnectionPoint().getName());
			
			// define parent embedding
			seed.minerva.ws.Node parent_xml = (seed.minerva.ws.Node)map.get(connection.getParent());
			connection_xml.setParent(parent_xml);
			
			// The interface and method are written only when the connection has them set.
			if (connection.getParentInterface()!=null)
				connection_xml.setParentInterface(connection.getParentInterface().getCanonicalName());
			if (connection.getParentMethod()!=null)
				connection_xml.setParentMethod(connection.getParentMethod().getName());
							
			node_xml.getConnection().add(connection_xml);
		}

		return node_xml;
	}
}
