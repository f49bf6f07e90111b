/*
 * Shows a stored publication in the shared reader and sends page and media interactions to
 * AnalyticsManager, tagged with the publication's product identifier, name and saved reading page.
 * The publication is looked up from the product identifier extra in obtainPublicationPath and kept
 * in mPublication. While that field is null, most hooks still defer to the base reader but log
 * nothing, and the onZoom overrides skip the base call as well. Hyperlinks that match a coverpage
 * schema go to the library, a subscription dialog or the login flow instead of the base handler.
 * On large layouts a banner web view is added at the bottom of the content frame; it is removed
 * when it fails to load, or 5 seconds after it loads.
 */
package com.brisanor.android.le;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.brisanor.android.cmn.R;
import com.brisanor.android.cmn.ReaderActivity;
import com.brisanor.android.cmn.adapters.PagesAdapter;
import com.brisanor.android.cmn.events.SoundEvent;
import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.models.interactivity.GalleryVO;
import com.brisanor.android.cmn.models.interactivity.HyperLinkVO;
import com.brisanor.android.cmn.models.interactivity.ImageSequenceVO;
import com.brisanor.android.cmn.models.interactivity.VideoVO;
import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.parsers.schema.CoverpageHyperlinkSchema;
import com.brisanor.android.cmn.parsers.schema.CoverpageHyperlinkSchemaUriParser;
import com.brisanor.android.cmn.ui.ZoomManager;
import com.brisanor.android.cmn.ui.zones.SoundZoneView;
import com.brisanor.android.le.banners.BannerView;
import com.brisanor.android.le.biling.BillingStore;
import com.brisanor.android.le.managers.AnalyticsManager;
import com.brisanor.android.le.managers.CoverpageDialogFragmentsManager;
import com.brisanor.android.le.managers.authentication.AuthenticationManager;
import com.brisanor.android.le.models.database.Publication;
import com.brisanor.android.le.stores.ApplicationConfigurationStore;
import com.brisanor.android.le.stores.PublicationStore;
import com.brisanor.android.le.ui.SubscriptionDialogFragment;
import com.facebook.AppEventsLogger;

public class PublicationReaderActivity extends ReaderActivity {

    /**
     * Intent extra holding the publication's product identifier; obtainPublicationPath reads it,
     * and init echoes it back in the canceled result.
     */
    public static final String EXTRA_PUBLICATION_PRODUCT_IDENTIFIER = "extra_publication_identifier";
    /**
     * Milliseconds a loaded banner stays on screen before removeBanner runs.
     */
    private static final int REMOVE_BANNER_DELAY = 5000;

    /**
     * Banner on the content frame; null until addBanner creates it and null again after
     * removeBanner, so a later addBanner builds a fresh one.
     */
    protected BannerView mBannerView;

    /**
     * Publication opened by this reader, set by obtainPublicationPath; stays null when the extra
     * is absent or no stored publication matches it, and every analytics call checks it first.
     */
    private Publication mPublication;

    /** Runs the delayed banner removal; its pending removal is dropped at destroy. */
    private final Handler mHandler = new Handler();

