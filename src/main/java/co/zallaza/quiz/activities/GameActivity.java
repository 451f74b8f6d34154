package co.zallaza.quiz.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import org.json.JSONObject;

import co.zallaza.quiz.fragments.GameAdvertisementFragment;
import co.zallaza.quiz.fragments.GameBackgroundFragment;
import co.zallaza.quiz.fragments.GameChallengeFragment;
import co.zallaza.quiz.fragments.GameFinalResultFragment;
import co.zallaza.quiz.fragments.GameMessageFragment;
import co.zallaza.quiz.fragments.GameQuestionFragment;
import co.zallaza.quiz.fragments.GameResultFragment;
import co.zallaza.quiz.fragments.GameSearchFragment;
import co.zallaza.quiz.politiquiz.AndroidApplication;
import co.zallaza.quiz.politiquiz.R;
import co.zallaza.quiz.util.GameFragmentListener;
import co.zallaza.quiz.util.GameInfo;
import co.zallaza.quiz.util.SoundRecent;
import co.zallaza.quiz.util.Util;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Activity that controls the whole game, using fragments
 */
public class GameActivity extends Activity implements GameFragmentListener {
	public static final String TAG = "GAME-ACTIVITY";
	/**
	 * These hold SoundPool sound ids filled in by onResume and replaced on every resume. They stay
	 * 0 until loaded, and playSound ignores 0.
	 */
	public static int audioCorrect = 0; // used to index the sound to play when a correct answer is given
	public static int audioWrong = 0; // used to index the sound to play when a wrong answer is given
	public static int timeOut = 0; // used to index the sound to play when the time out for a question
	public static int resultWon = 0;
	public static int resultDraw = 0;  // used to index the sound to play when a result is presented
	public static int resultLost = 0;
	private GameInfo mGameInfo;
	private SoundPool soundPool = null;
	private MediaPlayer gameMusicPlayer = null;
	private MediaPlayer searchGameMusicPlayer = null;
	private Tracker mTracker;
	
	/**
	 * Per mode, with a round being message, background, question, background: types 1 and 3 go -3
	 * background, -2 ad, -1 background, then five rounds at 0-19 with the message first, 20
	 * result, 21 background, 22 final result, 23 close. Types 2 and 4 put an opening screen at 0
	 * and a background at 1, so the five rounds shift to 2-21, and the result, final result and
	 * close move to 22, 24 and 25.
	 */
	private int state = 0; // this variable is used by the goNext procedure in
						   // order to know what Fragment to show.
						   // This variable defines a state machine that controls visual
						   // elements, such as colors and transitions, as well as sounds
	
	@Override
	public void restart() {
		// Restarting at -3 shows a background first, then the advertisement at -2, then the normal
		// sequence from -1.
		state = -3;
		gameMusicPlayer.release();
		searchGameMusicPlayer.release();
		gameMusicPlayer = MediaPlayer.create(this, R.raw.game_music); // music used in the quiz
		searchGameMusicPlayer = MediaPlayer.create(this, R.raw.searching_oponent); // music used in the random challenge
		float sound_volume = Util.getSharedPreferences(getApplicationContext()).getFloat("musicStatus", 0.5f);
		gameMusicPlayer.setVolume(sound_volume, sound_volume);
		searchGameMusicPlayer.setVolume(sound_volume, sound_volume);
		this.goNext();
	}

