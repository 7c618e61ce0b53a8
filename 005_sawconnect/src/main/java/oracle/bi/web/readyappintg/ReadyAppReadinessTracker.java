package oracle.bi.web.readyappintg;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named readiness count: up while a part reaches what it depends on, down
 * when it loses it.
 */
public class ReadyAppReadinessTracker
{
	private static final Logger logger = Logger.getLogger(ReadyAppReadinessTracker.class.getName());

	private final String m_strName;
	private final AtomicInteger m_nReadiness = new AtomicInteger();

	public ReadyAppReadinessTracker(String strName)
	{
		m_strName = strName;
	}

	public void incrementReadiness()
	{
		logger.log(Level.FINE, "{0} readiness {1}", new Object[] { m_strName, m_nReadiness.incrementAndGet() });
	}

	public void decrementReadiness()
	{
		logger.log(Level.FINE, "{0} readiness {1}", new Object[] { m_strName, m_nReadiness.decrementAndGet() });
	}
}
