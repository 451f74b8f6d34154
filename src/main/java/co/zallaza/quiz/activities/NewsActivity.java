package co.zallaza.quiz.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.zallaza.quiz.politiquiz.AndroidApplication;
import co.zallaza.quiz.politiquiz.R;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 *
 *
 * Activity that shows one news page, whose address CalendarActivity
 * passes in the "LINK" extra.
 *
 */
public class NewsActivity extends AppCompatActivity {
    private static final String TAG = "NEWS";
    private Tracker mTracker;

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("Noticia");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        AndroidApplication application = (AndroidApplication) getApplication();
        mTracker = application.getDefaultTracker();

        WebView webView = (WebView) findViewById(R.id.webView);
        // Links inside the page open in this WebView instead of leaving the app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("LINK"));
    }

    @Override
    public void onBackPressed() {
        // Back always returns to the calendar, sliding the reverse way it came in.
        finish();
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }
}
