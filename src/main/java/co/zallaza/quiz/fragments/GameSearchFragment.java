/*
 * Shows a waiting screen while the server is asked for a random opponent game, then hands control
 * back to the host activity. onAttach stores the host as a GameFragmentListener, which supplies
 * the shared GameInfo in onCreateView and receives goNext later. onCreateView styles the screen
 * from the game's colours, schedules a 10-second fallback goNext and, when the application holds a
 * session token, posts a Volley request. A success loads the game into GameInfo and reschedules
 * goNext 3 seconds later. A non-success status or a network error cancels the timer and shows a
 * dialog that closes the activity, and onDetach cancels both the timer and the pending request.
 */
package co.zallaza.quiz.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import co.zallaza.quiz.politiquiz.AndroidApplication;
import co.zallaza.quiz.politiquiz.R;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.GameFragmentListener;
import co.zallaza.quiz.util.GameInfo;
import co.zallaza.quiz.util.Util;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GameSearchFragment extends Fragment implements ViewSwitcher.ViewFactory {
    public static final String TAG = "SEARCH-FRAGMENT";
    /**
     * Host activity, set in onAttach and cleared in onDetach; goNext and getGameInfo both go
     * through it, so neither may run while it is null.
     */
    GameFragmentListener mListener;
    /**
     * Game state shared with the host; goToGame fills it from the server reply before goNext is
     * posted.
     */
    GameInfo mGameInfo;
    private Typeface mHeadingFont;

    public static GameSearchFragment newInstance() {
        GameSearchFragment fragment = new GameSearchFragment();

        return fragment;
    }

    public GameSearchFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = null;

        // A fragment recreated from saved state returns no view, sends no request and schedules no
        // goNext.
        if(savedInstanceState != null) {
            return null;
        }

        // Needs onAttach to have run first, since mListener is only set there.
        mGameInfo = mListener.getGameInfo();

        view = inflater.inflate(R.layout.fragment_game_search, container, false);

        view.setBackgroundColor(mGameInfo.firstColor);

        TextView message = (TextView) view.findViewById(R.id.message_text_view);

        // Loaded once here and reused by makeView, so makeView depends on this having run.
        mHeadingFont = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_special));

        message.setTypeface(mHeadingFont);

        // The third colour is turned into a hex string and placed between two string resources,
        // and the joined text is parsed as HTML, so the colour reaches the message through markup.
        String textColor = Util.getHexadecimalFromInt(mGameInfo.thirdColor);

        String text = getActivity().getString(R.string.game_search_message_formatted_part1)
                + textColor
                + getActivity().getString(R.string.game_search_message_formatted_part2);

        message.setText(Html.fromHtml(text));

        // Fallback: goNext fires after 10 seconds if nothing cancels it, which also covers the
        // case where no token exists and no request is sent.
        mGoNextHandler.postDelayed(mGoNextRunnable, 10000);

        AndroidApplication app = (AndroidApplication) getActivity().getApplication();

        if (app.token != null && app.token.length() > 0) {
            // only ask the server for a game when there is a session token

            try {
                // A new queue for each view creation, kept in a field so onDetach can cancel its
                // requests and stop it.
                queue = Volley.newRequestQueue(getActivity());
                JSONObject jsonParams = new JSONObject();

                jsonParams.put("token", app.token);
                // Reads the player's stored score for this category under the key "perf" plus the
                // category, e.g. category 3 reads perf3, and sends "500" when that key is absent.
                jsonParams.put("performance", app.playerInfo.optString("perf" + mGameInfo.category, "500"));
                jsonParams.put("category", mGameInfo.category);

                String stringURL = AndroidApplication.serverUrl + "/api/v1/get_random_game";
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, stringURL, jsonParams,
                        new Response.Listener<JSONObject>() {
                            // Only a status of "success" loads the game; any other or missing
                            // status leads to the not-found dialog.
                            @Override
                            public void onResponse(JSONObject response) {
                                // the response is already constructed as a JSONObject!

                                if (response.optString("status").equals("success")) {
                                    // everything's fine

                                    goToGame(response);
                                } else {
                                    // something happened
                                    backToHome();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            // Network and HTTP errors take the same path as an unsuccessful
                            // status.
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e(TAG, "failed");
                                backToHome();
                            }
                        }
                ) {
                    // Each request carries the headers built by DB.getAppHeaders.
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return DB.getAppHeaders();
                    }
                };

                // The tag lets onDetach cancel this request by TAG.
                request.setTag(TAG);
                queue.add(request);
            } catch (JSONException e) {
                // A JSON error while building the body is only logged; no request goes out, and
                // the 10-second timer still calls goNext.
                String stackTrace = DB.stackTraceToString(e);

                Log.e(TAG, "random game request failed - " + stackTrace);
            }
        }

        return view;
    }

    /**
     * Removes the 10-second fallback first so goNext runs only once, then loads the reply into the
     * shared GameInfo and posts goNext 3 seconds later.
     */
    void goToGame(JSONObject response) {
        mGoNextHandler.removeCallbacks(mGoNextRunnable);

        mGameInfo.loadGame(response);

        String fbid = mGameInfo.opponentFbid;
        String url;

        // The opponent picture is only prefetched when an id is present; fetch() fills Picasso's
        // cache without binding to a view.
        if(fbid != null && fbid.length() > 0) {
            url = "https://graph.facebook.com/" + fbid + "/picture?type=normal&width=100&height=100";
            Picasso.with(getActivity()).load(url).fetch();
        }

        mGoNextHandler.postDelayed(mGoNextRunnable, 3000);
    }

    /**
     * Cancels the pending goNext so the game cannot advance while the dialog is showing; pressing
     * OK finishes the activity with a slide transition.
     */
    void backToHome() {
        mGoNextHandler.removeCallbacks(mGoNextRunnable);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
                getActivity().overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
            }
        });

        dialog.setTitle(R.string.game_search_not_found_title);
        dialog.setMessage(R.string.game_search_not_found_message);

        dialog.create().show();
    }

    private RequestQueue queue;

    /**
     * The Handler is created during field initialisation, so it binds to the looper of the thread
     * that constructs the fragment, and the goNext runnable runs on that thread.
     */
    public Handler mGoNextHandler = new Handler();
    public Runnable mGoNextRunnable = new Runnable() {
        @Override
        public void run() {
            mListener.goNext();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at once with a descriptive message when the host does not implement
            // GameFragmentListener.
            mListener = (GameFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement GameFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so the fragment keeps no reference to a detached activity. Nothing pending may
        // reach it after this: neither a delayed goNext nor the server's reply.
        mListener = null;
        mGoNextHandler.removeCallbacks(mGoNextRunnable);
        if (queue != null) {
            queue.cancelAll(TAG);
            queue.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * ViewSwitcher factory that builds centred, white, 19sp TextViews in the heading font; that
     * font is only set once onCreateView has run.
     */
    @Override
    public View makeView() {
        TextView textView = new TextView(getActivity());
        textView.setTypeface(mHeadingFont);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        textView.setGravity(Gravity.CENTER);
        return textView;
    }
}
