package seed.minerva;

/**
 * Marker interface for data sources.
 */
public interface DataSource {

}
