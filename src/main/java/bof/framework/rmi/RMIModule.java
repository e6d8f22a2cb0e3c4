/*
 * Holds one process-wide registry from service name to service object. Setup code adds entries
 * straight into the map returned by getModules. getService wraps a registered object in a fresh
 * ClientService on each lookup.
 */
package bof.framework.rmi;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * RMI 模块, 按服务的简单类名登记服务对象。
 */
public class RMIModule {

    private static final RMIModule instance = new RMIModule();

    /**
     * Synchronized so that puts from setup and gets from request threads do not corrupt the map.
     */
    private final Map<String, Object> modules = Collections
                     .synchronizedMap(new HashMap<String, Object>());

    public static RMIModule getInstance() {
        return instance;
    }

    /**
     * 已登记的服务, 应用把服务放入此表即完成登记。
     */
    public Map<String, Object> getModules() {
        return modules;
    }

    /**
     * 取得名为 name 的服务, 没有登记时返回 null。
     */
    public ClientService getService(String name) {
        Object module = modules.get(name);
        return module == null ? null : new ClientService(module);
    }

    public void doStartRequest(HttpServletRequest request) {
        // 本程序没有持久层, 请求开始时无事可做
    }

    public void doCommit() {
        // 本程序没有持久层, 无事务可提交
    }

    public void doRollback() {
        // 本程序没有持久层, 无事务可回滚
    }

    public void doEndRequest() {
        // 本程序没有持久层, 请求结束时无事可做
    }

}
