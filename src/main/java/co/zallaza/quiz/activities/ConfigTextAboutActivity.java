/*
 * Shows the about page in a WebView, built from an HTML asset chosen by device language with its
 * placeholders filled in. The version shown joins the app's versionName with the "version" field
 * of questions.json, which is read from the app's private file storage. Read failures are logged,
 * and the page then shows whatever text was built up to that point.
 */
package co.zallaza.quiz.activities;

import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import co.zallaza.quiz.politiquiz.AndroidApplication;
import co.zallaza.quiz.politiquiz.R;
import co.zallaza.quiz.util.DB;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.InputStream;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 *
 * Activity that show the infomation about the game,
 * the credits of the application and it's development.
 *
 */
public class ConfigTextAboutActivity extends AppCompatActivity {
    private static final String TAG = "CONFIG-TEXT-ABOUT";
    private Tracker mTracker;

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("Sobre");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_text);

        AndroidApplication application = (AndroidApplication) getApplication();
        mTracker = application.getDefaultTracker();

        AssetManager am = getAssets();
        Typeface headingFont = Typeface.createFromAsset(am, getString(R.string.font_special));
        TextView tv = (TextView) findViewById(R.id.headerTitle);
        tv.setText(R.string.config_text_about_title);
        tv.setTypeface(headingFont);

        String fontFilename = getString(R.string.font_regular);
        JSONObject questionData = new JSONObject();
        try {
            // Load questions from local storage
            InputStream in = openFileInput("questions.json");
            int size = in.available();
            byte[] buffer = new byte[size];
            in.read(buffer);
            String json = new String(buffer, "UTF-8");
            in.close();
            questionData = new JSONObject(json);
        } catch (Exception ex) {
            Log.e(TAG, "Failure reading ", ex);
        }
        // With no data version the suffix is just "-", so versionName "1.4" shows as "1.4-", and
        // with version "12" it shows as "1.4-12".
        String dataVersionString = "-" + questionData.optString("version", "");

        String language = getResources().getConfiguration().locale.getLanguage();
        String aboutText = "";
        try {
            // Read locale html file about game; if it doesn't exist, revert to default
            String filename = "about-" + language + ".html";
            // For language "pt" the page is "about-pt.html" when assets/html contains that file,
            // and any language without its own file gets "about.html".
            if (!Arrays.asList(getResources().getAssets().list("html")).contains(filename)) {
                filename = "about.html";
            }
            InputStream in = am.open("html/" + filename);
            aboutText = IOUtils.toString(in);
            in.close();

            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            // Fill the placeholders in the html.
            aboutText = aboutText.replace("{{VERSION_NAME}}", pInfo.versionName + dataVersionString);
            aboutText = aboutText.replace("{{FONT_FILENAME}}", fontFilename);

        } catch (Exception e) {
            // If the asset cannot be opened, aboutText stays empty and the WebView shows a blank
            // page. If only the package lookup fails, the HTML keeps its unfilled placeholders.
            String stackTrace = DB.stackTraceToString(e);
            Log.e(TAG, "JSONException " + e + " " + stackTrace);
        }

        WebView webView = (WebView) findViewById(R.id.webView);
        // Giving the WebView a client makes it load followed links itself instead of passing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setBackgroundColor(0); // make transparent

        // The asset base URL lets relative references in the HTML, such as the font file name
        // filled in above, load from the app's assets.
        webView.loadDataWithBaseURL("file:///android_asset/", aboutText, "text/html", "UTF-8", "");
        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }

}
