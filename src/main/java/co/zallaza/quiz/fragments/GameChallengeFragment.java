package co.zallaza.quiz.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import co.zallaza.quiz.politiquiz.AndroidApplication;
import co.zallaza.quiz.politiquiz.R;
import co.zallaza.quiz.util.ChallengeListAdapter;
import co.zallaza.quiz.util.GameFragmentListener;
import co.zallaza.quiz.util.GameInfo;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.squareup.picasso.Picasso;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Opening screen of a challenge (game type 2): the player picks the Facebook friend to challenge.
 * Without a Facebook session the list stays empty and Back leaves the game.
 */
public class GameChallengeFragment extends Fragment implements AdapterView.OnItemClickListener {
    public static final String TAG = "CHALLENGE-FRAGMENT";

    // Container Activity must implement this interface
    GameFragmentListener mListener;

    private GameInfo mGameInfo;
    private ListView mListView;
    private TextView mEmptyView;
    private boolean mChosen = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;

        if (savedInstanceState != null) {
            v = null;
        } else {
            mGameInfo = mListener.getGameInfo();

            Typeface headingFont = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_special));
            Typeface textFont = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_regular));

            v = inflater.inflate(R.layout.fragment_game_challenge, container, false);
            v.setBackgroundColor(mGameInfo.firstColor);

            TextView title = (TextView) v.findViewById(R.id.message_text_view);
            title.setTypeface(headingFont);
            title.setTextColor(mGameInfo.thirdColor);

            mEmptyView = (TextView) v.findViewById(R.id.friends_empty_text);
            mEmptyView.setTypeface(textFont);

            mListView = (ListView) v.findViewById(R.id.friends_list_view);
            mListView.setEmptyView(mEmptyView);
            mListView.setOnItemClickListener(this);

            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null) {
                GraphRequest request = GraphRequest.newMyFriendsRequest(accessToken, new GraphRequest.GraphJSONArrayCallback() {
                    @Override
                    public void onCompleted(JSONArray objects, GraphResponse response) {
                        showFriends(objects);
                    }
                });
                request.executeAsync();
            } else {
                showFriends(null);
            }
        }

        return v;
    }

    /**
     * Fills the list; null (no session or a failed request) leaves it empty.
     */
    private void showFriends(JSONArray friends) {
        // The answer may come after the player has left the screen.
        if (getActivity() == null || mListView == null) {
            return;
        }
        AndroidApplication application = (AndroidApplication) getActivity().getApplication();
        mListView.setAdapter(new ChallengeListAdapter(getActivity(), friends, R.layout.listview_challenge_item, application, mGameInfo));
        mEmptyView.setText(R.string.challenge_no_friends);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the first tap picks the opponent.
        if (mChosen || mListener == null) {
            return;
        }
        mChosen = true;

        JSONObject friend = (JSONObject) parent.getItemAtPosition(position);
        String name = friend.optString("name");
        String fbid = friend.optString("id");

        // Display name shortened as GameInfo.loadGame does: first word, upper-cased in pt-BR.
        String[] array = name.split(" ");
        mGameInfo.opponentName = name;
        if (array.length > 0) {
            mGameInfo.opponentName = array[0].toUpperCase(new Locale("pt", "BR"));
        }
        mGameInfo.opponentFullName = name;
        mGameInfo.opponentFbid = fbid;
        // A game kept on after a reply still holds the old opponent's user id, which the server
        // would take before the fbid.
        mGameInfo.opponentUserId = "";
        mGameInfo.opponentImage = "https://graph.facebook.com/" + fbid + "/picture?type=normal&width=100&height=100";

        // Cache the picture for the next screens.
        Picasso.with(getActivity()).load(mGameInfo.opponentImage).fetch();

        mListener.goNext();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (GameFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement GameFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
