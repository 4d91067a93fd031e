package use.net.osmand.plus;

/**
 * The application as seen by the formatting helpers; OsmandApplication implements it.
 */
public interface ClientContext {
}
