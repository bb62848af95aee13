package com.dalmenia.abv.views.curl;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dalmenia.abv.BitmapMemoryCacheProvider;
import com.dalmenia.abv.GlobalApp;
import com.dalmenia.abv.models.Binder;
import com.dalmenia.abv.models.IBinder;
import com.dalmenia.abv.models.IPosition;
import com.dalmenia.abv.models.IPositionMaster;
import com.dalmenia.abv.models.IPropertyChangedObserver;
import com.dalmenia.abv.models.ITab;
import com.dalmenia.abv.models.PositionType;

/**
 * Supplies the page bitmaps that CurlView curls, and clears its bitmap cache when told a document
 * changed or was removed.
 */
public class PageProvider implements CurlView.BitmapProvider, IPropertyChangedObserver {
	
	public static final int PAGE_COLOR_TRANSPARENT = -5;

    private IBinder m_binder;
    private IPositionMaster m_positionMaster;
    private Bitmap m_currentBitmap;
    private BitmapMemoryCacheProvider m_memoryCacheProvider;

	public PageProvider() {
		m_memoryCacheProvider = new BitmapMemoryCacheProvider();
		// The binder and position master are read once here, so this provider keeps the instances
		// present at construction.
		m_binder = GlobalApp.getInstance().getAppState().getBinder();
		m_positionMaster = GlobalApp.getInstance().getAppState().getPositionMaster();
		m_binder.addObserver(this);
	}

	@Override
	public Bitmap getBitmap(int width, int height, IPosition position) {
		Bitmap bitmap;
        // Only one step is taken: if the next position is also a BinderTocEnd, it is rendered as
        // an ordinary page.
        if(position.getPositionType() == PositionType.BinderTocEnd) {
            //skip the end of the table of contents and move to the next position
        	position = m_positionMaster.getNextPositionFrom(position);
        }
        if(position.getPositionType() == PositionType.PageFiller) {
            //blank white page
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);        
        } else if(position.getPositionType() == PositionType.TabEnd || position.getPositionType() == PositionType.TabStart) {
        	bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The tab is looked up by the position's guid, and the whole page is filled with that
            // tab's color.
            ITab tab = m_binder.getTabFromGuid(position.getGuid());
            bitmap.eraseColor(tab.getColor());
        } else if(position.getPositionType() == PositionType.BinderCoverEnd || position.getPositionType() == PositionType.BinderStart) {
        	bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(m_binder.getCover().getColor());
        } else {
        	 // The cache key includes the size, so the same position at a new width or height
        	 // misses and is redrawn.
        	 m_currentBitmap =
                     m_memoryCacheProvider.getBitmapFromMemCache(position, width, height);
             if (m_currentBitmap == null) {
                 //the bitmap isn't in the cache, allocate a new one and draw into it
                 m_currentBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                 m_binder.drawIntoBitmap(position, m_currentBitmap);

                 //Add a copy of it to the cache
                 m_memoryCacheProvider.addBitmapToMemoryCache(position, width, height, Bitmap.createBitmap(m_currentBitmap));
             }
             else {
            	 //the bitmap is cached, use a copy of it
            	 m_currentBitmap = Bitmap.createBitmap(m_currentBitmap);
             }
             
             bitmap = m_currentBitmap;
        }
		
		return bitmap;
	}

	@Override
	public void OnPropertyChanged(String propName, Object val) {
		// Comparing against the constant keeps a null propName from throwing. Any other property
		// leaves the cache intact.
		if(Binder.BinderDocumentAdded.equals(propName) || Binder.BinderDocumentRemoved.equals(propName)) {
			//The document content has been updated, or a document was removed, so the bitmap cache need to be cleared:
			m_memoryCacheProvider.clear();
		}
	}

}
