/*
 * Servlet filter that closes, at the end of a request, the session handles code further down the
 * chain registered on the current thread. Handles are added through addRequestSessionHandle to a
 * per-thread list; doFilter closes each with the exception when the chain threw, or plainly
 * otherwise, and then empties the list. exceptionOccured performs the same exception-close and
 * clear from outside the filter.
 */
package com.garbeno.analytics.web.jaxwsutils.sessionscache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import oracle.bi.web.jaxwsutils.BIPSSessionsCache;

public class BIPSSessionHTTPFilter implements Filter
{

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		
	}

	@Override
	public void destroy() {
	}
	
	/**
	 * Each thread gets its own list, created empty on first access; it is emptied after each
	 * request rather than removed.
	 */
	static ThreadLocal<List<BIPSSessionsCache.SessionHandle>> requestSessionHandles = new ThreadLocal<List<BIPSSessionsCache.SessionHandle>>()
	{
		protected synchronized List<BIPSSessionsCache.SessionHandle> initialValue()
		{
			return new ArrayList<BIPSSessionsCache.SessionHandle>();
		}
	};
	
	public static void addRequestSessionHandle(BIPSSessionsCache.SessionHandle Handle)
	{
		requestSessionHandles.get().add(Handle);
	}
	
	/**
	 * Handles closed here are also cleared from the list, so the filter does not close them again
	 * when the request ends.
	 */
	public static void exceptionOccured(Exception e)
	{
		List<BIPSSessionsCache.SessionHandle> handles = requestSessionHandles.get();
		Iterator<BIPSSessionsCache.SessionHandle> handlesIterator = handles.iterator();
		while (handlesIterator.hasNext())
		{
			BIPSSessionsCache.SessionHandle Handle = handlesIterator.next();
			Handle.close(e);
		}
		handles.clear();

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException
	{
		HttpServletRequest hRequest = (HttpServletRequest)request;
		boolean bExceptionThrown = false;
		try
		{
			chain.doFilter(hRequest, response);
		}
		catch (Exception e)
		{
			// The flag keeps the finally block from closing the same handles a second time without
			// the exception.
			bExceptionThrown = true;
			Iterator<BIPSSessionsCache.SessionHandle> handlesIterator = requestSessionHandles.get().iterator();
			while (handlesIterator.hasNext())
			{
				BIPSSessionsCache.SessionHandle Handle = handlesIterator.next();
				Handle.close(e);
			}
			// ServletException and IOException are rethrown unchanged since doFilter declares
			// them; anything else, runtime exceptions included, is wrapped in a ServletException.
			if (e instanceof ServletException)
				throw (ServletException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			throw new ServletException(e);
		}
		finally
		{	
			if (!bExceptionThrown)
			{
				Iterator<BIPSSessionsCache.SessionHandle> handlesIterator = requestSessionHandles.get().iterator();
				while (handlesIterator.hasNext())
				{
					BIPSSessionsCache.SessionHandle Handle = handlesIterator.next();
				
					Handle.close();
				}
			}
			// Emptying the list on both paths keeps a pooled thread from carrying this request's
			// handles into its next request.
			requestSessionHandles.get().clear();
		}
	}
}
