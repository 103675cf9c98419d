package seed.minerva;

import java.lang.reflect.Field;

/**
 * Possible connection point at a node.
 * <p>
 * Connection points have the following properties:
 * <ul>
 * <li>name:string: the name of the connection point
 * <li>types:list-of-Class: the class alternatives that are allowed to connect
 * <li>optional:boolean: whether this connection is optional
 * <li>fields:list-of-Field or null: the fields that get set on connection
 * </ul>
 */
public class ConnectionPoint {
	/**
	 * The unique name of this connection point.
	 */
	String name;

	/**
	 * The possible types of nodes that may connect to this ConnectionPoint.
	 */
	Class[] types;

	/**
	 * Whether a connection is optional.
	 */
	boolean optional = false;

	/**
	 * The exposed fields of the source when connection to this point. Must have
	 * the same length as the <code>types</code> and can be null or empty if no
	 * automatic field exposing is desired.
	 */
	Field[] fields;

	/**
	 * Create a new connection point.
	 * 
	 * @param name
	 *            the name of the connection (must be unique at one node)
	 * @param type
	 *            the single possible type of child that may connect to this
	 *            point.
	 * @param optional
	 *            a boolean to denote if connection to this point is optional
	 * @param field
	 *            the field that get set when a node is connected to this point
	 *            (may be null)
	 */
	public ConnectionPoint(String name, Class type, boolean optional, Field field) {
		this(name, new Class[] { type }, optional, field == null ? null : new Field[] { field });
	}

	/**
	 * Create a new connection point.
	 * 
	 * @param name
	 *            the name of the connection (must be unique at one node)
	 * @param types
	 *            the alternative types that may connect at this point
	 * @param optional
	 *            a boolean to denote if connection to this point is optional
	 * @param fields
	 *            the fields that get set when a node is connected to this point
	 *            (may be null), must be of the same length as the parameter
	 *            <code>types</code>
	 */
	public ConnectionPoint(String name, Class[] types, boolean optional, Field[] fields) {
		this.name = name;
		this.types = types;
		this.optional = optional;
		this.fields = fields;
		if (types == null || types.length == 0)
			throw new MinervaRuntimeException("Connectionpoint type must not be null.");
		if (!fieldsOK(types, fields))
			throw new MinervaRuntimeException("The given fields do not match the connection point alternative types.");
		if (fields != null)
			for (Field field : fields) {
				field.setAccessible(true);
			}
	}

	/**
	 * Checks that the fields match the connection types.
	 * 
	 * @param connectionTypes
	 *            the connection types
	 * @param fields
	 *            the fields
	 * 
	 * @return true, if fields ok
	 */
	protected boolean fieldsOK(Class[] connectionTypes, Field[] fields) {
		if (fields == null || fields.length == 0)
			return true;
		if (fields.length != connectionTypes.length)
			return false;
		for (int i = 0; i < connectionTypes.length; i++)
			if (!fields[i].getType().isAssignableFrom(connectionTypes[i]))
				return false;
		return true;
	}

	/**
	 * Gets the name of this connection (must be unique at one node).
	 * 
	 * @return the name of this connection
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the possible child node types that may connect here.
	 * 
	 * @return the possible child node types that may connect here
	 */
	public Class[] getTypes() {
		return types;
	}

	/**
	 * Gets the optional flag of this connection.
	 * 
	 * @return the optional flag of this connection
	 */
	public boolean isOptional() {
		return optional;
	}

	/**
	 * Gets the fields that are set when a node connects here.
	 * 
	 * @return the fields that are set when a node connects here
	 */
	public Field[] getFields() {
		return fields;
	}

	/**
	 * Gets the types of this connection point as a human readable string.
	 * 
	 * @return the types of this connection point as a human readable string
	 */
	protected String getTypesAsString() {
		String typelist = "";
		for (Class type : types)
			typelist += type.getCanonicalName() + " ";
		return typelist;
	}
}
