package com.dalmenia.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * Shows content from a BitmapProvider in two layers. The first is one page bitmap, fitted and
 * centred in the view. The second, once the combined scale of this view and its ancestors exceeds
 * 1, is higher-resolution tiles of m_tileSize pixels drawn over it. All rendering runs on
 * AsyncTask.THREAD_POOL_EXECUTOR, so drawIntoBitmap may be called from several pool threads at
 * once.
 */
public class ZoomTileView extends View {
    // The type of content withiin this view. Can provide a rendering function, or just
    // specifies the size of the content to be displayed. Must be set.
    private BitmapProvider m_bitmapProvider = null;

    public enum RequestType {
        PAGE,  // Request render of the entire page
        TILES  // Request render of the set of visible tiles
    };

    // Class describing a rendering request that can be passed to the asynchronous task
    private class BitmapRequest {
        public Bitmap              m_bitmap;       // Bitmap to be filled
        public RequestType         m_type;         // Rendering request type
        public RectF               m_requestRect;  // Rectangle in content space to be rendered
        public double              m_scale;        // Scale between content and bitmap pixels
        public BitmapProvider      m_provider;     // Provider of data to be rendered
        public int                 m_tileX;        // X position (index) of tile being rendered
        public int                 m_tileY;        // Y position (index) of tile being rendered

        public BitmapRequest(RectF requestRect, double scale, BitmapProvider bitmapProvider, Bitmap bitmap) {
            m_bitmap      = bitmap;
            m_type        = RequestType.PAGE;
            m_requestRect = requestRect;
            m_scale       = scale;
            m_provider    = bitmapProvider;
            m_tileX       = -1;
            m_tileY       = -1;
        }

        public BitmapRequest(int tileX, int tileY, RectF requestRect, double scale, BitmapProvider bitmapProvider, Bitmap bitmap) {
            m_bitmap      = bitmap;
            m_type        = RequestType.TILES;
            m_requestRect = requestRect;
            m_scale       = scale;
            m_provider    = bitmapProvider;
            m_tileX       = tileX;
            m_tileY       = tileY;
        }
    };

    // Asynchronous task that fills a bitmap via the supplied data provider
    private class BitmapFetchAsync extends AsyncTask<BitmapRequest, Void, BitmapRequest> {
        /**
         * Runs on a pool thread, and the returned request carries the filled bitmap to
         * onPostExecute. If the task was cancelled, AsyncTask calls onCancelled instead and the
         * result is dropped.
         */
        @Override
        protected BitmapRequest doInBackground(final BitmapRequest... params) {
            // Perform the request - this draws into the given bitmap
            params[0].m_provider.drawIntoBitmap(
                    params[0].m_bitmap,
                    params[0].m_requestRect,
                    params[0].m_scale
            );
            return params[0];
        }

        @Override
        protected void onPostExecute(BitmapRequest request) {
            // We're now on the main thread
            requestComplete(request);
        }
    };

    private double          m_contentWidth;          // Set using setParams()
    private double          m_contentHeight;         // Set using setParams()
    private Bitmap          m_pageBitmap;            // Scaled bitmap containing the entire content area
    private BitmapFetchAsync m_pageFetch;            // Latest page render, cancelled by the next one
    private double          m_contentOffsetX;        // m_pageBitmap offset in X, for centering
    private double          m_contentOffsetY;        // m_pageBitmap offset in Y, for centering
    private double          m_contentToDefaultScale; // The scale required to ensure the entire content area is displayed
    private int             m_numTileColumns;        // Number of columns of tiles required to cover the view
    private int             m_numTileRows;           // Number of rows of tiles required to cover the view
    private Tile[]          m_tiles;                 // List of all tiles used to tile the view, rendered and released as they become visible or hidden.
    private double          m_viewTileSize;          // Size of each tile in the view (may vary with user scaling!)
    private int             m_tileSize;              // Size of each tile bitmap in pixels
    private Rect            m_visibleTiles;          // Range of tile indicies that were visible. Invalide if out of range of m_tiles.

    private Paint           m_paint;

