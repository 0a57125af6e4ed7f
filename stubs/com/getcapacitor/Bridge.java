// Stand-in for the Capacitor web bridge (see README: stubs/): it holds the plugins by name, hands
// each call from the web page to its @PluginMethod, and runs a plugin's @PermissionCallback once
// the activity gets Android's answer. No web view runs here.
package com.getcapacitor;

import android.app.Activity;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final Activity activity;
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Map<Integer, Runnable> permissionCallbacks = new HashMap<>();
    private int lastRequestCode;

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Unable to create plugin " + pluginClass.getName(), error);
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Runs a call from the web page: the named plugin's @PluginMethod of that name. */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("Plugin " + pluginName + " is not registered");
            return;
        }
        // This stub runs the method at once on the calling thread, unlike Capacitor, which hands
        // plugin calls to its own background handler thread.
        invoke(plugin, methodName, PluginMethod.class, call);
    }

    void requestPermissions(Plugin plugin, String[] permissions, PluginCall call, String callbackName) {
        int requestCode = ++lastRequestCode;
        permissionCallbacks.put(requestCode, () -> invoke(plugin, callbackName, PermissionCallback.class, call));
        activity.requestPermissions(permissions, requestCode);
    }

    void onRequestPermissionsResult(int requestCode) {
        Runnable callback = permissionCallbacks.remove(requestCode);
        if (callback != null) {
            callback.run();
        }
    }

    private static void invoke(Plugin plugin, String methodName, Class<? extends Annotation> marker, PluginCall call) {
        try {
            Method method = plugin.getClass().getDeclaredMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(marker)) {
                throw new NoSuchMethodException(methodName + " is not marked @" + marker.getSimpleName());
            }
            method.setAccessible(true);
            method.invoke(plugin, call);
        } catch (NoSuchMethodException error) {
            call.reject("Method " + methodName + " is not implemented");
        } catch (InvocationTargetException error) {
            throw new RuntimeException(error.getCause());
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
    }
}
