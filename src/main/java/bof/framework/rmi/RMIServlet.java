/*
 * Serves as the HTTP entry point for remote service calls: GET returns generated JavaScript stub
 * code for a service, and POST runs one method call and answers with a JSON object. A POST reads
 * className, methodName and params from request parameters, multipart form fields or request
 * attributes. It looks the service up in the RMIModule singleton and passes the params JSON array
 * to the service's execute method. Each POST is opened with RMIModule's doStartRequest and closed
 * in a finally block with doRollback then doEndRequest, and doCommit is called only after a
 * successful result is built. When the session's TraceConfig is recording, the call and its result
 * string are added to its script.
 */
package bof.framework.rmi;

import bof.BOFException;
import bof.framework.trace.RequestInfo;
import bof.framework.trace.TraceConfig;
import bof.net.sf.json.JSONArray;
import bof.net.sf.json.JSONException;
import bof.net.sf.json.JSONObject;
import bof.net.sf.json.JSONUtils;
import bof.util.CommonErrorCode;
import bof.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

/**
 * RMI 的服务端, 客户端对服务的调用都在此进行转发。
 * <p>
 * 对方请求格式如下：
 * 
 * <pre>
 * className : 服务名
 * methodName : 方法名
 * params : 参数的JSON序列化
 * </pre>
 * 
 * 返回结果通过JSON序列化传送。
 */
public class RMIServlet extends HttpServlet {

    private static final long serialVersionUID = 11002L;

    private static final Logger log = Logger.getLogger(RMIServlet.class);

    /**
     * Receives a debug line with the class, method and raw params of every POST call.
     */
    private static final Logger traceLog = Logger.getLogger("bof.trace");

