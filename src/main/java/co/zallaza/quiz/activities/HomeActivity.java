/*
 * Home screen that lists the quiz categories sized to fit the display and launches games from
 * them. configureCategories divides the screen height among the categories, picks a small, medium
 * or large row layout, and turns list scrolling on only when rows would fall below the minimum
 * height. Tapping a category builds a GameInfo and opens a dialog for solo, friend or random play;
 * the choice sets the game type, loads questions through DB.getQuestions and starts GameActivity.
 * onResume sends a tokenless user to login, restores the challenge badge, starts a data sync,
 * refreshes an older sign-in token and creates the sound pool once. ChallengeEvent posts received
 * between onStart and onStop keep the badge current.
 */
package co.zallaza.quiz.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import co.zallaza.quiz.politiquiz.AndroidApplication;
import co.zallaza.quiz.politiquiz.R;
import co.zallaza.quiz.util.CategoryListAdapter;
import co.zallaza.quiz.util.ChallengeEvent;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.GameInfo;
import co.zallaza.quiz.util.SoundRecent;
import co.zallaza.quiz.util.Util;
import co.zallaza.quiz.widgets.CustomListView;

import com.facebook.AccessToken;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;

public class HomeActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String TAG = "Home";

    // Layout
    Typeface mTextFont;
    TextView mBadgeNumber;
    AndroidApplication mApplication;
    Button profileButton;
    private Tracker mTracker;

    private CustomListView listView;

    private Button reload;
    private TextView scrollLayout_height;
    /**
     * Number of category rows currently laid out; starts at the full count and is lowered by
     * reloadCategories.
     */
    private int numberOfCategorys;
    /**
     * While true, the reload button and the height readout stay visible; false hides both in
     * onCreate.
     */
    private boolean inTest = true;

    private SoundPool soundPool;
    /**
     * Sound ids returned by SoundPool.load; they stay 0 until onResume builds the pool, and
     * playSound ignores 0.
     */
    private int tap_first;
    private int tap_second;

    // Dados
    JSONArray mCategories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.activity_home);

        /*******************************************
         *  Dados iniciais
         *******************************************/

        // Inicializa o objecto Google Analytics Tracker
        mApplication = (AndroidApplication) getApplication();
        mTracker = mApplication.getDefaultTracker();

        // Categorias
        mCategories = DB.getCategoryIds(mApplication);
        Log.i("Game", "Categories: " + mCategories);

        /******************************************
         *  Layout
         ******************************************/

        // Estilos
        mTextFont = Typeface.createFromAsset(getAssets(), getString(R.string.font_regular));

        // Notifications
        mBadgeNumber = (TextView) findViewById(R.id.badge_number);
        mBadgeNumber.setText("");
        mBadgeNumber.setTypeface(mTextFont);

        // Descarregar imagem do jogador
        String playerImage = Util.getPlayerImageURL(mApplication);
        // Unlike the tap handler, this prefetch does not check that the image address starts with
        // http.
        Picasso.with(this).load(playerImage).fetch();

        // Criar interface
        numberOfCategorys = DB.getCategoryIds(mApplication).length();

        profileButton = (Button)findViewById(R.id.profile_button);
        profileButton.setOnClickListener(this);

        reload = (Button)findViewById(R.id.reload);
        reload.setOnClickListener(this);

        scrollLayout_height = (TextView)findViewById(R.id.scroll_layout_height);

        if(inTest == false){
            reload.setVisibility(View.GONE);
            scrollLayout_height.setVisibility(View.GONE);
        } 

        // On this first call listView is still null, so configureCategories looks up the view
        // instead of clearing an adapter.
        configureCategories();
                    
    }

    /**
     * Runs on create and on every reload; later calls clear the existing adapter before a new one
     * is built for the current category count.
     */
    private void configureCategories() {

        // Nova lista ou só definir estilos?
        if (listView == null) {

            listView = (CustomListView) findViewById(R.id.home_listView);
            listView.setHorizontalScrollBarEnabled(false);
            listView.setVerticalScrollBarEnabled(false);

        } else {
            CategoryListAdapter categoryListAdapter = (CategoryListAdapter) listView.getAdapter();
            categoryListAdapter.clear();
        }

        // Detectar o layout certo (small, medium, large)
        int category_height = 0;
        int category_layout = R.layout.listview_category_small_item;

        // With zero categories the height stays 0, the small layout is used and the scrolling
        // setting is left as it was.
        if (numberOfCategorys != 0) {

            // Resolucao, offset
            int screen_height = getResources().getDisplayMetrics().heightPixels;
            int offset = (int) getResources().getDimension(R.dimen.profile_button_height);

            // Definir tamanhos de cada um dos layouts em pixeis
            int min_small_category_height = (int) getResources().getDimension(R.dimen.min_small_category_height);
            int min_medium_category_height = (int) getResources().getDimension(R.dimen.min_medium_category_height);
            int min_large_category_height = (int) getResources().getDimension(R.dimen.min_large_category_height);

            // Obter altura das categorias
            category_height = (screen_height - offset) / numberOfCategorys;
            listView.setEnableScrolling(false);

            // Se abaixo do tamanho minimo, ativar o scrolling e dobrar
            if (category_height < min_small_category_height) {
                // With 10 categories and a 300 px small minimum, 176 px is too small, so foldFit =
                // 5 and the height is 1760 / 5 = 352, then 352 - (176 / 6) = 323 px, with
                // scrolling turned on.
                int foldFit = (screen_height - offset) / min_small_category_height;
                category_height = (int) ((screen_height - offset) / (foldFit + 0.0f));
                category_height = category_height - (category_height / 2) / (foldFit + 1);
                listView.setEnableScrolling(true);
            }

            // Se altura talvez menor, desabilitar o scrolling
            if ((numberOfCategorys * category_height) < screen_height) {
                category_height = (screen_height - offset) / numberOfCategorys;
                listView.setEnableScrolling(false);
            }

            // The largest layout whose minimum the row height meets is chosen, and anything below
            // the medium minimum keeps the small layout.
            if (category_height >= min_large_category_height) {
                category_layout = R.layout.listview_category_large_item;
            } else if (category_height >= min_medium_category_height) {
                category_layout = R.layout.listview_category_medium_item;
            }

            // The total list height is only written to the test readout, which is hidden when
            // inTest is false.
            int minimumHeight = category_height * numberOfCategorys;
            scrollLayout_height.setText(Integer.toString(minimumHeight));
        }


        // Carregar os adaptadores
        CategoryListAdapter adapter = new CategoryListAdapter(this, category_layout, mApplication, category_height, numberOfCategorys);
        listView.setAdapter(adapter);

        // Ligar a acçao ao clicar na lista
        listView.setOnItemClickListener(this);

        // Configurar o background de acordo com a cor
        listView.setBackgroundColor(Util.getCategoryColors(getApplicationContext())[Util.getColorIndexFromMatrix(numberOfCategorys - 1, numberOfCategorys - 1)][0]);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

        // The tag is the CategoryListAdapter holder of the tapped row, and its category index
        // string is parsed to int. The solo game type set here is replaced by whatever the dialog
        // choice sets.
        CategoryListAdapter.ViewHolder viewHolder = (CategoryListAdapter.ViewHolder) view.getTag();
        GameInfo gameInfo = new GameInfo(GameInfo.GAME_SOLO, Integer.parseInt(viewHolder.categoryIndex), viewHolder.colorIndex, this);

        String playerImageURL = Util.getPlayerImageURL(mApplication);
        if (playerImageURL.startsWith("http")) {
            Picasso.with(this).load(playerImageURL).fetch();
        }
        gameInfo.playerImage = playerImageURL;

        // mostrar dialogo de opções
        configureDialog(gameInfo);

        // Plays nothing if the pool has not loaded the sound yet, because the id is still 0.
        playSound(tap_first);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration lasts only from start to stop, so posts made while the screen is hidden
        // miss the badge; onResume then restores it from the saved "badge" count.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * EventBus finds this handler by its onEvent name, so no code here calls it directly.
     */
    @SuppressWarnings("unused")
    public void onEvent(ChallengeEvent event) {
        if (event.challenges > 0) {
            mBadgeNumber.setText(event.challenges + "");
        } else {
            mBadgeNumber.setText("");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Categorias
        mCategories = DB.getCategoryIds(mApplication);
        // A missing or empty token clears the session, opens login as a fresh task over a cleared
        // stack and finishes this screen.
        if (mApplication.token == null || mApplication.token.length() == 0) {
            DB.logout(mApplication, this);
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
        }

        // Notificações
        SharedPreferences sharedPreferences = getSharedPreferences(DB.PREF, MODE_PRIVATE);
        // A saved count of 0, or no saved value, leaves the badge blank.
        int challenges = sharedPreferences.getInt("badge", 0);
        if (challenges > 0) {
            mBadgeNumber.setText(Integer.toString(challenges));
        } else {
            mBadgeNumber.setText("");
        }

        // Sync
        DB.checkDataUpdates(HomeActivity.this, mApplication);

        // refresh facebook token if needed
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            Date now = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(now);
            cal.add(Calendar.HOUR, -24);
            Date oneDayBack = cal.getTime();
            // The sign-in token is refreshed only when its last refresh happened more than 24
            // hours ago.
            if (oneDayBack.after(token.getLastRefresh())) {
                AccessToken.refreshCurrentAccessTokenAsync();
            }
        }

        // The pool is built once per activity instance and released in onDestroy, so later resumes
        // reuse the same loaded sounds.
        if(soundPool==null) {

            //Depracated soundpool API for make a sound pool for old devices
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Lollipop and newer devices get their pool from SoundRecent; older ones use the
                // deprecated constructor with 5 streams on the music stream.
                soundPool=new SoundRecent().initializeRecentAPISoundPool(soundPool);
            } else {
                //noinspection deprecation
                soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            }

            tap_first=soundPool.load(this, R.raw.home_level2_tap, 1);
            tap_second=soundPool.load(this, R.raw.home_level3_tap, 1);
        }

        mTracker.setScreenName("Home-Categorias");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (soundPool != null) {
            soundPool.release();
        }
    }

    /**
     * Back is swallowed, so the home screen cannot be left with the back key.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onClick(View v) {
        // The profile screen replaces home, which is finished here, while reload only rebuilds the
        // rows in place.
        if (v == profileButton) {
            Intent intent = new Intent(this, ProfileActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(R.animator.slide_in_top, R.animator.slide_out_bottom);
        } else if (v == reload) {
            reloadCategories();
        }
    }

    /**
     * Each of the three buttons sets its own game type on the shared GameInfo, dismisses the
     * dialog and launches the game. Colours come from the chosen category, and system click sounds
     * are off so only the pool's tap sound plays.
     */
    void configureDialog(final GameInfo gameInfo) {

        // configurar dialog
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_home);

        // cor de fundo de acordo com a categoria
        View bg = dialog.findViewById(R.id.dialog_background);
        bg.setBackgroundColor(gameInfo.thirdColor);

        // jogar sozinho
        Button soloButton = (Button) dialog.findViewById(R.id.play_solo);
        soloButton.setTypeface(mTextFont);
        soloButton.setBackgroundColor(gameInfo.firstColor);
        soloButton.setSoundEffectsEnabled(false);
        soloButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameInfo.gameType = GameInfo.GAME_SOLO;
                dialog.dismiss();
                goToGameType(gameInfo);
            }
        });

        // jogar com amigo
        Button friendButton = (Button) dialog.findViewById(R.id.play_friend);
        friendButton.setTypeface(mTextFont);
        friendButton.setBackgroundColor(gameInfo.firstColor);
        friendButton.setSoundEffectsEnabled(false);
        friendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameInfo.gameType = GameInfo.GAME_CHALLENGE;
                dialog.dismiss();
                goToGameType(gameInfo);
            }
        });

        // jogar com adversário aleatorio
        Button randomButton = (Button) dialog.findViewById(R.id.play_random);
        randomButton.setTypeface(mTextFont);
        randomButton.setBackgroundColor(gameInfo.firstColor);
        randomButton.setSoundEffectsEnabled(false);
        randomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameInfo.gameType = GameInfo.GAME_RANDOM;
                dialog.dismiss();
                goToGameType(gameInfo);
            }
        });

        dialog.show();
    }

    private void goToGameType(final GameInfo gameInfo) {
        if (gameInfo != null) {
            Intent intent = new Intent(this, GameActivity.class);
            // Questions are fetched only at launch, for the chosen category and game type, so each
            // mode gets the set DB returns for that type.
            gameInfo.questions = DB.getQuestions(this, mApplication,
                    gameInfo.category, gameInfo.gameType);
            intent.putExtra("GAME_INFO", gameInfo);
            startActivity(intent);
            overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);

            playSound(tap_second);
        }
    }

    public void reloadCategories() {

        // Rodar as categorias
        numberOfCategorys--;

        // Repor o número original de categorias
        if (numberOfCategorys < 1) {
            numberOfCategorys = DB.getCategoryIds(mApplication).length();
        }

        // Recriar a interface
        configureCategories();
    }

    //Adicionar SoundPool para efeitos sonoros do jogo
    public void playSound(int sound) {
        if (sound != 0) {

            // Redefinir o volume
            float sound_volume = Util.getSharedPreferences(getApplicationContext()).getFloat("musicStatus", 0.5F);
            soundPool.play(sound, sound_volume, sound_volume, 1, 0, 1f);
        }
    }


}
