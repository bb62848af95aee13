package com.dalmenia.abv.models;

import com.dalmenia.gdocwrapper.Wrapper;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * The Model layer for the binder viewer appplication.
 */
public class AppState implements IDisposable {
	private IBinderPackage m_binderPackage = null;
	private Binder m_binder;

	private PositionMaster m_positionMaster;
	
	/**
	 * Constructs a new (uninitialized) AppState instance.
	 */
	public AppState() {
		
	}
	
	/**
	 * Constructs a new AppState instance.
	 * 
	 * @param wrapper The GdocWrapper instance for the current application instance.
	 * @param binderPackageFileName The file path to the package we want to load.
	 * @param isPortrait The current orientation of the device.
	 * @throws IOException If we encounter an exception while loading the package.
	 */
	public AppState(Wrapper wrapper, String binderPackageFileName, boolean isPortrait) throws IOException {
		// BinderPackage.open signals failure with null, so it is turned into an IOException here
		// and no AppState is built around a missing package.
		m_binderPackage = BinderPackage.open(wrapper, binderPackageFileName);
		if (m_binderPackage == null) {
			throw new IOException("Couldn't load the binder package.");
		}
		
		m_binder = new Binder(m_binderPackage);
		m_positionMaster = new PositionMaster(m_binder, isPortrait);
	}
	
	/**
	 * Updates position on orientation change.
	 * 
	 * @param isPortrait The current orientation of the device.
	 * @throws Exception If the AppState object wasn't initialized properly.
	 */
	public void update(boolean isPortrait) throws Exception {
		// m_binder is null only after the no-argument constructor, so this throws before
		// m_positionMaster is used.
		if (m_binder == null) {
			throw new Exception("Couldn't load the binder package.");
		}
		m_positionMaster.updatePositionOnOrientation(isPortrait);
	}
	
	/**
	 * Getter for the IBinder object created at construction.
	 * @return The IBinder object created at construction.
	 */
	public IBinder getBinder()
	{
		return m_binder;
	}
	
	/**
	 * Getter for the IPositionMaster object.
	 * @return The IPositionMaster object.
	 */
	public IPositionMaster getPositionMaster()
	{
		return m_positionMaster;
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.dalmenia.abv.models.IDisposable#dispose()
	 */
	public void dispose() {
		// The reference is cleared so a second dispose() is a no-op. Only the package is released;
		// m_binder still refers to it afterwards.
		if (m_binderPackage != null) {
			m_binderPackage.dispose();
			m_binderPackage = null;
		}
	}
	
	/**
	 * Checks if the given file exists and has a .bdrx extension.
	 * 
	 * @param file The file to check.
	 * @return True if the given file is a valid binder file.
	 */
	public static boolean isValidBinder(File file) {
		String extension;
		String path = file.getPath();
		if (path != null) {
			// Locale.US keeps the lower-casing independent of the device locale, so ".BDRX"
			// matches too.
			extension = path.toLowerCase(Locale.US);
			return extension.endsWith(".bdrx") && file.exists();
		}

		return false;
	}
}
