package com.dalmenia.abv.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalmenia.abv.AppUtil;
import com.dalmenia.abv.ColorDrawable;
import com.dalmenia.abv.GlobalApp;
import com.dalmenia.abv.R;
import com.dalmenia.abv.fragments.BinderCoverFragment;
import com.dalmenia.abv.fragments.BinderSaveChoiceDialogFragment;
import com.dalmenia.abv.fragments.BinderSeekBarFragment;
import com.dalmenia.abv.fragments.BinderStaticCoverFragment;
import com.dalmenia.abv.fragments.BinderViewerFragment;
import com.dalmenia.abv.interfaces.CurrentChangesListener;
import com.dalmenia.abv.models.Binder;
import com.dalmenia.abv.models.IBinder;
import com.dalmenia.abv.models.IDocument;
import com.dalmenia.abv.models.IPosition;
import com.dalmenia.abv.models.IPositionMaster;
import com.dalmenia.abv.models.IPropertyChangedObserver;
import com.dalmenia.abv.models.ITab;
import com.dalmenia.abv.models.Position;
import com.dalmenia.abv.models.PositionMaster;
import com.dalmenia.abv.models.PositionType;
import com.dalmenia.adapters.DrawerAdapter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * BinderViewerActivity is called when we want to view the binder.
 */
