/*
 * Scores one server from two inputs: each completed request, which updates decaying averages of
 * quality, errors and hanging, and a timer that periodically samples in-flight requests from
 * ServerLoadStatistics and recomputes the score. Pings and connects only change a failure count
 * that decides whether the server is down. getServerK returns that stored score, or 0 when down.
 * setServerLoadStatistics must come first: the timer skips work until it is set, and getServerK
 * and dumpStatistics lock on its sync object. shutdown stops the timer.
 */
package com.garbeno.analytics.web.sawconnect.loadbalance;

import java.io.PrintWriter;
import java.util.Timer;
import java.util.TimerTask;

/*

        Determines the server score.
        Inputs:
            - There is a flow/sequence of requests.
            - Each request is known by its duration and number of bytes transferred.
            - Successfulness of every request is known
        Tracked entities:
            - Average request quality.
            - Ratio of hanging requests.
            - Ratio of errors

        Statistics are moving averages; how long historical data is relevant is a parameter.
        Pings and connects only track whether the server is alive.
        The higher the score, the better the server; a dead server scores 0.
*/

public class LoadBalancerDataCollectorImpl implements LoadBalancerDataCollector
{
    /**
     * m_dblTimeK is the reciprocal of the relevance window; with 300000 ms, the averages fully
     * decay after 300 s without completions. The timer starts here, with delay and period both
     * m_nStatisticsUpdateTime; Timer.schedule rejects a period of zero or less with
     * IllegalArgumentException.
     */
    public LoadBalancerDataCollectorImpl(LoadBalancerImplConfig lbCfg) {
        m_dblHowLongHistoricalDataIsRelevantMls = lbCfg.m_dblHowLongHistoricalDataIsRelevantMls;
        m_dblTimeK = 1. / m_dblHowLongHistoricalDataIsRelevantMls;
        
        m_nStatisticsUpdateTime = lbCfg.m_nStatisticsUpdateTime;
        m_nNumberOfPingFailedBeforeDeclaredDead = lbCfg.m_nNumberOfPingFailedBeforeDeclaredDead;
        m_nExpectedReqThinkTimeMls = lbCfg.m_nExpectedReqThinkTimeMls;
        m_dblExpectedBytesPerMls = lbCfg.m_ExpectedBytesPerMls;
        m_dblTooBadReqQuality = lbCfg.m_dblTooBadReqQuality;
        m_dblErrorK = lbCfg.m_dblErrorK;
        m_dblHangingReqK = lbCfg.m_dblHangingReqK;
        m_dblRequestBurstBarrier = lbCfg.m_dblRequestBurstBarrier;

        m_timer.schedule(new TimerTask() {
            public void run() {
                updateCurRequestsTiming();
            }
        }, m_nStatisticsUpdateTime, m_nStatisticsUpdateTime);
    }

    public void setServerLoadStatistics(ServerLoadStatistics stats) {
        m_stats = stats;
    }

    /**
     * Strictly greater than: with a threshold of 2, the third failed ping or connect since the
     * last reset marks the server down.
     */
    private boolean isServerDown() {
        return m_nPingFailed > m_nNumberOfPingFailedBeforeDeclaredDead;
    }
    private static class RequestQuality {
    public double m_dblRelativeThroughput;  // duration relative to the expected duration, capped at the too-bad quality
    public double m_dblReqHangingPartK;     // part of request that hangs if practically unacceptable quality received

    public RequestQuality(double dblRelativeThroughput, double dblReqHangingPartK) {
        m_dblRelativeThroughput = dblRelativeThroughput;
        m_dblReqHangingPartK = dblReqHangingPartK;
        }
    };
    /**
     * Lower is better: duration divided by the expected time, which is think time plus bytes over
     * expected rate. With the defaults, 10000 bytes expects 2000 + 1000 = 3000 ms, so 6000 ms
     * gives 2.0. Above the cap of 30 the value is capped and the excess becomes the hanging part,
     * for example 45 gives (45-30)/30 = 0.5, and anything from 60 up gives 1.
     */
    private RequestQuality calculateRequestQuality(long lBytesTransmitted, long lDuration) {
        double relativeThroughput = lDuration/(m_nExpectedReqThinkTimeMls + lBytesTransmitted/m_dblExpectedBytesPerMls);
        if (relativeThroughput > m_dblTooBadReqQuality) {
            return new RequestQuality(m_dblTooBadReqQuality, Math.min((relativeThroughput - m_dblTooBadReqQuality)/m_dblTooBadReqQuality, 1.));
        }
        return new RequestQuality(relativeThroughput, 0.);
    }

