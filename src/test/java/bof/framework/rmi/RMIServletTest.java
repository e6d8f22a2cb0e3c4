package bof.framework.rmi;

import static org.junit.Assert.assertEquals;

import bof.example.DemoServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 在 127.0.0.1 的 Jetty 中对示例上下文发出调用。
 */
public class RMIServletTest {

    private static Server server;

    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler context = DemoServer.createContext();
        server.setHandler(context);
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort() + "/demo/";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static String post(String path, String contentType, String body)
    throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(base + path)
                                                         .openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", contentType);
        conn.getOutputStream().write(body.getBytes("UTF-8"));
        return new String(conn.getInputStream().readAllBytes(), "GBK");
    }

    private static String call(String className, String methodName,
                               String params) throws IOException {
        return post("rmi", "application/x-www-form-urlencoded",
          "className=" + className + "&methodName=" + methodName
          + "&params=" + URLEncoder.encode(params, "UTF-8"));
    }

    @Test
    public void formPostAnswersEachKindOfResult() throws Exception {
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
        assertEquals("{\"retCode\":0}", call("DemoService", "ping", "[]"));
    }

}
