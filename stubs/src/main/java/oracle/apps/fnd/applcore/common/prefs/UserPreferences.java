/*
 * Stand-in for the Fusion ApplCore user preferences (oracle.apps.fnd.applcore),
 * which these machines cannot have: the preferences that PreferencesExtractor read.
 */
package oracle.apps.fnd.applcore.common.prefs;

import java.util.Map;

public interface UserPreferences
{
	/** Names the preferences as they are now; a state cookie carries it */
	String getCacheKey();

	/** Session property names and their values */
	Map<String, String> getSessionProperties();
}