    @Override
    public void onBackPressed() {
        // An open subscription dialog fragment in the content container is popped by back instead
        // of leaving the reader.
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment != null && fragment instanceof SubscriptionDialogFragment) {
            getSupportFragmentManager().popBackStackImmediate();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The new position is saved as the reading page before logging, so the page view log reads the
     * updated value back; for example, moving to position 4 in portrait stores 4 and logs page 4
     * with "portrait". Orientations other than portrait or landscape are logged as "unknown". The
     * base page change runs even with no publication.
     */
    @Override
    public void onChangeCurrentPage(PageVO pageVO, int position) {
        if (mPublication != null) {
            mPublication.setCurrentReadingPage(position);
            mPublication.update();
            int orientation_id = getResources().getConfiguration().orientation;
            String orientation;
            if (orientation_id == Configuration.ORIENTATION_PORTRAIT) {
                orientation = "portrait";
            } else if (orientation_id == Configuration.ORIENTATION_LANDSCAPE) {
                orientation = "landscape";
            } else {
                orientation = "unknown";
            }
            if (mPublication != null) {
                AnalyticsManager.getInstance().logPageView(mPublication.getProductIdentifier(), mPublication.getName(), mPublication.getCurrentReadingPage(), orientation);
            }
        }
        super.onChangeCurrentPage(pageVO, position);
    }


    /**
     * Logs a gallery view with the last flag true after the base selection handling.
     */
    @Override
    public void onSelected(GalleryVO data) {
        super.onSelected(data);
        if (mPublication != null) {
            if (mPublication != null) {
                AnalyticsManager.getInstance().logImageGalleryView(mPublication.getProductIdentifier(), mPublication.getName(), mPublication.getCurrentReadingPage(), data.title, true);
            }
        }
    }

    /**
     * The gallery view is logged with the last flag false only when zoomView.getZoomer() returns
     * null. With no publication, the base zoom is not run at all.
     */
    @Override
    public void onZoom(GalleryVO data, ZoomManager.IZoom zoomView) {
        if (mPublication != null) {
            if (zoomView.getZoomer() == null) {
                AnalyticsManager.getInstance().logImageGalleryView(mPublication.getProductIdentifier(), mPublication.getName(), mPublication.getCurrentReadingPage(), data.title, false);
            }

            super.onZoom(data, zoomView);
        }
    }

    /**
     * Logs an image sequence view with the last flag true after the base selection handling.
     */
    @Override
    public void onSelected(ImageSequenceVO data) {
        super.onSelected(data);
        if (mPublication != null) {
            AnalyticsManager.getInstance().logImageSequenceView(mPublication.getProductIdentifier(), mPublication.getName(), mPublication.getCurrentReadingPage(), data.title, true);
        }
    }

    /**
     * Same rule as the gallery zoom: logged only while the view has no zoomer, and the base zoom
     * is skipped with no publication.
     */
    @Override
    public void onZoom(ImageSequenceVO data, ZoomManager.IZoom zoomView) {
        if (mPublication != null) {

            if (zoomView.getZoomer() == null) {
                AnalyticsManager.getInstance().logImageSequenceView(mPublication.getProductIdentifier(), mPublication.getName(), mPublication.getCurrentReadingPage(), data.title, false);
            }


            super.onZoom(data, zoomView);
        }
    }

    /**
     * Every activity result goes to BillingStore first, then to the base reader.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        BillingStore.getInstance().handleActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A URL matching a coverpage schema is handled here only, with no base link handling and no
     * link log. PUBLICATIONS_PURCHASE brings LibraryActivity to the front with the schema bundle
     * and finishes this reader. Both subscription types show the subscription fragment, and
     * PROMPT_LOGIN switches the session. Other URLs take the base path and are logged as link
     * invocations.
     */
    @Override
    public void onSelected(HyperLinkVO data) {
        Bundle schemaBundle = CoverpageHyperlinkSchemaUriParser.matchAndBundleSchemaByUrl(data.url);
        if (schemaBundle != null) {
            int id = schemaBundle.getInt("extra_schema_identifier");
            switch (CoverpageHyperlinkSchema.Type.valueOf(id)) {
                case PUBLICATIONS_PURCHASE:
                    Intent intent = new Intent(this, LibraryActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("extra_schema_bundle", schemaBundle);
                    startActivity(intent);
                    finish();
                    break;
                case SUBSCRIPTIONS_PURCHASE:
                case SUBSCRIPTIONS_SHOW:
                    CoverpageDialogFragmentsManager.showSubscriptionFragment(schemaBundle);
                    break;
                case PROMPT_LOGIN:
                    startLoginFlow();
                    break;
            }
        } else {
            super.onSelected(data);
            if (mPublication != null) {
                AnalyticsManager.getInstance().logLinkInvocation(mPublication.getProductIdentifier(), mPublication.getName(), mPublication.getCurrentReadingPage(), data.title);
            }
        }
    }

    /**
     * Switches the session: starts the login flow when no user is logged in, and the logout flow
     * otherwise.
     */
    private void startLoginFlow() {
        AuthenticationManager am = AuthenticationManager.getInstance();

        if (!am.isUserLoggedIn()) {
            am.initiateLoginFlow();
        } else {
            am.initiateLogoutFlow();
        }
    }

    /**
     * Logs a video play after the base selection handling.
     */
    @Override
    public void onSelected(VideoVO data) {
        super.onSelected(data);
        if (mPublication != null) {
            AnalyticsManager.getInstance().logVideoPlay(mPublication.getProductIdentifier(), mPublication.getName(), mPublication.getCurrentReadingPage(), data.title);
        }
    }

    /**
     * Unlike the gallery and sequence zooms, every zoom call logs a video play, with no zoomer
     * check.
     */
    @Override
    public void onZoom(VideoVO data, ZoomManager.IZoom zoomView) {
        if (mPublication != null) {
            AnalyticsManager.getInstance().logVideoPlay(mPublication.getProductIdentifier(), mPublication.getName(), mPublication.getCurrentReadingPage(), data.title);
            super.onZoom(data, zoomView);
        }

    }


    /**
     * Only PLAYING sound events are logged; other states just pass through to the base reader.
     */
    @Override
    public void onEventMainThread(SoundEvent event) {
        super.onEventMainThread(event);
        if (mPublication != null) {
            if (event.state == SoundZoneView.SoundZoneState.PLAYING) {
                AnalyticsManager.getInstance().logSoundPlay(mPublication.getProductIdentifier(), mPublication.getName(), mPublication.getCurrentReadingPage(), event.data.title);
            }

        }
    }

    /**
     * setIntent must come before reinit, so the rebuilt reader reads the new intent's extras and
     * not the old ones.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        reinit();
    }

    /**
     * Tears down the current state, then builds it again from the current intent.
     */
    protected void reinit() {
        clear();
        init();
    }

    @Override
    protected void init() {
        super.init();

        // When the store holds no publication, the reader finishes with RESULT_CANCELED and the
        // requested identifier, so the caller can tell which one failed; title, page restore and
        // banner setup are skipped.
        if (!mPublicationStore.isPublication()) {
            Intent resultIntent = new Intent();
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                resultIntent.putExtra(PublicationReaderActivity.EXTRA_PUBLICATION_PRODUCT_IDENTIFIER, extras.getString(PublicationReaderActivity.EXTRA_PUBLICATION_PRODUCT_IDENTIFIER));
            }

            setResult(RESULT_CANCELED, resultIntent);
            finish();
            return;
        }

        if (mPublication != null) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(mPublication.getName());
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        // Restores the saved reading page, using index 0 when none is saved; for example, saved
        // page 7 makes position 7's PageVO current in the store. A non-PageVO entry at that
        // position leaves the current page unchanged.
        PagesAdapter adapter = (PagesAdapter) mViewPagerView.getAdapter();

        if (mPublication != null && adapter != null) {

            int pageIndex = 0;

            if (mPublication.getCurrentReadingPage() != null) {
                pageIndex = mPublication.getCurrentReadingPage();
            }

            Object object = adapter.getDataFromPosition(pageIndex);
            if (object instanceof PageVO) {
                PageVO pageVO = (PageVO) object;
                mPublicationStore.setCurrentPage(pageVO, pageIndex);

            }
        }

        initBanner();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        // A banner removal still pending must not run on the destroyed reader.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Resume and pause are mirrored to ApplicationManager and to the Facebook app events logger.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ApplicationManager.getInstance().activityResumed();
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ApplicationManager.getInstance().activityPaused();
        AppEventsLogger.deactivateApp(this);
    }

    /**
     * Registers this reader as the current activity and starts analytics before the base start
     * runs.
     */
    @Override
    protected void onStart() {
        ApplicationManager.getInstance().setCurrentActivity(this);
        AnalyticsManager.getInstance().onStartActivity(this);
        super.onStart();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns the storage root path of the publication matching the identifier extra, or null when
     * the extra is missing or nothing matches; as a side effect it sets mPublication.
     */
    @Override
    protected String obtainPublicationPath() {
        String productIdentifier = null;
        String pubPath = null;
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            productIdentifier = extras.getString(PublicationReaderActivity.EXTRA_PUBLICATION_PRODUCT_IDENTIFIER);
        }

        if (productIdentifier != null) {
            mPublication = PublicationStore.getInstance().getPublicationWithProductIdentifier(productIdentifier);
        }


        if (mPublication != null) {
            pubPath = mPublication.getStorageRootPath();
        }


        return pubPath;

    }

    /**
     * The banner requires the content frame, some application configuration and a large layout. It
     * is added before the script is checked, so with a null or empty script it stays in the frame,
     * hidden and unconfigured. Returns true only when a non-empty script was passed to configure.
     */
    protected boolean initBanner() {
        boolean hasBanner = false;
        FrameLayout rootLayout = (FrameLayout) findViewById(android.R.id.content);
        if (rootLayout != null && ApplicationConfigurationStore.getInstance().anyApplicationConfiguration() != null && getResources().getBoolean(R.bool.is_large_layout)) {
            addBanner(rootLayout);
            String bannerScript = ApplicationConfigurationStore.getInstance().anyApplicationConfiguration().getMagazinePopoutBannerScript();
            if (bannerScript != null) {
                if (bannerScript.length() > 0) {
                    mBannerView.configure(bannerScript, bannerView_onBannerListener);
                    hasBanner = true;
                }
            }

        }
        return hasBanner;
    }

    /**
     * Sized from dimension resources and pinned to the bottom center; a call while a banner exists
     * does nothing.
     */
    protected void addBanner(FrameLayout rootLayout) {
        if (mBannerView == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(sk.brisanor.android.debug.R.dimen.content_banner_default_width), getResources().getDimensionPixelSize(sk.brisanor.android.debug.R.dimen.content_banner_default_height));
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

            mBannerView = new BannerView(this);
            rootLayout.addView(mBannerView, params);
        }
    }

    /**
     * Detaches the banner, drops its data and listener, and releases the field.
     */
    protected void removeBanner() {
        FrameLayout rootLayout = (FrameLayout) findViewById(android.R.id.content);
        // A second removal (a failure after a removal, or two loads) finds no banner left.
        if (rootLayout != null && mBannerView != null) {
            rootLayout.removeView(mBannerView);
            mBannerView.clear();
            mBannerView = null;
        }

    }

    /**
     * Ties banner load results to removal; the start of a load needs no action.
     */
    private BannerView.OnBannerListener bannerView_onBannerListener = new BannerView.OnBannerListener() {
        @Override
        public void onLoadingStarted() {

        }

        // A failed load removes the banner at once.
        @Override
        public void onLoadingFailed() {
            removeBanner();
        }

        @Override
        public void onLoadingCompleted() {
            //remove banner in some time
            // A loaded banner is removed REMOVE_BANNER_DELAY (5000 ms) later.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeBanner();
                }
            }, REMOVE_BANNER_DELAY);
        }
    };
}
