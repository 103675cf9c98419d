package seed.minerva.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlIDREF;

/**
 * XML binding of a connection: the connection point's name, the parent node (a reference to
 * its id) and, for a connection through a method proxy, the parent's interface and method.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Connection {

	@XmlAttribute
	protected String name;

	@XmlAttribute
	@XmlIDREF
	protected Node parent;

	@XmlAttribute
	protected String parentInterface;

	@XmlAttribute
	protected String parentMethod;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Node getParent() {
		return parent;
	}

	public void setParent(Node parent) {
		this.parent = parent;
	}

	public String getParentInterface() {
		return parentInterface;
	}

	public void setParentInterface(String parentInterface) {
		this.parentInterface = parentInterface;
	}

	public String getParentMethod() {
		return parentMethod;
	}

	public void setParentMethod(String parentMethod) {
		this.parentMethod = parentMethod;
	}
}
