/*
 * Pairs an on/off recording flag with a list that collects RequestInfo entries in call order;
 * nothing here clears the list.
 */
package bof.framework.trace;

import java.util.ArrayList;
import java.util.List;

/**
 * 调用记录的配置, 记录时每个调用加入脚本。
 */
public class TraceConfig {

    private boolean recording;

    private final List<RequestInfo> script = new ArrayList<RequestInfo>();

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public List<RequestInfo> getScript() {
        return script;
    }

}
