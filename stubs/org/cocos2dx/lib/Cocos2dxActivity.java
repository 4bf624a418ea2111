// Stand-in for the Cocos2d-x engine's Cocos2dxActivity (the engine is not rebuilt here): an Activity
// that loads the game's native library once, runs tasks on a GL thread of its own and tracks pausing.
package org.cocos2dx.lib;

import android.app.Activity;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxActivity extends Activity {
    static {
        try {
            System.loadLibrary("cocos2dcpp");
        } catch (UnsatisfiedLinkError e) {
            // A JNI library binds to the first class loader that loads it.
            Log.e("Cocos2dxActivity", "native library not loaded: " + e.getMessage());
        }
    }

    private static final ExecutorService glThread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "GLThread");
        thread.setDaemon(true);
        return thread;
    });

    private boolean paused = true;

    public void runOnGLThread(Runnable task) {
        glThread.execute(task);
    }

    public boolean isPaused() {
        return paused;
    }

    // No engine view here draws virtual buttons.
    protected void setEnableVirtualButton(boolean enable) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }
}
