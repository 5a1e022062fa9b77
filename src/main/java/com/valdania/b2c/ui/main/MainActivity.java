/*
 * Hosts the app's tabbed main screen and keeps its toolbar menu up to date. Startup starts push
 * registration when needed, tracks app-version changes and the "supported" flag in default
 * preferences, and shows the intro on first start. The menu drives three items: a checked-in
 * shortcut, a carousel icon with a drawn count, and a menu icon whose unread badge comes from a
 * cursor loader. A receiver registered in onResume and removed in onPause reacts to checkout
 * notifications. After each resume, a one-shot layout listener hands a drawing-cache bitmap of the
 * decor view to SnapShotMainTask under ID.
 */
package com.valdania.b2c.ui.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.MapView;
import com.valdania.R;
import com.valdania.b2c.api.ValdaniaMsgHandler;
import com.valdania.b2c.database.ContentProviderDb;
import com.valdania.b2c.gcm.GcmRegisterService;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.ui.ActivityWithId;
import com.valdania.b2c.ui.carousel.CarouselActivity;
import com.valdania.b2c.ui.settings.OptionsActivity;
import com.valdania.b2c.ui.venue.VenueActivity;
import com.valdania.b2c.ui.widget.SlidingTabLayout;
import com.valdania.b2c.utils.AndroidUtils;
import com.valdania.b2c.utils.LoaderIds;
import com.valdania.b2c.utils.RuntimeUtils;
import com.valdania.b2c.utils.SnapShotMainTask;
import com.valdania.to.client.v01.NotificationTypeTO;

