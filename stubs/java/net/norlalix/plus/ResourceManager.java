// Stand-in for the map engine's resource manager (offline map indexes), which this project doesn't
// hold; it loads no map files.
package net.norlalix.plus;

import java.util.ArrayList;
import java.util.List;

public class ResourceManager {

	public ResourceManager(OsmandApplication app) {
	}

	/**
	 * Picks up a changed map storage directory.
	 */
	public void resetStoreDirectory() {
	}

	/**
	 * Reloads the offline map files and returns the warnings met; the stand-in has none.
	 */
	public List<String> reloadIndexes(ProgressDialogImplementation progress) {
		return new ArrayList<String>();
	}
}
