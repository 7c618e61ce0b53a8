package com.garbeno.analytics.web.sawconnect.loadbalance;

import com.garbeno.analytics.web.sawconnect.ConnectionPool;
import com.garbeno.analytics.web.sawconnect.base.LoadBalancerBase;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * This class implements load balance techique.
 * It takes the server coefficients reported by the LoadBalancerDataCollector of each connection pool,
 * prepares cumulative coefficients and picks servers at random, weighted by those coefficients.
 * 
 * m_dblKeepSessionThresholdK  - let say that k =1/N, that is, average estimated load coeff. This threshold 
 * tell when keep alocated session on the same server.
 * 
 */
public class LoadBalancerImpl implements LoadBalancerBase {

    /**
     * Indexes follow the map's iteration order. Position i in every array below refers to the same
     * pool, and the key-to-index map records that position.
     */
    public LoadBalancerImpl(Map connectionPoolMap, LoadBalancerImplConfig config) throws Exception {
        // Must be set before the loop, because createLoadBalancerDataCollector reads m_config.
        m_config = config;
        m_dataCollectors = new LoadBalancerDataCollector[connectionPoolMap.size()];
        m_arrConnectionPoolIDs = new String[connectionPoolMap.size()];
        m_mapIndex2ConPoolKey = new String[connectionPoolMap.size()];
        
        int i = 0;
        Iterator it = connectionPoolMap.entrySet().iterator();
        for ( ; i < connectionPoolMap.size(); i++ ) {
        	Map.Entry entry = (Map.Entry)it.next();
        	ConnectionPool conPool = (ConnectionPool)entry.getValue();
        	LoadBalancerDataCollector collector = conPool.getLDDataCollector();
        	// A pool that already has a collector keeps it. Otherwise a new one is created and
        	// attached to the pool, so later balancers built on the same pool reuse it.
        	if(collector == null) {
        		m_dataCollectors[i] = createLoadBalancerDataCollector();
        		conPool.setLDDataCollector(m_dataCollectors[i]);
        	}
        	else {
        		m_dataCollectors[i] = collector;
        	}        	
            m_arrConnectionPoolIDs[i] = conPool.getDisplayName();
            // TreeMap requires mutually comparable keys, and get(null) on it throws.
            m_mapConPoolKey2Index.put(entry.getKey(), new Integer(i));
            m_mapIndex2ConPoolKey[i] = entry.getKey();
        }
        m_dblKeepSessionThresholdK = config.m_dblKeepSessionThresholdK;
        m_lUpdateFreqMls = config.m_lUpdateFreqMls;
        m_alwaysKeepSessionAffiliation = config.m_alwaysKeepSessionAffiliation;
        // Per-server keep threshold is K divided by the number of pools. For example, K = 1.0 with
        // 4 pools gives 0.25. An empty map makes this a double division by zero, giving infinity
        // or NaN instead of an exception.
        m_dblKeepSessionThreshold = m_dblKeepSessionThresholdK / connectionPoolMap.size();
        m_nStrategy = config.m_nStrategy;
    }
    
    public void dumpStatistics(PrintWriter writer) {              
        for(int i = 0; i < m_dataCollectors.length; i++) {
            writer.print(m_arrConnectionPoolIDs[i]); 
            writer.println(":");    
        	m_dataCollectors[i].dumpStatistics(writer);
            writer.print("\n\n\n\n");
        }
    } 

    private double m_dblKeepSessionThresholdK = 0; 
    
    private long m_lUpdateFreqMls = 15000;
    private int m_nStrategy = LoadBalancerImplConfig.LOADBALANCE_RANDOM;
    private boolean m_alwaysKeepSessionAffiliation = false;
       
    private LoadBalancerImplConfig m_config;  
    private String[] m_arrConnectionPoolIDs;
    private Map m_mapConPoolKey2Index = new TreeMap();
    private Object[] m_mapIndex2ConPoolKey;
    // Random numbers source.
    private Random m_randSrc = new Random();
    // One data collector per connection pool, in the same order as m_mapIndex2ConPoolKey.
    private LoadBalancerDataCollector[] m_dataCollectors;
    
    /**
     * Compared with a server's normalized share, which ranges from 0 to 1.
     */
    private double m_dblKeepSessionThreshold;
        
    private static class CachedCoefficients {
    	public long m_lWhenWasCreated = -1L;
    	public double[] m_serverKs; 
    	boolean m_bAllDisabled = false; // True - if no server has a positive coefficient. 

    	public Object clone() {
    		CachedCoefficients ret = new CachedCoefficients();
    		ret.m_serverKs = m_serverKs == null ? null : (double[]) m_serverKs.clone(); // refreshed in place by its new owner
    		ret.m_bAllDisabled = m_bAllDisabled;
    		ret.m_lWhenWasCreated = m_lWhenWasCreated;
    		return ret;
    	}
    }
    
    ThreadLocal m_CachedCoefficients = new ThreadLocal() {
    	protected Object initialValue() {
    		return new CachedCoefficients();
    	}
    };
    CachedCoefficients m_GlobalCachedCoefficients = new CachedCoefficients();

