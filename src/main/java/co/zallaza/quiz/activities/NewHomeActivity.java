/*
 * Home screen showing one full-width stripe per category in a scrolling layer, with a bottom bar
 * and three game-mode buttons in a front layer above it. Tapping a stripe expands it over the
 * visible area, and tapping a mode button starts a game. onCreate builds the bar first, because
 * the category stripes and the buttons are sized from its saved height. dispatchTouchEvent
 * hit-tests raw touches against vertical bands only and starts the animations. The category's
 * hide-finished listener and a Handler tick every 41 ms finish each transition. categorySelected,
 * performClick and the showLongButtons/hideLongButtons flags are shared by the touch handler, that
 * listener and the tick, all on the main thread.
 */
package co.zallaza.quiz.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import co.zallaza.quiz.politiquiz.AndroidApplication;
import co.zallaza.quiz.politiquiz.R;
import co.zallaza.quiz.util.ChallengeEvent;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.FXManager;
import co.zallaza.quiz.util.GameInfo;
import co.zallaza.quiz.util.SoundRecent;
import co.zallaza.quiz.util.Util;
import co.zallaza.quiz.widgets.CategoryView;
import co.zallaza.quiz.widgets.CustomScrollView;
import co.zallaza.quiz.widgets.DynamicBar;
import co.zallaza.quiz.widgets.LongButton;

import com.facebook.AccessToken;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable supplies the animation tick posted on handler; OnClickListener only serves the reload
 * button.
 */
public class NewHomeActivity extends Activity implements Runnable, View.OnClickListener {

	private static final String TAG = "Home";

	/**
	 * Display size in pixels, captured once in onCreate; every overlay view is laid out at this
	 * size and draws its own rect inside it.
	 */
	private Point screen;

	private AndroidApplication application;
	private FrameLayout mainLayout;
	private FrameLayout frontLayout;
	private DynamicBar dynamicBar;
	/**
	 * Filled in the order of the category ids; its length equals numberOfCategories at the last
	 * configureCategories call.
	 */
	private CategoryView[] categoryViews;
	/**
	 * Non-null from the moment a stripe is tapped until the stripe is shown again after going back
	 * (or until onResume resets the screen); null means the category list accepts touches.
	 */
	private CategoryView categorySelected;
	private FrameLayout scrollLayout;
	private CustomScrollView scrollView;
	private LongButton[] longButtons;
	private Handler handler;
	private Tracker tracker;

	/**
	 * Starts as the number of category ids; reloadCategories can lower it, so it may be smaller
	 * than the id array.
	 */
	private int numberOfCategories;
	/**
	 * Scroll Y captured at ACTION_DOWN when the touch starts in the category list, so screen-space
	 * touch Y can be compared with stripe rects in scroll-layout coordinates; reset to 0 on every
	 * other down.
	 */
	private float touch_y_offset;

	private boolean touchedInCategoryList = false;
	private boolean reloadCategories = false;
	/**
	 * Band under the finger at ACTION_DOWN; ACTION_MOVE compares against it to cancel or restore
	 * the pending click.
	 */
	private RectF rectTouched;
	/**
	 * Height given to the scroll layout: all stripes plus the bar height, but never less than the
	 * screen height.
	 */
	private int minimumHeight;

	/**
	 * showLongButtons is set when the buttons start fading in and cleared once the first one is
	 * fully shown; hideLongButtons covers the reverse fade. While either is set, a back tap on the
	 * bar is ignored.
	 */
	private boolean showLongButtons = false;
	private boolean hideLongButtons = false;

	/**
	 * Pixel thresholds read from dimension resources; they choose the stripe height and whether
	 * logos sit beside or above the text.
	 */
	private int min_small_category_height;
	private int min_medium_category_height;
	private int min_large_category_height;

	private SoundPool soundPool;
	/**
	 * Sound ids from SoundPool.load; playSound skips an id of 0.
	 */
	private int tap_first;
	private int tap_second;

	/**
	 * True at ACTION_DOWN and false once the finger leaves the touched band vertically; ACTION_UP
	 * acts only while it is true.
	 */
	private boolean performClick;

