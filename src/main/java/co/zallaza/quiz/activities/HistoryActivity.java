/*
 * Shows the signed-in player's open challenges and past games, and lets the player answer a
 * challenge they received. On each resume, when a token is present, it asks the server for history
 * using the token and user ids. It flattens the "challenges" and "history" arrays into one list of
 * string maps with section header rows, hands that list to HistoryListAdapter, and passes the
 * number of received challenges to DB.updateNotifications. Tapping a row of type "challenge"
 * fetches that challenge, builds a GAME_RESPONSE GameInfo from the reply and starts GameActivity
 * with it.
 */
package co.zallaza.quiz.activities;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import co.zallaza.quiz.politiquiz.AndroidApplication;
import co.zallaza.quiz.politiquiz.R;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.GameInfo;
import co.zallaza.quiz.util.HistoryListAdapter;
import co.zallaza.quiz.util.Util;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryActivity extends AppCompatActivity 
		implements AdapterView.OnItemClickListener {
	private static final String TAG = "HISTORY-ACTIVITY";

	/**
	 * Rebuilt on each successful history response; every map carries a "type" of "header",
	 * "waiting", "challenge" or "history", which decides how a row is shown and whether
	 * onItemClick reacts to it.
	 */
	private ArrayList<HashMap<String, String>> mHistory = null;
	private ListView mListView = null;
	private TextView mMessage;
	private Tracker mTracker;
	private AndroidApplication mApplication;
	private RequestQueue mQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);

	    mApplication = (AndroidApplication) getApplication();
	    mTracker = mApplication.getDefaultTracker();
	    
	    AssetManager am = getAssets();
	    Typeface textFont = Typeface.createFromAsset(am, getString(R.string.font_regular));
	    
	    mMessage = (TextView)findViewById(R.id.history_message);
	    mMessage.setTypeface(textFont);
	    // Hidden until a successful response holds no challenges and no history.
	    mMessage.setVisibility(View.GONE);

	    // One request queue serves every resume and tap; onDestroy stops it.
	    mQueue = Volley.newRequestQueue(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping the queue halts its dispatcher threads when the screen is torn down, so
		// requests still waiting in it are not sent.
		mQueue.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	    mTracker.setScreenName("Historico");
	    mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		// Without a token nothing is requested, and the list keeps whatever it showed before,
		// which is empty on first display.
		if (mApplication.token==null || mApplication.token.length() <= 0) {
			return;
		}

		String userId = mApplication.playerInfo.optString("userId", "");
		String fbid = mApplication.playerInfo.optString("fbid", "");
		
		// With token "abc", userId "7" and no fbid this gives "?token=abc&userId=7"; an fbid of
		// "99" would add "&fbid=99".
		String query = "?token="+mApplication.token+"&userId="+userId;
		if (fbid.length() > 0) {
			query += "&fbid="+fbid;
		}

		String stringURL = AndroidApplication.serverUrl+"/api/v1/history"+query;
		
		// The list and its click listener are bound before the request is queued, so the response
		// handler and onItemClick can both use mListView.
		mListView = (ListView)findViewById(R.id.listView);
		mListView.setOnItemClickListener(this);

		JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, stringURL, null,
			new Response.Listener<JSONObject>() {
			
	        @Override
	        public void onResponse(JSONObject response) {
	        	
				// Any status other than "success" leaves the list and the message unchanged and
				// skips the notification update.
				if (response.optString("status", "").equals("success")) {

					JSONArray challenges = response.optJSONArray("challenges");
					JSONArray history = response.optJSONArray("history");
					int challengeCount =0;

					// Active challenges come first and then old games, and each header is added
					// only when its section has rows; 2 challenges and 3 history entries give 7
					// list entries.
					if (challenges.length() + history.length() > 0) {
						mMessage.setVisibility(View.GONE);
						mHistory = new ArrayList<HashMap<String,String>>();
						if (challenges.length() > 0) {
							HashMap<String,String> header = new HashMap<String, String>();
							header.put("type", "header");
							header.put("title", getString(R.string.history_active_challenges));
							mHistory.add(header);

							for(int i=0; i < challenges.length(); i++) {

								JSONObject obj = challenges.optJSONObject(i);
								String type = obj.optString("type");
								String title = getString(R.string.history_waiting_oponent);
								String challengeType = "waiting";
								if ("received".equals(type)) {
									// Only challenges received by the player are counted and
									// marked tappable; sent ones are shown as waiting for the
									// opponent.
									challengeCount++;
									title = getString(R.string.history_waiting_you);
									challengeType = "challenge";
								}

								HashMap<String,String> item = new HashMap<String, String>();
								item.put("type", challengeType);
								// Category and challenge id are kept as strings; optInt gives 0
								// when the key is missing or not numeric, and onItemClick parses
								// them back to int.
								item.put("category", ""+obj.optInt("category"));
								item.put("challengeId", ""+obj.optInt("challengeId"));
								item.put("title", title);
								item.put("name", ""+obj.optString("name"));
								item.put("date", obj.optString("date"));
								mHistory.add(item);
								
							}
						}

						if (history.length() > 0) {
							HashMap<String,String> header = new HashMap<String, String>();
							header.put("type", "header");
							header.put("title", getString(R.string.history_old_games));
							mHistory.add(header);

							for(int i=0; i < history.length(); i++) {

								JSONObject obj = history.optJSONObject(i);
								String type = obj.optString("type");
								String result = obj.optString("result");
								String title = getString(R.string.history_not_played);
								boolean hasSent = true;
								if ("received".equals(type)) {
									hasSent = false;
								}
								// When the player sent the challenge, the result is shown
								// reversed: "won" shows as lost and "lost" as won. A received
								// challenge shows the result as given, and an unknown or missing
								// result keeps the "not played" title.
								if ("won".equals(result)) {
									title = getString(R.string.history_you_won);
									if (hasSent) {
										title = getString(R.string.history_you_lost);
									}
								} else if ("lost".equals(result)) {
									title = getString(R.string.history_you_lost);
									if (hasSent) {
										title = getString(R.string.history_you_won);
									}
								}
								else if ("draw".equals(result)) {
									title = getString(R.string.history_draw);
								} else if ("playing".equals(result)) {
									title = getString(R.string.history_playing);
								}
								else if ("nomatch".equals(result)) {
									title = getString(R.string.history_game_interrupted);
								}

								HashMap<String,String> item = new HashMap<String, String>();
								item.put("type", "history");
								item.put("category", ""+obj.optInt("category"));
								item.put("challengeId", ""+obj.optInt("challengeId"));
								item.put("title", title);
								item.put("name", ""+obj.optString("name"));
								item.put("date", obj.optString("date"));
								mHistory.add(item);
								
							}
						}

						// A new adapter replaces the previous one on every successful response, so
						// the rows always reflect the latest reply.
						HistoryListAdapter adapter = 
								new HistoryListAdapter(HistoryActivity.this, mHistory, mApplication);
						mListView.setAdapter(adapter);
					} else {
						mMessage.setVisibility(View.VISIBLE);
					}

					// This also runs when both arrays are empty, in which case the count passed is
					// 0.
					DB.updateNotifications(challengeCount, HistoryActivity.this);
				}
			}
		}, 
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// A failed request is only logged; the list and message stay as they were.
					Log.e(TAG, "failed");
				}
			}
		) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return DB.getAppHeaders();
        	}
		};
		// Caching is off, so each resume shows the server's current data rather than a stored
		// reply.
		jsonRequest.setShouldCache(false);
		mQueue.add(jsonRequest);
	}

	@Override
	public void onBackPressed() {
		finish();
	    overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Header, waiting and history rows ignore taps; only a received challenge starts a game.
		final HashMap<String,String> hs = (HashMap<String, String>) 
				mListView.getItemAtPosition(position);
		if (hs.get("type").equals("challenge")) 
		{
			final String challengeId = hs.get("challengeId");
			String token = mApplication.token;
			
			// The list stays disabled until either listener below re-enables it, which blocks a
			// second tap from queuing a second challenge request.
			mListView.setEnabled(false);
			
			// configurar request
			
			String query = "?token="+token+"&challengeId="+challengeId;
			
			String stringURL = AndroidApplication.serverUrl+"/api/v1/challenge"+query;
			
			JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, stringURL, null,
					new Response.Listener<JSONObject>() {
						
			        @Override
			        public void onResponse(JSONObject response) {
			        	mListView.setEnabled(true);
		        	
		        		// incializa gameInfo
		        		String playerImageURL = Util.getPlayerImageURL(mApplication);
		        		// The player image is prefetched only when it is an http or https URL.
		        		if (playerImageURL.startsWith("http")) {
		        			Picasso.with(HistoryActivity.this).load(playerImageURL).fetch();
		        		}
		        		
		        		int category = Integer.parseInt(hs.get("category"));
		        		// Row index is the category count minus one and column is this category's
		        		// theme number minus one; with 5 categories and theme 3 this asks for (4,
		        		// 2).
		        		int colorTheme = Util.getColorIndexFromMatrix(DB.getCategoryIds(mApplication).length() - 1, mApplication.getCategoryThemeNumber(""+category) - 1);
						GameInfo gameInfo = new GameInfo(GameInfo.GAME_RESPONSE, 
										category, colorTheme, HistoryActivity.this);
		        		gameInfo.playerImage = playerImageURL;
		        		// The id comes from the tapped row's stored string; loadGame then fills
		        		// the rest of the game from the server reply.
		        		gameInfo.challengeId = Integer.parseInt(challengeId);
		        		
		        		// carrega gameInfo
		                gameInfo.loadGame(response);
		                
		                // pre-carregar imagens
		                String fbid = gameInfo.opponentFbid;
		                // The opponent's profile picture is prefetched into Picasso's cache only
		                // when the loaded game carries a non-empty opponent fbid.
		                if (fbid != null && fbid.length() > 0) {
		                	String opponentImage = 
		                			"https://graph.facebook.com/"+fbid+"/picture?type=normal&width=100&height=100";
		                    Picasso
		            		.with(HistoryActivity.this)
		            		.load(opponentImage)
		            		.fetch();
		                }
		        		
		        		// iniciar game
		    			Intent intent = new Intent(HistoryActivity.this, GameActivity.class);
		    			// The history screen is not finished, so back from the game returns here,
		    			// and onResume reloads the list.
		    			intent.putExtra("GAME_INFO", gameInfo);
		    			startActivity(intent);
		    			overridePendingTransition(
		    					R.animator.slide_in_right, R.animator.slide_out_left);
			        }
			    }, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On failure the list is only re-enabled; no message is shown to the
						// player.
						mListView.setEnabled(true);
					}
				}
				) {
					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						return DB.getAppHeaders();
		        	}
				};
				mQueue.add(jsonRequest);
		}
	}

}
