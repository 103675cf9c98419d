package seed.minerva.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * XML binding of a graph element: the Java class that the element is an instance of.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class GraphElement {

	@XmlAttribute
	protected String javaclass;

	public String getJavaclass() {
		return javaclass;
	}

	public void setJavaclass(String javaclass) {
		this.javaclass = javaclass;
	}
}
