package ma.mapsPlugins.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: the Cordova app (MainActivity, the project's manifest and config.xml) under Robolectric.
 * exec sends an action the way the JavaScript bridge does, waits for the plug-in's worker threads and
 * returns every javascript: URL loaded since the last call (results in LoadUrl bridge mode, and events).
 */
public class Host implements AutoCloseable {
    public final ActivityController<MainActivity> controller;
    public final CordovaWebView webView;
    private int callbackId = 0;

    public Host() {
        this(null);
    }

    public Host(Intent intent) {
        RecordingWebView.LOADED.clear();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        webView = ReflectionHelpers.getField(controller.get(), "appView");
        NativeToJsMessageQueue queue = ReflectionHelpers.getField(webView.getEngine(), "nativeToJsMessageQueue");
        queue.setBridgeMode(1);
        // the page has loaded, as a WebView would say; Cordova's load-timeout thread keeps waiting
        // in the first pool, so worker threads are counted in a pool of their own
        ((CordovaWebViewEngine.Client) ReflectionHelpers.getField(webView.getEngine(), "client"))
                .onPageFinishedLoading("https://localhost/index.html");
        ReflectionHelpers.setField(ReflectionHelpers.getField(controller.get(), "cordovaInterface"),
                "threadPool", Executors.newCachedThreadPool());
        settle();
    }

    public MainActivity activity() {
        return controller.get();
    }

    public CordovaPlugin plugin() {
        return webView.getPluginManager().getPlugin("MapsPlugin");
    }

    public List<String> exec(String action, String args) {
        PluginManager pm = webView.getPluginManager();
        pm.exec("MapsPlugin", action, "MapsPlugin" + (++callbackId), args);
        return settle();
    }

    /** Runs the main looper until the worker threads are idle and nothing new is loaded for a while. */
    public List<String> settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ReflectionHelpers.getField(
                ReflectionHelpers.getField(controller.get(), "cordovaInterface"), "threadPool");
        int quiet = 0;
        int seen = -1;
        for (int i = 0; i < 400 && quiet < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            int now = RecordingWebView.LOADED.size();
            quiet = (now == seen && pool.getActiveCount() == 0) ? quiet + 1 : 0;
            seen = now;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        List<String> out = new ArrayList<>(RecordingWebView.LOADED);
        RecordingWebView.LOADED.clear();
        out.remove("https://localhost/index.html");
        return out;
    }

    @Override
    public void close() {
        controller.pause().stop().destroy();
        settle();
    }
}
