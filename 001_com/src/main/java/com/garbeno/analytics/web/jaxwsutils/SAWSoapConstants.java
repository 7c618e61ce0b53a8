/*
 * Holds the fixed names for each SOAP service: a query string of the form "SoapImpl=<name>" and a
 * class name for its port interface. The query strings share the form that SAWTcpProvider builds
 * from a request path, so "/x/webCatalogService" yields the same value as CATALOGSERVICE_QS. The
 * name in a query string does not always match its class name: "nQSessionService" pairs with
 * SAWSessionServiceSoap, and "reportService" pairs with ReportEditingServiceSoap.
 */
package com.garbeno.analytics.web.jaxwsutils;

public class SAWSoapConstants {
	/**
	 * There are seventeen query strings, one per service, each with a matching *_CLASSNAME
	 * constant below. Adding a service means adding both constants and an entry in
	 * ALLPRIVATECLASSNAMES.
	 */
	public static final String CATALOGSERVICE_QS				= "SoapImpl=webCatalogService", 
								XMLVIEWSERVICE_QS				= "SoapImpl=xmlViewService", 
								SESSIONSERVICE_QS				= "SoapImpl=nQSessionService", 
								SECURITYSERVICE_QS				= "SoapImpl=securityService",
								HTMLVIEWSERVICE_QS				= "SoapImpl=htmlViewService",
								REPLICATIONSERVICE_QS			= "SoapImpl=replicationService",
								REPORTEDITINGSERVICE_QS			= "SoapImpl=reportService",
								METADATASERVICE_QS				= "SoapImpl=metadataService",
								IBOTSERVICE_QS					= "SoapImpl=ibotService",
								CATALOGINDEXINGSERVICE_QS		= "SoapImpl=catalogIndexingService",
								CONDITIONSERVICE_QS				= "SoapImpl=conditionService",
								DASHBOARDSERVICE_QS				= "SoapImpl=dashboardService",
								JOBMANAGEMENTSERVICE_QS			= "SoapImpl=jobManagementService",
								KPIASSESSMENTSERVICE_QS			= "SoapImpl=kpiAssessmentService",
								SCORECARDASSESSMENTSERVICE_QS	= "SoapImpl=scorecardAssessmentService",
								SCORECARDMETADATASERVICE_QS		= "SoapImpl=scorecardMetadataService",
								ANALYSISEEPORTVIEWSSERVICE_QS	= "SoapImpl=analysisExportViewsService";

	/**
	 * These are simple class names with no package; code that uses them has to supply the package
	 * itself.
	 */
	public static final String CATALOGSERVICE_CLASSNAME				= "WebCatalogServiceSoap";
	public static final String XMLVIEWSERVICE_CLASSNAME				= "XmlViewServiceSoap";
	public static final String SESSIONSERVICE_CLASSNAME				= "SAWSessionServiceSoap";
	public static final String SECURITYSERVICE_CLASSNAME			= "SecurityServiceSoap";
	public static final String HTMLVIEWSERVICE_CLASSNAME			= "HtmlViewServiceSoap";
	public static final String REPLICATIONSERVICE_CLASSNAME			= "ReplicationServiceSoap";
	public static final String REPORTEDITINGSERVICE_CLASSNAME		= "ReportEditingServiceSoap";
	public static final String METADATASERVICE_CLASSNAME			= "MetadataServiceSoap";
	public static final String IBOTSERVICE_CLASSNAME				= "IBotServiceSoap";
	public static final String CATALOGINDEXINGSERVICE_CLASSNAME		= "CatalogIndexingServiceSoap";
	public static final String CONDITIONSERVICE_CLASSNAME			= "ConditionServiceSoap";
	public static final String DASHBOARDSERVICE_CLASSNAME			= "DashboardServiceSoap";
	public static final String JOBMANAGEMENTSERVICE_CLASSNAME		= "JobManagementServiceSoap";
	public static final String KPIASSESSMENTSERVICE_CLASSNAME		= "KPIAssessmentServiceSoap";
	public static final String SCORECARDASSESSMENTSERVICE_CLASSNAME	= "ScorecardAssessmentServiceSoap";
	public static final String SCORECARDMETADATASERVICE_CLASSNAME	= "ScorecardMetadataServiceSoap";
	public static final String ANALYSISEEPORTVIEWSSERVICE_CLASSNAME	= "AnalysisExportViewsServiceSoap";
	
	/**
	 * Lists all seventeen class-name constants, in the order they are declared. A service left out
	 * of this array is missed by any code that goes through the array to cover every service.
	 */
	public static final String ALLPRIVATECLASSNAMES[] = {			CATALOGSERVICE_CLASSNAME,
																	XMLVIEWSERVICE_CLASSNAME,
																	SESSIONSERVICE_CLASSNAME,
																	SECURITYSERVICE_CLASSNAME,
																	HTMLVIEWSERVICE_CLASSNAME,
																	REPLICATIONSERVICE_CLASSNAME,
																	REPORTEDITINGSERVICE_CLASSNAME,
																	METADATASERVICE_CLASSNAME, 
																	IBOTSERVICE_CLASSNAME,
																	CATALOGINDEXINGSERVICE_CLASSNAME,
																	CONDITIONSERVICE_CLASSNAME,
																	DASHBOARDSERVICE_CLASSNAME,
																	JOBMANAGEMENTSERVICE_CLASSNAME,
																	KPIASSESSMENTSERVICE_CLASSNAME,
																	SCORECARDASSESSMENTSERVICE_CLASSNAME,
																	SCORECARDMETADATASERVICE_CLASSNAME,
																	ANALYSISEEPORTVIEWSSERVICE_CLASSNAME };
}