	/**
	 * Show the next fragment
	 */
	@Override
	public void goNext() {
		// Actions the depend on different game modes
		if (mGameInfo.gameType == GameInfo.GAME_SOLO) { // Single Player
			// Single player: the game music starts with the first message and keeps playing until
			// the result screen.
			if (state == 0) { // state 0 is the first access to game
				gameMusicPlayer.start();
			}
			
			// the statement bellow is true only in message Fragment display
			if (state == 0 || state == 4 || state == 8 || state == 12 || state == 16) {
				// Show message
				// GameMessageFragment
				Fragment newFragment = new GameMessageFragment();
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.setCustomAnimations(R.animator.frag_fade_in,
						R.animator.frag_fade_out);
				transaction.replace(
						R.id.game_fragment_container, newFragment);
				transaction.commit();

			} else if (state == -2) {
				// Advertisement Fragment
				Fragment newFragment = new GameAdvertisementFragment();
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.setCustomAnimations(R.animator.frag_fade_in,
						R.animator.frag_fade_out);
				transaction.replace(
						R.id.game_fragment_container, newFragment);
				transaction.commit();
			}
			// the statement bellow is true only in Background Fragment display
			else if (state == -3 || state == -1 || state == 1
					|| state == 3 || state == 5 || state == 7 || state == 9
					|| state == 11 || state == 13 || state == 15 || state == 17
					|| state == 19 || state == 21) {
				Fragment newFragment = new GameBackgroundFragment();
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.setCustomAnimations(R.animator.frag_fade_in,
						R.animator.frag_fade_out);
				transaction.replace(
						R.id.game_fragment_container, newFragment);
				transaction.commit();

			}
			// the statement bellow is true only in Question Fragment display
			else if (state == 2 || state == 6 || state == 10 || state == 14
					|| state == 18) {
				Fragment newFragment = new GameQuestionFragment();
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.setCustomAnimations(R.animator.frag_fade_in,
						R.animator.frag_fade_out);
				transaction.replace(
						R.id.game_fragment_container, newFragment);
				transaction.commit();

			} else if (state == 20) {
				// The music stops when the round results appear, before the final result at 22 and
				// the close at 23.
				gameMusicPlayer.stop();
				Fragment newFragment = new GameResultFragment();
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.setCustomAnimations(R.animator.frag_fade_in,
						R.animator.frag_fade_out);
				transaction.replace(
						R.id.game_fragment_container, newFragment);
				transaction.commit();
			} else if (state == 22) {
				gameMusicPlayer.stop();
				Fragment newFragment = new GameFinalResultFragment();
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.setCustomAnimations(R.animator.frag_fade_in,
						R.animator.frag_fade_out);
				transaction.replace(
						R.id.game_fragment_container, newFragment);
				transaction.commit();
			} else if (state == 23) {
				gameMusicPlayer.stop();
				finish();
				overridePendingTransition(R.animator.slide_in_left,	R.animator.slide_out_right);
			}
			// Each call shows the fragment for the current state and then moves one step, so a
			// state can only be reached by passing through all the earlier ones.
			state++;
		// RANDOM CHALLENGE
		} else if (mGameInfo.gameType == GameInfo.GAME_RANDOM) {
			if (state == 0) { // state 0 is the first access to game
				searchGameMusicPlayer.start();
			}
			if (state == 1) {
				searchGameMusicPlayer.stop();
				gameMusicPlayer.start();
			}
			
			// the statement bellow is true only in Search For a Opponent Fragment display
			if (state == 0) {
				Fragment newFragment = new GameSearchFragment();
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.setCustomAnimations(R.animator.frag_fade_in,
						R.animator.frag_fade_out);
				transaction.replace(
						R.id.game_fragment_container, newFragment);
				transaction.commit();
			}
			// the statement bellow is true only in Advertisement Fragment display
			else if (state == -2) {
				Fragment newFragment = new GameAdvertisementFragment();
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.setCustomAnimations(R.animator.frag_fade_in,
						R.animator.frag_fade_out);
				transaction.replace(
						R.id.game_fragment_container, newFragment);
				transaction.commit();
			}
			// the statement bellow is true only in Background Fragment display
			else if (state == -3 || state == -1 || state == 1
					|| state == 3 || state == 5 || state == 7 || state == 9
					|| state == 11 || state == 13 || state == 15 || state == 17
					|| state == 19 || state == 21 || state == 23) {
				Fragment newFragment = new GameBackgroundFragment();
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.setCustomAnimations(R.animator.frag_fade_in,
						R.animator.frag_fade_out);
				transaction.replace(
						R.id.game_fragment_container, newFragment);
				transaction.commit();
			}
			// the statement bellow is true only in message Fragment display
			else if (state == 2 || state == 6 || state == 10 || state == 14
					|| state == 18) {
				Fragment newFragment = new GameMessageFragment();
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.setCustomAnimations(R.animator.frag_fade_in,
						R.animator.frag_fade_out);
				transaction.replace(
						R.id.game_fragment_container, newFragment);
				transaction.commit();
			}
			// the statement bellow is true only in Question Fragment display
			else if (state == 4 || state == 8 || state == 12 || state == 16
					|| state == 20) {
				Fragment newFragment = new GameQuestionFragment();
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.setCustomAnimations(R.animator.frag_fade_in,
						R.animator.frag_fade_out);
				transaction.replace(
						R.id.game_fragment_container, newFragment);
				transaction.commit();
			}
			else if (state == 22) {
				gameMusicPlayer.stop();
				Fragment newFragment = new GameResultFragment();
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.setCustomAnimations(R.animator.frag_fade_in,
						R.animator.frag_fade_out);
				transaction.replace(
						R.id.game_fragment_container, newFragment);
				transaction.commit();
			} else if (state == 24) {
				gameMusicPlayer.stop();
				Fragment newFragment = new GameFinalResultFragment();
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.setCustomAnimations(R.animator.frag_fade_in,
						R.animator.frag_fade_out);
				transaction.replace(
						R.id.game_fragment_container, newFragment);
				transaction.commit();
			} else if (state == 25) {
				gameMusicPlayer.stop();
				finish();
				overridePendingTransition(R.animator.slide_in_left,	R.animator.slide_out_right);
			} else {
				// Any state outside the schedule stops both players and closes the game, so later
				// calls still end it.
				searchGameMusicPlayer.stop();
				gameMusicPlayer.stop();
				finish();
				overridePendingTransition(R.animator.slide_in_left,
						R.animator.slide_out_right);
			}
			state++;
		// CHALLENGE
		} else if (mGameInfo.gameType == GameInfo.GAME_CHALLENGE) {
			if (state == 1) {
				gameMusicPlayer.start();
			}
			
			// the statement bellow is true only in opponent selection display
			if (state == 0) {
				Fragment newFragment = new GameChallengeFragment();
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.setCustomAnimations(R.animator.frag_fade_in,
						R.animator.frag_fade_out);
				transaction.replace(
						R.id.game_fragment_container, newFragment);
				transaction.commit();
			}
			// the statement bellow is true only in Advertisement Fragment display
			else if (state == -2) {
				Fragment newFragment = new GameAdvertisementFragment();
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.setCustomAnimations(R.animator.frag_fade_in,
						R.animator.frag_fade_out);
				transaction.replace(R.id.game_fragment_container, newFragment);
				transaction.commit();
			}
			// the statement bellow is true only in Background Fragment display
			else if (
			state == -3 || state == -1 || state == 1
			|| state == 3 || state == 5 || state == 7 || state == 9
			|| state == 11 || state == 13 || state == 15 || state == 17
			|| state == 19 || state == 21 || state == 23) {
				Fragment newFragment = new GameBackgroundFragment();
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.setCustomAnimations(R.animator.frag_fade_in,
						R.animator.frag_fade_out);
				transaction.replace(R.id.game_fragment_container, newFragment);
				transaction.commit();
			}
			// the statement bellow is true only in message Fragment display
			else if (state == 2 || state == 6 || state == 10 || state == 14
			|| state == 18) {
				Fragment newFragment = new GameMessageFragment();
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.setCustomAnimations(R.animator.frag_fade_in,
						R.animator.frag_fade_out);
				transaction.replace(R.id.game_fragment_container, newFragment);
				transaction.commit();
			}
			// the statement bellow is true only in Question Fragment display
			else if (state == 4 || state == 8 || state == 12 || state == 16
			|| state == 20) {
				Fragment newFragment = new GameQuestionFragment();
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.setCustomAnimations(R.animator.frag_fade_in,
						R.animator.frag_fade_out);
				transaction.replace(R.id.game_fragment_container, newFragment);
				transaction.commit();
			}
			else if (state == 22) {
				gameMusicPlayer.stop();
				Fragment newFragment = new GameResultFragment();
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.setCustomAnimations(R.animator.frag_fade_in,
						R.animator.frag_fade_out);
				transaction.replace(R.id.game_fragment_container, newFragment);
				transaction.commit();
			} else if (state == 24) {
				gameMusicPlayer.stop();
				Fragment newFragment = new GameFinalResultFragment();
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.setCustomAnimations(R.animator.frag_fade_in,
						R.animator.frag_fade_out);
				transaction.replace(R.id.game_fragment_container, newFragment);
				transaction.commit();
			} else if (state == 25) {
				gameMusicPlayer.stop();
				finish();
				overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
			} else {
				searchGameMusicPlayer.stop();
				gameMusicPlayer.stop();
				finish();
				overridePendingTransition(R.animator.slide_in_left,
						R.animator.slide_out_right);
			}
			state++;
		} else if (mGameInfo.gameType == GameInfo.GAME_RESPONSE) {
			if (state == 0) { // state 0 is the first access to game
				gameMusicPlayer.start();
			}

			// the statement bellow is true only in message Fragment display
			if (state == 0 || state == 4 || state == 8 || state == 12 || state == 16) {
				// Show message
				// GameMessageFragment
				Fragment newFragment = new GameMessageFragment();
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);
				transaction.replace(
						R.id.game_fragment_container, newFragment);
				transaction.commit();

			} else if (state == -2) {
				// Advertisement Fragment
				Fragment newFragment = new GameAdvertisementFragment();
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);
				transaction.replace(R.id.game_fragment_container, newFragment);
				transaction.commit();
			}
			// the statement bellow is true only in Background Fragment display
			else if (state == -3 || state == -1 || state == 1 || state == 3 ||
					 state == 5 || state == 7 || state == 9 || state == 11 ||
					 state == 13 || state == 15 || state == 17 || state == 19 ||
					 state == 21) {
				Fragment newFragment = new GameBackgroundFragment();
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.setCustomAnimations(R.animator.frag_fade_in,
						R.animator.frag_fade_out);
				transaction.replace(
						R.id.game_fragment_container, newFragment);
				transaction.commit();

			}
			// the statement bellow is true only in Question Fragment display
			else if (state == 2 || state == 6 || state == 10 || state == 14
					|| state == 18) {
				Fragment newFragment = new GameQuestionFragment();
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.setCustomAnimations(R.animator.frag_fade_in,
						R.animator.frag_fade_out);
				transaction.replace(
						R.id.game_fragment_container, newFragment);
				transaction.commit();

			} else if (state == 20) {
				gameMusicPlayer.stop();
				Fragment newFragment = new GameResultFragment();
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.setCustomAnimations(R.animator.frag_fade_in,
						R.animator.frag_fade_out);
				transaction.replace(
						R.id.game_fragment_container, newFragment);
				transaction.commit();
			} else if (state == 22) {
				gameMusicPlayer.stop();
				Fragment newFragment = new GameFinalResultFragment();
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.setCustomAnimations(R.animator.frag_fade_in,
						R.animator.frag_fade_out);
				transaction.replace(
						R.id.game_fragment_container, newFragment);
				transaction.commit();
			} else if (state == 23) {
				gameMusicPlayer.stop();
				finish();
				overridePendingTransition(R.animator.slide_in_left,	R.animator.slide_out_right);
			}
			state++;
		}
	}

	@Override
	public GameInfo getGameInfo() {
		return mGameInfo;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A recreated instance closes instead of resuming, because the game fragments depend on a
		// state that this code rebuilds only from the intent.
		if (savedInstanceState != null) {
			finish();
		} else {
			setContentView(R.layout.activity_game);
			AndroidApplication application = (AndroidApplication) getApplication();
			mTracker = application.getDefaultTracker();
			// Set the Activity to force portrait mode
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			// get gaming information from activity that called the game
			mGameInfo = (GameInfo) getIntent().getSerializableExtra(
					"GAME_INFO");
			// The first goNext comes at -2, so every game opens with the advertisement.
			state = -2; // set state to advertisement
			// Change the gaming area background color
			View gameArea = findViewById(
					R.id.game_fragment_container);
			// The game area takes the game's first colour before any fragment is attached.
			gameArea.setBackgroundColor(mGameInfo.firstColor);
			// The volume keys adjust the music stream, the same stream the pool below is created
			// on.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			gameMusicPlayer = MediaPlayer.create(this, R.raw.game_music);
			searchGameMusicPlayer = MediaPlayer.create(this, R.raw.searching_oponent);
			//getting current volume for SetVolume
			float sound_volume = Util.getSharedPreferences(getApplicationContext()).getFloat("musicStatus", 0.5f);
	    	gameMusicPlayer.setVolume(sound_volume,sound_volume);
	    	searchGameMusicPlayer.setVolume(sound_volume,sound_volume);
	    	
	    	// KEEP SCREEN ON
	    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    	goNext();
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (soundPool == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            	soundPool = new SoundRecent().initializeRecentAPISoundPool(soundPool);
            }
            else {
            	//the constructor that takes the sound pool type
            	soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            }
        	//load the sounds into the variables
        	audioCorrect = soundPool.load(this, R.raw.game_correct,1);
        	audioWrong = soundPool.load(this, R.raw.game_wrong,1);
        	timeOut = soundPool.load(this, R.raw.game_timeout,1);
        	resultWon = soundPool.load(this, R.raw.result_won, 1);
        	resultDraw = soundPool.load(this, R.raw.result_draw, 1);
        	resultLost = soundPool.load(this, R.raw.result_lost, 1);
        	
        	// Music is restarted only for types 1 and 4, and only while goNext has not stopped it:
        	// single player uses the game music up to the result (state 20), and the random
        	// challenge uses the search music while the search shows (state 1), then the game music
        	// up to its result (state 22). Types 2 and 3 are not restarted here.
        	if ((mGameInfo.gameType == GameInfo.GAME_SOLO && state <= 20) || (mGameInfo.gameType == GameInfo.GAME_RANDOM && state > 1 && state <= 22))
        		gameMusicPlayer.start();
        	else if (mGameInfo.gameType == GameInfo.GAME_RANDOM && state == 1)
        		searchGameMusicPlayer.start();
		}
		
		// report the screen view, with the category and game type in the name
    	JSONObject catTags =  AndroidApplication.categories.optJSONObject("category_tags");
    	// If the category has no tag, catTag is empty and the screen name becomes "Jogo--" plus
    	// the mode.
    	String catTag = catTags.optString(""+mGameInfo.category);
    	String gametype = "SinglePlayer";
    	if (mGameInfo.gameType == GameInfo.GAME_RANDOM) 
    		gametype = "DesafioAleatorio";
    	else if (mGameInfo.gameType == GameInfo.GAME_CHALLENGE || mGameInfo.gameType == GameInfo.GAME_RESPONSE) 
    		gametype = "Multiplayer";
    		
    	// For example, game type 2 with tag "abc" reports "Jogo-abc-Multiplayer".
    	String screenName = "Jogo-"+catTag+"-"+gametype;
		mTracker.setScreenName(screenName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The pool is released and nulled so that onResume rebuilds it and reloads every sound;
		// the sound ids become stale once the pool is gone.
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
		// Both players are paused rather than stopped so onResume can continue them from the same
		// position. Only a playing one is paused: pausing a stopped or unstarted player is an error.
		if (gameMusicPlayer.isPlaying())
			gameMusicPlayer.pause();
		if (searchGameMusicPlayer.isPlaying())
			searchGameMusicPlayer.pause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A recreated instance finishes in onCreate before any player is made.
		if (gameMusicPlayer != null) {
			gameMusicPlayer.release();
			searchGameMusicPlayer.release();
		}
	}

	/**
	 * Implements the playSound method from GameFragmentListener, used to
	 * notify some events
	 * @param sound
	 */
	@Override
	public void playSound(int sound) {
        // A sound id of 0 means nothing was loaded, so it is skipped instead of being passed to
        // the pool.
        if (sound != 0) {
        	//getting current volume for SetVolume
			float sound_volume = Util.getSharedPreferences(getApplicationContext()).getFloat("musicStatus", 0.5f);
            // The volume setting is read on each call, so a change takes effect on the next sound.
            // Priority is 1, loop 0 plays it once, and rate 1f is normal speed.
            soundPool.play(sound, sound_volume, sound_volume, 1, 0, 1f);
        }
    }

	@Override
	public void onBackPressed() {
		// Back only leaves the game from the opponent search or challenge screens; on every other
		// fragment the press is consumed and nothing happens.
		Fragment fragment = getFragmentManager().findFragmentById(
				R.id.game_fragment_container);
		if (fragment instanceof GameSearchFragment) {
			GameSearchFragment gameFrag = ((GameSearchFragment) fragment);

			// The search fragment's pending goNext is cancelled first so it cannot advance the
			// state after the activity has finished.
			gameFrag.mGoNextHandler.removeCallbacks(gameFrag.mGoNextRunnable);
			
			finish();
			overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
		}
		if (fragment instanceof GameChallengeFragment) {
			finish();
			overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
		}
	}
}
