/*
 * Stand-in for the host web server. A Jetty server on the port of the setting qing.port maps
 * /qing/<method>.do to the public method <method>(request, response) of the QingAction it serves
 * (404 for any other path) and serves the static folder stubs/webapp. Each request is signed in
 * through LoginUtil, runs syncExecutePresetPkg and then the entry. Starting registers the back-end
 * stand-ins: QingService for every app and the report runtime at /qing_rpt/runtime.do.
 */
package stub;

import com.kingdee.bos.qing.util.SystemPropertyUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.mservice.qingshared.common.login.LoginUtil;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.web.qing.QingAction;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public final class QingWebHost {

    private static final String ENTRY_PREFIX = "/qing/";
    private static final String ENTRY_SUFFIX = ".do";

    private QingWebHost() {
    }

    public static void main(String[] args) throws Exception {
        start(new QingAction()).join();
    }

    public static Server start(QingAction action) throws Exception {
        QingService qingService = new QingService(
                SystemPropertyUtil.getString("qing.data", "stubs/qing-data.json"));
        for (String appId : new String[] {"qing", "qing_rpt", "qing_modeler", "qing_dw"}) {
            DispatchServiceHelper.register(appId, "QingService", qingService);
        }
        DispatchServiceHelper.register("qing_rpt", "/qing_rpt/runtime.do",
                new ReportRuntime(qingService));

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setResourceBase("stubs/webapp");
        context.addServlet(new ServletHolder(new EntryServlet(action)), "*" + ENTRY_SUFFIX);
        context.addServlet(DefaultServlet.class, "/");
        Server server = new Server(Integer.parseInt(SystemPropertyUtil.getString("qing.port", "8080")));
        server.setHandler(context);
        server.start();
        return server;
    }

    private static class EntryServlet extends HttpServlet {

        private static final long serialVersionUID = 1L;

        private final transient QingAction action;

        EntryServlet(QingAction action) {
            this.action = action;
        }

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response)
                throws ServletException, IOException {
            String path = request.getServletPath();
            Method entry;
            try {
                if (!path.startsWith(ENTRY_PREFIX)) {
                    throw new NoSuchMethodException(path);
                }
                entry = action.getClass().getMethod(path.substring(ENTRY_PREFIX.length(),
                        path.length() - ENTRY_SUFFIX.length()), HttpServletRequest.class,
                        HttpServletResponse.class);
            } catch (NoSuchMethodException e) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            LoginUtil.signIn(request.getSession().getId());
            try {
                action.syncExecutePresetPkg();
                entry.invoke(action, request, response);
            } catch (InvocationTargetException e) {
                throw new ServletException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new ServletException(e);
            } finally {
                RequestContext.remove();
            }
        }
    }
}