    // State associated with each tile
    private class Tile {
        /**
         * Per-tile state. m_rendered and m_requestPending are never both true, so a tile is either
         * idle, waiting on its task, or holding a finished bitmap.
         */
        private int       m_x;
        private int       m_y;
        private Bitmap    m_bitmap;
        private RectF     m_viewRect;
        private RectF     m_contentRect;
        private Rect      m_tileRect;
        private boolean   m_rendered = false;
        private boolean   m_requestPending = false;
        private BitmapFetchAsync m_asyncTask;
        private double    m_scale;

        public Tile(int x, int y, double scale, double contentTileSize, double viewTileSize) {
            m_x = x;
            m_y = y;
            m_scale = scale;
            m_rendered = false;
            m_requestPending = false;
            m_bitmap = null;
            m_asyncTask = null;
            // Reads the outer m_tileSize at construction, so tiles must be rebuilt if the tile
            // size changes.
            m_tileRect = new Rect(0, 0, m_tileSize, m_tileSize);
            // For example, x = 2 with viewTileSize 409.6 spans 819.2 to 1228.8 in view space.
            // m_contentRect is the same span measured in content units.
            m_viewRect = new RectF(
                    x * (float) viewTileSize, y * (float) viewTileSize,
                    (x + 1) * (float) viewTileSize, (y + 1) * (float) viewTileSize
            );
            m_contentRect = new RectF(
                    x * (float) contentTileSize, y * (float) contentTileSize,
                    (x + 1) * (float) contentTileSize, (y + 1) * (float) contentTileSize
            );
        }

        private void requestRender() {
            if (!m_rendered && !m_requestPending) {
                m_requestPending = true;
                // m_bitmap is null whenever a request can start, so each task gets its own bitmap
                // and never shares one with a later request.
                m_bitmap = Bitmap.createBitmap(m_tileSize, m_tileSize, Bitmap.Config.ARGB_8888);
                BitmapRequest request = new BitmapRequest(m_x, m_y, m_contentRect, m_scale, m_bitmapProvider, m_bitmap);
                m_asyncTask = new BitmapFetchAsync();
                m_asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
            }
        }

        public void draw(Canvas canvas) {
            if (!m_rendered && !m_requestPending) {
                requestRender();
            }
            // An unrendered tile draws nothing, so the page bitmap stays visible beneath it until
            // the result arrives.
            if (m_rendered) {
                canvas.drawBitmap(m_bitmap, m_tileRect, m_viewRect, m_paint);
            }
        }

        public void renderComplete() {
            m_rendered = true;
            m_requestPending = false;
            m_asyncTask = null;
        }

        public void release() {
            if (m_requestPending) {
                // cancel(false) does not stop drawIntoBitmap mid-run. It only prevents
                // onPostExecute, so a stale result can never mark this tile rendered.
                m_asyncTask.cancel(false);
                m_requestPending = false;
            }
            if (m_bitmap != null) {
                // Only a finished bitmap is recycled. A pending task may still be drawing into its
                // bitmap, so that one is just dropped.
                if (m_rendered) {
                    m_bitmap.recycle();
                }
                m_bitmap = null;
            }
            m_rendered = false;
        }
    };

    /**
     * Construct a ZoomTileView in the given context. Bitmap provider must be specified via setParams()
     */
    public ZoomTileView(Context context) {
        super(context);

        m_paint = new Paint();
        m_visibleTiles = new Rect(0, 0, 0, 0);
        // Tile bitmaps are 1024 x 1024 ARGB_8888, which is 4 MiB each.
        m_tileSize = 1024;
        m_viewTileSize = 1;
        // -1 marks the content size as unset. Every size guard requires a value above zero, so
        // nothing renders before setParams().
        m_contentWidth = -1;
        m_contentHeight = -1;
        m_contentOffsetX = 0;
        m_contentOffsetY = 0;
        m_contentToDefaultScale = 0;
        m_pageBitmap = null;
        m_tiles = null;

        // Makes sure onDraw is called for this view.
        setWillNotDraw(false);

        m_bitmapProvider = null;
        m_numTileColumns = 0;
        m_numTileRows = 0;
    }

    public static abstract class BitmapProvider {
        abstract public void drawIntoBitmap(Bitmap bitmap, RectF contentRect, double scale);
    }

    /**
     * Update the bitmap provider and dimension of the content to be displayed.
     * @param provider The content instance to be queried with rendering requests
     * @param contentWidth The full width of the content to be displayed in content space
     * @param contentHeight The full height of the content to be displayed in content space
     */
    public void setParams(BitmapProvider provider, double contentWidth, double contentHeight) {
        m_bitmapProvider = provider;
        m_contentWidth   = contentWidth;
        m_contentHeight  = contentHeight;
        m_pageBitmap     = null;

        refresh();
    }

