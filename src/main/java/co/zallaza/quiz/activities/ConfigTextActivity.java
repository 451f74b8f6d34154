/*
 * Shows the terms of use in a WebView, loading an HTML asset chosen by device language and filling
 * in its font placeholder. It shares the about page's layout but does not set a header text, so
 * the title is whatever the layout provides. A screen view is reported to analytics on each
 * resume.
 */
package co.zallaza.quiz.activities;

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
import java.util.Locale;

import org.apache.commons.io.IOUtils;

/**
 *
 * Activity that show the terms of use of the game and
 * some legal information.
 *
 */
public class ConfigTextActivity extends AppCompatActivity {
    private static final String TAG = "CONFIG-TERMS-ABOUT";
    private Tracker mTracker;

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("TermosDeUso");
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
        tv.setTypeface(headingFont);

        String textFontFilename = getString(R.string.font_regular);

        // The language code comes from the locale in the resources' configuration, for example
        // "pt" for pt-BR.
        Locale appLocale = getResources().getConfiguration().locale;
        String language = appLocale.getLanguage();

        String termsText = "";
        try {
            // Read locale html file about terms; if it doesn't exist, revert to default
            String filename = "terms-" + language + ".html";
            // For language "es" the page is "terms-es.html" when assets/html lists that file, and
            // "terms.html" otherwise.
            if (!Arrays.asList(getResources().getAssets().list("html")).contains(filename)) {
                filename = "terms.html";
            }
            InputStream in = am.open("html/" + filename);
            termsText = IOUtils.toString(in);
            in.close();
            // Fill the placeholders in the html.
            termsText = termsText.replace("{{FONT_FILENAME}}", textFontFilename);
        } catch (Exception e) {
            // Failures are logged with their stack trace instead of being thrown, so the screen
            // still opens, with an empty page if the asset could not be read.
            String stackTrace = DB.stackTraceToString(e);
            Log.e(TAG, "Exception "+ e + " " + stackTrace);
        }

        WebView webView = (WebView) findViewById(R.id.webView);
        // Setting a client keeps navigation from links inside this WebView instead of opening
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setBackgroundColor(0); // make transparent
        webView.loadDataWithBaseURL("file:///android_asset/", termsText, "text/html", "UTF-8", "");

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
