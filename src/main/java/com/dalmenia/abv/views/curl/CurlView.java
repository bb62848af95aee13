/*
 * Shows pages from a shared position master as textured meshes on a GL surface and turns them with
 * a finger-driven curl. onTouchEvent picks a side once the finger has moved more than 15 pixels.
 * It then calls startCurl to load bitmaps from the BitmapProvider into the left, right and curl
 * meshes, and feeds each move through updateCurlPos and setCurlPos to bend the curl mesh. On
 * release, onDrawFrame animates the pointer toward a page edge, then finishAnimation moves the
 * active position. m_curlState steers every later step, and startCurl swaps the mesh references,
 * so the three mesh fields do not keep fixed roles.
 */
package com.dalmenia.abv.views.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.dalmenia.abv.GlobalApp;
import com.dalmenia.abv.R;
import com.dalmenia.abv.models.IPosition;
import com.dalmenia.abv.models.IPositionMaster;
import com.dalmenia.abv.models.Position;
import com.dalmenia.abv.models.PositionType;

/**
 * GL Surface view that renders a page curl effect.
 */
public class CurlView extends GLSurfaceView implements CurlRenderer.Observer {
	/**
	 * Animation targets stored in m_animationTargetEvent; they share numeric values with the CURL_
	 * states below but are only compared with that field, never with m_curlState.
	 */
	private static final int SET_CURL_TO_LEFT = 1;
	private static final int SET_CURL_TO_RIGHT = 2;
	private static final int CURL_NONE = 0;
	private static final int CURL_LEFT = 1;
	private static final int CURL_RIGHT = 2;
	/**
	 * Public view modes accepted by setViewMode; any other value is ignored there.
	 */
	public static final int SHOW_ONE_PAGE = 1;
	public static final int SHOW_TWO_PAGES = 2;

	// Left and right meshes.
	private CurlMesh m_pageLeft;
	private CurlMesh m_pageRight;

	// Mesh for the curling page.
	private CurlMesh m_pageCurl;
	
	// Number of view mode		
	private int m_viewMode = SHOW_ONE_PAGE;  
	
	// If to render left page
	private boolean m_renderLeftPage = true; 
	
	// Is allow 2 pages in landscape mode or not
	private boolean m_allow2PagesLandscape = false; 

	// Current state of the pages.
	private int m_curlState;

	/**
	 * Every page lookup and page change in this view goes through this object; its active position
	 * is the page the still meshes show.
	 */
	private IPositionMaster m_positionMaster;

	// Page size.
	private int m_pageBitmapWidth = -1;
	/**
	 * -1 marks a size not yet reported by onPageSizeChanged; updateBitmaps does nothing until both
	 * values are positive.
	 */
	private int m_pageBitmapHeight = -1;

	/**
	 * Null until setBitmapProvider is called, and touches are ignored while it is null.
	 */
	private BitmapProvider m_bitmapProvider;
	private CurlRenderer m_renderer;

	// Start position for dragging.
	private PointF m_dragStartPos = new PointF();
	/**
	 * One instance is reused for every touch event and animation frame, so its values are
	 * overwritten each time.
	 */
	private PointerPosition m_pointerPos = new PointerPosition();

	// Position for the curl. Can be considered as the "hand position" on the screen.
	private PointF m_curlPos = new PointF();

	// Direction of the curl. This is the direction from the drag start position.
	private PointF m_curlDir = new PointF();

	// Flag for redrawing when the renderer requests a new frame.
	private boolean m_animate = false;

	// Start and target positions for animation.
	private PointF m_animationSource = new PointF();
	/**
	 * The target keeps the drag start y and takes an x at a page edge chosen on release.
	 */
	private PointF m_animationTarget = new PointF();

	// Duration for the animation.
	private long m_animationDurationTime = 300;

	// Time when the animation started.
	private long m_animationStartTime;

	// Target side of the running animation.	
	private int m_animationTargetEvent;
	
	// Flag for detecting am touch down event on the screen 
	private boolean m_downTouch = false;
	/**
	 * Raw screen coordinates of the down event, used only for the 15-pixel move threshold;
	 * m_dragStartPos holds the same point after the renderer's translation.
	 */
	private PointF m_startPoint = new PointF();

	// Flag for enabling the touch pressure effect.
	private boolean m_enableTouchPressure = false;

	public CurlView(Context ctx) {
		super(ctx);
		init(ctx);
	}