    /**
     * Informs the view that the layout needs to be recalculated. This will invalidate
     * all of the cached view tiles and re-request an entire page render.
     */
    public void refresh() {
        // Create a new page render at the correct scale for this view's size
        determineContentScaleAndPositioning();
        // Order matters here: both the page render and the tile grid read m_contentToDefaultScale,
        // which the previous call sets.
        getPageBitmap();
        resetTiles();
    }

    /**
     * Call this if the user only applying scaling on this view (should just invalidate
     * the cached set of rendered tiles).
     */
    public void scaleChanged() {
        // Create a new set of tiles to be filled asynchronously
        resetTiles();
        // Rebuilds the tile grid for the new scale but keeps the page bitmap, which is still drawn
        // underneath.
        invalidate();
    }

    /**
     * Call this method if the user has panned the view such that the required
     * set of visible tiles has changed. Will cancel asynchronous rendering of
     * non-visible tiles, and initiate rendering of visible ones.
     */
    public void positionChanged() {
        // Only invalidates. Tiles are released and requested in onDraw, so that work happens once
        // per frame however often this is called.
        Rect newVisibleTiles = determineVisibleTiles();
        // If the required set of tiles has changed
        if (!newVisibleTiles.equals(m_visibleTiles)) {
            // Repaint to force new tiles to be generated, etc
            invalidate();
        }
    }