    /**
     * Setting the last completion time to 0 makes the next getRequestsMovingAverage clamp its
     * decay to 1 and return 0.
     */
    public void onServerRestarted() {
        m_nPingFailed = 0;
        m_dblRequestsNumberMovingAverage = 0.;
        m_dblRequestQualityMovingAverage = 0.;
        m_dblErrorsRatioMovingAverage = 0.;
        m_dblRequestsNumberMovingAverage = 0.;
        m_LastTimeRequestCompletedCalledMls = 0;
        m_dblHangingRequestsRatioMovingAverage = 0.;
    }

    public void onRequestCompleted(long lTimePassedMls, long lDataTransmittedDown, boolean bSucc, int nRequestType) {
        // A success only resets when the server is already down, so failures while up are never
        // cleared by later successes.
        if (nRequestType==REQUEST_PING || nRequestType==REQUEST_CONNECT) {
            if (bSucc) {
                if (isServerDown()) {
                    onServerRestarted();
                }
            }
            else {
                ++m_nPingFailed;
            }
            return;
        }
        long curTime = System.currentTimeMillis();
        double requestsNumberMovingAverage = getRequestsMovingAverage(curTime);
        // New samples weigh 1/(1+n): with no recent history, K is 1 and the sample replaces the
        // average; with n = 3, K is 0.25.
        double K = 1./(1.+requestsNumberMovingAverage);
        m_LastTimeRequestCompletedCalledMls = curTime;
        
        RequestQuality requestQuality = calculateRequestQuality(lDataTransmittedDown, lTimePassedMls);
        m_dblRequestQualityMovingAverage = m_dblRequestQualityMovingAverage * (1. - K) + K * requestQuality.m_dblRelativeThroughput;
        m_dblErrorsRatioMovingAverage = m_dblErrorsRatioMovingAverage * (1. - K) + K * (bSucc?0:1);
        m_dblRequestsNumberMovingAverage = requestsNumberMovingAverage + 1.;
        m_dblHangingRequestsRatioMovingAverage = m_dblHangingRequestsRatioMovingAverage * (1. - K) + K * requestQuality.m_dblReqHangingPartK;
    }

    /**
     * Linear decay by elapsed time: with a 300000 ms window, 60000 ms scales the count by 0.8, and
     * 300000 ms or more gives 0.
     */
    private double getRequestsMovingAverage(long timeNow) {
        double K = (timeNow - m_LastTimeRequestCompletedCalledMls)*m_dblTimeK;
        if (K>1) K=1.;
        return (1. - K) * m_dblRequestsNumberMovingAverage;
    }

    /**
     * Runs on the timer thread and does nothing until statistics are set.
     */
    private void updateCurRequestsTiming() {
        if (m_stats==null) return;
        RequestsStats stats = m_stats.getCurRequestsStats();
        long[] requestsDurations = stats.m_DurationMls;
        long[] arrReqBytesTransmitted = stats.m_lBytesTransmitted;
        int curRequestsTotal = requestsDurations.length;
        double totalReqQuality = 0;
        double sumOfHangingParts = 0;
        for (int i=0; i<curRequestsTotal; i++) {
           RequestQuality requestQuality = calculateRequestQuality(arrReqBytesTransmitted[i], requestsDurations[i]);
           totalReqQuality += requestQuality.m_dblRelativeThroughput;
           sumOfHangingParts += requestQuality.m_dblReqHangingPartK;
        }
        double reqQualityAverage = curRequestsTotal==0?0:(totalReqQuality/curRequestsTotal);
        double curHangingRequestsRatio = curRequestsTotal==0?0:(sumOfHangingParts/curRequestsTotal);
        long curTime = System.currentTimeMillis();
        // Results are written under the same lock that getServerK and dumpStatistics use.
        synchronized (m_stats.getSyncObject()) {
            m_nCurRequestsTotal = curRequestsTotal;
            m_dblCurHangingRequestsRatio = curHangingRequestsRatio;
            m_dblCurReqQualityAverage = reqQualityAverage;
            double requestsNumberMovingAverage = getRequestsMovingAverage(curTime);
            // Weights for in-flight and historical data; the +1 makes them sum to less than 1. For
            // example, 2 in flight with n = 1 gives c1 = 0.5 and c2 = 0.25.
            double c1 = curRequestsTotal/(curRequestsTotal+requestsNumberMovingAverage+1);
            double c2 = requestsNumberMovingAverage/(curRequestsTotal+requestsNumberMovingAverage+1);

            double totalHangingPart = curHangingRequestsRatio*c1 + m_dblHangingRequestsRatioMovingAverage *c2;
            double totalRequestQuality = reqQualityAverage * c1 + m_dblRequestQualityMovingAverage *c2;

            // Quality factor times error, hanging and burst penalties. The burst factor falls
            // below 1 once in-flight requests exceed the barrier plus one: n = 0, 41 in flight and
            // barrier 30 give 1/max(1, 11) = 1/11. With zero quality, errors and hanging and no
            // burst, the score is 1.
            m_dblCurScore = 1./(1. + totalRequestQuality) * Math.pow(1. - m_dblErrorsRatioMovingAverage *requestsNumberMovingAverage/(1.+requestsNumberMovingAverage), m_dblErrorK) * Math.pow(1. - totalHangingPart, m_dblHangingReqK) * (1.+requestsNumberMovingAverage)/Math.max(1.+requestsNumberMovingAverage,requestsNumberMovingAverage+curRequestsTotal-m_dblRequestBurstBarrier);
        }
    }

