/*
 * Shows one venue in four pages: home, menu, messages and cart. A ViewPager holds the pages and a
 * TabHost is kept in step with it. init builds the layout, registers the broadcast receiver and
 * creates the tab indicators. The pager adapter, and with it the four fragment fields, is created
 * only in venueDetailsLoaded once non-null details arrive, so code that touches those fields
 * relies on that having happened. The venue id comes from the launching intent's "venueId" extra.
 * It keys the shared VenuesCache, the carousel and cart content-provider rows, and the
 * notification id, while check-in state from VenuesCache drives action-bar colours, menu items and
 * back behaviour.
 */
package com.valdania.b2c.ui.venue;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valdania.R;
import com.valdania.b2c.ValdaniaApplication;
import com.valdania.b2c.api.ValdaniaMsgHandler;
import com.valdania.b2c.database.ContentProviderDb;
import com.valdania.b2c.model.VenueWrapper;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.model.messages.OrderSendAdapterItem;
import com.valdania.b2c.ui.ActivityWithId;
import com.valdania.b2c.ui.carousel.CarouselActivity;
import com.valdania.b2c.ui.dialog.ThemedDialogFragment;
import com.valdania.b2c.ui.dialog.ThemedDialogTwoButtonsFragment;
import com.valdania.b2c.ui.main.MainActivity;
import com.valdania.b2c.ui.settings.OptionsActivity;
import com.valdania.b2c.utils.ActivitiesStack;
import com.valdania.b2c.utils.AndroidUtils;
import com.valdania.b2c.utils.FirebaseConstants;
import com.valdania.b2c.utils.RuntimeUtils;
import com.valdania.b2c.utils.SnapShotTask;
import com.valdania.to.client.v01.NotificationTypeTO;
import com.valdania.to.operator.v01.VenueTO;

/**
 * Displays a venue details. A venue can be checked-in or checked-out (if
 * available) and perform actions according to its state. When a venue is
 * selected from carousel this activity is called with the same venueId thus
 * showing the previous state of this activity (before it was set to background)
 *
 * @see CarouselActivity
 */
