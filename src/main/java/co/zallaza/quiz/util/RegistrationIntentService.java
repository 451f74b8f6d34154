package co.zallaza.quiz.util;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import co.zallaza.quiz.politiquiz.AndroidApplication;
import co.zallaza.quiz.politiquiz.R;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

/**
 * Gets the push registration token on a worker thread and keeps it in the application's
 * deviceToken. The sign-in requests send it to the server as androidRegistrationToken.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "REGISTRATION";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // The sender id is the project number of the push service.
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            // Keep token
            AndroidApplication application = (AndroidApplication) getApplication();
            application.deviceToken = token;
            Log.i(TAG, "GCM Registration Token: " + token);
        } catch (Exception e) {
            // Without a token the sign-in requests simply go without androidRegistrationToken.
            String stackTrace = DB.stackTraceToString(e);
            Log.e(TAG, "Failed to complete token refresh " + e + " " + stackTrace);
        }
    }
}