    /**
     * Averages are printed scaled by n/(1+n), so they fade toward 0 as the request count decays.
     */
    public void dumpStatistics(PrintWriter out) {
        synchronized (m_stats.getSyncObject()) {
            try{
                long timeNow = System.currentTimeMillis();
                double requestsNumberMovingAverage = getRequestsMovingAverage(timeNow);
                double c = requestsNumberMovingAverage/(1 + requestsNumberMovingAverage);
                out.println("Server down=" + isServerDown());
                out.print("Moving average characteristic time (sec)=");out.println(m_dblHowLongHistoricalDataIsRelevantMls/1000.);
                out.print("Requests number over characteristic time=");out.println(requestsNumberMovingAverage);
                out.print("Request quality moving average=");out.println(m_dblRequestQualityMovingAverage*c);
                out.print("Hanging requests ratio moving average=");out.println(m_dblHangingRequestsRatioMovingAverage*c);
                out.print("Errors moving average=");out.println(m_dblErrorsRatioMovingAverage*c);
                out.print("Current requests total=");out.println(m_nCurRequestsTotal);
                out.print("Current request quality average=");out.println(m_dblCurReqQualityAverage);
                out.print("Current hanging requests number average=");out.println(m_dblCurHangingRequestsRatio);
                out.print("Server score=");out.println(m_dblCurScore);
                }
                catch(Exception exception) {
                }
        }
    }

    /**
     * Returns the score from the last timer run, or 1 before the first.
     */
    public double getServerK() {
        synchronized (m_stats.getSyncObject()) {
            if (isServerDown())
                return 0;
            return m_dblCurScore;
        }
    }

    public void logStatistics(PrintWriter statisticsLog) {

    }

    public void shutdown() {
        if (m_timer!=null)
            m_timer.cancel();
    }

    /**
     * Failed pings and connects since the last reset.
     */
    private int m_nPingFailed=0;
    /**
     * Time of the last completed normal request; 0 means none since construction or reset.
     */
    long m_LastTimeRequestCompletedCalledMls = 0;

    private double m_dblRequestsNumberMovingAverage= 0.;
    private double m_dblRequestQualityMovingAverage= 0.;
    private double m_dblErrorsRatioMovingAverage=0.;
    private double m_dblHangingRequestsRatioMovingAverage = 0.0;

    /**
     * Starts at 1, so a new server ranks as good until the first timer run.
     */
    private double m_dblCurScore=1.;
    private double m_dblCurReqQualityAverage=0.;
    private int m_nCurRequestsTotal=0;
    private double m_dblCurHangingRequestsRatio=0.0;

// how long historical moving average data is still relevant parameters
    private double m_dblHowLongHistoricalDataIsRelevantMls = 300000.0; // in mls
    private double m_dblTimeK;
    private ServerLoadStatistics m_stats;

// config from file parameters;

    private int m_nStatisticsUpdateTime = 5000;
    private int m_nNumberOfPingFailedBeforeDeclaredDead=2;
    private double m_nExpectedReqThinkTimeMls = 2000; // expected processing overhead per request, in mls
    private double m_dblExpectedBytesPerMls = 10;
    private double m_dblTooBadReqQuality = 30;
    private double m_dblErrorK = 3.0; // how disliked are errors
    private double m_dblHangingReqK = 3.0; // how disliked are hanging requests
    private double m_dblRequestBurstBarrier = 30.0; // how harshly sudden bursts of requests are punished

    /**
     * new Timer() runs a non-daemon thread, which keeps the JVM alive until shutdown cancels it.
     */
    private java.util.Timer m_timer = new java.util.Timer();
}
