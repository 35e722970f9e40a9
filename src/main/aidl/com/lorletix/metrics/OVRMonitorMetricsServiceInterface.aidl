package com.lorletix.metrics;

/** The metrics-tool service's interface, as OVRMetricsToolClient calls it. */
interface OVRMonitorMetricsServiceInterface {
    boolean onAppConnected(String packageName, String activityName);
    boolean updateMetrics3(String packageName, String activityName, long timestamp, String metricsJson);
    boolean defineAppMetrics(String packageName, String appMetricsDefJson);
    boolean updateAppMetrics2(String packageName, String activityName, long timestamp, String eventJson);
    boolean appendCsvDebugString2(String packageName, String activityName, long timestamp, String text);
    boolean setOverlayDebugString2(String packageName, String activityName, long timestamp, String text);
    String getLatestEventJson(String packageName);
}