	// TODO: TESTE
	private TextView scrollLayout_height;
	private Button reload;
	/**
	 * When true, the reload button and height label stay visible and a back tap is blocked until
	 * reload is pressed.
	 */
	private boolean inTest = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_home);

		application = (AndroidApplication) this.getApplication();

		tracker = application.getDefaultTracker();

		handler = new Handler();
		// Starts the animation tick loop at once; it runs on the main thread, so the flags it
		// reads need no locking.
		handler.post(this);

		screen = new Point(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);

		mainLayout = (FrameLayout) findViewById(R.id.main_layout);
		scrollView = (CustomScrollView) findViewById(R.id.scroll_view);
		scrollLayout = (FrameLayout) findViewById(R.id.scroll_layout);
		frontLayout = (FrameLayout) findViewById(R.id.front_layout);

		// Counted before configureCategories, which sizes its arrays and stripe heights from this
		// value.
		numberOfCategories = DB.getCategoryIds(application).length();
		min_small_category_height = (int) getResources().getDimension(R.dimen.min_small_category_height);
		min_medium_category_height = (int) getResources().getDimension(R.dimen.min_medium_category_height);
		min_large_category_height = (int) getResources().getDimension(R.dimen.min_large_category_height);

		// TODO: TESTE
		reload = (Button) findViewById(R.id.reload);
		reload.setOnClickListener(this);
		scrollLayout_height = (TextView) findViewById(R.id.scroll_layout_height);
		if (!inTest) {
			reload.setVisibility(View.GONE);
			scrollLayout_height.setVisibility(View.GONE);
		}

		// Also called again in every onResume.
		DB.checkDataUpdates(this, application);

		scrollView.setHorizontalScrollBarEnabled(false);
		scrollView.setVerticalScrollBarEnabled(false);

		// Order matters: configureCategories and instantiateLongButtons both read dynamicBar's
		// saved rect height.
		instantiateDynamicBar();
		configureCategories();
		instantiateLongButtons();

		String playerImage = Util.getPlayerImageURL(application);
		// Picasso fetch with no target only warms its cache, so the player image is ready for
		// later screens.
		Picasso.with(this).load(playerImage).fetch();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with unregister in onStop, so onEvent is delivered only while the screen is
		// started.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	/**
	 * A zero or negative count passes an empty string instead of a number.
	 */
	public void onEvent(ChallengeEvent event) {
		dynamicBar.setChallenges(event.challenges > 0 ? "" + event.challenges : "");
	}

	@Override
	protected void onResume() {
		super.onResume();

		AccessToken token = AccessToken.getCurrentAccessToken();

		SharedPreferences prefs = getSharedPreferences(DB.PREF, MODE_PRIVATE);
		// The same challenge count, read from the "badge" preference so the bar is right before
		// any event arrives.
		int challenges = prefs.getInt("badge", 0);
		dynamicBar.setChallenges(challenges > 0 ? "" + challenges : "");
		DB.checkDataUpdates(this, application);

		// An empty or missing session token logs out and opens the login screen on a cleared task.
		if (application.token == null || application.token.length() == 0) {
			Intent intent = new Intent(this, LoginActivity.class);
			DB.logout(application, this);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
			overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
		}

		// Asks the Facebook SDK to refresh the access token when its last refresh is more than 24
		// hours old.
		if (token != null) {
			Date now = new Date();
			Calendar cal = Calendar.getInstance();
			cal.setTime(now);
			cal.add(Calendar.HOUR, -24);
			Date oneDayBack = cal.getTime();

			/* check if the last refresh is older than one day */
			if (oneDayBack.after(token.getLastRefresh())) {
				AccessToken.refreshCurrentAccessTokenAsync();
			}
		}

		// Coming back with a category still selected (for example after a game): snap everything
		// to list state without animating. Buttons are hidden at their saved rects, the stripe is
		// shown at its saved rect, and the bar returns to profile state with scrolling on.
		if (categorySelected != null) {
			for (int i = 0; i < longButtons.length; i++) {
				longButtons[i].getFxManager().initAlphaState(FXManager.STATE_ALPHA.HIDDEN);
				longButtons[i].getFxManager().initRectState(longButtons[i].getRectSaved());
				longButtons[i].getFxManager().clearHighlight();
			}
			categorySelected.getFxManager().initAlphaState(FXManager.STATE_ALPHA.SHOWN);
			categorySelected.getFxManager().initRectState(categorySelected.getRectSaved());
			dynamicBar.setState(DynamicBar.STATE.PROFILE);
			dynamicBar.getFxManager().initRectState(dynamicBar.getRectSaved());
			dynamicBar.setBackgroundColor(getResources().getColor(R.color.home_dynamic_bar_color));
			scrollView.setEnableScrolling(true);
			categorySelected = null;
		}

		// The pool is created once and kept across resumes; onDestroy releases it.
		if (soundPool == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// API 21 and later build the pool through SoundRecent; older versions use the
				// constructor with 5 streams.
				soundPool = (new SoundRecent()).initializeRecentAPISoundPool(soundPool);
			} else {
				soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
			}
			tap_first = soundPool.load(this, R.raw.home_level2_tap, 1);
			tap_second = soundPool.load(this, R.raw.home_level3_tap, 1);
		}

		// Reports a screen view named "Home-Categorias".
		tracker.setScreenName(TAG + "-Categorias");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the animation ticks and frees the sounds with the screen.
		handler.removeCallbacks(this);
		if (soundPool != null) {
			soundPool.release();
		}
	}

	@Override
	public void run() {
		checkLongButtonsAnimation();
		// Re-posts itself about every 41 ms, roughly 24 ticks per second, to drive the animation
		// checks until onDestroy removes it.
		handler.postDelayed(this, 41);
	}

	@Override
	public void onClick(View v) {
		// Clicks are handled only when inTest is true, and only for the reload button.
		if (inTest) {
			if (v == reload) {
				reloadCategories();
			}
		}
	}

	private void instantiateDynamicBar() {
		float h = this.getResources().getDimension(R.dimen.dynamic_bar_height);
		// Bottom strip of the screen, e.g. a 1920 px screen and 150 px bar height give top 1770
		// and bottom 1920.
		RectF rect = new RectF(0, screen.y - h, screen.x, screen.y);

		dynamicBar = new DynamicBar(this);
		dynamicBar.setRect(rect);
		dynamicBar.setRectSaved(rect);
		dynamicBar.setBackgroundColor(getResources().getColor(R.color.home_dynamic_bar_color));
		dynamicBar.setLayoutParams(new FrameLayout.LayoutParams(screen.x, screen.y));
		dynamicBar.getFxManager().initRectState(rect);

		frontLayout.addView(dynamicBar);
	}

	/**
	 * Builds one stripe per category in the scroll layout and sizes that layout, then rescales
	 * each logo to fit the stripe height.
	 */
	private void configureCategories() {
		JSONArray ids = DB.getCategoryIds(application);

		JSONObject category_names = AndroidApplication.categories.optJSONObject("category_names");
		JSONObject category_home_logos = AndroidApplication.categories.optJSONObject("category_home_logos");
		JSONObject category_tags = AndroidApplication.categories.optJSONObject("category_tags");

		// Bar height in pixels, added so the last stripe can scroll clear of the bar.
		int offset = (int) dynamicBar.getRectSaved().height();
		int index = 0;
		int h = calculateCategoryHeight(numberOfCategories);

		categoryViews = new CategoryView[numberOfCategories];

		// Example: 8 stripes of 200 px plus a 150 px bar give 1750; on a 1920 px screen this is
		// raised to 1920.
		minimumHeight = (h * numberOfCategories) + offset;
		scrollLayout.setLayoutParams(new FrameLayout.LayoutParams(screen.x, screen.y));
		if (screen.y >= minimumHeight)
			minimumHeight = screen.y;
		scrollLayout.setLayoutParams(new FrameLayout.LayoutParams(screen.x, minimumHeight));
		scrollLayout.setMinimumHeight(minimumHeight);

		if (numberOfCategories > 0) {
			// Pass 0 creates every view and decodes its logo. Pass 1 picks offsets and a logo
			// scale from the stripe height h.
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < numberOfCategories; j++) {

					if (i == 0) {
						int w = screen.x;
						// Stripe j spans y = h*j to h*(j+1) in scroll-layout coordinates, e.g. h
						// 200 puts stripe 3 at 600 to 800.
						int y = h * j;
						RectF rect = new RectF(0, y, w, y + h);

						// The id string is the key into the name, tag and logo objects from
						// AndroidApplication.categories.
						String categoryIndex = ids.opt(index).toString();
						categoryViews[index] = instantiateCategory(
								rect,
								categoryIndex,
								Util.getColorIndexFromMatrix(numberOfCategories - 1, index),
								category_names.optString(categoryIndex),
								category_tags.optString(categoryIndex),
								category_home_logos.optString(categoryIndex));

						// The main layout takes the first color of the last category's color row.
						if (index == numberOfCategories - 1) {
							mainLayout.setBackgroundColor(Util.getCategoryColors(this)[Util.getColorIndexFromMatrix(numberOfCategories - 1, index)][0]);
						}
						index++;
						// Wraps index to 0 at the end of the id array, so ids are reused from the
						// start.
						if (index == ids.length()) {
							index = 0;
						}
					} else {
						CategoryView currentCategory = categoryViews[j];

						// Small stripes keep text and logo side by side, shifted left, with the
						// logo scaled by density / 4.
						PointF offset_text = new PointF(-65, 0);
						PointF offset_bitmap = new PointF(-105, 0);

						Bitmap logo = currentCategory.getLogo();
						float density = getResources().getDisplayMetrics().density;

						float scale_factor = 4;

						// Large stripes use scale 2.5 and stack logo 30 px above and text 30 px
						// below centre; medium ones keep scale 4 with a 22 px split.
						if (h >= min_large_category_height) {
							scale_factor = 2.5f;

							offset_text = new PointF(0, 30);
							offset_bitmap = new PointF(0, -offset_text.y);
							currentCategory.setHorizontalAlignment(false);
						} else if (h >= min_medium_category_height) {

							offset_text = new PointF(0, 22);
							offset_bitmap = new PointF(0, -offset_text.y);
							currentCategory.setHorizontalAlignment(false);
						}

						// New size is original / scale_factor * density, e.g. a 200 px logo at
						// scale 4 and density 3 becomes 150 px.
						Bitmap logo_scaled = Bitmap.createScaledBitmap(
								logo,
								(int) (logo.getWidth() / scale_factor * density),
								(int) (logo.getHeight() / scale_factor * density),
								true);

						currentCategory.setOffset_text(offset_text);
						currentCategory.setOffset_bitmap(offset_bitmap);
						currentCategory.setLogo(logo_scaled);
					}
				}
			}
		}
		// Shows the computed layout height and re-enables category taps.
		if (inTest) {
			scrollLayout_height.setText(Integer.toString(minimumHeight));
			reloadCategories = false;
		}
	}

	private void instantiateLongButtons() {
		String[] names = {
				getResources().getString(R.string.start_game_dialog_solo),
				getResources().getString(R.string.start_game_dialog_friend),
				getResources().getString(R.string.start_game_dialog_random_challenge)};
		int numberOfButtons = 3;
		// The area above the bar is split evenly, e.g. (1920 - 150) / 3 = 590 gives bands 0-590,
		// 590-1180 and 1180-1770.
		float h = (screen.y - dynamicBar.getRectSaved().height()) / numberOfButtons;

		longButtons = new LongButton[numberOfButtons];
		for (int i = 0; i < numberOfButtons; i++) {

			// Button i's index also chooses its game type in dispatchTouchEvent, so it must follow
			// the order of names.
			RectF rect = new RectF(0, i * h, screen.x, (i * h) + h);
			longButtons[i] = new LongButton(this);
			longButtons[i].setName(names[i]);
			longButtons[i].setIndex(i);
			longButtons[i].setRectSaved(rect);
			longButtons[i].setLayoutParams(new FrameLayout.LayoutParams(screen.x, screen.y));
			longButtons[i].getFxManager().initRectState(rect);

			frontLayout.addView(longButtons[i]);
		}
	}

	private CategoryView instantiateCategory(RectF rect, String categoryIndex, int colorIndex, String name, String tag, String logoPath) {
		CategoryView categoryView = new CategoryView(this);

		// Logos are read from the app's files directory under images/; BitmapFactory.decodeFile
		// returns null when the file cannot be decoded.
		String filePath_logo = getFilesDir().getAbsolutePath() + "/images/" + logoPath;

		Bitmap logo = BitmapFactory.decodeFile(filePath_logo);

		categoryView.setName(name);
		categoryView.setCategoryIndex(categoryIndex);
		categoryView.setColorIndex(colorIndex);
		categoryView.setRectSaved(rect);
		categoryView.setLayoutParams(new FrameLayout.LayoutParams(screen.x, minimumHeight));

		categoryView.setLogo(logo);
		categoryView.getFxManager().initRectState(rect);
		// Runs when this stripe's alpha animation ends. isShown false means it finished hiding
		// after being tapped. isShown true means it reappeared after going back.
		categoryView.getFxManager().setOnHiddenFinishedListener(new FXManager.OnHiddenFinishedListener() {
			@Override
			public void OnHiddenFinished(boolean isShown) {
				// Hidden: fade all three buttons in over 30 steps and bring the bar back at its
				// saved rect in BACK state, colored from the selected category's row at column 2.
				if (!isShown) {
					showLongButtons = true;
					for (int i = 0; i < longButtons.length; i++) {
						longButtons[i].getFxManager().calculateAlphaTransitionAndAnime(FXManager.STATE_ALPHA.SHOW, 30);
					}
					dynamicBar.setState(DynamicBar.STATE.BACK);
					dynamicBar.setBackgroundColor(Util.getCategoryColors(getApplicationContext())[categorySelected.getColorIndex()][2]);
					dynamicBar.getFxManager().initRectState(dynamicBar.getRectSaved());
					dynamicBar.getFxManager().initAlphaState(FXManager.STATE_ALPHA.HIDDEN);
					dynamicBar.getFxManager().calculateAlphaTransitionAndAnime(FXManager.STATE_ALPHA.SHOW, 30);
				} else {

					// Shown again: the list becomes interactive.
					categorySelected = null;
					scrollView.setEnableScrolling(true);
					if (inTest) {
						reloadCategories = true;
						reload.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		scrollLayout.addView(categoryView);

		return categoryView;
	}

	/**
	 * Polled by run. It uses button 0's alpha state to stand for all three, since every button
	 * fade is started together with the same length.
	 */
	private void checkLongButtonsAnimation() {
		// Once the buttons are fully hidden, the selected stripe fades in and shrinks back to its
		// saved rect over 18 steps. The bar starts as a zero-height rect at the screen bottom and
		// slides up to its saved rect.
		if (hideLongButtons) {
			if (longButtons[0].getFxManager().getState_alpha() == FXManager.STATE_ALPHA.HIDDEN) {
				hideLongButtons = false;
				categorySelected.getFxManager().calculateAlphaTransitionAndAnime(FXManager.STATE_ALPHA.SHOW, 18);
				categorySelected.getFxManager().calculateRectTransitionAndAnime(categorySelected.getRectSaved(), 18);

				dynamicBar.setState(DynamicBar.STATE.PROFILE);
				dynamicBar.getFxManager().initAlphaState(FXManager.STATE_ALPHA.SHOWN);
				dynamicBar.setBackgroundColor(getResources().getColor(R.color.home_dynamic_bar_color));
				dynamicBar.getFxManager().initRectState(new RectF(0, screen.y, screen.x, screen.y));
				dynamicBar.getFxManager().calculateRectTransitionAndAnime(dynamicBar.getRectSaved(), 18);
			}
		} else if (showLongButtons) {
			// Fade-in finished, so back taps are accepted again.
			if (longButtons[0].getFxManager().getState_alpha() == FXManager.STATE_ALPHA.SHOWN) {
				showLongButtons = false;
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);
		PointF touch = new PointF(ev.getX(), ev.getY());
		int action = ev.getAction();

		switch (action) {
			// Priority: the bar's current animated rect, then the stripes (only when not scrolling
			// by touch and nothing is selected), then the buttons (only once the last button is
			// fully shown).
			case MotionEvent.ACTION_DOWN:
				performClick = true;
				touchedInCategoryList = false;
				touch_y_offset = 0;

				if (rectWasTouched(dynamicBar.getFxManager().getRect(), touch)) {
					rectTouched = dynamicBar.getFxManager().getRect();
				} else if (!scrollView.isScrollingByTouch() && categorySelected == null) {
					// Only list touches take the scroll offset; other bands are fixed to the
					// screen.
					touchedInCategoryList = true;
					touch_y_offset = scrollView.getScrollY();

					CategoryView category = categoryTouched(touch);
					if (category != null) {
						rectTouched = category.getRectSaved();
					}
				} else if (categorySelected != null && longButtons[longButtons.length - 1].getFxManager().getState_alpha() == FXManager.STATE_ALPHA.SHOWN) {


					// Button bands are screen-fixed, and touch_y_offset is 0 here because it was
					// reset above.
					LongButton longButton = longButtonTouched(touch);
					if (longButton != null) {
						rectTouched = longButton.getRectSaved();
					}
				}
				break;
			// Nothing happens if the finger left its band (performClick false).
			case MotionEvent.ACTION_UP:
				if (performClick) {
					// Bar tap outside the list: go back if a stripe is expanded and no animation
					// is running; with nothing selected, open the profile and finish this screen.
					if (!touchedInCategoryList && rectWasTouched(dynamicBar.getFxManager().getRect(), touch) && !(inTest && reloadCategories)) {
						if (categorySelected != null && categorySelected.getFxManager().getState_rect() == FXManager.STATE_RECT.NONE && !showLongButtons && !hideLongButtons) {
							backToCategories();
						} else if (categorySelected == null) {
							Intent intent = new Intent(this, ProfileActivity.class);
							startActivity(intent);
							this.finish();
							this.overridePendingTransition(R.animator.slide_in_top, R.animator.slide_out_bottom);
						}
					} else if (categorySelected == null && !(inTest && reloadCategories)) {
						// Stripe tap: expand it and prepare the buttons. The hide listener in
						// instantiateCategory then fades the buttons in.
						CategoryView category = categoryTouched(touch);
						if (category != null) {
							touchedInCategoryList = false;
							categorySelected = category;

							// TODO: TESTE
							if (inTest) {
								reload.setVisibility(View.GONE);
							}
							// Scrolling is locked so the expansion bounds from the current scroll
							// Y stay on screen.
							scrollView.setEnableScrolling(false);
							// Removing and re-adding puts the stripe last, so it draws above its
							// neighbours.
							scrollLayout.removeView(category);
							scrollLayout.addView(category);

							// Hides while growing to the visible viewport over 18 steps; the end
							// of the hide fires the listener.
							categorySelected.getFxManager().calculateAlphaTransitionAndAnime(FXManager.STATE_ALPHA.HIDE, 18);
							categorySelected.getFxManager().calculateRectTransitionAndAnime(getFullExpansionBounds(), 18);

							categorySelected.getFxManager().initHighlight(Util.getCategoryColors(this)[categorySelected.getColorIndex()][1], 6);

							// The bar slides down to a rect starting at the screen bottom, fully
							// off screen.
							dynamicBar.getFxManager().calculateRectTransitionAndAnime(new RectF(0, screen.y, screen.x, screen.y + dynamicBar.getRectSaved().height()), 18);
							playSound(tap_first);

							for (int i = 0; i < longButtons.length; i++) {
								frontLayout.removeView(longButtons[i]);
								longButtons[i].setColor(Util.getCategoryColors(this)[categorySelected.getColorIndex()][1]);
							}

							// Re-adding in reverse order leaves button 0 added last, so it draws
							// on top. Buttons 0, 1 and 2 take the category row's colors 3, 0 and
							// 4.
							for (int i = longButtons.length - 1; i >= 0; i--) {
								int color = 0;
								frontLayout.addView(longButtons[i]);

								if (i == 0) {
									color = 3;
								} else if (i == 1) {
									color = 0;
								} else if (i == 2) {
									color = 4;
								}

								longButtons[i].setColor(Util.getCategoryColors(this)[categorySelected.getColorIndex()][color]);
							}
						}
					} else if (categorySelected != null && longButtons[longButtons.length - 1].getFxManager().getState_alpha() == FXManager.STATE_ALPHA.SHOWN) {


						// Mode-button tap: highlight it, bring it to the front, play the second
						// tap, then start the game.
						LongButton longButton = longButtonTouched(touch);
						if (longButton != null) {
							String playerImageURL = Util.getPlayerImageURL(application);
							int gameType = 0;
							// Category ids must be numeric strings; this parse throws otherwise.
							int categoryIndex = Integer.parseInt(categorySelected.getCategoryIndex());
							int colorIndex = categorySelected.getColorIndex();

							longButton.getFxManager().initHighlight(Util.getCategoryColors(this)[categorySelected.getColorIndex()][1], 6);
							frontLayout.removeView(longButton);
							frontLayout.addView(longButton);
							playSound(tap_second);

							// Maps button index to game type: 0 to solo, 1 to challenge, 2 to random.
							if (longButton.getIndex() == 0) {
								gameType = GameInfo.GAME_SOLO;
							} else if (longButton.getIndex() == 1) {
								gameType = GameInfo.GAME_CHALLENGE;
							} else if (longButton.getIndex() == 2) {
								gameType = GameInfo.GAME_RANDOM;
							}
							// Only http(s) image URLs are prefetched.
							if (playerImageURL.startsWith("http")) {
								Picasso.with(this).load(playerImageURL).fetch();
							}

							GameInfo gameInfo = new GameInfo(gameType, categoryIndex, colorIndex, this);
							gameInfo.playerImage = playerImageURL;

							goToGameType(gameInfo);
						}
					}
				} else {
					// Release after leaving the band: the stored band is dropped.
					rectTouched = null;
				}

				break;

			case MotionEvent.ACTION_MOVE:
				if (rectTouched != null) {
					// Example: band top 400, height 200, offset 0. Moving to y 650 cancels the
					// click and returning to y 500 restores it. The exact edges 400 and 600 do
					// neither, because restoring needs a strict inside.
					if (performClick && (touch.y + touch_y_offset < rectTouched.top || touch.y + touch_y_offset > rectTouched.top + rectTouched.height())) {
						performClick = false;
					} else if (!performClick && rectWasTouched(rectTouched, touch)) {
						performClick = true;
					}
				}
				break;
		}
		return true;
	}

	/**
	 * Fades the bar and buttons out over 12 steps. The tick sees hideLongButtons and, once they
	 * are hidden, brings the stripe back.
	 */
	private void backToCategories() {
		hideLongButtons = true;
		dynamicBar.getFxManager().calculateAlphaTransitionAndAnime(FXManager.STATE_ALPHA.HIDE, 12);
		for (int i = 0; i < longButtons.length; i++) {
			longButtons[i].getFxManager().calculateAlphaTransitionAndAnime(FXManager.STATE_ALPHA.HIDE, 12);
		}
		playSound(tap_first);
	}

	/**
	 * This screen is not finished, so onResume resets the selection on return.
	 */
	private void goToGameType(GameInfo gameInfo) {
		if (gameInfo != null) {
			Intent intent = new Intent(this, GameActivity.class);
			// Questions are loaded for the category and mode and stored in gameInfo before it goes
			// into the "GAME_INFO" extra.
			gameInfo.questions = DB.getQuestions(this, application, gameInfo.category, gameInfo.gameType);

			intent.putExtra("GAME_INFO", gameInfo);
			startActivity(intent);
			overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
		}
	}

	/**
	 * Returns the first stripe, in index order, whose saved band contains the touch Y plus the
	 * scroll offset; returns null if none or if there are no categories.
	 */
	private CategoryView categoryTouched(PointF touch) {
		CategoryView categoryView;
		for (int i = 0; i < numberOfCategories; i++) {
			categoryView = categoryViews[i];
			if (rectWasTouched(categoryView.getRectSaved(), touch)) {
				return categoryView;
			}
		}
		return null;
	}

	private LongButton longButtonTouched(PointF touch) {
		LongButton longButton;
		for (int i = 0; i < longButtons.length; i++) {
			longButton = longButtons[i];
			if (rectWasTouched(longButton.getRectSaved(), touch)) {
				return longButton;
			}
		}
		return null;
	}

	/**
	 * Strict bounds on Y only; X is ignored because every band is full width.
	 */
	private boolean rectWasTouched(RectF rect, PointF touch) {
		return (touch.y + touch_y_offset > rect.top && touch.y + touch_y_offset < rect.bottom);
	}

	/**
	 * Stripes split the space above the bar evenly unless they would be shorter than
	 * min_small_category_height; then they shrink to fit whole stripes and scrolling is enabled.
	 * Zero categories return 0 and leave scrolling unchanged.
	 */
	private int calculateCategoryHeight(int numberOfCategories) {
		int category_height = 0;
		int profile_height = (int) getResources().getDimension(R.dimen.dynamic_bar_height);

		if (numberOfCategories != 0) {
			int screen_height = getResources().getDisplayMetrics().heightPixels;
			category_height = (screen_height - profile_height) / numberOfCategories;

			scrollView.setEnableScrolling(false);

			if (category_height < min_small_category_height) {

				// Example: 1770 px free, 20 categories, min 200. foldFit is 8, giving 221 px, then
				// 221/2/8 = 13 is taken off, so each stripe is 208.
				int foldFit = (screen_height - profile_height) / min_small_category_height;
				category_height = (int) ((screen_height - profile_height) / (foldFit + 0.0f));
				category_height -= (category_height / 2) / foldFit;

				scrollView.setEnableScrolling(true);
			}

			// If the stripes still don't fill the screen, fall back to the even split with
			// scrolling off; 208 * 20 = 4160 keeps 208.
			if (category_height * numberOfCategories < screen_height) {
				category_height = (screen_height - profile_height) / numberOfCategories;
				scrollView.setEnableScrolling(false);
			}
		}
		return category_height;
	}

	// TODO: TESTE
	public void reloadCategories() {
		// Each reload shows one category fewer, wrapping back to the full count below 1, then
		// rebuilds every stripe.
		numberOfCategories--;
		if (numberOfCategories < 1) {
			numberOfCategories = DB.getCategoryIds(application).length();
		}

		scrollLayout.removeAllViews();
		configureCategories();
	}

	public void playSound(int sound) {
		// Volume comes from the "musicStatus" preference (0.5 by default) on both channels, played
		// once at normal rate.
		if (sound != 0) {
			SharedPreferences shared_preferences = Util.getSharedPreferences(getApplicationContext());
			float sound_volume = shared_preferences.getFloat("musicStatus", 0.5f);
			soundPool.play(sound, sound_volume, sound_volume, 1, 0, 1);
		}
	}

	/**
	 * The visible viewport in scroll-layout coordinates, e.g. scroll Y 600 on a 1920 px screen
	 * gives 600 to 2520.
	 */
	public RectF getFullExpansionBounds() {
		return new RectF(0, getScrollView().getScrollY(), getScreen().x, getScrollView().getScrollY() + screen.y);
	}

	/**
	 * Extends the bar's saved rect upward by 1.25 bar heights, e.g. 1770-1920 becomes 1582.5-1920.
	 */
	public RectF getDynamicBarExpansionBounds() {
		RectF rect = dynamicBar.getRectSaved();
		return new RectF(rect.left, rect.top - (rect.height() * 1.25f), rect.right, rect.bottom);
	}

	public ScrollView getScrollView() {
		return scrollView;
	}

	public Point getScreen() {
		return screen;
	}

	public CategoryView getCategorySelected() {
		return categorySelected;
	}

	/**
	 * Changing this switches which branch the touch handler takes.
	 */
	public void setCategorySelected(CategoryView value) {
		categorySelected = value;
	}
}
