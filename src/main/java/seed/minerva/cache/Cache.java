/*
 * Holds cached values in a HashMap keyed by Key, whose equals and hashCode compare the wrapped
 * arrays by content, so a freshly built key with equal numbers finds an earlier entry. A separate
 * string-keyed property map stores named values, and both maps serialise with the object.
 */
package seed.minerva.cache;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;

public class Cache implements Serializable {

    private static final long serialVersionUID = 1;
    HashMap<Key, Object> map = new HashMap<Key, Object>();
    HashMap<String, Object> properties = new HashMap<String, Object>();

    public void put(Key key, Object value) {
        map.put(key, value);
    }

    public Object get(Key key) {
        return map.get(key);
    }

    public Object[] getAllValues() {
        return map.values().toArray();
    }

    public void clear() {
        map.clear();
    }

    public void addProperty(String name, Object value) {
        properties.put(name, value);
    }

    public void removeProperty(String name) {
        properties.remove(name);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public HashMap getMap() {
        return map;
    }

    public static class Key implements Serializable {

        private static final long serialVersionUID = 1;
        private Object[] objects;

        /**
         * Each double array becomes one element, so Key(a, b) matches Key(a2, b2) when a equals a2
         * and b equals b2 element by element.
         */
        public Key(double[]... array) {
            objects = new Object[array.length];
            for (int i = 0; i<array.length; i++)
                objects[i] = array[i];
        }

        /**
         * The array is kept, not copied, so changing it after a put changes the key's hash.
         */
        public Key(Object[] objects) {
            this.objects = objects;
        }

        public boolean equals(Object arg0) {
            return Arrays.deepEquals(objects, ((Key) arg0).objects);
        }

        public int hashCode() {
            return Arrays.deepHashCode(objects);
        }

        public Object[] getObjects() {
            return objects;
        }
    }
}
