/*
 * Serves a monitoring web page and JSON data about the reports held by Monitor. service takes the
 * request path after the servlet mapping. An empty path redirects to index.html, a path containing
 * .json goes to process, and any other path is read from classpath resources under RESOURCES_PATH.
 * process builds JSON by hand, calling each report's toJSONString, and its clear endpoints empty
 * Monitor's maps. init lets the long_query_time init parameter set Monitor's slow-query threshold,
 * which then applies to every connection in the process.
 */
package com.obrifen.jdbc.monitor;

import com.obrifen.jdbc.config.CompositeDatabaseConfiguration;
import com.obrifen.jdbc.config.ConfigurationManager;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MonitorServlet extends HttpServlet {
	private static final long serialVersionUID = 6353534863436399510L;
	private static final String RESOURCES_PATH="gdksupport/monitor";
	private static final String PARAM_LONG_QUERY_TIME="long_query_time";
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		String longTime=config.getInitParameter(PARAM_LONG_QUERY_TIME);
		
		// With no parameter the default threshold stays; a non-numeric value rethrows
		// NumberFormatException and fails init.
		if(longTime!=null){
			try{
				Monitor.longQueryTime=Long.parseLong(longTime);
			}catch(NumberFormatException e){
				throw e;
			}
		}
	}
	@Override
    public void service(ServletRequest request, ServletResponse response)
            throws ServletException, IOException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;
        
        String contextPath = req.getContextPath();
        String servletPath = req.getServletPath();
        String requestURI = req.getRequestURI();
        
        req.setCharacterEncoding("utf-8");
        res.setCharacterEncoding("utf-8");
        
        // A missing context path is treated as empty so the length arithmetic below still holds.
        if (contextPath == null) {
            contextPath = "";
        }
        String uri = contextPath + servletPath;
        // Example: context /app, servlet /monitor and URI /app/monitor/sqls_info.json give
        // /sqls_info.json.
        String path = requestURI.substring(contextPath.length()
                + servletPath.length());

        if ("".equals(path) || "/".equals(path)) {
            res.sendRedirect(uri + "/index.html");
            return;
        } else {
            // JSON requests are data queries, everything else is a static resource
            if (path.indexOf(".json") >= 0) {
                res.setContentType("application/json;charset=utf-8");
                res.getWriter().print(process(path, req.getParameterMap()));
                return;
            }

            returnResourceFile(path, uri, res);
            return;
        }
    }
	/**
	 * Chooses the endpoint by path prefix. An unknown path gets a JSON error object while the
	 * response keeps its default status.
	 */
	private String process(String url, Map<String, String[]> params) {
		if (url.startsWith("/cfgs_info.json")) {
			Map<String, CompositeDatabaseConfiguration> cfgs=ConfigurationManager.getManager().getCompositeConfigurations();
			
			// Starts with an estimated capacity of about 1000 characters per configuration.
			StringBuilder sb=new StringBuilder(cfgs.size()*1000);
			sb.append("{\"cfgs\":{");
			
			boolean hasSeparator=false;
			for(Map.Entry<String, CompositeDatabaseConfiguration> cfg:cfgs.entrySet()){
				if(hasSeparator){
					sb.append(",");
				}
				hasSeparator=true;
				// Each configuration's toString output is inserted as is, so it must already be
				// valid JSON.
				sb.append("\"").append(cfg.getKey()).append("\":").append(cfg.getValue().toString());
			}
			sb.append("}}");
	        
	        return sb.toString();
			
		} else if (url.startsWith("/conns_info.json")) {
	        StringBuilder sb=new StringBuilder(500);
	        sb.append("{\"conns\":");
	        sb.append(getReportsJSON(Monitor.getConnectionReports()));
	        sb.append("}");
	        return sb.toString();
		} else if (url.startsWith("/stmts_info.json")) {
	        StringBuilder sb=new StringBuilder(500);
	        sb.append("{\"stmts\":");
	        sb.append(getReportsJSON(Monitor.getStatementReports()));
	        sb.append("}");
	        return sb.toString();
		} else if (url.startsWith("/sqls_info.json")) {
	        StringBuilder sb=new StringBuilder(1000);
	        sb.append("{\"sqls\":");
	        sb.append(getReportsJSON(Monitor.getSQLReports()));
	        sb.append("}");
	        return sb.toString();
	        
		}else if (url.startsWith("/clear_conns.json")) {
			Monitor.clearConnectionReports();
	        return "{\"status\":200}";
		}else if (url.startsWith("/clear_stmts.json")) {
			Monitor.clearStatementReports();
	        return "{\"status\":200}";
		}else if (url.startsWith("/clear_sqls.json")) {
			Monitor.clearSQLReports();
			return "{\"status\":200}";
		} else {
	        return "{\"error\":\"InvalidRequest\"}";
	    }

	}
	/**
	 * Joins the reports' JSON with commas into an array; a null or empty collection gives [].
	 */
	private static String getReportsJSON(Collection<? extends Report> reports){
        StringBuilder sb=new StringBuilder("[");
        if(reports!=null){
            int i=0;
            for(Iterator<? extends Report> it=reports.iterator();it.hasNext();){
                if(i++>0){
                    sb.append(",");
                }
                sb.append(it.next().toJSONString());
            }
        }
        sb.append("]");
        return sb.toString();
    }
	/**
	 * Images are written as raw bytes with no content type set, and a missing image produces an
	 * empty response. A missing text file redirects to the index page.
	 */
	protected void returnResourceFile(String fileName, String uri,
            HttpServletResponse response) throws ServletException, IOException {
        // fileName begins with a slash, so /index.html becomes gdksupport/monitor/index.html.
        String filePath=RESOURCES_PATH+fileName;
        
        if(fileName.endsWith(".jpg") || fileName.endsWith(".png") || fileName.endsWith(".gif")){
            byte[] bytes=Utils.readByteArrayFromResource(filePath);
            if(bytes!=null){
                response.getOutputStream().write(bytes);
            }
            return;
        }else{
            String text=Utils.readFromResource(filePath);
            
            if(text==null){
                response.sendRedirect(uri + "/index.html");
                return;
            }
            // Other text types, such as html, are sent without an explicit content type.
            if(fileName.endsWith(".css")){
                response.setContentType("text/css;charset=utf-8");
            }else if(fileName.endsWith(".js")){
                response.setContentType("text/javascript;charset=utf-8");
            }
            
            response.getWriter().write(text);
        }
    }
}