    private void resetTiles() {
        // Release all pending tiles
        if (m_tiles != null) {
            for (int i = 0 ; i < m_tiles.length; i++) {
                m_tiles[i].release();
            }
        }

        // Tiles are built even at scale 1 or below, though onDraw only uses them above 1. If the
        // view has no size, the released old array stays in m_tiles with zero columns and rows.
        m_numTileColumns = 0;
        m_numTileRows = 0;
        m_visibleTiles = new Rect(0, 0, 0, 0);

        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (viewWidth > 0 && viewHeight > 0) {
            double scale = getEffectiveScale();
            // Determine the size of this view in pixels
            double scaledViewWidth = viewWidth * scale;
            // For example, a 1000 x 800 view at effective scale 2.5 covers 2500 x 2000 screen
            // pixels. That gives ceil(2500/1024) = 3 columns and ceil(2000/1024) = 2 rows.
            double scaledViewHeight = viewHeight * scale;

            // Determine how many tiles we'll need to cover this view
            m_numTileColumns = (int) Math.ceil(scaledViewWidth / m_tileSize);
            m_numTileRows = (int) Math.ceil(scaledViewHeight / m_tileSize);

            // Remember how big to draw the tiles
            m_viewTileSize = m_tileSize / scale;
            // Continuing the example, each tile spans 1024 / 2.5 = 409.6 view pixels. Dividing by
            // the fit scale converts that span to content units.
            double contentTileSize = m_viewTileSize / m_contentToDefaultScale;

            // Allocate the tiles
            m_tiles = new Tile[m_numTileColumns * m_numTileRows];

            for (int tileY = 0; tileY < m_numTileRows; tileY++) {
                for (int tileX = 0; tileX < m_numTileColumns; tileX++) {
                    // The tile scale, fit scale times user scale, maps content units straight to
                    // tile bitmap pixels. Tiles are stored row by row at index row * columns +
                    // column.
                    m_tiles[tileY * m_numTileColumns + tileX] = new Tile(tileX, tileY, m_contentToDefaultScale * scale, contentTileSize, m_viewTileSize);
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size changes the fit scale and offsets, so the page bitmap and all tiles are
        // rebuilt.
        refresh();
    }

    // Called in order to determine the scaling required for the view such that all of
    // the content is visible.
    private void determineContentScaleAndPositioning() {
        // Reset values - this may have been reentrantly called with different values
        m_contentOffsetX = 0;
        m_contentOffsetY = 0;
        m_contentToDefaultScale = 1;

        // Fits the whole content inside the view, keeping its aspect ratio, and centres it. For
        // example, a 1000 x 800 view and 500 x 500 content give xScale 2 and yScale 1.6, so the
        // scale is 1.6, the image is 800 x 800, and the offsets are 100 and 0. If either size is
        // unknown, a scale of 1 with no offset is kept.
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        if (viewWidth > 0 && viewHeight > 0 && m_contentWidth > 0 && m_contentHeight > 0) {
            double xScale = viewWidth / m_contentWidth;
            double yScale = viewHeight / m_contentHeight;

            m_contentToDefaultScale = (xScale < yScale ? xScale : yScale);
            m_contentOffsetX = (viewWidth - (m_contentToDefaultScale * m_contentWidth)) / 2;
            m_contentOffsetY = (viewHeight - (m_contentToDefaultScale * m_contentHeight)) / 2;
        }
    }

    // Forces regeneration of the currently displayed bitmap
    private void getPageBitmap() {
        // Nothing is returned here. m_pageBitmap is cleared now and set in requestComplete once
        // the render finishes, so until then onDraw shows no page bitmap.
        m_pageBitmap = null;
        // An earlier render still running would finish with a stale page.
        if (m_pageFetch != null) {
            m_pageFetch.cancel(false);
        }

        int viewWidth = getWidth();
        int viewHeight = getHeight();

        if (viewWidth > 0 && viewHeight > 0 && m_contentWidth > 0 && m_contentHeight > 0
            && m_bitmapProvider != null) {

            // Fill the page bitmap with the content
            double fWidth  = (m_contentWidth * m_contentToDefaultScale);
            double fHeight = (m_contentHeight * m_contentToDefaultScale);

            // ceil makes the bitmap cover fractional pixels, so 333 x 1.6 = 532.8 becomes 533.
            Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(fWidth), (int) Math.ceil(fHeight), Bitmap.Config.ARGB_8888);
            RectF requestRect = new RectF(0, 0, (float) m_contentWidth, (float) m_contentHeight);
            BitmapRequest request = new BitmapRequest(requestRect, m_contentToDefaultScale, m_bitmapProvider, bitmap);
            m_pageFetch = new BitmapFetchAsync();
            m_pageFetch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        }
    }

    // Called by BitmapFetchAsync with the results of the request.
    private void requestComplete(BitmapRequest request) {
        // IF the response is for the current bitmap provider it's probably valid.
        if (request.m_provider == m_bitmapProvider) {
            // Results from a replaced provider are dropped. Tile results only arrive for the
            // current grid, because resetTiles releases, and so cancels, every pending tile task
            // before building a new one; the page result only for the latest page render.
            if (request.m_type == RequestType.PAGE) {
                m_pageBitmap = request.m_bitmap;
            }
            else if (request.m_type == RequestType.TILES) {
                Tile tile = m_tiles[request.m_tileY * m_numTileColumns + request.m_tileX];
                tile.renderComplete();
            }
        }
        // Invalidate the view so we re-render (either the whole thing, or the required set of tiles)
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returns false so touch events go on to parent views.
        return false;
    }

    private Rect determineVisibleTiles() {
        Rect visibleTiles = new Rect(0, 0, 0, 0);
        Rect visibleRect = new Rect();
        Point visibleOffset = new Point();
        double effectiveScale = getEffectiveScale();

        // Establish the onscreen position of this view (down in the hierarchy) and the amount by which the view is clipped off screen
        if (getGlobalVisibleRect(visibleRect, visibleOffset)) {
            // Determine the region in this view that is visible
            double visibleLeft   = visibleRect.left   - visibleOffset.x;
            // getGlobalVisibleRect returns false when the view is fully off screen. The rectangle
            // then stays empty, so onDraw releases every tile on the next draw.
            double visibleTop    = visibleRect.top    - visibleOffset.y;
            double visibleWidth  = visibleRect.width();
            double visibleHeight = visibleRect.height();

            // Define a visible region of this view in reference to the content
            // (visible region is effected by user scale)
            visibleLeft   /= effectiveScale;
            // Dividing by the effective scale turns screen pixels into this view's unscaled
            // coordinates, the space m_viewTileSize is measured in.
            visibleTop    /= effectiveScale;
            visibleWidth  /= effectiveScale;
            visibleHeight /= effectiveScale;

            // Remove the content offset so we have values in terms of view pixels
            visibleLeft -= m_contentOffsetX;
            visibleTop  -= m_contentOffsetY;

            // Determine the range of tile indicies we need to draw
            int minTileX = (int) Math.floor(visibleLeft / m_viewTileSize);
            // The content offset is removed first because tile rects start at the content origin,
            // where onDraw has translated the canvas.
            int minTileY = (int) Math.floor(visibleTop / m_viewTileSize);
            int maxTileX = (int) Math.ceil((visibleLeft + visibleWidth) / m_viewTileSize);
            int maxTileY = (int) Math.ceil((visibleTop + visibleHeight) / m_viewTileSize);

            // Clamped to the grid. Right and bottom are exclusive bounds, so the result indexes
            // m_tiles directly and may be empty.
            if (minTileX < 0) minTileX = 0;
            if (minTileY < 0) minTileY = 0;
            if (maxTileX > m_numTileColumns) maxTileX = m_numTileColumns;
            if (maxTileY > m_numTileRows) maxTileY = m_numTileRows;

            visibleTiles.left   = minTileX;
            visibleTiles.top    = minTileY;
            visibleTiles.right  = maxTileX;
            visibleTiles.bottom = maxTileY;
        }
        return visibleTiles;
    }

    /**
     * The canvas is translated by the content offset first, so the page bitmap and every tile rect
     * share the content origin.
     */
    @Override
    public void onDraw(Canvas canvas) {
        // Always draw the base content bitmap in case the user zooms out.
        canvas.translate((float) m_contentOffsetX, (float) m_contentOffsetY);

        if (m_pageBitmap != null) {
            canvas.drawBitmap(m_pageBitmap, 0, 0, m_paint);
        }

        // If the user has scaled up this view then draw tiles representing a higher dpi on top of that base bitmap
        if (getEffectiveScale() > 1.0 && m_tiles != null) {
            // Tiles are only used above scale 1. At or below it, the page bitmap already has
            // enough resolution.
            Rect newVisibleTiles = determineVisibleTiles();

            // Flush out old visible tiles before anything that's not needed.
            boolean visible = (newVisibleTiles.width() > 0 && newVisibleTiles.height() > 0);
            // Tiles leaving the visible range must be released before m_visibleTiles is replaced.
            // Once the old range is lost, those tiles would keep their bitmaps and tasks.
            if (m_visibleTiles.width() > 0 && m_visibleTiles.height() > 0) {
                for (int rowTileIndex = m_visibleTiles.top; rowTileIndex < m_visibleTiles.bottom; rowTileIndex++) {
                    int rowTileOffset = rowTileIndex * m_numTileColumns;
                    for (int columnTileIndex = m_visibleTiles.left; columnTileIndex < m_visibleTiles.right; columnTileIndex++) {
                        // Release tiles that we will no longer be drawing
                        if (visible == false ||
                                columnTileIndex < newVisibleTiles.left || columnTileIndex >= newVisibleTiles.right ||
                                rowTileIndex < newVisibleTiles.top || rowTileIndex >= newVisibleTiles.bottom) {
                            m_tiles[rowTileOffset + columnTileIndex].release();
                        }
                    }
                }
            }
            // Remember the tiles we were rendering, so we know what to flush out when
            // the visible set changes.
            m_visibleTiles = newVisibleTiles;

            if (visible) {
                for (int rowTileIndex = m_visibleTiles.top; rowTileIndex < m_visibleTiles.bottom; rowTileIndex++) {
                    int rowTileOffset = rowTileIndex * m_numTileColumns;
                    for (int columnTileIndex = m_visibleTiles.left; columnTileIndex < m_visibleTiles.right; columnTileIndex++) {
                        // Draw the tile (which will issue a new render request if necessary)
                        m_tiles[rowTileOffset + columnTileIndex].draw(canvas);
                    }
                }
            }
        }
    }

    /**
     * Returns total scale factor of this view was scaled by itself, and those
     * parents.
     * @return Effective scaling factor
     */
    protected double getEffectiveScale() {
        // Multiplies scaleX up the chain of View ancestors, ending at the first parent that is not
        // a View. Only the X scale is read, and it is used for both axes.
        double scale = getScaleX();
        ViewParent parent = getParent();
        while (parent != null && parent instanceof View) {
            View zoomParent = (View) parent;
            scale *= zoomParent.getScaleX();
            parent = zoomParent.getParent();
        }
        return scale;
    }
}
