/*
 * Runs Jetty on the loopback host with the example context plus a forwarding servlet, a second
 * registered service and a filter that puts one shared TraceConfig into every session. It then
 * checks answers end to end over HTTP: form, multipart and forwarded calls, error answers, trace
 * recording and JavaScript stubs.
 */
package bof.framework.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bof.example.DemoServer;
import bof.framework.trace.RequestInfo;
import bof.framework.trace.TraceConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.hibernate.ObjectNotFoundException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 在 127.0.0.1 的 Jetty 中对示例上下文发出调用。
 */
public class RMIServletTest {

    private static Server server;

    private static String base;

    /**
     * One instance for the whole class, stored by the filter in every session, so recording can be
     * read back here.
     */
    private static final TraceConfig trace = new TraceConfig();

    @BeforeClass
    public static void start() throws Exception {
        server = new Server();
        // No port is set, so Jetty picks a free one, read back through getLocalPort after start.
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler context = DemoServer.createContext();
        context.addServlet(ForwardServlet.class, "/forward/*");
        // FaultyService carries no RemoteInterface and implements no interface.
        RMIModule.getInstance().getModules().put("FaultyService",
          new FaultyService());
        context.addFilter(new FilterHolder(new Filter() {
            public void init(FilterConfig config) {
            }

            public void doFilter(ServletRequest req, ServletResponse resp,
                                 FilterChain chain)
            throws IOException, ServletException {
                ((HttpServletRequest) req).getSession()
                    .setAttribute("TraceConfig", trace);
                chain.doFilter(req, resp);
            }

            public void destroy() {
            }
        }), "/*", EnumSet.of(DispatcherType.REQUEST));
        server.setHandler(context);
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort() + "/demo/";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static HttpURLConnection open(String path) throws IOException {
        return (HttpURLConnection) new URL(base + path).openConnection();
    }

    private static String read(HttpURLConnection conn) throws IOException {
        return new String(conn.getInputStream().readAllBytes(), "GBK");
    }

    private static String post(String path, String contentType, String body)
    throws IOException {
        HttpURLConnection conn = open(path);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", contentType);
        conn.getOutputStream().write(body.getBytes("UTF-8"));
        // getInputStream throws for 4xx and 5xx statuses, so the failure tests pass only if error
        // answers use a success status and a JSON content type.
        assertTrue(conn.getContentType().contains("json"));
        return read(conn);
    }

    private static String call(String className, String methodName,
                               String params) throws IOException {
        return post("rmi", "application/x-www-form-urlencoded",
          "className=" + className + "&methodName=" + methodName
          + "&params=" + URLEncoder.encode(params, "UTF-8"));
    }

    /**
     * 断言失败应答的形式, 返回其 JSON。
     */
    private static JSONObject error(String body, String retCode,
                                    String result) {
        JSONObject json = JSONObject.fromObject(body);
        assertEquals(retCode, json.getString("retCode"));
        assertEquals(result, json.getString("result"));
        // Printed stack frames start with a tab and "at ", so this checks that trace text is
        // present.
        assertTrue(json.getString("stackTrace").contains("\tat "));
        return json;
    }

    private static String line(RequestInfo info) {
        return info.getClassName() + "." + info.getMethodName() + "("
               + info.getParams() + ") " + info.getResultString();
    }

    @Test
    public void formPostAnswersEachKindOfResult() throws Exception {
        // A primitive result is a bare JSON value under result with retCode 0; e.g. 2+3 gives 5.
        assertEquals("{\"retCode\":0,\"result\":5}",
          call("DemoService", "add", "[2,3]"));
        assertEquals("{\"retCode\":0,\"result\":\"Hello, Tom\"}",
          call("DemoService", "hello", "[\"Tom\"]"));
        assertEquals("{\"retCode\":0,\"result\":{\"x\":11,\"y\":2}}",
          call("DemoService", "move", "[{\"x\":1,\"y\":2},10]"));
        assertEquals("{\"retCode\":0,\"result\":[{\"x\":2,\"y\":0},"
                     + "{\"x\":3,\"y\":5}]}",
          call("DemoService", "shift",
            "[[{\"x\":1,\"y\":0},{\"x\":2,\"y\":5}],1]"));
        assertEquals("{\"retCode\":0,\"result\":\"FRIDAY\"}",
          call("DemoService", "dayOf", "[\"2026-12-18\"]"));
        // A void method answers with retCode only, with no result key.
        assertEquals("{\"retCode\":0}", call("DemoService", "ping", "[]"));
    }

    @Test
    public void multipartAndForwardedCallsAnswerAsFormPost()
    throws Exception {
        String[] fields = {"className", "DemoService", "methodName", "add",
                           "params", "[2,3]"};
        StringBuilder body = new StringBuilder();
        // Builds one part per name/value pair. The first is --b, a Content-Disposition naming
        // className, a blank line and DemoService; the closing --b-- is appended in the post call.
        for (int i = 0; i < fields.length; i += 2) {
            body.append("--b\r\nContent-Disposition: form-data; name=\""
                        + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n");
        }
        assertEquals("{\"retCode\":0,\"result\":5}", post("rmi",
          "multipart/form-data; boundary=b", body + "--b--\r\n"));
        // Posts raw params text to /forward/add. ForwardServlet supplies the rest as request
        // attributes, and the answer must equal the form post's.
        assertEquals("{\"retCode\":0,\"result\":5}",
          post("forward/add", "text/plain", "[2,3]"));
    }

    @Test
    public void failuresAnswerInOneShape() throws Exception {
        assertEquals("Nope 类没有找到，该服务没有被注册。", error(
          call("Nope", "add", "[1]"), "UNKOWN_ERROR", "未知错误")
            .getString("detail"));
        // A BOFException from the service keeps its own code and its detail with id 7.
        assertEquals("没有编号为 7 的点", error(call("DemoService", "find",
          "[7]"), "OBJECT_NOT_FOUND_ERROR", "对象不存在").getString("detail"));
        // No public method has this name, so the call reaches the not-found BOFException at the
        // end of ClientService.execute.
        assertEquals("nope 方法没有找到。", error(call("DemoService", "nope",
          "[]"), "UNKOWN_ERROR", "未知错误").getString("detail"));
        // Malformed params text is expected to give the message text itself as retCode, not an
        // enum name, plus a detail from the JSON parser.
        assertTrue(error(call("DemoService", "add", "[2,"), "未知错误",
          "未知错误").getString("detail").contains("'['"));
    }

    @Test
    public void failingGettersAnswerByTheirCause() throws Exception {
        // The getters throw only while the returned bean is serialised. A Hibernate
        // ObjectNotFoundException is expected to map to OBJECT_NOT_FOUND_ERROR, with the entity
        // name and id in the detail.
        assertTrue(error(call("FaultyService", "missing", "[7]"),
          "OBJECT_NOT_FOUND_ERROR", "对象不存在").getString("detail")
            .contains("Point#7"));
        // Any other RuntimeException from a getter is expected with the generic message as both
        // codes and its own message as detail.
        assertEquals("broken getter", error(call("FaultyService", "broken",
          "[]"), "未知错误", "未知错误").getString("detail"));
    }

    @Test
    public void recordingSessionTracesEachCall() throws Exception {
        // Only this test turns recording on, so the shared script holds exactly these two calls
        // whatever order the tests run in.
        trace.setRecording(true);
        String ok = call("DemoService", "add", "[2,3]");
        String failed = call("Nope", "add", "[1]");
        trace.setRecording(false);
        call("DemoService", "ping", "[]");
        List<RequestInfo> script = trace.getScript();
        assertEquals(2, script.size());
        // The recorded params are the raw text sent, and the result is the full response body,
        // failures included.
        assertEquals("DemoService.add([2,3]) " + ok, line(script.get(0)));
        assertEquals("Nope.add([1]) " + failed, line(script.get(1)));
    }

    @Test
    public void stubsListRemoteMethods() throws Exception {
        String stub = read(open("bof/example/DemoServiceStub.js.stub"));
        assertTrue(stub.contains("var DemoServiceStub = function() {"));
        // Stub parameters are named arg0, arg1 and so on by position, and each stub method returns
        // the result field of util.remoteInvokeEx2.
        assertTrue(stub.contains("DemoServiceStub.prototype.add = function("
          + "arg0, arg1) {\n\treturn util.remoteInvokeEx2(\"DemoService\", "
          + "\"add\", [arg0, arg1]).result;"));
        assertFalse(stub.contains("getVersion"));
        // Although FaultyService has no RemoteInterface, its public methods are expected in its
        // stub.
        assertTrue(read(open("x/FaultyServiceStub.js.stub")).contains(
          "FaultyServiceStub.prototype.broken = function() {"));
        // A stub for an unregistered name is expected to fail with status 500.
        assertEquals(500, open("x/NopeStub.js.stub").getResponseCode());
    }

    /**
     * 应用的 servlet: 以请求属性转发调用。
     */
    public static class ForwardServlet extends HttpServlet {

        protected void doPost(HttpServletRequest req,
                              HttpServletResponse resp)
        throws ServletException, IOException {
            req.setAttribute("className", "DemoService");
            // The path info of /forward/add is /add, so substring(1) gives the method name add.
            req.setAttribute("methodName", req.getPathInfo().substring(1));
            req.setAttribute("params", new String(
              req.getInputStream().readAllBytes(), "UTF-8"));
            req.getRequestDispatcher("/rmi").forward(req, resp);
        }

    }

    /**
     * 结果的 getter 抛出异常的服务。
     */
    public static class FaultyService {

        public Faulty missing(int id) {
            return new Faulty(new ObjectNotFoundException(id, "Point"));
        }

        public Faulty broken() {
            return new Faulty(new IllegalStateException("broken getter"));
        }

    }

    /**
     * Bean whose only property getter throws the stored exception each time it is read.
     */
    public static class Faulty {

        private final RuntimeException fault;

        Faulty(RuntimeException fault) {
            this.fault = fault;
        }

        public String getName() {
            throw fault;
        }

    }

}
