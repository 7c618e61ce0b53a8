package oracle.bi.web.jaxwsutils;

public abstract class BIPSSessionsCache
{
	/**
	 * constructor
	 */
	public BIPSSessionsCache()
	{
		super();
	}
	
	/**
	 * Every handle taken from the pool should end with one of the close calls.
	 */
	public static interface SessionHandle
	{
			public String getSessionID();

			/**
			 * closes the session w/no error
			 */
			public void close();
			/**
			 * closes the session, passes an exception to the bips pool  so it can be evaluated for re-using or removing
			 */
			public void close(Exception err);
	}

	/**
	 * @return a session handle from the pool
	 */
	public abstract SessionHandle getSession()
		throws Exception;
	
	/**
     * @return - a session handle from the pool
     */
	public SessionHandle getSessionWithServerHint(String serverID)
			throws Exception {
		// The default ignores serverID and takes any pooled session. Subclasses override this to
		// use the hint.
		return getSession();
	}

	public abstract void shutdown();	
}
