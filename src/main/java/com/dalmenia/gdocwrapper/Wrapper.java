/*
 * Thin Java front end over native document code: every public method forwards its arguments to a
 * private native method and returns that method's result. A document is opened through
 * openBinderThreadSafe, whose long return value is the context that the save, delete, share,
 * query, draw and insert calls take as their first argument and that closeBinderThreadSafe
 * receives at the end. Only insertImagesAsDocument reshapes its input before forwarding.
 */
package com.dalmenia.gdocwrapper;

import android.graphics.Bitmap;

import java.util.List;

public class Wrapper {	
	public void initGDocCore(String libPath, String tempFilesPath) {
		jniInitGDocCore(libPath, tempFilesPath);
	}
	/**
	 * The returned long is only a handle for the Java side; it is passed back unchanged as the
	 * context argument of the other methods.
	 */
	public long openBinderThreadSafe(String filename)
	{
		return jniOpenBinderThreadSafe(filename);
	}
	public void closeBinderThreadSafe(long context) {
		jniCloseBinderThreadSafe(context);
	}
    public boolean saveAsThreadSafe(long context, String fullPathAndFilename)
    {
    	return jniSaveAsThreadSafe(context, fullPathAndFilename);
    }
    public boolean deleteDocumentThreadSafe(long context, int docId)
    {
    	return jniDeleteDocumentThreadSafe(context, docId);
    }
    public boolean shareAsPDF(long context,String fileName,int start,int end,int page)
    {
    	return jniShareAsPDFThreadSafe(context, fileName, start, end, page);
    	
    }
    public int getNumberOfDocumentsThreadSafe(long context)
    {
    	return jniGetNumberOfDocumentsThreadSafe(context);
    }
    public String getDocumentMetadataThreadSafe(long context, int docId)
    {
    	return jniGetDocumentMetadataThreadSafe(context, docId);
    }
    public Bitmap getThumbnailAsBitmapThreadSafe(long context)
    {
    	return jniGetThumbnailAsBitmapThreadSafe(context);
    }
    public int getPageCountThreadSafe(long context, int docId)
    {
    	return jniGetPageCountThreadSafe(context, docId);
    }
    /**
     * The region and scale values are passed to the native side exactly as given, with no clamping
     * or checks.
     */
    public void drawIntoBitmapThreadSafe(long context, int planeIndex, Bitmap dest, float left, float top, 
    			float width, float height, double scale)
    {
    	jniDrawIntoBitmapThreadSafe(context,planeIndex,dest,left,top,width,height,scale);
    }
    /**
     * This overload takes no region or scale and routes to the separate page-drawing native method
     * instead.
     */
    public void drawIntoBitmapThreadSafe(long context, int planeIndex, Bitmap dest)
    {
    	jniDrawPageIntoBitmapThreadSafe(context, planeIndex, dest);
    }

    public boolean insertImagesAsDocument(long context, List<String> imagesSources, int destination, int pageWidth,
			int pageHeight, String options) {
		// The list becomes a String array because the native signature takes an array. Presizing
		// it lets toArray fill this array in place; an empty list gives a zero-length array, and a
		// null list throws NullPointerException here.
		String[] params = new String[imagesSources.size()];
		params = imagesSources.toArray(params);
		return jniInsertImagesAsDocument(context, params, destination, pageWidth, pageHeight, options);
	}
    
    /**
     * These native methods are bound through JNI, so calling any of them before their library is
     * loaded throws UnsatisfiedLinkError.
     */
    private native void jniInitGDocCore(String libPath, String tempFilesPath);  
    private native long jniOpenBinderThreadSafe(String filename);
    private native void jniCloseBinderThreadSafe(long context);
    private native boolean jniSaveAsThreadSafe(long context, String fullPathAndFilename);
    private native boolean jniDeleteDocumentThreadSafe(long context, int docId);
    private native boolean jniShareAsPDFThreadSafe(long context,String fileName,int start,int end,int page);
    private native int jniGetNumberOfDocumentsThreadSafe(long context);
    private native String jniGetDocumentMetadataThreadSafe(long context, int docId);
    private native Bitmap jniGetThumbnailAsBitmapThreadSafe(long context);
    private native int jniGetPageCountThreadSafe(long context, int docId); 
    private native void jniDrawIntoBitmapThreadSafe(long context, int planeIndex, Bitmap dest, 
    														float left, float top, float width, float height, double scale);
    private native void jniDrawPageIntoBitmapThreadSafe(long context, int planeIndex, Bitmap dest);
	private native boolean jniInsertImagesAsDocument(long context, String[] filePath, int position, int pageSizeWidth, int pageSizeHeight, String printOptions);
}