	public CurlView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		init(ctx);
	}
	
	public CurlView(Context context, AttributeSet attrs, int defStyle) {
		// Delegates to the two-argument constructor, so defStyle is not passed on.
		this(context, attrs);
	}

	public boolean isAnimate() {
		return m_animate;
	}

	/**
	 * Called once per frame. While an animation runs it moves the simulated pointer from source to
	 * target and feeds it through updateCurlPos, exactly as a drag would.
	 */
	public void onDrawFrame() {
		if (m_animate) {
			long currentTime = System.currentTimeMillis();
			if (currentTime >= m_animationStartTime + m_animationDurationTime) {
				m_animate = false;
				// Finish the animation on the UI thread
				postDelayed(new Runnable() {
					public void run() {
						finishAnimation();
					}
				}, 0);
			} else {
				// Calculate next position
				m_pointerPos.mPos.set(m_animationSource);
				// The square root eases the motion, fast at first and slower near the end. With
				// 300 ms duration and 75 ms elapsed, f = sqrt(0.25) = 0.5, so the pointer sits
				// halfway between source and target.
				float f = (float) Math.sqrt((double) (currentTime - m_animationStartTime)
						/ m_animationDurationTime);
				m_pointerPos.mPos.x += (m_animationTarget.x - m_animationSource.x) * f;
				m_pointerPos.mPos.y += (m_animationTarget.y - m_animationSource.y) * f;
				updateCurlPos(m_pointerPos);
			}
		}
	}

	/**
	 * Commits a finished turn: the target side and the curl state together decide whether the
	 * active position moves back, forward or stays. Dropping a right curl back on the right, or a
	 * left curl on the left, leaves newPosition unchanged.
	 */
	protected void finishAnimation() {
		IPosition currentPosition = m_positionMaster.getActivePosition();
		IPosition newPosition = currentPosition; 
		
		if (m_animationTargetEvent == SET_CURL_TO_RIGHT) {
			// Switch curled page to left.
			if (m_curlState == CURL_LEFT) {
				// With two pages shown, a turn moves by a spread of two positions; otherwise it
				// moves by one.
				if (m_viewMode != SHOW_ONE_PAGE && m_allow2PagesLandscape) {
					newPosition = m_positionMaster.getPositionFrom(currentPosition, -2); //TODO constants?
				} else {
					newPosition = m_positionMaster.getPreviousPositionFrom(currentPosition);
				}
			}
		} else if (m_animationTargetEvent == SET_CURL_TO_LEFT) {
			// Switch curled page to right.
			if (m_curlState == CURL_RIGHT) {
				if (m_viewMode != SHOW_ONE_PAGE && m_allow2PagesLandscape) {
					newPosition = m_positionMaster.getPositionFrom(currentPosition, 2); //TODO constants?
				} else {
					newPosition = m_positionMaster.getNextPositionFrom(currentPosition);
				}
			}
		}

		// Cleared only after the branches above have read the old state, and before the new
		// position is applied.
		m_curlState = CURL_NONE; // needed before updates
		updateActivePosition(newPosition);
		
		// Init bitmap textures.
		requestRender();
	}

	private void updateActivePosition(IPosition newPosition) {
		m_positionMaster.setActivePosition(newPosition);
	}

	/**
	 * Called from renderer once it knows the size of the page to be rendered. Bitmaps are then requested
	 * in that size.
	 */
	public void onPageSizeChanged(int width, int height) {
		Log.d("CurlView", "onPageSizeChanged width=" + width + " height=" + height);
		int oldWidth = m_pageBitmapWidth; 
		int oldHeight = m_pageBitmapHeight;
		m_pageBitmapWidth = width;
		m_pageBitmapHeight = height;
		// On the first report both old values are still -1, so only the size is stored. Later
		// reports, with a size already known, rebuild the textures at the new size.
		if (oldHeight != -1 || oldWidth != -1) {			
			updateBitmaps();	
			requestRender();
		}
	}

	/**
	 * Called when the size of the view is changed
	 */
	@Override
	public void onSizeChanged(int w, int h, int ow, int oh) {
		Log.d("CurlView", "onSizeChanged width=" + w + " height=" + h);
		super.onSizeChanged(w, h, ow, oh);
		requestRender();
	}

	public void onSurfaceCreated() {
		// Runs when the renderer has a new GL surface; each of the three meshes has its texture
		// reset, whatever role it holds at that moment.
		m_pageLeft.resetTexture();
		m_pageRight.resetTexture();
		m_pageCurl.resetTexture();
	}

	public boolean onTouchEvent(MotionEvent me) {
		// Returning false while an animation runs or before a provider is set leaves the event
		// unconsumed and starts no drag.
		if (m_animate || m_bitmapProvider == null) {
			return false;
		}

		RectF rightRect = m_renderer.getPageRect(2);
		RectF leftRect = m_renderer.getPageRect(1);
		m_pointerPos.mPos.set(me.getX(), me.getY());
		// Converts the screen point into the renderer's page coordinates, the same space the page
		// rectangles use.
		m_renderer.translate(m_pointerPos.mPos);

		// With the default pressure of 0.8, updateCurlPos keeps 0.2 of its base radius.
		if (m_enableTouchPressure) {
			m_pointerPos.mPressure = me.getPressure();
		} else {
			// Simulate touch pressure when dragging mouse/finger on screen.
			m_pointerPos.mPressure = 0.8f;
		}

		switch (me.getAction()) {
		case MotionEvent.ACTION_DOWN:				
			m_downTouch = true;
			m_startPoint.set(me.getX(), me.getY());			
			m_dragStartPos.set(m_pointerPos.mPos);		

			// Keep the drag start position vertically inside the page.
			if (m_dragStartPos.y > rightRect.top) {
				// These comparisons treat top as the larger y value, so a touch above the page
				// snaps to its top edge and one below snaps to its bottom edge.
				m_dragStartPos.y = rightRect.top;				
			} else if (m_dragStartPos.y < rightRect.bottom) {
				m_dragStartPos.y = rightRect.bottom;
			}		
			
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Only an active curl is animated on release; a tap, or a jump made without a curl,
			// just ends here.
			if (m_curlState == CURL_LEFT || m_curlState == CURL_RIGHT) {
				// Animation source is the point from where animation starts.
				// Also it's handled in a way we actually simulate touch events
				// meaning the output is exactly the same as if user drags the
				// page to other side.
				m_animationSource.set(m_pointerPos.mPos);
				// The release point decides the side. In one-page mode it must be past the middle
				// of the right page; in two-page mode it must be right of the right page's left
				// edge. Example: right rect from 0 to 1, one page, release at x 0.7 > 0.5, so the
				// page animates back to x 1.
				m_animationStartTime = System.currentTimeMillis();

				// Curl to right.
				if (m_viewMode == SHOW_ONE_PAGE && m_pointerPos.mPos.x > (rightRect.left + rightRect.right) / 2
						|| m_viewMode == SHOW_TWO_PAGES && m_pointerPos.mPos.x > rightRect.left) {
					m_animationTarget.set(m_dragStartPos);
					m_animationTarget.x = m_renderer.getPageRect(2).right;
					m_animationTargetEvent = SET_CURL_TO_RIGHT;

				// Curl to left.
				} else {
					m_animationTarget.set(m_dragStartPos);

					// The leftward target is the right page's left edge only for a left curl
					// outside two-page mode; a right curl, or two-page mode, goes to the left
					// page's left edge.
					if (m_curlState != CURL_RIGHT && m_viewMode != SHOW_TWO_PAGES) {
						m_animationTarget.x = rightRect.left;
					} else {
						m_animationTarget.x = leftRect.left;
					}

					m_animationTargetEvent = SET_CURL_TO_LEFT;
				}
				// m_animate blocks new touches until onDrawFrame ends the animation.
				m_animate = true;
				requestRender();
			}
			break;

		case MotionEvent.ACTION_MOVE:			
			// The curl follows the finger on every move, including those before the threshold
			// below is crossed.
			updateCurlPos(m_pointerPos);
			
			if (m_downTouch) {
				// performClick is called on each move event until the threshold is crossed.
				performClick();				
				
				IPosition currentPosition = m_positionMaster.getActivePosition();	
				
				// Start a curl or jump only once the pointer has moved far enough
				if ((me.getX() - m_startPoint.x > 15) || (me.getX() - m_startPoint.x < -15) ||  (me.getY() - m_startPoint.y > 15) || (me.getY() - m_startPoint.y < -15)) {			
					// Example: down at (100,100) and a move to (110,116) differ by 16 in y, more
					// than 15. The side is decided now, and clearing m_downTouch stops further
					// decisions in this gesture.
					m_downTouch = false;
					
					// In two-page mode the active position may be either page of the spread, so it
					// is first mapped to the right page, and the left page is the one before it.
					if (m_viewMode == SHOW_TWO_PAGES) {
						IPosition rightPagePosition;
						if (currentPosition.isLeftSide()) {
							rightPagePosition = m_positionMaster.getNextPositionFrom(currentPosition);
						} else {
							rightPagePosition = currentPosition;
						}
						IPosition leftPagePosition = m_positionMaster.getPreviousPositionFrom(rightPagePosition);					
	
						// Left of the right page, a renderable left page starts a curl. A tab
						// start or cover-end marker instead jumps straight to the position before
						// it, with no animation.
						if (m_dragStartPos.x < rightRect.left && leftPagePosition != null) { 
							if (leftPagePosition.isRenderablePage()) {
								m_dragStartPos.x = leftRect.left;
								startCurl(CURL_LEFT);
							} else if (leftPagePosition.getPositionType() == PositionType.TabStart || 
									leftPagePosition.getPositionType() == PositionType.BinderCoverEnd) {
								IPosition prevPage = m_positionMaster.getPreviousPositionFrom(leftPagePosition);
								if (prevPage != null) {
									m_positionMaster.setActivePosition(prevPage);							
								} 
							}
						} else if (m_dragStartPos.x >= rightRect.left && rightPagePosition != null) {
							// Right of that edge, a renderable page curls forward, and a tab end
							// or table-of-contents end jumps to the position after it.
							if (rightPagePosition.isRenderablePage()) {
								m_dragStartPos.x = rightRect.right;
								startCurl(CURL_RIGHT);
							} else if (rightPagePosition.getPositionType() == PositionType.TabEnd || 
									rightPagePosition.getPositionType() == PositionType.BinderTocEnd) {
								IPosition nextPage = m_positionMaster.getNextPositionFrom(rightPagePosition);
								if (nextPage != null) {
									m_positionMaster.setActivePosition(nextPage);							
								} 
							}
						}		
					} else if (m_viewMode == SHOW_ONE_PAGE) {			
						// In one-page mode the middle of the single page separates backward drags
						// from forward ones.
						float middlePointX = (rightRect.right + rightRect.left) / 2;
						IPosition leftPagePosition = m_positionMaster.getPreviousPositionFrom(currentPosition);				
						
						if (m_dragStartPos.x < middlePointX && leftPagePosition != null) { 
							if (leftPagePosition.isRenderablePage()) {
								m_dragStartPos.x = rightRect.left;
								startCurl(CURL_LEFT);
							} else if (leftPagePosition.getPositionType() == PositionType.TabEnd ||
									leftPagePosition.getPositionType() == PositionType.TabStart || 
									leftPagePosition.getPositionType() == PositionType.BinderStart) {							
								m_positionMaster.setActivePosition(leftPagePosition);							
							}
						} else if (m_dragStartPos.x >= middlePointX && currentPosition != null) {
							if (currentPosition.isRenderablePage()) {
								m_dragStartPos.x = rightRect.right;
								startCurl(CURL_RIGHT);
							} else if (currentPosition.getPositionType() == PositionType.TabEnd ||
									currentPosition.getPositionType() == PositionType.TabStart) {
								// From a tab marker, a forward drag jumps to the next document
								// position or, if there is none, to the next tab end.
								IPosition docPage = m_positionMaster.getNextPositionTypeFrom(currentPosition, PositionType.Document);
								if (docPage == null) {
									docPage = m_positionMaster.getNextPositionTypeFrom(currentPosition, PositionType.TabEnd);
								}
								if (docPage != null) {
									m_positionMaster.setActivePosition(docPage);							
								} 
							}
						}
					}

					// If only a jump happened, or nothing at all, the move is reported unconsumed.
					if (m_curlState == CURL_NONE) {// No curl has been started
						return false;
					}
				}			
			}
			break;
		}	
		return true;
	}

	@Override
	public void setBackgroundColor(int color) {
		// Routed to the renderer rather than to the View background; updateBitmaps later
		// overwrites it with a resource color.
		m_renderer.setBackgroundColor(color);
		requestRender();
	}

	/**
	 * Loads the textures for the active position at once if the page size is already known.
	 */
	public void setBitmapProvider(BitmapProvider bitmapProvider) {
		m_bitmapProvider = bitmapProvider;
		updateBitmaps();
		// Init bitmap textures.
		requestRender();
	}

	/**
	 * Reloads the still pages after the active position has changed outside this view.
	 */
	public void updateCurrentPosition() {
		updateBitmaps();
		requestRender();
	}

	/**
	 * Enables touch pressure effect, the curl radius then depends on the pressure reported by touch events.
	 * 
	 * @param enableTouchPressure
	 *            the mEnableTouchPressure to set
	 */
	public void setEnableTouchPressure(boolean enableTouchPressure) {
		m_enableTouchPressure = enableTouchPressure;
	}

	/**
	 * Pointer location in renderer coordinates, plus a pressure that scales the curl radius.
	 */
	private class PointerPosition {
		float mPressure;
		PointF mPos = new PointF();
	}

	public void setMargins(float left, float top, float right, float bottom) {
		m_renderer.setMargins(left, top, right, bottom);
	}

	/**
	 * Asked for a bitmap at the renderer's page size for a given position; updateBitmaps and
	 * startCurl call it for each page they show.
	 */
	public interface BitmapProvider {
		public Bitmap getBitmap(int width, int height, IPosition position);
	}

	/**
	 * When false, startCurl skips adding the left mesh; updateBitmaps still adds it.
	 */
	public void setRenderLeftPage(boolean renderLeftPage) {
		m_renderLeftPage = renderLeftPage;
	}

	/**
	 * One-page mode always sets alpha 0.2 and flips the left mesh's texture; the renderer is told
	 * the mode in both cases.
	 */
	public void setViewMode(int viewMode) {
		switch (viewMode) {
		case SHOW_ONE_PAGE:
			m_viewMode = viewMode;
			CurlMesh.setAlpha(0.2f);
			m_pageLeft.setFlipTexture(true); //TODO constant?
			m_renderer.setViewMode(SHOW_ONE_PAGE); 
			break;

		case SHOW_TWO_PAGES:
			m_viewMode = viewMode;
			// Without landscape two-page support, the alpha and the left mesh's flip keep their
			// earlier values.
			if (m_allow2PagesLandscape) {
				CurlMesh.setAlpha(1.0f);
				m_pageLeft.setFlipTexture(false);
			}
			m_renderer.setViewMode(SHOW_TWO_PAGES);
			break;
		default:
			break;
		}
	}

	/**
	 * Read later by setViewMode, startCurl, finishAnimation and updateBitmaps; setting it reloads
	 * nothing by itself.
	 */
	public void set2PagesLandscape(boolean allow2PagesLandscape) {
		this.m_allow2PagesLandscape = allow2PagesLandscape;
	}

	private void init(Context ctx) {
		// Every instance shares the application's position master.
		m_positionMaster = GlobalApp.getInstance().getAppState().getPositionMaster(); 
		m_renderer = new CurlRenderer(this);
		setRenderer(m_renderer);
		// Frames are drawn only after requestRender, which is why each state change in this class
		// asks for one.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		m_pageLeft = new CurlMesh(10);
		m_pageRight = new CurlMesh(10);
		m_pageCurl = new CurlMesh(10);
	}

	/**
	 * Clamps the curl to the page being turned, then normalizes the direction and bends
	 * m_pageCurl. A right curl, or a left curl in one-page mode, uses the right page rect; a left
	 * curl in two-page mode uses the left one.
	 */
	private void setCurlPos(PointF curlPos, PointF curlDir, double radius) {
		// Limit curl position and direction to the page area.
		if (m_curlState == CURL_RIGHT || (m_curlState == CURL_LEFT && m_viewMode == SHOW_ONE_PAGE)) {
			RectF rect = m_renderer.getPageRect(2);
			// Past the right edge the page lies flat, so the curl mesh is reset and the direction
			// is not normalized.
			if (curlPos.x >= rect.right) {
				m_pageCurl.reset();
				requestRender();
				return;
			}
			if (curlPos.x < rect.left) {
				curlPos.x = rect.left;
			}
			// Use x-position of drag position (with
			// these specific values) to make the curl meet at the
			// x-position of the drag position at the edge of page.
			if (curlDir.y != 0) {
				// leftY is where the fold line through curlPos meets the page's left edge. If it
				// falls beyond the top or bottom, the direction becomes a perpendicular of the
				// vector from that corner to curlPos, so the fold passes through the corner.
				// Example: corner (0,1) and curlPos (0.5,0.5) give curlDir (-0.5,-0.5),
				// perpendicular to (0.5,-0.5).
				float diffX = curlPos.x - rect.left;
				// Simplified from:
				// a = tan(acos(dX / r));
				// x = abs(curlDir.y * a);
				float leftY = curlPos.y + curlDir.x * diffX / curlDir.y;
				// Either curl vertically...
				if (curlDir.y < 0 && leftY < rect.top) {
					curlDir.x = curlPos.y - rect.top;
					curlDir.y = rect.left - curlPos.x;

					// ...or horizontally.
				} else if (curlDir.y > 0 && leftY > rect.bottom) {
					curlDir.x = rect.bottom - curlPos.y;
					curlDir.y = curlPos.x - rect.left;
				}
			}
		} else if (m_curlState == CURL_LEFT) {
			RectF rect = m_renderer.getPageRect(1);
			if (curlPos.x <= rect.left) {
				m_pageCurl.reset();
				requestRender();
				return;
			}
			if (curlPos.x > rect.right) {
				curlPos.x = rect.right;
			}
			if (curlDir.y != 0) {
				// Mirror of the right-page case: rightY is where the fold meets the right edge,
				// and an overshoot pins the fold to the top-right or bottom-right corner.
				float diffX = curlPos.x - rect.right;
				// Simplified from:
				// a = tan(acos(dX / r));
				// x = abs(curlDir.y * a);
				float rightY = curlPos.y + curlDir.x * diffX / curlDir.y;
				// Either curl vertically...
				if (curlDir.y < 0 && rightY < rect.top) {
					curlDir.x = rect.top - curlPos.y;
					curlDir.y = curlPos.x - rect.right;

					// ...or horizontally.
				} else if (curlDir.y > 0 && rightY > rect.bottom) {
					curlDir.x = curlPos.y - rect.bottom;
					curlDir.y = rect.right - curlPos.x;
				}
			}
		}

		// Normalize direction vector.
		double dist = Math.sqrt(curlDir.x * curlDir.x + curlDir.y * curlDir.y);
		// A zero vector cannot be normalized, so the curl is flattened instead; otherwise, for
		// example, (3,4) becomes (0.6,0.8).
		if (dist == 0) {
			m_pageCurl.reset();
		} else {
			curlDir.x /= dist;
			curlDir.y /= dist;
			m_pageCurl.curl(curlPos, curlDir, radius);
		}
		requestRender();
	}

	/**
	 * Sets up the meshes for a curl on one side and records it in m_curlState, except when turning
	 * back past the first page closes the cover.
	 */
	private void startCurl(int page) {
		IPosition currentPosition = m_positionMaster.getActivePosition();
		IPosition nextPage;
		switch (page) {

		case CURL_RIGHT: {
			// Swap curl and right meshes.
			CurlMesh right = m_pageRight;
			// The mesh that showed the right page becomes the curl, so the turning page keeps its
			// texture, and the old curl mesh is refilled with the page revealed beneath it.
			m_pageRight = m_pageCurl;
			m_pageCurl = right;

			// Setup curl to show the upcoming page.
			IPosition leftPage = m_positionMaster.getPreviousPositionFrom(currentPosition);
			// The left mesh is placed and added again without new bitmaps, so it keeps its current
			// texture.
			if (leftPage != null) {
				m_pageLeft.setRect(m_renderer.getPageRect(1));
				m_pageLeft.reset();
				if (m_renderLeftPage) {
					m_renderer.addCurlMesh(m_pageLeft);					
				}
			}
			
			//Two pages mode
			if (m_viewMode != SHOW_ONE_PAGE && m_allow2PagesLandscape) {				
				// Offsets are counted from the right page of the spread: +2 goes on the revealed
				// right mesh, with +3 as its back bitmap.
				if (currentPosition.isLeftSide()) {
					currentPosition = m_positionMaster.getNextPositionFrom(currentPosition);
				}
				nextPage = m_positionMaster.getPositionFrom(currentPosition, 2);
				if (nextPage != null && (nextPage.isRenderablePage() || nextPage.getPositionType() == PositionType.TabEnd ||
						nextPage.getPositionType() == PositionType.BinderTocEnd)) {	
					Bitmap bitmap = m_bitmapProvider.getBitmap(m_pageBitmapWidth, m_pageBitmapHeight, nextPage);
					IPosition nextBackPage = m_positionMaster.getPositionFrom(currentPosition, 3);
					Bitmap backBitmap = null;
					
					if (nextBackPage != null && nextBackPage.isRenderablePage()) {
						backBitmap = m_bitmapProvider.getBitmap(m_pageBitmapWidth, m_pageBitmapHeight, nextBackPage);					
					} 				
						
					m_pageRight.setBitmap(bitmap, backBitmap);
					m_pageRight.setRect(m_renderer.getPageRect(2));
					m_pageRight.setFlipTexture(false);
					m_pageRight.reset();					
					m_renderer.addCurlMesh(m_pageRight);
				}						
			//One page mode
			} else {
				// In one-page mode the next position lies under the curl, and tab markers are
				// drawn as pages here too.
				nextPage = m_positionMaster.getNextPositionFrom(currentPosition);
				if (nextPage != null && (nextPage.isRenderablePage() || nextPage.getPositionType() == PositionType.TabEnd ||
						nextPage.getPositionType() == PositionType.TabStart)) {	
					Bitmap bitmap = m_bitmapProvider.getBitmap(m_pageBitmapWidth, m_pageBitmapHeight, nextPage);					
					m_pageRight.setBitmap(bitmap, null); 
					m_pageRight.setRect(m_renderer.getPageRect(2));
					m_pageRight.setFlipTexture(false);
					m_pageRight.reset();					
					m_renderer.addCurlMesh(m_pageRight);
				}				
			}
			
			// For a right curl the curl mesh always covers the right page rect.
			m_pageCurl.setRect(m_renderer.getPageRect(2));
			m_pageCurl.setFlipTexture(false);
			m_pageCurl.reset();
			m_renderer.addCurlMesh(m_pageCurl);
			m_curlState = CURL_RIGHT;
			Log.d("CurlView", "mCurlState = CURL_RIGHT");
			break;
		}
		case CURL_LEFT: {
			// Swap curl and left meshes.
			CurlMesh left = m_pageLeft;
			// The mesh that showed the left page becomes the curl, and the old curl mesh receives
			// the page revealed on the left.
			m_pageLeft = m_pageCurl;
			m_pageCurl = left;

			//Two pages mode
			if (m_viewMode != SHOW_ONE_PAGE && m_allow2PagesLandscape) {				
				if (currentPosition.isLeftSide()) {
					currentPosition = m_positionMaster.getNextPositionFrom(currentPosition);
				}
				nextPage = m_positionMaster.getPreviousPositionFrom(currentPosition);
				// Curling back from the first pages closes the cover.
				if (nextPage != null && nextPage.getPositionType() == PositionType.BinderCoverEnd) {
					// Turning back from the first pages closes the cover. The curl state is left
					// unchanged, and m_animate blocks touch input until onDrawFrame clears it.
					m_positionMaster.setActivePosition(Position.CoverClosed);
					m_animate = true;
					break;
				}
				// Offsets from the right page of the spread: -3 goes in the left mesh, with -4 as
				// its back bitmap.
				nextPage = m_positionMaster.getPositionFrom(currentPosition, -3);
				if (nextPage != null && (nextPage.isRenderablePage() || nextPage.getPositionType() == PositionType.TabStart ||
						nextPage.getPositionType() == PositionType.BinderCoverEnd)) {	
					Bitmap bitmap = m_bitmapProvider.getBitmap(m_pageBitmapWidth, m_pageBitmapHeight, nextPage);
					IPosition nextBackPage = m_positionMaster.getPositionFrom(currentPosition, -4);
					Bitmap backBitmap = null;
					
					if (nextBackPage != null && nextBackPage.isRenderablePage()) {
						backBitmap = m_bitmapProvider.getBitmap(m_pageBitmapWidth, m_pageBitmapHeight, nextBackPage);					
					} 				
						
					m_pageLeft.setBitmap(bitmap, backBitmap);
					m_pageLeft.setRect(m_renderer.getPageRect(1));
					m_pageLeft.setFlipTexture(false);
					m_pageLeft.reset();					
					if (m_renderLeftPage) {
						m_renderer.addCurlMesh(m_pageLeft);
					}
				}						
			//One page mode
			} else {
				nextPage = m_positionMaster.getPreviousPositionFrom(currentPosition);
				// Curling back from the first page closes the cover.
				if (nextPage != null && nextPage.getPositionType() == PositionType.BinderCoverEnd) {
					m_positionMaster.setActivePosition(Position.CoverClosed);
					m_animate = true;
					break;
				}
				// In one-page mode the page two before the active one goes in the left mesh, with
				// its texture flipped.
				IPosition leftPage = m_positionMaster.getPreviousPositionFrom(nextPage);
				if (leftPage != null && leftPage.isRenderablePage()) {	
					Bitmap bitmap = m_bitmapProvider.getBitmap(m_pageBitmapWidth, m_pageBitmapHeight, leftPage);
					
					m_pageLeft.setBitmap(bitmap, null);			
					m_pageLeft.setRect(m_renderer.getPageRect(1));				
					m_pageLeft.setFlipTexture(true);
					m_pageLeft.reset();					
					if (m_renderLeftPage) {
						m_renderer.addCurlMesh(m_pageLeft);
					}
				}
			}

			// The right mesh is added again only if the next position is renderable; it keeps its
			// texture.
			nextPage = m_positionMaster.getNextPositionFrom(currentPosition);
			boolean nextRightPageAdded = false;
			
			if (nextPage != null && nextPage.isRenderablePage()) {
				nextRightPageAdded = true;
			}
			
			if (m_viewMode == SHOW_ONE_PAGE) { //One page mode
				if (nextRightPageAdded) {
					m_pageRight.setRect(m_renderer.getPageRect(2));	
					m_pageRight.reset();					
					m_renderer.addCurlMesh(m_pageRight);
				}				
				
				m_pageCurl.setRect(m_renderer.getPageRect(2));
				m_pageCurl.setFlipTexture(false);
			} else { //Two pages mode
				if (nextRightPageAdded) {
					m_pageRight.setRect(m_renderer.getPageRect(2));			
					m_pageRight.reset();					
					m_renderer.addCurlMesh(m_pageRight);
				}
				
				// In two-page mode the left curl starts on the left page rect and flips its
				// texture unless landscape two-page support is on.
				m_pageCurl.setRect(m_renderer.getPageRect(1));
				
				if (m_allow2PagesLandscape) {				
					m_pageCurl.setFlipTexture(false);
				} else {
					m_pageCurl.setFlipTexture(true);
				}
			}
			
			m_pageCurl.reset();
			m_renderer.addCurlMesh(m_pageCurl);
			m_curlState = CURL_LEFT;
			Log.d("CurlView", "mCurlState = CURL_LEFT");
			break;
		}
		}
	}

	/**
	 * Rebuilds the still pages for the active position. Every mesh is removed from the renderer,
	 * then only those that get content are added back, so a missing page leaves its side empty.
	 */
	private void updateBitmaps() {
		if (m_bitmapProvider != null && m_pageBitmapWidth > 0 && m_pageBitmapHeight > 0) {			
			// Rebind curl pages to allow update of textures.		
			m_renderer.removeCurlMesh(m_pageLeft);
			m_renderer.removeCurlMesh(m_pageRight);
			m_renderer.removeCurlMesh(m_pageCurl);
			
			m_renderer.setBackgroundColor(getResources().getColor(R.color.actionBarAndFooter));
			
			IPosition bottomRightPage = m_positionMaster.getActivePosition();			
			
			//Two pages mode
			if (m_viewMode != SHOW_ONE_PAGE && m_allow2PagesLandscape) {
				IPosition bottomLeftPage;				
				// The active position may be either side of the spread, so it is mapped to a left
				// and right pair; each side's back bitmap is the position just outside the spread.
				if (bottomRightPage.isRightSide()) {
					bottomLeftPage = m_positionMaster.getPreviousPositionFrom(bottomRightPage);
				} else {
					bottomLeftPage = bottomRightPage;
					bottomRightPage = m_positionMaster.getNextPositionFrom(bottomRightPage);
				}				
									
				if (bottomLeftPage != null) {
					Bitmap bitmap = m_bitmapProvider.getBitmap(m_pageBitmapWidth, m_pageBitmapHeight, bottomLeftPage);
					IPosition backLeftPage = m_positionMaster.getPreviousPositionFrom(bottomLeftPage); 
					Bitmap backPageBitmap = null;
					if (backLeftPage != null && backLeftPage.isRenderablePage()) {
						backPageBitmap = m_bitmapProvider.getBitmap(m_pageBitmapWidth, m_pageBitmapHeight, backLeftPage);
					}
					m_pageLeft.setBitmap(bitmap, backPageBitmap);
					m_pageLeft.setRect(m_renderer.getPageRect(1));
					m_pageLeft.reset();
					m_renderer.addCurlMesh(m_pageLeft);					
				}
				
				if (bottomRightPage != null) {
					Bitmap bitmap = m_bitmapProvider.getBitmap(m_pageBitmapWidth, m_pageBitmapHeight, bottomRightPage);
					IPosition backRightPage = m_positionMaster.getNextPositionFrom(bottomRightPage); 
					Bitmap backPageBitmap = null;
					if (backRightPage != null && backRightPage.isRenderablePage()) {
						backPageBitmap = m_bitmapProvider.getBitmap(m_pageBitmapWidth, m_pageBitmapHeight, backRightPage);
					}
					m_pageRight.setBitmap(bitmap, backPageBitmap);
					m_pageRight.setRect(m_renderer.getPageRect(2));
					m_pageRight.reset();
					m_renderer.addCurlMesh(m_pageRight);
				}
			//One page mode	
			} else {
				// In one-page mode the active position goes on the right, tab markers included,
				// and the previous renderable page goes on the left.
				if (bottomRightPage.isRenderablePage() || bottomRightPage.getPositionType() == PositionType.TabEnd ||
						bottomRightPage.getPositionType() == PositionType.TabStart) {
					Bitmap bitmap = m_bitmapProvider.getBitmap(m_pageBitmapWidth, m_pageBitmapHeight, bottomRightPage);
					
					m_pageRight.setBitmap(bitmap, null);
					m_pageRight.setRect(m_renderer.getPageRect(2));
					m_pageRight.reset();
					m_renderer.addCurlMesh(m_pageRight);
				}
				
				IPosition leftPage = m_positionMaster.getPreviousPositionFrom(bottomRightPage);
				if (leftPage != null && leftPage.isRenderablePage()) {					
					Bitmap bitmap = m_bitmapProvider.getBitmap(m_pageBitmapWidth, m_pageBitmapHeight, leftPage);
					m_pageLeft.setBitmap(bitmap, null);
					m_pageLeft.setRect(m_renderer.getPageRect(1));
					m_pageLeft.reset();
					m_renderer.addCurlMesh(m_pageLeft);
				}
			}
		}
	}

	private void updateCurlPos(PointerPosition pointerPos) {
		// The base radius is a third of the page width, scaled by (1 - pressure) and never
		// negative. Width 300 and pressure 0.8 give 100 * 0.2 = 20; a pressure of 1 or more gives
		// 0.
		double radius = m_renderer.getPageRect(2).width() / 3;
		radius = Math.max(1 - pointerPos.mPressure, 0.0f) * radius;

		m_curlPos.set(pointerPos.mPos);
		if (m_curlState == CURL_RIGHT || (m_curlState == CURL_LEFT && m_viewMode == SHOW_TWO_PAGES)) {					
			// The direction is the drag vector from the start point to the finger.
			m_curlDir.x = m_curlPos.x - m_dragStartPos.x;
			m_curlDir.y = m_curlPos.y - m_dragStartPos.y;

			float dist = (float) Math.sqrt(m_curlDir.x * m_curlDir.x + m_curlDir.y * m_curlDir.y);
			float pageLen = m_renderer.getPageRect(2).width();
	
			// If the page is dragged far enough, shrink the curl so that
			// it unfolds to a flat surface.
			double cx = radius * Math.PI;
			// cx is half the curl's circumference. Once the drag nears twice the page length, cx
			// shrinks so the page flattens. Example: page 300 and radius 20 give cx about 62.8; a
			// drag of 560 exceeds 537.2, so cx becomes 40 and radius about 12.7.
			if (dist > 2 * pageLen - cx) {
				cx = Math.max(2 * pageLen - dist, 0);
				radius = cx / Math.PI;
			}
			
			if (dist >= cx) {
				// Cylinder phase
				double r = (dist - cx) / 2;
				if (m_viewMode == SHOW_TWO_PAGES) {
					m_curlPos.x = (float) (m_curlPos.x - m_curlDir.x * r / dist);
				} else {
					// Limit curl radius to page dimensions
					float leftX = m_renderer.getPageRect(2).left;
					// In one-page mode x stays under the finger, and the radius is capped by the
					// distance to the page's left edge.
					radius = Math.max(Math.min(m_curlPos.x - leftX, radius), 0.0);
				}
				m_curlPos.y = (float) (m_curlPos.y - m_curlDir.y * r / dist);
			} else {
				// Curl phase
				double a = Math.PI * Math.sqrt(dist / cx);
				double cr = radius * Math.sin(a);
				m_curlPos.x = (float) (m_curlPos.x + m_curlDir.x * cr / dist);
				m_curlPos.y = (float) (m_curlPos.y + m_curlDir.y * cr / dist);
			}
		} else if (m_curlState == CURL_LEFT) {
			// Limit curl pos to page dimensions
			float leftX = m_renderer.getPageRect(2).left;
			// For a left curl in one-page mode, the radius is capped by the distance to the left
			// edge, and x is pulled back from the finger by up to the radius, depending on how
			// close it is to the right edge.
			radius = Math.max(Math.min(m_curlPos.x - leftX, radius), 0.0);

			float rightX = m_renderer.getPageRect(2).right;
			m_curlPos.x = (float) (m_curlPos.x - Math.min(rightX - m_curlPos.x, radius));

			m_curlDir.x = m_curlPos.x + m_dragStartPos.x;
			m_curlDir.y = m_curlPos.y - m_dragStartPos.y;
		}

		setCurlPos(m_curlPos, m_curlDir, radius);
	}
}
