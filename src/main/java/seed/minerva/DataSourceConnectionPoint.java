package seed.minerva;

import java.lang.reflect.Field;

/**
 * A connection point that gets its information from a DataSource instead of a
 * StateFullNode.
 */
public class DataSourceConnectionPoint extends ConnectionPoint {

	public DataSourceConnectionPoint(String name, Class type, boolean optional, Field field) {
		super(name, type, optional, field);
	}

}