    private CachedCoefficients getCachedCoefficients() {
    	
    	CachedCoefficients coefs = (CachedCoefficients)m_CachedCoefficients.get();
    	long lCurTime = System.currentTimeMillis(); 
    	if(coefs.m_lWhenWasCreated == -1L || lCurTime - coefs.m_lWhenWasCreated > m_lUpdateFreqMls) {
        	synchronized(this) {
        		// Work on a copy so that rewriting m_serverKs does not change arrays already
        		// returned to other callers.
        		coefs = (CachedCoefficients)m_GlobalCachedCoefficients.clone();
        		// Recheck against the shared copy: another caller may have refreshed it inside the
        		// current period, and then it is returned unchanged.
        		if(coefs.m_lWhenWasCreated == -1L || lCurTime - coefs.m_lWhenWasCreated > m_lUpdateFreqMls) {    		
        			coefs.m_lWhenWasCreated = lCurTime;
        			// reset or create cached values.            
        			if(coefs.m_serverKs == null)
        				coefs.m_serverKs = new double[m_dataCollectors.length];

        			// Running sums of coefficients. For example, raw 1 and 3 give 1 and 4, which
        			// normalize to 0.25 and 1.0.
        			double dblK = 0;  
        			for(int i=0; i < m_dataCollectors.length; i++) {
        				dblK += m_dataCollectors[i].getServerK();
        				coefs.m_serverKs[i] = dblK;
        			}

        			// if all servers disabled, treat all as equally disabled. 
        			if(dblK > 0) {
        				for(int i=0; i < m_dataCollectors.length; i++) {
        					coefs.m_serverKs[i] = coefs.m_serverKs[i]/dblK;
        				}
        				coefs.m_bAllDisabled = false;
        			}
        			else {
        				// The array is left as raw sums, not normalized. pickServer never uses it
        				// for random picks in this state.
        				coefs.m_bAllDisabled = true;
        			}
        			// Published under the same lock it is read under.
        			m_GlobalCachedCoefficients = coefs;
        		}
        	}
    	}
		return coefs;        	
    }
        
    // Method, which may be called from any place without synchronization.
    // currentKey - could be null, when do not keep allocated connection.
    public Object pickServer(Object currentKey) {

    	// prepare some cached values, that helps select server. 
    	CachedCoefficients coefficients =  getCachedCoefficients(); 
    	int nCurServerIndex;
    	{
    		Integer nCurServerIndexInt = null;
    		if(currentKey != null) {
    			// An unknown key yields -1, so a fresh server is chosen.
    			nCurServerIndexInt = (Integer)m_mapConPoolKey2Index.get(currentKey);    			
    		}
    		if(nCurServerIndexInt == null)
    			nCurServerIndex  = -1;
    		else
    			nCurServerIndex  = nCurServerIndexInt.intValue();    			
    	}
    	
    	// keep the current server if all are disabled, affiliation is forced,
    	// or its share of the load coefficients exceeds the keep-session threshold.
    	if(nCurServerIndex >=0 && nCurServerIndex < coefficients.m_serverKs.length) {
            if(coefficients.m_bAllDisabled || m_alwaysKeepSessionAffiliation)
            	return currentKey;
        	
            // Share of server i is cum[i] - cum[i-1]. With 0.25 and 1.0, server 1 has 0.75 and is
            // kept when the threshold is 0.25.
            if(nCurServerIndex == 0 && coefficients.m_serverKs[0] > m_dblKeepSessionThreshold
            		|| nCurServerIndex > 0 && coefficients.m_serverKs[nCurServerIndex] - coefficients.m_serverKs[nCurServerIndex-1] > m_dblKeepSessionThreshold) { 
            	return currentKey;
            }
    	}

        // With no usable coefficients and no kept server, always the first pool.
        if(coefficients.m_bAllDisabled) {
        	return m_mapIndex2ConPoolKey[0]; 
        }

    	// choose new server.    	
        double dblCurLevel = m_randSrc.nextDouble();
        // nextDouble is in [0,1). Server i owns [cum[i-1], cum[i]), so a zero coefficient gives an
        // empty interval that is never hit.
        if(dblCurLevel < coefficients.m_serverKs[0])
            return m_mapIndex2ConPoolKey[0];
        for(int i=1; i < coefficients.m_serverKs.length; i++) {
            if(dblCurLevel >= coefficients.m_serverKs[i-1] && coefficients.m_serverKs[i] > dblCurLevel)
                return m_mapIndex2ConPoolKey[i];
        }
         	    	        
        // Reached only if rounding leaves the last sum just below the drawn value.
        return m_mapIndex2ConPoolKey[coefficients.m_serverKs.length-1];
    }    
        
    private LoadBalancerDataCollector createLoadBalancerDataCollector() {    	
        return new LoadBalancerDataCollectorImpl(m_config);
    }

    
}; // class LoadBalancerImpl