public class MainActivity extends ActivityWithId implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Fixed value returned by getId and passed to SnapShotMainTask with every snapshot of this
	 * screen.
	 */
	public static final Long ID = -3L;
	private TitlesPagerAdapter mAdapter;
	private ViewPager mViewPager;
	private SlidingTabLayout mSlidingTabLayout;
	/**
	 * Item that gets the unread badge in onLoadFinished; null until onCreateOptionsMenu has run.
	 */
	private MenuItem mMenuItem;


	/**
	 * The adapter must be set before preLaunchCheck runs, because that check may start a task on
	 * the adapter's fragment. The maps warm-up thread swallows every exception, so a failure there
	 * cannot stop startup.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		//Create and destroy a MapView once in the background to warm up the maps library
		new Thread(new Runnable() {
			public void run() {
				try {
					MapView mapView = new MapView(MainActivity.this.getApplicationContext());
					mapView.onCreate(null);
					mapView.onPause();
					mapView.onDestroy();
				} catch (Exception ignored) {
				}
			}
		}).start();

		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setTitle("");

		mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		mAdapter = new TitlesPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		// Keeps up to three pages on each side of the current one alive, so moving between tabs
		// does not rebuild their fragment views.
		mViewPager.setOffscreenPageLimit(3);
		mSlidingTabLayout.setCustomTabView(R.layout.view_tab, R.id.text_view);
		preLaunchCheck();
	}

	/**
	 * Runs on every creation. Push registration starts only when not yet registered, and the intro
	 * opens only once.
	 */
	private void preLaunchCheck() {
		final String KEY_IS_FIRST_START = getString(R.string.pref_first_start);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		if (!GcmRegisterService.isRegistered()) {
			Intent registrationService = new Intent(this, GcmRegisterService.class);
			startService(registrationService);
		}

		// The stored version defaults to 0, so on a fresh install any positive versionCode counts
		// as new. If the package lookup fails, versionCode stays 0 and the else branch runs.
		int oldVersion = prefs.getInt(getString(R.string.pref_key_version), 0);
		int versionCode = 0;
		try {
			PackageInfo pInfo = MainActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		//New app version installed
		if (versionCode > oldVersion) {
			SharedPreferences.Editor editor = prefs.edit()
					.putLong(getString(R.string.pref_last_check), 0)
					.putInt(getString(R.string.pref_key_version), versionCode)
					.putBoolean(getString(R.string.pref_key_is_supported), true);
			// apply writes to disk asynchronously, while commit, used on older platforms, writes
			// on the calling thread.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				editor.apply();
			} else {
				editor.commit();
			}
		} else {
			// Runs only when the version is unchanged and the last check said unsupported. Task 11
			// re-checks, and NearestVenuesFragment stores its result under pref_key_is_supported.
			boolean isSupported = prefs.getBoolean(getString(R.string.pref_key_is_supported), true);
			if (!isSupported) {
				Bundle params = new Bundle();
				params.putInt("msgType", ValdaniaMsgHandler.MSG_CHECK_VERSION);
				mAdapter.getFragment().startTask(params, true);
			}
		}

		// The flag defaults to true and is cleared before IntroActivity starts, so later launches
		// skip the intro.
		if (prefs.getBoolean(KEY_IS_FIRST_START, true)) {
			SharedPreferences.Editor editor = prefs.edit().putBoolean(KEY_IS_FIRST_START, false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				editor.apply();
			} else {
				editor.commit();
			}
			startActivity(new Intent(this, IntroActivity.class));
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (mViewPager != null) {
			// A missing "page" extra selects page 0, and the switch has no animation.
			mViewPager.setCurrentItem(intent.getIntExtra("page", 0), false);
		}
	}

	/**
	 * Both stay null until onCreateOptionsMenu, which can run after onResume; that is why onResume
	 * checks them.
	 */
	private MenuItem mActionCheckedIn;
	private MenuItem mMenuCarousel;

	@Override
	protected void onResume() {
		super.onResume();

		//Init broadcast receiver for Checkout
		registerReceiver(mReceiver, new IntentFilter("prodGcmIntentService"));

		if (mMenuCarousel != null) {
			updateCarouselIcon();
		}

		// Re-read on each resume so the shortcut reflects check-ins or checkouts made on other
		// screens.
		boolean checkedIn = VenuesCache.getInstance().isRegularCheckin();
		if (mActionCheckedIn != null) {
			mActionCheckedIn.setVisible(checkedIn);
		}

		mSlidingTabLayout.setViewPager(mViewPager);
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// The hardware menu key opens the same options screen and animation as the action_menu
		// item. Other keys get default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			startActivity(new Intent(this, OptionsActivity.class));
			overridePendingTransition(R.anim.push_down_in, 0);
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		mActionCheckedIn = menu.findItem(R.id.action_checked);
		// The shortcut is shown only for a regular check-in, even though selecting it tests
		// isCheckedIn.
		mActionCheckedIn.setVisible(VenuesCache.getInstance().isRegularCheckin());

		mMenuCarousel = menu.findItem(R.id.action_carousel);
		mMenuItem = menu.findItem(R.id.action_menu);
		updateCarouselIcon();
		// Started after mMenuItem is assigned, because onLoadFinished draws onto that item.
		// initLoader reuses an existing loader with the same ID instead of restarting it.
		getSupportLoaderManager().initLoader(LoaderIds.MAIN_INFOS, null, this);
		return super.onCreateOptionsMenu(menu);
	}

	@Override protected void onPostResume() {
		super.onPostResume();

		//Take a snapshot of the decor view once it has been laid out
		getWindow().getDecorView().setDrawingCacheEnabled(true);
		final ViewTreeObserver viewTreeObserver = getWindow().getDecorView().getViewTreeObserver();
		if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
			viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					// On the first resume the window is not attached yet: the observer above is
					// merged into the window's and dies, so the decor view's current one is used.
					ViewTreeObserver observer = getWindow().getDecorView().getViewTreeObserver();
					if (observer.isAlive()) {
						observer.removeGlobalOnLayoutListener(this);
						// Frees memory when it is low, before the drawing-cache bitmap is taken.
						if (!RuntimeUtils.hasEnoughMemory()) {
							System.gc();
						}
						Bitmap viewCache = getWindow().getDecorView().getDrawingCache();
						final SnapShotMainTask task = new SnapShotMainTask(viewCache, ID, MainActivity.this);
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							// From Honeycomb on, plain execute runs tasks one at a time; the
							// thread pool lets the snapshot run beside other AsyncTasks.
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							task.execute();
						}
					}
				}
			});
		}

		getWindow().getDecorView().requestLayout();
		getWindow().getDecorView().buildDrawingCache();
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Throws IllegalArgumentException if the receiver is not registered. It is caught and
			// logged so that onPause still finishes.
			unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Counts the carousel rows, stores the count in VenuesCache, and shows the carousel item only
	 * when there are two or more rows. mMenuCarousel must already be set.
	 */
	private void updateCarouselIcon() {
		Cursor cursor = getContentResolver().query(ContentProviderDb.CONTENT_URI_CAROUSEL,
				new String[]{"count(*)"}, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				int size = cursor.getInt(0);
				VenuesCache.getInstance().setCarouselSize(size);
				if (size > 1) {
					mMenuCarousel.setVisible(true);
					BitmapFactory.Options options = new BitmapFactory.Options();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						// A Canvas can draw only into a mutable bitmap, so the decode asks for one
						// where the option exists.
						options.inMutable = true;
					}
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_carousel, options);
					Canvas canvas = new Canvas(bitmap);
					Paint paint = new Paint();
					paint.setFlags(Paint.ANTI_ALIAS_FLAG);

					paint.setColor(getResources().getColor(R.color.carousel_text_color));
					paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.icon_text_size));

					String sizeStr = String.valueOf(size);
					// Example: with 3 rows, the text "3" is drawn onto the icon at the offsets
					// from the dimension resources.
					canvas.drawText(sizeStr, getResources().getDimensionPixelOffset(R.dimen.icon_offset_left), getResources().getDimensionPixelOffset(R.dimen.icon_offset_top), paint);
					mMenuCarousel.setIcon(new BitmapDrawable(getResources(), bitmap));
				} else {
					mMenuCarousel.setVisible(false);
				}
			}
			cursor.close();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_checked: {
				// A tap opens the venue only while a session exists; otherwise it does nothing.
				if (VenuesCache.getInstance().isCheckedIn()) {
					Intent intent = new Intent(this, VenueActivity.class);
					intent.putExtra("venueId", VenuesCache.getInstance().getSession().getVenueId());
					startActivity(intent);
				}
			}
			break;

			case R.id.action_carousel: {
				Intent intent = new Intent(this, CarouselActivity.class);
				// NO_HISTORY drops the carousel from the back stack once the user leaves it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
			}
			break;

			case R.id.action_menu:
				startActivity(new Intent(this, OptionsActivity.class));
				overridePendingTransition(R.anim.push_down_in, 0);
				break;
		}
		// The super result is returned even for items handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Long getId() {
		return ID;
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		try {
			// Both overrides swallow any exception thrown while launching, so a failed launch that
			// reaches them is silently ignored.
			super.startActivityForResult(intent, requestCode, options);
		} catch (Exception ignored) {
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		try {
			super.startActivityForResult(intent, requestCode);
		} catch (Exception ignored) {
		}
	}

	/**
	 * A missing or unknown notificationType makes valueOf throw; the catch logs it. Only the two
	 * checkout types hide the shortcut and notify the adapter.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			try {
				String notificationTypeStr = intent.getStringExtra("notificationType");
				NotificationTypeTO notificationType = NotificationTypeTO.valueOf(notificationTypeStr);
				switch (notificationType) {
					case CHECKOUT_BY_SERVICE_MANAGER:
					case AUTOMATIC_CHECKOUT:
						if (mActionCheckedIn != null) {
							mActionCheckedIn.setVisible(false);
						}
						mAdapter.notifyCheckout();
						break;
					default:
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};


	public void setSearchPage() {
		if (mViewPager != null) {
			// Page index 1 is treated as the search page; the switch is animated.
			mViewPager.setCurrentItem(1, true);
		}
	}

	/**
	 * One-row aggregate: the total unread count over venue-info rows whose count is positive.
	 */
	@Override public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
		return new CursorLoader(this, ContentProviderDb.CONTENT_URI_VENUE_INFO,
				new String[]{"SUM(info_unread_msg_cnt)"},
				"info_unread_msg_cnt>0", null, null);
	}

	/**
	 * Draws a badge on the menu icon when there are unread messages and restores the plain icon
	 * when there are none. An empty cursor leaves the icon unchanged.
	 */
	@Override public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		if (cursor != null && cursor.moveToFirst()) {
			int sum = cursor.getInt(0);
			if (sum > 0) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					options.inMutable = true;
				}

				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_menu, options);
				Paint paint = new Paint();
				paint.setFlags(Paint.ANTI_ALIAS_FLAG);
				paint.setColor(getResources().getColor(R.color.light_green));
				Canvas canvas = new Canvas(bitmap);

				// 9 dp is used as the circle's radius. A centre at (width − r, r) puts the circle
				// against the icon's top and right edges.
				int circleSize = AndroidUtils.dpToPx(9);
				int offsetLeft = bitmap.getWidth() - circleSize;
				canvas.drawCircle(offsetLeft, circleSize, circleSize, paint);

				paint.setColor(Color.WHITE);
				paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.icon_menu_text_size));

				Rect bounds = new Rect();
				// Counts of 9 or more show "9+". Example: 4 shows "4", 12 shows "9+".
				String sumStr = sum >= 9 ? "9+" : String.valueOf(sum);
				paint.getTextBounds(sumStr, 0, sumStr.length(), bounds);

				// Centres the text on the circle. Example: width 96, r 27, text 10×14, 1 dp = 3
				// px: x = 69 − 5 − 1 = 63 and baseline y = 27 + 7 = 34.
				int textOffsetLeft = offsetLeft - bounds.width() / 2 - AndroidUtils.dpToPx(1) / 2;
				int textOffsetTop = circleSize + bounds.height() / 2;
				paint.setColor(getResources().getColor(android.R.color.white));
				canvas.drawText(sumStr, textOffsetLeft, textOffsetTop, paint);
				mMenuItem.setIcon(new BitmapDrawable(getResources(), bitmap));
			} else {
				mMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_action_menu));
			}
		}
	}

	/**
	 * Nothing to release, because no cursor reference is kept.
	 */
	@Override public void onLoaderReset(Loader<Cursor> loader) {

	}
}