    /**
     * One generator instance serves every GET request handled by this servlet instance.
     */
    private ServiceStubGenerator stubGenerator = 
                                     new ServiceStubGenerator();    

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        try {
            resp.setContentType("text/plain; charset=GBK");
            String uri = req.getRequestURI();
            // Takes the path after the first segment and before the last ".js.stub", turning
            // slashes into dots; for example "/app/foo/BarStub.js.stub" gives "foo.BarStub".
            String className = uri.substring(uri.indexOf('/', 1) + 1,
                uri.lastIndexOf(".js.stub")).replace('/', '.');
            String stub = stubGenerator.generate(className);
            // The bytes are encoded in GBK so they match the charset declared in the content type.
            resp.getOutputStream().write(stub.getBytes("GBK"));
        }
        catch (IOException e) {
            // Only I/O failures are caught here; a RuntimeException from the generator, such as
            // one for an unknown service, propagates to the container.
            log.error(e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public void doPost(HttpServletRequest request, HttpServletResponse resp) 
    throws ServletException, IOException {
        String className;
        String methodName;
        String params;

        // Opens the module's per-request scope, which the finally block around the service call
        // closes with doEndRequest.
        RMIModule.getInstance().doStartRequest(request);
        // getSession creates a session if none exists; the attribute is null unless a TraceConfig
        // was stored in that session.
        TraceConfig traceConfig = (TraceConfig) request.getSession()
                      .getAttribute("TraceConfig");
        RequestInfo info = null;

        className = request.getParameter("className");
        methodName = request.getParameter("methodName");
        params = request.getParameter("params");

        // Multipart parsing is tried only when all three parameters are null or empty and the
        // content type starts with multipart/form-data followed by a semicolon.
        if (   StringUtil.isNullOrEmpty(className)
            && StringUtil.isNullOrEmpty(methodName)
            && StringUtil.isNullOrEmpty(params)
            && request.getContentType() != null
            && request.getContentType()
                .startsWith("multipart/form-data;")) {
            DiskFileItemFactory dfif = new DiskFileItemFactory();
            ServletFileUpload upload = new ServletFileUpload(dfif);
            Map<String, String> paramsMap = new HashMap<String, String>();

            try {
                List<FileItem> fileItems = upload.parseRequest(request);
                for (FileItem fileItem : fileItems) {
                    // Every part, file parts included, is stored as a string under its field name;
                    // a repeated field name keeps the last value.
                    paramsMap.put(fileItem.getFieldName(), 
                      fileItem.getString());
                }
            }
            catch (FileUploadException e) {
                throw new ServletException(e);
            }
            className = paramsMap.get("className");
            methodName = paramsMap.get("methodName");
            params = paramsMap.get("params");
        }

        // Falls back to request attributes only when all three values are still null, so empty
        // strings taken from request parameters do not trigger it.
        if (className == null
            && methodName == null
            && params == null) {
            className = (String) request.getAttribute("className");
            methodName = (String) request.getAttribute("methodName");
            params = (String) request.getAttribute("params");
        }
        traceLog.debug(className + "." + methodName + "(" + params + ")");

        // A RequestInfo is built only for sessions that are recording and have a script, and it is
        // added to that script after the reply is built.
        if (   traceConfig != null
            && traceConfig.isRecording()
            && traceConfig.getScript() != null) {
            info = new RequestInfo();
            info.setClassName(className);
            info.setMethodName(methodName);
            info.setParams(params);
        }

        ClientService service = RMIModule.getInstance()
                                         .getService(className);

        String resultStr = null;

        try {
            StringBuilder buff = new StringBuilder();
            buff.append('{');

            // An unregistered service is reported through the BOFException handler below, with the
            // class name in the detail.
            if (service == null) {
                throw new BOFException(CommonErrorCode.UNKOWN_ERROR)
                              .setDetail(className
                                         + " 类没有找到，该服务没有被注册。");
            }
            // params is parsed as a JSON array text of arguments; the JSONException handler below
            // unwraps an InvocationTargetException from its cause chain.
            Object obj = service.execute(methodName, new JSONArray(
              params));
            // The reply is a JSON object with retCode 0 on success; the result member is omitted
            // for null and otherwise encoded by type, e.g. Integer 5 gives
            // {"retCode":0,"result":5} and an enum constant RED gives
            // {"retCode":0,"result":"RED"}.
            if (obj == null) {
                buff.append("\"retCode\":0");
            }
            else if (   obj instanceof Collection
                     || obj.getClass()
                           .isArray()) {
                buff.append("\"retCode\":0,");
                buff.append("\"result\":");
                JSONArray.fromObjectToString(obj, buff);
            }
            else if (   obj instanceof Boolean
                     || obj instanceof Number) {
                buff.append("\"retCode\":0,");
                buff.append("\"result\":");
                buff.append(obj.toString());
            }
            else if (obj instanceof String) {
                buff.append("\"retCode\":0,");
                buff.append("\"result\":");
                JSONUtils.quote(obj.toString(), buff);
            }
            else if (obj.getClass()
                        .isEnum()) {
                buff.append("\"retCode\":0,");
                buff.append("\"result\":");
                Enum e = (Enum) obj;
                JSONUtils.quote(e.name(), buff);
            }
            else {
                buff.append("\"retCode\":0,");
                buff.append("\"result\":");
                // Any other object is serialized as a bean into a JSON object.
                JSONObject.fromBeanToString(obj, buff);
            }
            buff.append('}');

            resultStr = buff.toString();

            // Commit happens only after the whole result string is built, so a serialization
            // failure leaves the work uncommitted.
            RMIModule.getInstance().doCommit();
            if (info != null) {
                info.setResultString(resultStr);
            }
        }
        catch (BOFException ce) {
            // Business errors are reported with the error code name as retCode plus message,
            // detail and stack trace text.
            JSONObject json = new JSONObject();
            log.error(className + "." + methodName + " error.", ce);
            json.put("retCode", ce.getErrorCode()
                                  .name());
            json.put("result", ce.getMsg());
            json.put("detail", ce.getDetail());
            json.put("stackTrace", ce.getStackTraceInfo());

            resultStr = json.toString();
            if (info != null) {
                info.setResultString(resultStr);
            }
        }
        catch (JSONException ex) {
            JSONObject json = new JSONObject();
            Throwable t = ex.getCause();
            BOFException bofex = null;

            // Walks the cause chain to the first InvocationTargetException, whose cause is the
            // exception thrown by the invoked method.
            while (   t != null
                   && ! (t instanceof InvocationTargetException)) {
                t = t.getCause();
            }

            if (t != null) {
                t = t.getCause();
                // Hibernate's ObjectNotFoundException is matched by class name, so no Hibernate
                // type is referenced here, and it is reported as OBJECT_NOT_FOUND_ERROR.
                if (t.getClass()
                     .getName()
                     .equals("org.hibernate.ObjectNotFoundException")) {
                    log.error(className + "." + methodName
                              + " error.", t);
                    bofex = new BOFException(
                      CommonErrorCode.OBJECT_NOT_FOUND_ERROR, t).setDetail(
                      t.getMessage());

                    json.put("retCode", bofex.getErrorCode()
                                               .name());
                    json.put("result", bofex.getMsg());
                    json.put("detail", bofex.getDetail());
                    json.put("stackTrace",
                      bofex.getStackTraceInfo());

                    resultStr = json.toString();
                    if (info != null) {
                        info.setResultString(resultStr);
                    }
                }
            }
            else {
                // Without an InvocationTargetException in the chain, the JSONException itself is
                // reported.
                t = ex;
            }

            // Any case not mapped above, including a method exception of another type, is reported
            // as an unknown error built from t's message and printed stack trace.
            if (bofex == null) {
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                PrintStream ps = new PrintStream(bao);
                t.printStackTrace(ps);
                ps.close();
                log.error(className + "." + methodName
                          + " error.", t);

                json.put("retCode", "未知错误");
                json.put("result", "未知错误");
                json.put("detail", t.getMessage());
                json.put("stackTrace", bao.toString());

                resultStr = json.toString();
                if (info != null) {
                    info.setResultString(resultStr);
                }
            }
        }
        catch (RuntimeException ce) {
            // Other unchecked failures get the same unknown-error reply, built from the
            // exception's own message and stack trace.
            JSONObject json = new JSONObject();
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(bao);
            ce.printStackTrace(ps);
            ps.close();
            log.error(className + "." + methodName + " error.", ce);

            json.put("retCode", "未知错误");
            json.put("result", "未知错误");
            json.put("detail", ce.getMessage());
            json.put("stackTrace", bao.toString());

            resultStr = json.toString();
            if (info != null) {
                info.setResultString(resultStr);
            }
        }
        finally {
            // Rollback runs on every path, including after doCommit has succeeded, and
            // doEndRequest then closes the scope opened at the start.
            RMIModule.getInstance().doRollback();
            RMIModule.getInstance().doEndRequest();
        }

        if (info != null) {
            // traceConfig is non-null here because info is only created when it is.
            traceConfig.getScript().add(info);
        }

        resp.setContentType("application/json; charset=GBK");
        // Discards any output buffered so far so the body holds only the JSON reply, encoded in
        // GBK as the content type declares.
        resp.resetBuffer();
        resp.getOutputStream().write(resultStr.getBytes("GBK"));
    }

}
