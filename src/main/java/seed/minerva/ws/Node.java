package seed.minerva.ws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;

/**
 * XML binding of a node: its name, which is its XML id (so node names must be unique in a
 * document), and its connections.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Node extends GraphElement {

	@XmlAttribute
	@XmlID
	protected String name;

	@XmlElement(name = "connection")
	protected List<Connection> connection = new ArrayList<Connection>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Connection> getConnection() {
		return connection;
	}
}
