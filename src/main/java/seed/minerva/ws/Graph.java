/*
 * Maps an XML graph element to a tree: nested graph elements become subgraphs, node elements
 * become Node objects, and the Java class attribute is inherited.
 */
package seed.minerva.ws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * XML binding of a graph: its name, its subgraphs and its nodes.
 */
@XmlRootElement(name = "graph")
@XmlAccessorType(XmlAccessType.FIELD)
public class Graph extends GraphElement {

	@XmlAttribute
	protected String name;

	/**
	 * Both lists start empty, so a graph without nested elements unmarshals to empty lists, not
	 * null.
	 */
	@XmlElement(name = "graph")
	protected List<Graph> subgraphs = new ArrayList<Graph>();

	@XmlElement(name = "node")
	protected List<Node> nodes = new ArrayList<Node>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the live list; with no setter, callers add subgraphs by changing it.
	 */
	public List<Graph> getSubgraphs() {
		return subgraphs;
	}

	public List<Node> getNodes() {
		return nodes;
	}
}
