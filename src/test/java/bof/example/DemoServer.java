/*
 * Starts an embedded Jetty on the port given as the first argument, 8080 by default, with the
 * single context built by createContext, which the test also reuses.
 */
package bof.example;

import bof.framework.rmi.RMIModule;
import bof.framework.rmi.RMIServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * 示例: 在嵌入的 Jetty 中运行 RMIServlet, 登记 DemoService。
 */
public class DemoServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Server server = new Server(port);
        server.setHandler(createContext());
        server.start();
        // Blocks the main thread until the server stops.
        server.join();
    }

    /**
     * 建立 /demo 上下文: RMIServlet 映射到 /rmi 和 *.js.stub。
     */
    public static ServletContextHandler createContext() {
        // Registering here means each createContext call replaces the DemoService entry in the
        // shared registry.
        RMIModule.getInstance().getModules().put("DemoService",
          new DemoService());
        ServletContextHandler context = new ServletContextHandler(
          ServletContextHandler.SESSIONS);
        context.setContextPath("/demo");
        // One holder serves both mappings, so the same servlet instance answers calls and stub
        // requests.
        ServletHolder rmi = new ServletHolder(new RMIServlet());
        context.addServlet(rmi, "/rmi");
        context.addServlet(rmi, "*.js.stub");
        return context;
    }

}
