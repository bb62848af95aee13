/*
 * Keeps one Wrapper around the native core for the whole process and at most one AppState built on
 * it. onCreate records the instance for getInstance, loads two native libraries and initializes
 * the core with the app's native-library and cache directories. Every opened binder package and
 * the AppState receive this same Wrapper. initializeAppState creates the state once;
 * updateAppState and getAppState throw until it exists; closeAppState disposes it and clears the
 * field so it can be initialized again.
 */
package com.dalmenia.abv;

import android.app.Application;
import android.util.Log;

import com.dalmenia.abv.models.AppState;
import com.dalmenia.abv.models.BinderPackage;
import com.dalmenia.abv.models.IBinderPackage;
import com.dalmenia.gdocwrapper.Wrapper;

import java.io.IOException;

/**********************************************************************************************************************
 * Global App. Holds the native core wrapper and the current app state.
 *********************************************************************************************************************/
public class GlobalApp extends Application {
    private static final String TAG = "GlobalApp";
    /**
     * Null until onCreate runs, so getInstance returns null before then.
     */
    private static GlobalApp m_singleton;
    /**
     * Null means no app state is open.
     */
    private AppState m_appState = null;
    /**
     * Created along with the object, before onCreate, and shared by every package and state this
     * class creates.
     */
    private Wrapper m_wrapper = new Wrapper();

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the libraries are loaded, so getInstance works even if loading fails.
        m_singleton = this;
		
		// Load the native libraries.
        try {
            // Loads skia_android before core_wrapper. If either throws UnsatisfiedLinkError,
            // onCreate logs it and returns before initGDocCore runs.
            System.loadLibrary("skia_android");
            // Load our own core wrapper
            System.loadLibrary("core_wrapper");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, e.toString());
            return;
        }

        // The cache directory's path is what the core receives as its files directory.
        String filesDir = getCacheDir().getPath();
        String libsDir = getApplicationInfo().nativeLibraryDir;
        m_wrapper.initGDocCore(libsDir, filesDir);
    }

    /*****************************************************************************************************************
     * Singleton-ish getInstance to access the global app.
     * ***************************************************************************************************************/
    public static GlobalApp getInstance() {
        return m_singleton;
    }

    /*****************************************************************************************************************
     * Opens a BinderPackage...
     * ***************************************************************************************************************/
    public IBinderPackage openBinderPackage(String binderPath) {
        // Each call opens a new package on the shared wrapper; nothing here keeps or reuses it.
        return BinderPackage.open(m_wrapper, binderPath);
    }

    /*****************************************************************************************************************
     * Initialize the app state.
     * ***************************************************************************************************************/
    public void initializeAppState(String binderPath, boolean isPortrait) throws IOException {

        /* Exists already, throw an error. */
        if (m_appState != null)
            throw new IllegalStateException("AppState already initialized.");

        /* Instantiate the AppState. */
        m_appState = new AppState(m_wrapper, binderPath, isPortrait);
    }

    /*****************************************************************************************************************
     * Update the current app state.
     * ***************************************************************************************************************/
    public void updateAppState(boolean isPortrait) throws Exception {

        /* Doesn't exist yet, throw an error. */
        if (m_appState == null)
            throw new IllegalStateException("AppState not initialized.");

        // Rebuilds the state for the new orientation; any exception from AppState.update reaches
        // the caller.
        m_appState.update(isPortrait);
    }

    /*****************************************************************************************************************
     * Just get the AppState.
     * ***************************************************************************************************************/
    public AppState getAppState() {
        // Throws instead of returning null, so callers never get a missing state.
        if (m_appState == null)
            throw new IllegalStateException("AppState has not been initialized.");

        return m_appState;
    }

    /*****************************************************************************************************************
     * Disposes the AppState and gets rid of it.
     * ***************************************************************************************************************/
    public void closeAppState() {

        /* If it's already closed, log a warning. */
        if (m_appState == null) {
            // Closing twice is allowed; the second call only logs a warning.
            Log.w(TAG, "Attempted to close the AppState when it's already closed.");
            return;
        }

        // Disposes before dropping the reference, so the state's resources are released first.
        // After this, initializeAppState may be called again.
        m_appState.dispose();
        m_appState = null;
    }
}
