/*
 * Turns an XML stream into a live graph of Graph and Node objects. deserialize first unmarshals
 * the XML with JAXB into the seed.minerva.ws model. It then makes three recursive passes over that
 * model: one instantiates each graph and node from its javaclass name, one names graphs and
 * attaches their subgraphs and nodes, and one names nodes and wires their connections. The passes
 * share the element-to-instance map and the set of connected nodes, both cleared at the start of
 * each call, so calls must not overlap.
 */
package seed.minerva;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

public class XMLDeserializer {

	private static XMLDeserializer instance = null;
	JAXBContext jaxbContext;
	
	/**
	 * Filled by createGraphElements and read by the later passes to find the instance built for
	 * each XML graph or node.
	 */
	HashMap<seed.minerva.ws.GraphElement,GraphElement> map = new HashMap<seed.minerva.ws.GraphElement,GraphElement>();
	/**
	 * Nodes already named and wired; createNode adds to it before configuring, so repeat visits
	 * and connections that loop back stop at once.
	 */
	HashSet<seed.minerva.ws.Node> connected = new HashSet<seed.minerva.ws.Node>();
	
	protected XMLDeserializer() {
		try {
			jaxbContext = JAXBContext.newInstance("seed.minerva.ws");
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new MinervaRuntimeException("Could not create JAXB context: seed.minerva.ws");
		}
	}
	
	/**
	 * Creates the shared deserializer on first call and returns that same one afterwards.
	 */
	public static XMLDeserializer instance() {
		if (instance==null)
			instance = new XMLDeserializer();
		return instance;
	}

	public Graph deserialize(InputStream in) throws Exception {
		Unmarshaller un = jaxbContext.createUnmarshaller();
		
		map.clear();
		connected.clear();
		
		// parse XML without resolving DTDs or external entities
		XMLInputFactory xif = XMLInputFactory.newFactory();
		xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		XMLStreamReader reader = xif.createXMLStreamReader(in);
		seed.minerva.ws.Graph graph_xml = (seed.minerva.ws.Graph)un.unmarshal(reader);

		// instantiate all graph elements
		createGraphElements(graph_xml);
		
		// create graph, then connect its nodes once all of them are in it
		Graph g = createGraph(graph_xml);
		// Runs after every node has been instantiated, so any parent a connection names already
		// has an instance in map.
		connectNodes(graph_xml);
		return g;
	}

	private void connectNodes(seed.minerva.ws.Graph graph_xml) throws Exception {
		for (seed.minerva.ws.Graph subgraph_xml : graph_xml.getSubgraphs())
			connectNodes(subgraph_xml);
		for (seed.minerva.ws.Node node_xml : graph_xml.getNodes())
			createNode(node_xml);
	}
	
	private void createGraphElements(seed.minerva.ws.Graph graph_xml) throws Exception {
		
		// first instantiate the current graph
		map.put(graph_xml, newElement(graph_xml.getJavaclass(), Graph.class)); 
		
		// now descend into all subgraphs and build them
		for (seed.minerva.ws.Graph subgraph_xml : graph_xml.getSubgraphs())
			createGraphElements(subgraph_xml);

		// finally, build all nodes
		for (seed.minerva.ws.Node node_xml : graph_xml.getNodes())
			map.put(node_xml, newElement(node_xml.getJavaclass(), Node.class));
	}

	private static <T> T newElement(String className, Class<T> type) throws Exception {
		// Loads the class without initializing it; asSubclass throws ClassCastException if it is
		// not a subtype of the requested type, and newInstance needs an accessible no-argument
		// constructor.
		Class<? extends T> cls = Class.forName(className, false, XMLDeserializer.class.getClassLoader()).asSubclass(type);
		return cls.newInstance();
	}
		
	private Graph createGraph(seed.minerva.ws.Graph graph_xml) throws Exception {
		Graph g=(Graph)map.get(graph_xml);
		g.setName(graph_xml.getName());
	
		// add all subgraphs
		for (seed.minerva.ws.Graph subgraph_xml : graph_xml.getSubgraphs())
			g.addGraph(createGraph(subgraph_xml));
		
		// add all nodes
		for (seed.minerva.ws.Node node_xml : graph_xml.getNodes())
			g.addNode((Node)map.get(node_xml));
		
		return g;
	}

	private Node createNode(seed.minerva.ws.Node node_xml) throws Exception {
		Node node=(Node)map.get(node_xml);
		// A false result means an earlier visit, for example as another node's parent, already
		// handled this node.
		if (!connected.add(node_xml))
			return node;
		
		node.setName(node_xml.getName());

		// configure now all connections of current nodes
		for (seed.minerva.ws.Connection connection_xml : node_xml.getConnection()) {
					
			// find parent node, connected first so that its type is known
			if (connection_xml.getParent()!=null)
				createNode(connection_xml.getParent());
			Node parent = (Node)map.get(connection_xml.getParent());
			Class parentInterface=null;
			Method parentMethod=null;
			
			// Null and empty strings both count as absent and leave the interface or method null.
			if (connection_xml.getParentInterface()!=null && !connection_xml.getParentInterface().equals(""))
				parentInterface = Class.forName(connection_xml.getParentInterface(), false, XMLDeserializer.class.getClassLoader());
			if (connection_xml.getParentMethod()!=null && !connection_xml.getParentMethod().equals(""))
				parentMethod = parent.getMethod(connection_xml.getParentMethod());
			
			node.setConnection(connection_xml.getName(), parent, parentInterface, parentMethod);
		}

		return node;
	}
}