public class VenueActivity extends ActivityWithId implements TabHost.OnTabChangeListener,
        VenueCartFragment.Callbacks, VenueHomeFragment.VenueCallbacks,
        VenueMenuFragment.MenuFragmentCallbacks, ViewPager.OnPageChangeListener,
        VenueMessagesFragment.Callbacks {
    /**
     * Tab tags passed to setupTabs; newTab matches the cart and messages tags to keep their
     * indicator views for the count badges.
     */
    private static final String TAB_HOME = "home";
    private static final String TAB_MENU = "menu";
    private static final String TAB_MESSAGES = "messages";
    private static final String TAB_CART = "cart";
    /**
     * Used as the pager's offscreen page limit; with exactly four pages, a limit of four keeps
     * every page alive while another is shown.
     */
    private static final int TABS_COUNT = 4;
    /**
     * Pager and tab positions; they must match the order of addTab calls in setupTabs and the
     * cases in VenuePagerAdapter.getItem. The cart has position 3 but no constant.
     */
    public static final int HOME_TAB_IDX = 0;
    public static final int MENU_TAB_IDX = 1;
    public static final int MESSAGE_TAB_IDX = 2;
    /**
     * Key used both in the saved-instance bundle and as a broadcast extra that switches the pager
     * page.
     */
    public static final String VIEW_PAGER_POS = "viewPagerPos";
    private ViewPager mPager;
    private VenueHomeFragment mHomeFragment;
    private VenueMenuFragment mMenuFragment;
    private VenueMessagesFragment mMessagesFragment;
    private VenueCartFragment mCartFragment;
    private TabHost mTabHost;
    private MenuItem mActionCheckOut;
    private MenuItem mActionCheckedIn;
    private MenuItem mMenuCarousel;
    private View mMessageTabIndicator;
    private View mCartTabIndicator;
    /**
     * Holds the most recent snapshot task so onBackPressed can cancel it before leaving.
     */
    private AsyncTask<Void, Void, Void> mSnapShotTask;
    /**
     * Registered in init for the "prodGcmIntentService" action and unregistered in onDestroy. It
     * turns pushed notification types into fragment refreshes or a checkout.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A broadcast applies here only when it has no venue id, an id of 0, or this
                // screen's id. For example, an intent for venue 42 arriving while venue 7 is shown
                // skips the type switch but can still move the pager below.
                if (!intent.hasExtra("venueId") || intent.getLongExtra("venueId", 0) == 0 || intent.getLongExtra("venueId", 0) == getIntent().getLongExtra("venueId", 0)) {
                    if (intent.hasExtra("notificationType")) {
                        // valueOf throws for a missing or unknown type name; the outer catch
                        // swallows it, so such a broadcast changes nothing.
                        NotificationTypeTO type = NotificationTypeTO.valueOf(intent.getStringExtra("notificationType"));
                        switch (type) {
                            case REFRESH_DATA:
                                // Passes -1 when the broadcast carries no client session id.
                                mMessagesFragment.update(intent.getLongExtra("clientSessionId", -1));
                                mCartFragment.getRecentOrdersContainer().updateItems();
                                break;
                            case RELOAD_MENU:
                                mMenuFragment.updateMenu(true);
                                break;
                            case CHECKOUT_BY_SERVICE_MANAGER:
                            case AUTOMATIC_CHECKOUT:
                                onCheckOut();
                                break;
                            case RELOAD_VENUE:
                                mHomeFragment.updateVenue(true);
                                break;
                            // The venue is re-fetched only if this venue is the checked-in one;
                            // otherwise the notification is ignored.
                            case CHECK_ACTIVE_OPERATIONS_ALLOWED:
                                VenuesCache cache = VenuesCache.getInstance();
                                if (cache.isThisVenueCheckedIn(getIntent().getLongExtra("venueId", 0))) {
                                    mHomeFragment.updateVenue(true);
                                }
                                break;
                            default:
                                // nothing
                                break;
                        }
                    }
                }
                // Checked outside the venue filter, so any broadcast with this extra moves the
                // pager, whatever venue it names.
                if (intent.hasExtra(VIEW_PAGER_POS)) {
                    mPager.setCurrentItem(intent.getIntExtra(VIEW_PAGER_POS, 0), true);
                }
            } catch (Exception e) {
                // Any failure in handling a broadcast is only logged, so a bad extra never crashes
                // the activity.
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init must run first because it assigns mPager, which the restore step below reads.
        init(savedInstanceState);

        // Restores the page that onSaveInstanceState stored when the activity was recreated.
        if (savedInstanceState != null && savedInstanceState.containsKey(VIEW_PAGER_POS)) {
            mPager.setCurrentItem(savedInstanceState.getInt(VIEW_PAGER_POS), true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A different positive venue id opens a new VenueActivity carrying all the extras, while
        // the same id or none only switches tab. For example, showing venue 7 and receiving 9
        // starts a new screen, but receiving 7 with tab_idx 2 just selects the messages page.
        Long venueId = intent.getLongExtra("venueId", 0L);
        if (venueId > 0L && !venueId.equals(getIntent().getLongExtra("venueId", 0L))) {
            Intent i = new Intent(this, VenueActivity.class);
            i.putExtras(intent);
            startActivity(i);
        } else {
            int tabPos = intent.getIntExtra("tab_idx", -1);
            if (tabPos >= 0) {
                mPager.setCurrentItem(tabPos, true);
            }
        }
    }

    @Override
    public Long getId() {
        // The screen's identity is the intent's venue id, or -1 when the extra is absent.
        return getIntent().getLongExtra("venueId", -1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The page is restored here too, after onCreate, so the saved position is applied once
        // more.
        if (savedInstanceState.containsKey(VIEW_PAGER_POS)) {
            mPager.setCurrentItem(savedInstanceState.getInt(VIEW_PAGER_POS), true);
        }
    }

    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_venue);
        // Pairs with unregisterReceiver in onDestroy; broadcasts are received for the whole life
        // of the activity, not only while it is visible.
        registerReceiver(mReceiver, new IntentFilter("prodGcmIntentService"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mPager = (ViewPager) findViewById(R.id.pager);
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        TabWidget widget = (TabWidget) findViewById(android.R.id.tabs);
        widget.setDividerDrawable(R.drawable.tabs_divider);

        // Keeps all four fragments alive so their state and pending updates survive tab switches.
        mPager.setOffscreenPageLimit(TABS_COUNT);
        mPager.setCurrentItem(0, false);

        // The intent name is shown at once; setActionBarTitle runs right after and replaces it
        // with the cached venue name when one is known.
        if (getIntent().hasExtra("venueName")) {
            getSupportActionBar().setTitle(getIntent().getStringExtra("venueName"));
        }
        setupTabs();
        setActionBarTitle();
        // After recreation the check-in fragment already exists and is only refreshed with
        // updateVenue(false); a new one is added only on a fresh start.
        AutomaticCheckInFragment fragment = (AutomaticCheckInFragment) getSupportFragmentManager().findFragmentById(R.id.check_in_fragment);
        if (fragment == null) {
            fragment = new AutomaticCheckInFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.check_in_fragment, fragment).commit();
        } else {
            fragment.updateVenue(false);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        // A snapshot is taken when the venue may go into the carousel (addToCarousel defaults to
        // true) or when it is the regular checked-in venue. This is the same condition
        // updateCarouselIcon uses for the carousel item.
        VenuesCache cache = VenuesCache.getInstance();

        // take a snapshot of the screen for the carousel
        if (getIntent().getBooleanExtra("addToCarousel", true) || (cache.isThisVenueCheckedIn(getIntent().getLongExtra("venueId", 0)) && cache.isRegularCheckin())) {
            // The drawing cache must be enabled for getDrawingCache below to return a bitmap of
            // the whole window.
            getWindow().getDecorView().setDrawingCacheEnabled(true);
            final ViewTreeObserver vto = getWindow().getDecorView().getViewTreeObserver();
            // The current page is captured now and handed to SnapShotTask together with the bitmap
            // and the venue id.
            final int pos = mPager.getCurrentItem();
            if (vto != null && vto.isAlive()) {
                // The listener waits for the next layout pass, which requestLayout below triggers,
                // so the bitmap is read from a laid-out view.
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        if (vto.isAlive()) {

                            // The listener is removed at once so that only one snapshot is taken
                            // per pause.
                            vto.removeGlobalOnLayoutListener(this);
                            // Requests a collection before grabbing the large bitmap when
                            // RuntimeUtils reports low memory.
                            if (!RuntimeUtils.hasEnoughMemory()) {
                                System.gc();
                            }
                            Bitmap b = getWindow().getDecorView().getDrawingCache();
                            mSnapShotTask = new SnapShotTask(b, getIntent().getLongExtra("venueId", -1), pos, VenueActivity.this);
                            // On Honeycomb and later the task uses the thread pool so it is not
                            // queued behind other AsyncTasks on the serial executor.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                mSnapShotTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                mSnapShotTask.execute();
                            }
                        }
                    }
                });
            }
            getWindow().getDecorView().requestLayout();
            getWindow().getDecorView().buildDrawingCache();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This page is read back in onCreate and onRestoreInstanceState.
        outState.putInt(VIEW_PAGER_POS, mPager.getCurrentItem());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The menu items exist only after onCreateOptionsMenu, so they can still be null on the
        // first resume.
        if (mMenuCarousel != null) {
            updateCarouselIcon();
        }
        final VenuesCache cache = VenuesCache.getInstance();
        boolean isCheckedIn = cache.isThisVenueCheckedIn(getIntent().getLongExtra("venueId", 0));
        // Shows the shortcut to the checked-in venue when a regular check-in exists elsewhere, and
        // the checkout item when it is this venue.
        boolean showIcon = cache.isRegularCheckin() && !isCheckedIn;
        if (mActionCheckedIn != null) {
            mActionCheckedIn.setVisible(showIcon);
        }
        if (mActionCheckOut != null) {
            mActionCheckOut.setVisible(isCheckedIn && cache.isRegularCheckin());
        }
        // Builds a two-layer bar background: an accent layer with a white layer on top, inset 5dp
        // from the top, so only a 5dp accent strip shows along the top edge.
        ShapeDrawable border = new ShapeDrawable();
        border.getPaint().setColor(AndroidUtils.fetchAccentColor(VenueActivity.this));
        ShapeDrawable background = new ShapeDrawable();
        background.getPaint().setColor(Color.WHITE);

        Drawable[] layers = new Drawable[2];
        layers[0] = border;
        layers[1] = background;

        LayerDrawable drawable = new LayerDrawable(layers);

        int inset = AndroidUtils.dpToPx(5);
        drawable.setLayerInset(0, 0, 0, 0, 0);
        drawable.setLayerInset(1, 0, inset, 0, 0);
        // The accent-striped background is used only when this venue is the regular checked-in
        // one; otherwise the plain white rectangle is used.
        getSupportActionBar().setBackgroundDrawable(!isCheckedIn || !cache.isRegularCheckin() ? getResources().getDrawable(R.drawable.white_rect) : drawable);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((TextView) mTabHost.getTabWidget().getChildTabViewAt(0).findViewById(R.id.tab_label)).setText(R.string.home);
        ((TextView) mTabHost.getTabWidget().getChildTabViewAt(1).findViewById(R.id.tab_label)).setText(R.string.menu);
        ((TextView) mTabHost.getTabWidget().getChildTabViewAt(2).findViewById(R.id.tab_label)).setText(R.string.messages);
        ((TextView) mTabHost.getTabWidget().getChildTabViewAt(3).findViewById(R.id.tab_label)).setText(R.string.cart);
    }

    /**
     * Updates the carousel icon by loading the number of carousel items and
     * creating an overlay bitmap with that number.
     */
    public void updateCarouselIcon() {
        // The count(*) projection returns a single row holding the number of carousel entries.
        Cursor c = getContentResolver().query(ContentProviderDb.CONTENT_URI_CAROUSEL, new String[]{"count(*)"}, null, null, null);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                int cnt = c.getInt(0);
                // The count is stored in the cache even when it is too small to show the icon.
                VenuesCache.getInstance().setCarouselSize(cnt);
                if (cnt > 1) { // add icon to carousel if there are at least 2 venues
                    // Uses the same condition onPause uses for the snapshot, so the icon appears
                    // only when this venue takes part in the carousel.
                    mMenuCarousel.setVisible(getIntent().getBooleanExtra("addToCarousel", true) || (VenuesCache.getInstance().isRegularCheckin() && VenuesCache.getInstance().isThisVenueCheckedIn(getIntent().getLongExtra("venueId", 0))));

                    // The bitmap must be mutable because a Canvas is drawn onto it; a Canvas built
                    // on an immutable bitmap throws.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        options.inMutable = true;
                    }
                    Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_carousel, options);
                    Canvas canvas = new Canvas(icon);
                    Paint paint = new Paint();
                    paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                    paint.setColor(getResources().getColor(R.color.carousel_text_color));
                    paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.icon_text_size));
                    // Draws the count, for example "3", onto the icon at the offsets given by the
                    // dimension resources.
                    canvas.drawText(String.valueOf(cnt), getResources().getDimensionPixelOffset(R.dimen.icon_offset_left), getResources().getDimensionPixelOffset(R.dimen.icon_offset_top), paint);
                    mMenuCarousel.setIcon(new BitmapDrawable(getResources(), icon));
                } else {
                    mMenuCarousel.setVisible(false);
                }
            }
            // The cursor is closed on every path where the query returned one.
            c.close();
        }
    }

    /**
     * Overriden to pop this activity from the activity stack when the back
     * button is pressed and the venue is not checked in. If the venue is
     * checked in the activity is send to background.
     */
    @Override
    public void onBackPressed() {
        // Stops a snapshot that may still be pending from the last onPause.
        if (mSnapShotTask != null) {
            mSnapShotTask.cancel(true);
        }
        // A venue that is not checked in is forgotten entirely. Its carousel rows, cached wrapper,
        // activity-stack entry and stored sessions are removed, and the cache is persisted. For
        // example, for venue 42 every row with venue_id=42 is deleted.
        if (!VenuesCache.getInstance().isThisVenueCheckedIn(getIntent().getLongExtra("venueId", 0))) {
            getContentResolver().delete(ContentProviderDb.CONTENT_URI_CAROUSEL, "venue_id=" + getIntent().getLongExtra("venueId", -1), null);
            VenuesCache.getInstance().getCachedValues().remove(getIntent().getLongExtra("venueId", -1));
            ActivitiesStack.getInstance().getActivities().remove(getIntent().getLongExtra("venueId", -1));
            VenuesCache.getInstance().persistCache();
            // delete session if not checked in
            ValdaniaApplication.getWritableDatabase(this).delete("sessions", "venue_id=" + getIntent().getLongExtra("venueId", -1), null);
        }

        // When nothing is below this screen in the task, it opens MainActivity with a fade instead
        // of leaving the app.
        if (isTaskRoot()) {
            finish();
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
            overridePendingTransition(0, android.R.anim.fade_out);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item references are kept so that onResume, onCheckOut and updateCarouselIcon can
        // change their visibility later.
        getMenuInflater().inflate(R.menu.venue, menu);
        VenuesCache cache = VenuesCache.getInstance();
        boolean isCheckedIn = cache.isThisVenueCheckedIn(getIntent().getLongExtra("venueId", 0));
        mActionCheckedIn = menu.findItem(R.id.action_checked);
        // Unlike onResume, this also requires VenuesCache.isCheckedIn() before showing the
        // checked-in shortcut.
        mActionCheckedIn.setVisible(!isCheckedIn && VenuesCache.getInstance().isCheckedIn() && cache.isRegularCheckin());
        mActionCheckOut = menu.findItem(R.id.action_check_out);
        mActionCheckOut.setVisible(isCheckedIn && cache.isRegularCheckin());
        mMenuCarousel = menu.findItem(R.id.action_carousel);
        updateCarouselIcon();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up goes to MainActivity; CLEAR_TOP removes any activities above an existing instance
            // of it.
            case android.R.id.home: {
                Intent mainActivityIntent = new Intent(this, MainActivity.class);
                mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainActivityIntent);
                return true;
            }
            // Opens the venue of the current session when some venue is checked in.
            case R.id.action_checked: {
                if (VenuesCache.getInstance().isCheckedIn()) {
                    Intent i = new Intent(this, VenueActivity.class);
                    i.putExtra("venueId", VenuesCache.getInstance().getSession().getVenueId());
                    startActivity(i);
                }
                break;
            }
            case R.id.action_carousel: {
                Intent intentCarousel = new Intent(this, CarouselActivity.class);
                intentCarousel.putExtra("venueId", getIntent().getLongExtra("venueId", 0));
                // NO_HISTORY keeps the carousel out of the back stack once the user leaves it.
                intentCarousel.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intentCarousel);
                break;
            }
            case R.id.action_menu: {
                try {
                    Intent i = new Intent(this, OptionsActivity.class);
                    Long id = getIntent().getLongExtra("venueId", 0);
                    i.putExtra("venueId", id);
                    // A missing wrapper throws, and the catch below only logs it, so no options
                    // screen opens.
                    VenueWrapper venueWrapper = VenuesCache.getInstance().getCachedValues().get(id);
                    if (venueWrapper == null) {
                        throw new IllegalStateException("VenueWrapper not available for venue with id" + id);
                    }
                    String venueName;
                    // The name prefers the full VenueTO, then the base TO, then the unknown-name
                    // string. The phone comes only from VenueTO and is empty otherwise.
                    if (venueWrapper.getVenueBaseTO() == null && venueWrapper.getVenueTO() == null) {
                        venueName = getString(R.string.unknown_name);
                    } else if (venueWrapper.getVenueTO() != null) {
                        venueName = venueWrapper.getVenueTO().getName();
                    } else {
                        venueName = venueWrapper.getVenueBaseTO().getName();
                    }
                    String phone = venueWrapper.getVenueTO() == null ? "" : venueWrapper.getVenueTO().getPhoneNumber();
                    i.putExtra("venueName", venueName);
                    i.putExtra("venuePhone", phone);
                    startActivity(i);
                    overridePendingTransition(R.anim.push_down_in, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case R.id.action_check_out: {
                // When any venue is checked in, a confirm dialog is shown and OK makes the home
                // fragment run the check-out task. Otherwise the screen is updated straight away
                // as checked out.
                if (VenuesCache.getInstance().isCheckedIn()) {
                    String msg = String.format(getString(R.string.are_you_sure_checkout), VenuesCache.getInstance().getCheckedVenueName());
                    VenuesCache.getInstance().getSession();
                    ThemedDialogFragment.Callbacks callbacks = new ThemedDialogFragment.Callbacks() {
                        @Override
                        public void onOkClick() {
                            Bundle params = new Bundle();
                            params.putInt("msgType", ValdaniaMsgHandler.MSG_CHECK_OUT);
                            mHomeFragment.startTask(params, true);
                        }

                        @Override
                        public void onCloseClick() {
                        }
                    };
                    ThemedDialogTwoButtonsFragment.createDialogTwoButtons(VenueActivity.this,
                            getString(R.string.check_out), msg, callbacks);
                } else {
                    onCheckOut();
                }
                break;
            }
        }
        // Every case, including those that break, also reaches the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Updates the screen and the fragments after this venue was checked out.
     */
    public void onCheckOut() {
        // Each fragment is updated only while it is attached. Any exception, including one from
        // fields not yet created, is only logged.
        try {
            VenuesCache cache = VenuesCache.getInstance();
            setActionBarTitle();
            // The plain white background replaces the accent strip that onResume sets for a
            // checked-in venue.
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.white_rect));

            if (mHomeFragment.isAdded() && !mHomeFragment.isDetached()) {
                mHomeFragment.updateVenue(false);
            }
            if (mMessagesFragment.isAdded() && !mMessagesFragment.isDetached()) {
                mMessagesFragment.update(null);
            }
            if (mActionCheckOut != null) {
                // Hides the checkout item unless the check-in state from the cache still says this
                // venue is the regular checked-in one.
                mActionCheckOut.setVisible(cache.isThisVenueCheckedIn(getIntent()) && cache.isRegularCheckin());
            }
            if (mMenuFragment.isAdded() && !mMenuFragment.isDetached()) {
                mMenuFragment.notifyCheckedOut();
            }
            if (mCartFragment.isAdded() && !mCartFragment.isDetached()) {
                mCartFragment.notifyCheckedOut();
            }
            ((TextView) mCartTabIndicator.findViewById(R.id.tab_label)).setText(R.string.cart);
            ((TextView) mCartTabIndicator.findViewById(R.id.cart_cnt)).setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Colours the toolbar title and navigation icon in the accent colour while this venue is the
     * regular checked-in one, and in black otherwise. The title is taken from the cached VenueTO,
     * then the base TO, then the intent's name.
     */
    public void setActionBarTitle() {
        VenuesCache cache = VenuesCache.getInstance();
        // use the accent color for the title and the navigation icon when this venue is checked in
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Toolbar actionBarToolbar = (Toolbar) findViewById(R.id.action_bar);
            if (actionBarToolbar != null) {
                actionBarToolbar.setTitleTextColor(cache.isThisVenueCheckedIn(getIntent()) && cache.isRegularCheckin() ? AndroidUtils.fetchAccentColor(VenueActivity.this) : getResources().getColor(android.R.color.black));
                Drawable icon = actionBarToolbar.getNavigationIcon();
                if (icon != null) {
                    // Wrapping lets the tint apply on older API levels; the tinted drawable is
                    // then set back on the toolbar.
                    Drawable wrappedDrawable = DrawableCompat.wrap(icon);
                    DrawableCompat.setTint(wrappedDrawable, cache.isThisVenueCheckedIn(getIntent()) && cache.isRegularCheckin() ? AndroidUtils.fetchAccentColor(VenueActivity.this) : getResources().getColor(android.R.color.black));
                    actionBarToolbar.setNavigationIcon(wrappedDrawable);
                }
            }

        }
        VenueWrapper wrapper = VenuesCache.getInstance().getCachedValues().get(getIntent().getLongExtra("venueId", 0));
        if (wrapper != null && (wrapper.getVenueBaseTO() != null || wrapper.getVenueTO() != null)) {
            if (wrapper.getVenueTO() != null) {
                getSupportActionBar().setTitle(wrapper.getVenueTO().getName());
            } else {
                getSupportActionBar().setTitle(wrapper.getVenueBaseTO().getName());
            }
        } else {
            if (getIntent().hasExtra("venueName")) {
                getSupportActionBar().setTitle(getIntent().getStringExtra("venueName"));
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // The hardware menu key opens the options screen like the menu action does. Here the name
        // comes only from the base TO, and a missing wrapper falls back to the unknown name
        // instead of stopping.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            Intent i = new Intent(this, OptionsActivity.class);
            Long id = getIntent().getLongExtra("venueId", 0);
            i.putExtra("venueId", id);
            VenueWrapper venueWrapper = VenuesCache.getInstance().getCachedValues().get(id);
            String venueName = (venueWrapper == null || venueWrapper.getVenueBaseTO() == null) ? getString(R.string.unknown_name) : venueWrapper.getVenueBaseTO().getName();
            String phone = venueWrapper == null || venueWrapper.getVenueTO() == null ? "" : venueWrapper.getVenueTO().getPhoneNumber();
            i.putExtra("venueName", venueName);
            i.putExtra("venuePhone", phone);
            startActivity(i);
            overridePendingTransition(R.anim.push_down_in, 0);
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Called on a language change. It refreshes menu and venue without forcing, tells the messages
     * adapter the menu is loaded, and updates the cart.
     */
    public void reload() {
        mMenuFragment.updateMenu(false);
        mHomeFragment.updateVenue(false);

        if (mMessagesFragment.getAdapter() != null) {
            mMessagesFragment.getAdapter().menuLoaded();
            mMessagesFragment.getAdapter().notifyDataSetChanged();
        }
        mCartFragment.onMenuLoaded();
    }

    /**
     * The order of addTab calls sets tab indices 0 to 3, which must match the pager positions.
     */
    private void setupTabs() {
        mTabHost.setup();
        mTabHost.addTab(newTab(TAB_HOME, getString(R.string.home), getResources().getDrawable(R.drawable.ic_venue_home)));
        mTabHost.addTab(newTab(TAB_MENU, getString(R.string.menu), getResources().getDrawable(R.drawable.ic_venue_menu)));
        mTabHost.addTab(newTab(TAB_MESSAGES, getString(R.string.messages), getResources().getDrawable(R.drawable.ic_venue_messages)));
        mTabHost.addTab(newTab(TAB_CART, getString(R.string.cart), getResources().getDrawable(R.drawable.ic_venue_cart)));
    }

    private TabHost.TabSpec newTab(String tag, String label, Drawable img) {
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
        // The indicator is inflated without a parent because the TabHost attaches it later.
        View indicator = LayoutInflater.from(mTabHost.getContext()).inflate(R.layout.tabindicator, null);
        // tinted background of the tab button for the pressed, selected and normal state
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first state that matches, so pressed and selected (both
        // accent-tinted) come before the empty fallback state in the dark colour.
        states.addState(new int[]{android.R.attr.state_pressed}, AndroidUtils.getTintedDrawable(getResources(), R.drawable.tab_selected, AndroidUtils.fetchAccentColor(this)));
        states.addState(new int[]{android.R.attr.state_selected}, AndroidUtils.getTintedDrawable(getResources(), R.drawable.tab_selected, AndroidUtils.fetchAccentColor(this)));
        states.addState(new int[]{}, AndroidUtils.getTintedDrawable(getResources(), R.drawable.tab, AndroidUtils.fetchDarkColor(this)));
        indicator.setBackgroundDrawable(states);
        ((TextView) indicator.findViewById(R.id.tab_label)).setText(label);
        ((ImageView) indicator.findViewById(R.id.tab_icon)).setImageDrawable(img);
        tabSpec.setIndicator(indicator);
        // Keeps the cart and messages indicators so the count badges can be changed later.
        switch (tag) {
            case TAB_CART:
                mCartTabIndicator = indicator;
                break;
            case TAB_MESSAGES:
                mMessageTabIndicator = indicator;
                break;
            default:
                // do nothing
                break;
        }
        // Each tab gets an empty placeholder view; the real content comes from the pager.
        tabSpec.setContent(new MyTabFactory(this));
        return tabSpec;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The tab is synced from the pager's current item rather than from the position argument.
        int pos = mPager.getCurrentItem();
        if (position == MESSAGE_TAB_IDX) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The venue id, cast to int, serves as the notification id, so opening messages clears
            // that venue's notification.
            notificationManager.cancel((int) getIntent().getLongExtra("venueId", 0L));
            // Asks the messages fragment to run the clear-unread task for this venue.
            Bundle bundle = new Bundle();
            bundle.putInt("msgType", ValdaniaMsgHandler.MSG_CLEAR_UNREAD_MSGS);
            bundle.putLong("info_venue_id", getIntent().getLongExtra("venueId", 0L));
            mMessagesFragment.startTask(bundle, false);

        }
        if (position == MENU_TAB_IDX) {
            FirebaseAnalytics firebaseAnalytics = ValdaniaApplication.getInstance().getFirebaseAnalytics();
            // build the map of other values for the event. you can put count, users, or any
            // other additional dimension that gives you more insight on your event.
            Bundle otherValues = new Bundle();
            // Logs the menu view with an empty parameter bundle.
            firebaseAnalytics.logEvent(FirebaseConstants.EVENT_VENUE_MENU_VIEW, otherValues);
        }
        // onTabChanged then sets the pager to the same item. Both setters return early for the
        // index already current, so the two listeners do not loop.
        mTabHost.setCurrentTab(pos);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered; that is only logged.
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        // This is the tab-to-pager half of the two-way sync with onPageSelected.
        int pos = mTabHost.getCurrentTab();
        mPager.setCurrentItem(pos);
    }

    /**
     * Called when the cart price changed; shows the price and the number of
     * cart items on the cart tab.
     */
    @Override
    public void onPriceChanged(String price) {
        try {
            // The cart tab label shows the price instead of the word cart, and is empty when the
            // price is null.
            TextView tabLabel = ((TextView) mCartTabIndicator.findViewById(R.id.tab_label));
            tabLabel.setText(price == null ? "" : price);

            TextView iconView = ((TextView) mCartTabIndicator.findViewById(R.id.cart_cnt));
            // Counts item rows whose name column equals this venue id. For example, with 2 rows
            // the badge shows "2"; with 0 it is hidden.
            Cursor c = getContentResolver().query(ContentProviderDb.CONTENT_URI_ITEMS, new String[]{"count(*)"}, "name=" + String.valueOf(getIntent().getLongExtra("venueId", -1)), null, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    int cnt = c.getInt(0);
                    if (cnt > 0) {
                        iconView.setVisibility(View.VISIBLE);
                        iconView.setText(String.valueOf(cnt));
                    } else {
                        iconView.setVisibility(View.INVISIBLE);
                    }
                }
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onOrderSent(OrderSendAdapterItem item) {
        // The sent order is appended to the end of the message list, which is refreshed only if
        // the adapter exists.
        MessagesAdapter adapter = mMessagesFragment.getAdapter();
        if (adapter != null && item != null) {
            adapter.addItemEnd(item);
            adapter.notifyDataSetChanged(true);
        }
    }

    @Override
    public void onItemsChanged(Long groupId) {
        // The price is recalculated before the cart list is refreshed for the changed group.
        mCartFragment.calculatePrice();
        mCartFragment.notifyDataSetChanged(groupId);
    }

    @Override
    public void onLanguageChanged() {
        reload();
    }

    @Override
    public void onMenuLoaded() {
        // Passes the loaded menu on to the cart and messages fragments.
        mCartFragment.onMenuLoaded();
        mMessagesFragment.onMenuLoaded();
    }

    @Override
    public void setVenueId(long id) {

    }

    public VenueHomeFragment getHomeFragment() {
        return mHomeFragment;
    }

    /**
     * Switches the page with a smooth scroll, which also moves the tab through onPageSelected.
     */
    public void setPage(int page) {
        mPager.setCurrentItem(page, true);
    }

    /**
     * This method is called when the venue details were loaded and it is used
     * to update the fragments and to set the venue name on the action bar
     */
    @Override
    public void venueDetailsLoaded(VenueTO venueTO) {
        // set venue title
        setActionBarTitle();

        // update venue details in the fragments
        if (venueTO == null) {
            // Null details remove the adapter, so no pages are shown.
            mPager.setAdapter(null);
        } else {
            // create the adapter for the first load
            if (mPager.getAdapter() == null) {
                // The adapter is created only on the first load; its constructor creates the four
                // fragment fields.
                mPager.setAdapter(new VenuePagerAdapter(getSupportFragmentManager()));
                // Tab choice order: the intent's tab_idx, then the tab_idx stored in this venue's
                // carousel row, then 0. For example, no intent extra and a carousel row with 3
                // opens the cart.
                int pos = getIntent().getIntExtra("tab_idx", 0);
                if (!getIntent().getExtras().containsKey("tab_idx")) {
                    Cursor c = ValdaniaApplication.getInstance().getContentResolver().query(ContentProviderDb.CONTENT_URI_CAROUSEL, new String[]{"_id", "tab_idx"}, "venue_id=" + String.valueOf(getIntent().getLongExtra("venueId", -1)), null, null);
                    if (c != null) {

                        try {
                            if (c.getCount() > 0) {
                                c.moveToFirst();
                                pos = c.getInt(1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            c.close();
                        }
                    }
                }
                // The listeners are attached after the first tab is set, so that initial setting
                // does not fire the sync callbacks.
                mTabHost.setCurrentTab(pos);
                mTabHost.setOnTabChangedListener(this);
                mPager.setOnPageChangeListener(this);
                mPager.setCurrentItem(pos, false);
            }

            // Every attached fragment that implements VenueFragment receives the details, on the
            // first load and on every later one.
            for (Fragment fr : getSupportFragmentManager().getFragments()) {
                // if venue details were set then update the other fragments
                if (fr instanceof VenueFragment) {
                    ((VenueFragment) fr).onVenueDetailsLoaded(venueTO);
                }
            }
        }
    }

    /**
     * Hands out the same four fragment instances held in the activity fields rather than creating
     * new ones per position.
     */
    private class VenuePagerAdapter extends FragmentStatePagerAdapter {
        public VenuePagerAdapter(FragmentManager fm) {
            super(fm);
            mHomeFragment = new VenueHomeFragment();
            mMenuFragment = new VenueMenuFragment();
            mMessagesFragment = new VenueMessagesFragment();
            mCartFragment = new VenueCartFragment();
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: // Home
                    return mHomeFragment;
                case 1: // Menu
                    return mMenuFragment;
                case 2: // Messages
                    return mMessagesFragment;
                case 3: // Cart
                    return mCartFragment;
                default:
                    // Positions beyond 3 are never requested because getCount returns 4.
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 4;
        }

    }

    @Override
    public void setMessageTabCount(int cnt) {

        // The messages badge uses the cart_cnt view id from the shared tab indicator layout; it is
        // hidden when the count is zero or less.
        TextView iconView = ((TextView) mMessageTabIndicator.findViewById(R.id.cart_cnt));
        if (cnt > 0) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setText(String.valueOf(cnt));
        } else {
            iconView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Dummy implementation - the tab contents are shown by the view pager
     */
    private static class MyTabFactory implements TabHost.TabContentFactory {
        /**
         * The context is used only to build the empty placeholder views.
         */
        private final Context mContext;

        public MyTabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            // Returns a zero-size view because the pager, not the TabHost, shows the content.
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }

    }

}