public class BinderViewerActivity extends FragmentActivityBase implements CurrentChangesListener,
        IPropertyChangedObserver, BinderSaveChoiceDialogFragment.ISaveChoiceListener {
    private static final String TAG = "BinderViewerActivity";

    /**
     * Intent extra key for the binder file path.
     */
    public static final String BINDERPATHINDEX = "binderPath";
    /**
     * Argument keys for the size passed to the cover fragments.
     */
    public static final String WIDTHVIEW = "widthView";
    public static final String HEIGHTVIEW = "heightView";

    public static final int TEXTCOLORTHRESHOLD = 150;

    /** Binder to edit currently in edition. */
    private IBinder m_binder;

    /** Positions within the binder. */
    private IPositionMaster m_positionMaster;

    /** Fragment showing the binder pages */
    private BinderViewerFragment m_binderViewerFragment;

    /** Fragment hosting the SeekBar in the footer */
    private BinderSeekBarFragment m_seekBarFragment;

    /** Fragment hosting the cover. */
    private BinderCoverFragment m_coverFragment;

    /** Fragment hosting a static view of the cover. */
    private BinderStaticCoverFragment m_staticCoverFragment;

    /** true if the cover has been flipped */
    private boolean m_coverOpened = false;

    /** The drawer layout used for the navigation drawer */
    private DrawerLayout m_drawerLayout;
    /** The drawer toggle used for the navigation drawer */
    private ActionBarDrawerToggle m_drawerToggle;
    /** List of the tabs, documents and TOC */
    private DrawerAdapter m_adapter;
    /** List view of the documents in the binder. */
    private ExpandableListView m_drawerList;

    /** Value obtains when binder has been loaded */
    private int m_currentOrientation = 0;

    /** Location of the image files to be added to a binder. */
    private String m_imageFileLocation = "";
    /** Guid of the tab the camera image is appended to */
    private String m_currentTabGuid = "";
    /** True if the user want to append an image to the Binder from the camera */
    private boolean m_usingCamera = false;

    // Keys for serialization.
    private static final String BUNDLEIMAGELOCATION = "BinderViewActivity.ImageFileLocation";
    private static final String BUNDLECURRENTTAB = "BinderViewActivity.CurrentTabGuid";
    /**
     * Temporary folder for camera photos, deleted by every saveBinder call.
     */
    private static final String BINDERCAMERAFILEPATH = AppUtil.BinderDirectoryPath + "/Camera";
    private static final float DRAWWIDTH = 350f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state keeps the framework from restoring the old
        // fragments. The cover or page fragments are rebuilt below from the position saved in
        // savedInstanceState.
        super.onCreate(null);

        // Load the file
        String path = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            path = extras.getString(BINDERPATHINDEX);
        }
        // Without an extra path, a VIEW intent is treated as an attachment and copied into the
        // binder directory first.
        if (path == null && Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            path = getEmailBdrxPath();
        }

        if (path == null) {
            showErrorAndFinish(R.string.binder_open_error);
            return;
        }

        setContentView(R.layout.binder);

        // This orientation is compared in onStop and onSaveInstanceState to tell a rotation
        // restart from a real stop.
        m_currentOrientation = getResources().getConfiguration().orientation;
        try {
            boolean isPortrait = m_currentOrientation == Configuration.ORIENTATION_PORTRAIT;
            GlobalApp app = GlobalApp.getInstance();
            // A fresh launch discards any previous global state and loads the binder from path. A
            // recreation keeps the binder already loaded and only updates the orientation.
            if (savedInstanceState == null) {
                app.closeAppState();
                app.initializeAppState(path, isPortrait);
            } else {
                app.updateAppState(isPortrait);
            }

            m_binder = app.getAppState().getBinder();
            m_positionMaster = app.getAppState().getPositionMaster();
        } catch (Exception e) {
            Logger.getLogger(TAG).warning("Couldn't load the binder.");
            showErrorAndFinish(R.string.binder_open_error);
            return;
        }

        if (Binder.isEncrypted(new File(path))) {
            showErrorAndFinish(R.string.binder_open_encrypted);
            return;
        }

        // restore last active position
        boolean positionSet = false;
        if (savedInstanceState != null) {
            IPosition lastActivePosition = Position.FromBundle(savedInstanceState);
            // BinderStart means the cover is closed, so that position falls through to showing the
            // cover fragment.
            if (lastActivePosition != null && lastActivePosition.getPositionType() != PositionType.BinderStart) {
                m_positionMaster.setActivePosition(lastActivePosition);
                flipCover(false);
                positionSet = true;
            }
        }

        if (!positionSet) {
            initializeCoverFragment();
        }

        setBinderCoverBackgroundShape(m_positionMaster.getActivePosition());

        // Order matters. showActionBar turns off the home/up display, and installNavigationDrawer
        // turns it back on for the drawer indicator. Reversing the calls would hide the drawer
        // toggle.
        showActionBar();
        changeMainViewLayout();
        installNavigationDrawer();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering as observer for the binder, so we receive notifications.
        m_binder.addObserver(this);
        m_positionMaster.addObserver(this);
    }

    @Override
    public void onStop() {
        // saveBinder deletes the camera directory, so saving is skipped while the camera app may
        // still be writing the photo there. Saving is also skipped when the orientation differs
        // from the one recorded in onCreate, because the activity is then being recreated and the
        // binder stays loaded in GlobalApp.
        if (!m_usingCamera && m_currentOrientation == getResources().getConfiguration().orientation) {
            if (m_binder.changed() && !saveBinder()) {
                Logger.getLogger(TAG).warning("Failed to save binder.");
            }
        }

        // Stop observing the binder.
        m_binder.removeObserver(this);
        m_positionMaster.removeObserver(this);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Determining the current position.
        // This will accommodate for orientation change.
        IPosition activePosition = m_positionMaster.getActivePosition();

        // Determined if the orientation has changed.
        int newOrientation = getResources().getConfiguration().orientation;
        // A rotation is detected by comparing against the orientation recorded in onCreate. The
        // position is mapped to the other layout before it is saved, so the recreated activity
        // opens on the matching portrait or landscape position.
        if (m_currentOrientation != newOrientation) {
            Log.i(TAG, String.format("Orientation has changed from %d to %d.", m_currentOrientation,
                    newOrientation));
            if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                activePosition = m_positionMaster.getLandscapePositionFromActivePortrait(activePosition);
            } else {
                activePosition = m_positionMaster.getPortraitPositionFromActiveLandscape(activePosition);
            }
        }

        // Read back by Position.FromBundle in onCreate.
        activePosition.saveToBundle(outState);

        // The photo path and target tab must survive a recreation while the camera app is in
        // front. onRestoreInstanceState runs before onActivityResult, which reads them.
        if (m_imageFileLocation != null) {
            outState.putString(BUNDLEIMAGELOCATION, m_imageFileLocation);
        }
        if (m_currentTabGuid != null) {
            outState.putString(BUNDLECURRENTTAB, m_currentTabGuid);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey(BUNDLEIMAGELOCATION)) {
            m_imageFileLocation = savedInstanceState.getString(BUNDLEIMAGELOCATION);
        }
        if (savedInstanceState.containsKey(BUNDLECURRENTTAB)) {
            m_currentTabGuid = savedInstanceState.getString(BUNDLECURRENTTAB);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void OnPropertyChanged(String property, Object value) {
        if (property.contentEquals(PositionMaster.ActivePosition)) {
            // A flip happens only when the new position disagrees with the current cover state.
            // Repeated notifications therefore do not add fragments again.
            if (m_positionMaster.getActivePosition().getPositionType() == PositionType.BinderStart && m_coverOpened) {
                flipCover(true);
            }
            if (m_positionMaster.getActivePosition().getPositionType() != PositionType.BinderStart && !m_coverOpened) {
                flipCover(false);
            }
        }
        if (property == Binder.BinderDocumentAdded || property == Binder.BinderDocumentRemoved) {
            updateTableOfContentsPanel();
        }
    }

    private void updateTableOfContentsPanel() {
        if (m_adapter != null) {
            m_adapter.notifyDataSetChanged();
        }
    }

    /**
     * Show an error message (toast) when something prevents the binder
     * viewer to work as expected.
     * @param errorStringResource ID of the string resource to show
     */
    private void showErrorAndFinish(int errorStringResource) {
        Toast.makeText(
                getApplicationContext(),
                getResources().getString(errorStringResource),
                Toast.LENGTH_LONG).show();

        finishActivity();
    }

    /**
     * @return True if the user has selected the Landscape mode. Otherwise,
     *         false
     */
    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * In landscape with the cover closed the background gets two colours, the first being the
     * action bar and footer colour. Every other case uses the cover colour alone.
     */
    private void setBinderCoverBackgroundShape(IPosition position) {
        int binderCoverColor = m_binder.getCover().getColor();
        int[] gradientColors;

        if (isLandscape()
                && position.getPositionType() == PositionType.BinderStart) {
            gradientColors = new int[] {
                    getResources().getColor(R.color.actionBarAndFooter),
                    binderCoverColor
            };
        } else {
            gradientColors = new int[] { binderCoverColor };
        }
        setBinderCoverColors(gradientColors);
    }

    private void setBinderCoverColors(int[] colorsRGB) {
        ColorDrawable cd = new ColorDrawable(colorsRGB);
        cd.setShape(GradientDrawable.RECTANGLE);
        cd.setCornerRadius(15);
        // The drawable receives the orientation so it can lay out its colours to match.
        cd.setOrientation(getResources().getConfiguration().orientation);
        LinearLayout ll = (LinearLayout) findViewById(R.id.binderCover);
        ll.setBackground(cd);
    }

    /**
     * Instantiate the page rolling for the footer page
     */
    private void initializeSeekBarFragment() {

        m_seekBarFragment = new BinderSeekBarFragment();
        Bundle bundle = new Bundle();
        m_seekBarFragment.setArguments(bundle);
        getFragmentManager().beginTransaction()
        .add(R.id.seekBar, m_seekBarFragment)
        .commit();
    }

    /**
     * @return the path of the binder (bdrx) file attached to an email, copied into the binder directory.
     */
    private String getEmailBdrxPath(){
        String path;
        // A content URI is read through the ContentResolver. Any other scheme is copied from its
        // file path.
        if (getIntent().getScheme().equals("content")){ // mail with attachments
            path = AppUtil.copyToBinderDirectory(getContentResolver(), getIntent().getData());
        } else {
            path = AppUtil.copyToBinderDirectory(getIntent().getData().getPath());
        }
        return path;
    }

    /** Instantiate the CoverFragment for opening and closing binder. */
    private void initializeCoverFragment() {
        m_coverFragment = new BinderCoverFragment();
        Bundle bundleCover = new Bundle();
        Point size = getWindowSize();

        // The cover fragment receives the window size already reduced by the bar heights.
        bundleCover.putInt(WIDTHVIEW, size.x);
        bundleCover.putInt(HEIGHTVIEW, size.y);

        m_coverFragment.setArguments(bundleCover);

        getFragmentManager().beginTransaction()
        .add(R.id.tabHost, m_coverFragment).commit();
    }

    /** Adjust the page layout to the window size after its creation. */
    private void changeMainViewLayout() {

        Point size = getWindowSize();
        LinearLayout lPage = (LinearLayout) findViewById(R.id.pageLayout);
        // The page area is sized to the window minus the action bar and footer, at the same size
        // given to the cover fragment.
        LayoutParams params = new LinearLayout.LayoutParams(size.x, size.y);

        lPage.setLayoutParams(params);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The drawer adapter exists only after installNavigationDrawer. Until then no menu is
        // built.
        if (m_adapter == null) {
            return;
        }

        ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) menuInfo;
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
            // Group 0 holds the table of contents. Only children of later groups, which are
            // documents, get the delete menu.
            if (groupPosition == 0) {
                // Do not handle TOC long touch.
            } else {
                IDocument document = (IDocument) m_adapter.getChild(groupPosition, childPosition);
                if (document != null) {
                    // Set the header using the document title.
                    menu.setHeaderTitle(document.getTitle());
                    MenuInflater inflater = getMenuInflater();
                    inflater.inflate(R.menu.document_context_menu, menu);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) item.getMenuInfo();
        // The positions are captured as finals. The document is looked up again when the delete is
        // confirmed, not when the menu opens.
        final int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        final int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);

        switch (item.getItemId()) {
        case R.id.document_delete:
            // Ask if we should really delete
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(R.string.deleteConfirmation);
            alertDialogBuilder.setTitle(R.string.deleteDocumentTitle);
            alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) { }
            });
            alertDialogBuilder.setPositiveButton(R.string.deleteAction, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    IDocument document = (IDocument) m_adapter.getChild(groupPosition, childPosition);
                    m_binder.deleteDocument(document);
                }

            });
            alertDialogBuilder.create().show();
            result = true;
            break;
        default:
            result = super.onContextItemSelected(item);
            break;
        }

        return result;
    }

    private void installNavigationDrawer() {
        getSupportActionBar().setTitle("");

        m_drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        m_drawerList = (ExpandableListView) findViewById(R.id.listDrawer);
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) m_drawerList.getLayoutParams();
        // DRAWWIDTH is in dp and is converted to pixels for the drawer width. A narrower screen
        // keeps 56 dp, an action bar's height, free beside the drawer.
        params.width = (int) Math.min(AppUtil.pxFromDp(this, DRAWWIDTH),
                getResources().getDisplayMetrics().widthPixels - AppUtil.pxFromDp(this, 56));
        m_drawerList.setLayoutParams(params);

        // Pass the binder to the adapter.
        m_adapter = new DrawerAdapter(this, m_binder);
        m_drawerList.setAdapter(m_adapter);
        registerForContextMenu(m_drawerList);

        // Expand the contents group and all the tabs.
        for (int grp = 0; grp < m_adapter.getGroupCount(); ++grp) {
            m_drawerList.expandGroup(grp);
        }

        m_drawerToggle = new ActionBarDrawerToggle(this, m_drawerLayout,
                R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                supportInvalidateOptionsMenu();

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();

            }
        };

        m_drawerToggle.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.toc_60x60));

        m_drawerLayout.setDrawerListener(m_drawerToggle);

        // Listener to react when one of the child is clicked.
        m_drawerList.setOnChildClickListener(new OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                // Close the drawer.
                m_drawerLayout.closeDrawer(m_drawerList);
                // The cover is opened before the position changes. The notification fired by
                // setActivePosition then finds m_coverOpened already true and does not flip again.
                if (!m_coverOpened) {
                    // open the cover
                    flipCover(false);
                }

                // Get the selected document.
                IDocument document = (IDocument) m_adapter.getChild(groupPosition, childPosition);

                // Show the document is selected.
                IPosition position = m_positionMaster.getPositionFromGuid(document.getGuid());
                m_positionMaster.setActivePosition(position);

                return true;
            }

        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (m_drawerToggle != null) {
            m_drawerToggle.syncState();
        }
    }

    private void showActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(R.layout.menu);

        ImageButton actionHome = (ImageButton) findViewById(R.id.action_actionHome);
        actionHome.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes through the position master. The resulting notification flips the
                // cover back.
                if (m_positionMaster.getActivePosition().getPositionType() != PositionType.BinderStart) {
                    m_positionMaster.setActivePosition(Position.CoverClosed);
                }
            }
        });

        // Return the Library
        ImageButton actionReturn = (ImageButton) findViewById(R.id.action_returnToLib);
        actionReturn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The binder is saved only when changed. A failed save is logged and the activity
                // still finishes.
                if (m_binder.changed()){
                    if (!saveBinder())
                        Logger.getLogger(TAG).warning("Failed to save binder.");
                }
                finishActivity();
            }
        });

        // Share the page
        ImageButton actionShare = (ImageButton) findViewById(R.id.action_actionShare);
        actionShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Alert dialog to ask which choice will be used.
                startShare();
            }
        });

        // Start camera
        ImageButton actionStartCamera = (ImageButton) findViewById(R.id.action_startCamera);
        actionStartCamera.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Photos can only be appended to a tab, so the camera button does nothing
                // elsewhere.
                if (insideATab()){
                    startCamera();
                }
            }
        });
    }

    /**
     * Start a dialog to determine which pages will be kept when using the Share
     */
    private void startShare() {
        // Open the Fragment for choosing
        BinderSaveChoiceDialogFragment dialog = new BinderSaveChoiceDialogFragment();

        // display DialogFragment for choice sharing
        dialog.show(getFragmentManager(), "Tag_SaveChoiceDialog");
    }

    /**
     * Opens the library list before closing this activity.
     */
    private void finishActivity() {
        openBinderList();
        finish();
    }

    /**
     * The result reflects only the binder save. A failure to delete the camera directory is logged
     * and does not change it. getImageFile recreates the directory for the next photo.
     */
    private boolean saveBinder() {
        boolean result = m_binder.save();
        // delete recursively the directory of images obtained from the camera
        File cameraDir = new File(BINDERCAMERAFILEPATH);
        if (cameraDir.exists()){
            try {
                FileUtils.deleteDirectory(cameraDir);
            } catch (IOException e) {
                Logger.getLogger(TAG).warning("Failed to delete camera binder: " + BINDERCAMERAFILEPATH);
            }
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        m_drawerToggle.onOptionsItemSelected(item);

        return true;
    }

    /**
     * This method get the size of the view for the BinderViewerActivity.
     * @return the size of the window
     */
    private Point getWindowSize(){
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // subtract the size of the ActionBar and the SeekBar
        size.y -= Math.round(AppUtil.pxFromDp(getApplicationContext(), 134.0f));
        return size;
    }

    /**
     * This method computes the size of the page drawing area.
     * @return x and y size of the drawing area
     */
    private int[] getViewSize(){
        Point windowSize = getWindowSize();
        int maxX = windowSize.x;
        int maxY = windowSize.y;

        // defines the margins of the binder cover and of the content
        int leftRightBinderCover = (int) AppUtil.pxFromDp(getApplicationContext(), 10.0f);
        int leftRightBinderContent = (int) AppUtil.pxFromDp(getApplicationContext(), 15.0f);

        // margin when one page is viewed
        float widthOnePage = 0.95f * maxX - leftRightBinderCover - leftRightBinderContent;

        // margin if two pages are viewed
        float widthTwoPages = 0.94f * maxX - (leftRightBinderCover * 2) - (leftRightBinderContent * 2);

        // divide width by two
        widthTwoPages = widthTwoPages/2;

        // if we watch two pages
        if(isLandscape()){
            // Landscape shows a two-page spread, so each page gets half of the usable width.
            maxX = Math.round(widthTwoPages);
        }else{
            maxX = Math.round(widthOnePage);
        }

        // subtract top and bottom margins
        int bottomTopBinderCover = (int) AppUtil.pxFromDp(getApplicationContext(), 10.0f);
        int bottomTopBinderContent = (int) AppUtil.pxFromDp(getApplicationContext(), 15.0f);

        maxY = maxY - (2 * bottomTopBinderCover) - (2 * bottomTopBinderContent);

        return new int[] {maxX, maxY};
    }

    /** Flip the cover of binder to the upcoming page. */
    private void flipCover(boolean coverClosed) {
        if (coverClosed) {
            // Pops the transaction that opened the cover, since that transaction was added to the
            // back stack.
            getFragmentManager().popBackStack();

            m_coverOpened = false;
            getFragmentManager().beginTransaction()
                .remove(m_staticCoverFragment)
                .remove(m_seekBarFragment)
                .remove(m_binderViewerFragment)
                .commit();

            // Re-install the CoverFragment.
            initializeCoverFragment();
        } else {
            // open cover
            Bundle bundleSize = new Bundle();
            int[] size = getViewSize();

            bundleSize.putInt(WIDTHVIEW, size[0]);
            bundleSize.putInt(HEIGHTVIEW, size[1]);

            m_binderViewerFragment = new BinderViewerFragment();
            // New fragments are created on every opening. The size arguments go to the static
            // cover fragment, which is given the viewer fragment.
            m_staticCoverFragment = new BinderStaticCoverFragment(m_binderViewerFragment);
            m_staticCoverFragment.setArguments(bundleSize);
            getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.fade_in, R.animator.fade_out, R.animator.fade_in, R.animator.fade_out)
                .replace(R.id.tabHost, m_staticCoverFragment)
                // add the replacement to the back stack, so the back
                // button brings back the previous view
                .addToBackStack(null)
                // commit the new transaction
                .commit();

            // m_coverFragment is still null when onCreate restored an open position, because the
            // cover fragment was never created.
            if (m_coverFragment != null) {
                getFragmentManager().beginTransaction().remove(m_coverFragment).commit();
            }

            initializeSeekBarFragment();
            // This is set only after the fragments are committed. OnPropertyChanged reads it to
            // avoid flipping twice.
            m_coverOpened = true;
        }

    }

    @Override
    public int[] onZoom(int pageHeight, int pageHeightZoom, int footerHeight) {

        LinearLayout pageLayout = (LinearLayout) findViewById(R.id.pageLayout);
        LinearLayout footerLayout = (LinearLayout) findViewById(R.id.footerLayout);

        // Hiding the top Status bar to just have device action
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        getSupportActionBar().hide();

        // first , changing the page to all screen
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pageLayout.getLayoutParams();
        int heightBefore = params.height;
        params.height = pageHeightZoom;
        pageLayout.setLayoutParams(params);

        // remove the footer. The page shows all.
        LinearLayout.LayoutParams paramsFooter = (LinearLayout.LayoutParams) footerLayout.getLayoutParams();
        int heightFooterBefore = paramsFooter.height;
        // The footer is collapsed to height 0 rather than removed, so notZoom can restore it by
        // height alone.
        paramsFooter.height = 0;
        footerLayout.setLayoutParams(paramsFooter);

        // The drawer stays locked closed while zoomed and is unlocked again in notZoom.
        m_drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        return new int[] {heightBefore, pageHeightZoom, heightFooterBefore};
    }

    @Override
    public int[] notZoom(int pageHeight, int pageHeightZoom, int footerHeight) {

        LinearLayout pageLayout = (LinearLayout) findViewById(R.id.pageLayout);
        LinearLayout footerLayout = (LinearLayout) findViewById(R.id.footerLayout);

        View decorView = getWindow().getDecorView();

        int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
        decorView.setSystemUiVisibility(uiOptions);
        getSupportActionBar().show();

        // resize the page and the footer
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pageLayout.getLayoutParams();
        params.height = pageHeight;
        pageLayout.setLayoutParams(params);

        // add the footer
        LinearLayout.LayoutParams paramsFooter = (LinearLayout.LayoutParams) footerLayout.getLayoutParams();
        paramsFooter.height = footerHeight;

        footerLayout.setLayoutParams(paramsFooter);

        m_drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        // Returns the arguments unchanged, in the same order as onZoom.
        return new int[] {pageHeight, pageHeightZoom, footerHeight};
    }

    /**
     * @return True is currently in a Tab that is not TOC
     */
    private boolean insideATab(){
        // A non-null tab means the active position is a tab itself, not a document or the TOC.
        ITab currentTab = m_binder.getTabFromGuid(m_positionMaster.getActivePosition().getGuid());
        if(currentTab != null){
            return true;
        }
        return false;
    }

    /**
     * Start the Camera to take a photo which will be processed into the Binder.
     */
    private void startCamera(){
        // The target file is created before the camera starts, so its path is known in advance and
        // kept for onActivityResult.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = null;
        try {
            photoFile = getImageFile();
            if(photoFile == null){
                Log.e(TAG, "Cannot create image file.");
                return;
            }

            // Right now we know the path which the image will have.
            // We can store it for now.
            ITab currentTab = m_binder.getTabFromGuid(m_positionMaster.getActivePosition().getGuid());
            // The path and tab are stored only when the active position is a tab. A document or
            // TOC position stops here.
            if(currentTab != null){
                m_currentTabGuid = currentTab.getGuid();
                m_imageFileLocation = photoFile.getAbsolutePath();
            }else{
                Log.e(TAG, "Image can only be appended into a non-document Tab");
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        // The camera is launched only if some app handles the capture intent. m_usingCamera then
        // blocks the save in onStop until the result arrives.
        if(takePictureIntent.resolveActivity(getPackageManager()) != null) {
            m_usingCamera = true;
            startActivityForResult(takePictureIntent, ACTIVITY_START_CAMERA_APP);
        }
    }

    /**
     * Request code matched in onActivityResult.
     */
    private static final int ACTIVITY_START_CAMERA_APP = 0;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared on any result, including a cancelled capture, so that later stops save normally.
        m_usingCamera = false;
        if (requestCode == ACTIVITY_START_CAMERA_APP  && resultCode == RESULT_OK) {

            // First, append new document to binder
            List<String> paths = new ArrayList<String>();
            paths.add(m_imageFileLocation);

            // Get a pretty date
            String currentDateAndtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
            String title = String.format(getString(R.string.cameraPhotoDocumentTitleFormat), currentDateAndtime);
            // The photo is appended to the tab captured when the camera was started, not to the
            // current active position.
            if(!m_binder.appendImagesToCurrentTab(m_currentTabGuid, paths, title)){
                Logger.getLogger(TAG).warning("Failed to append camera image to binder.");
            }
            updateTableOfContentsPanel();
        }
    }

    /**
     * Create the file the camera photo is saved to.
     * @return the image file, or null if it cannot be created
     * @throws IOException
     */
    private File getImageFile() throws IOException{
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "BinderCamera_" + timeStamp + ".jpg";
        // Create the temporary directory if it doesn't exist
        File directory = new File(BINDERCAMERAFILEPATH);
        if(!directory.exists()){
            // The result of mkdirs is not checked. If the directory is missing, createNewFile
            // throws an IOException, which startCamera catches.
            directory.mkdirs();
        }

        File imageFile = new File(directory, imageFileName);
        // Returns null when an existing file cannot be deleted or a new one cannot be created.
        if(imageFile.exists() && !imageFile.delete()){
            imageFile = null;
        }else{
            if(!imageFile.createNewFile()){
                imageFile = null;
            }
        }

        return imageFile;
    }

    @Override
    public boolean isSaveChoiceAllowed(int choice) {
        boolean choiceAllowed = false;
        IPosition activePosition = m_positionMaster.getActivePosition();

        // In landscape, use the right hand side page.
        IPosition position = activePosition;
        // In landscape the checks use the right-hand page unless the choice concerns the left
        // side.
        if(isLandscape() && activePosition.isLeftSide()){
            position = m_positionMaster.getNextPositionFrom(activePosition);
        }

        PositionType pageType = position.getPositionType();

        switch (choice) {
            case 0:
                choiceAllowed = true;
                break;
            case 1:
                // We are OK to save this, if the user is showing NORMAL page. (non-TOC).
                choiceAllowed =  insideATab();
                break;
            case 2:
                // The share right side is only enabled on a document, the TOC end or the binder start
                if (pageType == PositionType.Document
                        || pageType == PositionType.BinderTocEnd
                        || pageType == PositionType.BinderStart) {
                    choiceAllowed = true;
                } else {
                    choiceAllowed = false;
                }
                break;
            case 3:
                if(pageType == PositionType.Document && !m_binder.isToc(position.getGuid())){
                    choiceAllowed = true;
                } else {
                    choiceAllowed = false;
                }
                break;
            case 4:
                if (!isLandscape() || activePosition.getPositionType() == PositionType.BinderStart) {
                    // If we are at the cover level, sharing the left side
                    // is NOT allowed.
                    choiceAllowed = false;
                } else {
                    // For choice 4, a right-side position is moved to its left partner before
                    // testing it.
                    if (!activePosition.isLeftSide()) {
                        activePosition = m_positionMaster.getPreviousPositionFrom(activePosition);
                    }

                    // Determine if this is a Document and not a TOC
                    PositionType positionType = activePosition.getPositionType();
                    if (positionType == PositionType.Document
                            && !m_binder.isToc(activePosition.getGuid())) {
                        choiceAllowed = true;
                    } else {
                        choiceAllowed = false;
                    }
                }
                break;
            default:
                choiceAllowed = false;
                break;
        }

        return choiceAllowed;
    }

    @Override
    public void onSelectedSaveChoice(int choice) {
        // verify the choice is in a good interval
        if (choice >= 0 && choice <= 4) {
            new ShareAsPDFAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, choice);
        } else {
            // Unsupported the share option.
            Log.e(TAG, "Unsupported choice for share.");
        }
    }

    /**
     * Task scheduled to handle all share of page requests.
     */
    private class ShareAsPDFAsyncTask extends AsyncTask<Integer, Void, String> {

        /** params[0] = saveChoice */
        @Override
        protected String doInBackground(Integer... params) {
            IPosition position = m_positionMaster.getActivePosition();
            // Get the right side index unless we want the left side
            if (params[0] != 4) {
                if (isLandscape() && position.isLeftSide()) {
                    // Move to right side unless we want the left side
                    // if the user asked for it.
                    position = m_positionMaster.getNextPositionFrom(position);
                }
            } else {
                // Get the left side index when we want the left side
                if (isLandscape() && position.isRightSide()) {
                    // Move to left side when we want the left side
                    // if the user asked for it.
                    position = m_positionMaster.getPreviousPositionFrom(position);
                }
            }

            // Save the PDF representation
            // return the name of the file
            return m_binder.shareAsPDF(position, params[0]);
        }

        @Override
        protected void onPostExecute(String output) {
            // shareAsPDF reports failure as null or an empty name. On success the returned name is
            // appended to the message.
            if(output == null || output.isEmpty()){
                // Failed
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.shareFailed), Toast.LENGTH_LONG)
                        .show();
            } else {
                // Success
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.shareSucceeded) + output,
                        Toast.LENGTH_LONG).show();
            }
        }

    }

}
