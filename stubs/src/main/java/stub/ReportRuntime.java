/*
 * Stand-in for the report runtime that the host serves at /qing_rpt/runtime.do. It knows the
 * report ids of the data file and keeps cached parameter values in memory.
 */
package stub;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ReportRuntime {

    private final QingService qingService;
    private final Map<String, String> cachedParamValues = new ConcurrentHashMap<String, String>();

    public ReportRuntime(QingService qingService) {
        this.qingService = qingService;
    }

    public byte[] initExtReport(Map<String, String> params) {
        String extReportId = params.get("extReportId");
        return qingService.data.reports.contains(extReportId) ? QingService.success(extReportId)
                : QingService.error(QingService.NOT_FOUND, "Report not found: " + extReportId);
    }

    public byte[] cacheParamValues(Map<String, String> params) {
        String paramCacheId = UUID.randomUUID().toString();
        cachedParamValues.put(paramCacheId, params.get("paramValues"));
        return QingService.success(paramCacheId);
    }
}
