// Stand-in for the Capacitor web bridge's PluginCall (see README: stubs/): one call from the web
// page, its arguments, and the outcome handed back to the caller.
package com.getcapacitor;

public class PluginCall {
    /** Gets the outcome of a call: its result when resolved, or its message when rejected. */
    public interface Callback {
        void done(JSObject result, String error);
    }

    private final JSObject data;
    private final Callback callback;

    public PluginCall(JSObject data, Callback callback) {
        this.data = data;
        this.callback = callback;
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String key) {
        Object value = data.opt(key);
        return value instanceof Integer ? (Integer) value : null;
    }

    public void resolve(JSObject result) {
        callback.done(result, null);
    }

    public void reject(String message) {
        callback.done(null, message);
    }
}
