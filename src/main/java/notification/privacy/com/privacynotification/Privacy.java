/*
 * Shows a one-time privacy notice as a popup near the top of an activity for users who appear to
 * be in Europe. init stores the activity, app name and orientation in static fields. Unless the
 * termsAccepted preference is true, it runs a chain of checks: SIM country, then network country,
 * then the default time zone, then a background request to the privacy server. The first check
 * that matches calls setShowCookie. The popup's dismiss button, or a successful opening of the
 * privacy page, stores termsAccepted, so later init calls skip the checks.
 */
package notification.privacy.com.privacynotification;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class Privacy {

    public static final int LAYOUT_TOP = 1;
    public static final int LAYOUT_BOTTOM = 2;

    /**
     * Static state is set by init and read by setShowCookie, the background task and the click
     * handlers, so init must run before any of them.
     */
    private static Activity mActivity;
    private static String mAppName;
    private static int mOrientation;
    /**
     * Holds the latest popup so destroy can dismiss it; each setShowCookie call replaces it.
     */
    private static PopupWindow popupWindow;

    public static void init(Activity activity, int appNameId, int orientation){
        init(activity, activity.getString(appNameId), orientation);
    }
    public static void init(Activity activity, String appName, int orientation) {
        mActivity = activity;
        mAppName = appName;
        mOrientation = orientation;

        // Check if terms were already accepted
        SharedPreferences preferences = mActivity.getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
        // A missing key counts as not accepted, so a first launch always runs the checks.
        boolean termsAccepted = preferences.getBoolean("termsAccepted", false);
        if (!termsAccepted) {
            checkCookieHint();
        }
    }

    private static void checkCookieHint() {

        // Two-letter ISO country codes in upper case, compared case-insensitively with the SIM and
        // network country codes.
        List<String> inEuropa = new ArrayList<>();
        inEuropa.add("AT");
        inEuropa.add("BE");
        inEuropa.add("BG");
        inEuropa.add("HR");
        inEuropa.add("CY");
        inEuropa.add("CZ");
        inEuropa.add("DK");
        inEuropa.add("EE");
        inEuropa.add("FI");
        inEuropa.add("FR");
        inEuropa.add("GF");
        inEuropa.add("PF");
        inEuropa.add("TF");
        inEuropa.add("DE");
        inEuropa.add("GR");
        inEuropa.add("HU");
        inEuropa.add("IE");
        inEuropa.add("IT");
        inEuropa.add("LV");
        inEuropa.add("LT");
        inEuropa.add("LU");
        inEuropa.add("MT");
        inEuropa.add("NL");
        inEuropa.add("PL");
        inEuropa.add("PT");
        inEuropa.add("RO");
        inEuropa.add("SK");
        inEuropa.add("SI");
        inEuropa.add("ES");
        inEuropa.add("SE");
        inEuropa.add("ES");
        inEuropa.add("GB");

        //Country
        try {
            TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
            String simCountry = tm.getSimCountryIso();

            // Only two-letter codes are compared, and a null or empty value falls through to the
            // next check. A match returns at once, so one init shows the popup at most once.
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                simCountry = simCountry.toUpperCase();
                for (int i = 0; i < inEuropa.size(); i++) {
                    if (inEuropa.get(i).equalsIgnoreCase(simCountry)) {
                        setShowCookie();
                        return;
                    }
                }
            }
        } catch (Exception e) {
        }
        // Runs when the SIM gave no match; any exception in the SIM step was swallowed, so this
        // check still runs.
        try {
            TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
            // On CDMA phones this step is skipped and control falls through to the time-zone
            // checks.
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA phone
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    networkCountry = networkCountry.toUpperCase();
                    for (int i = 0; i < inEuropa.size(); i++) {
                        if (inEuropa.get(i).equalsIgnoreCase(networkCountry)) {
                            setShowCookie();
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        //time zone
        try {
            // An id such as europe/berlin passes, because its length of 13 is more than 9 and it
            // contains euro; short ids such as utc never match.
            String timeZone = TimeZone.getDefault().getID().toLowerCase();
            if (timeZone.length() > 9) {
                if (timeZone.contains("euro")) {
                    setShowCookie();
                    return;
                }
            }
        } catch (Exception e) {
        }

        try {
            String timeZone = TimeZone.getDefault().getID().toLowerCase();
            if (timeZone.length() > 9) {
                if (timeZone.contains("europe")) {
                    setShowCookie();
                    return;
                }
            }
        } catch (Exception e) {
        }

        // ask the server as a last resort
        (new CheckGeoLocation()).execute();
    }

    /**
     * Does the server lookup off the UI thread and touches the UI only through runOnUiThread,
     * because setShowCookie builds views.
     */
    private static class CheckGeoLocation extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                URL url = new URL("http://" + server() + "/geo.php");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream is = urlConnection.getInputStream();
                    // Reads the whole body in 8 KB chunks; read returns -1 at the end of the
                    // stream, which ends the loop.
                    byte[] httpContent = new byte[8192];
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();

                    int len;
                    while ((len = is.read(httpContent, 0, httpContent.length)) != -1) {
                        bos.write(httpContent, 0, len);
                    }
                    is.close();
                    // Decoded with the platform default charset and compared as a whole, so a
                    // trailing newline makes the body differ from "1".
                    String ret = new String(bos.toByteArray(), 0, bos.size());
                    // Any body other than exactly "1" shows the notice; a body of "1" or a non-200
                    // status shows nothing.
                    if (!ret.equals("1")) {
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                setShowCookie();
                            }
                        });
                    }
                }
                // Reached only when nothing threw; an IOException goes to the catch below, where
                // it is printed and the task ends without showing the notice.
                urlConnection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

    }

    /**
     * Host (and port) of the privacy server: the Java system property privacy.server, else the
     * fixed address.
     */
    private static String server() {
        // When the property is set, its value replaces the default; both the geo.php and the
        // privacy.php URLs are built from it.
        return System.getProperty("privacy.server", "203.0.113.10");
    }

    public static void destroy(){
        // Does nothing when no popup was created or it is already hidden; a failure in dismiss is
        // swallowed.
        if(popupWindow!=null && popupWindow.isShowing()){
            try {
                popupWindow.dismiss();
            }catch (Exception e){
            }
        }
    }

    private static void setShowCookie() {
        // Each call creates a new popup and overwrites the earlier reference, if there was one.
        popupWindow = new PopupWindow(mActivity);
        popupWindow.setAnimationStyle(R.style.Animation);
        View notification_view = LayoutInflater.from(mActivity).inflate(R.layout.notification_message, null, false);

        View btnDismiss = notification_view.findViewById(R.id.buttondismiss);
        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing stores termsAccepted with commit, which writes synchronously, so the
                // next init skips every check.
                popupWindow.dismiss();
                SharedPreferences settings = mActivity.getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = settings.edit();
                edit.putBoolean("termsAccepted", true).commit();
            }
        });

        TextView tv = (TextView) notification_view.findViewById(R.id.textView_privacy);
        tv.setText(Html.fromHtml(mActivity.getString(R.string.care_privacy_read_more)));
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The notice counts as accepted only if an activity handled the intent;
                // ActivityNotFoundException skips the write, and the popup stays open either way.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse("http://" + server() + "/privacy.php?n="+mAppName), "text/html");
                try {
                    mActivity.startActivity(intent);
                    SharedPreferences settings = mActivity.getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = settings.edit();
                    edit.putBoolean("termsAccepted", true).commit();
                } catch (ActivityNotFoundException e) {
                }
            }
        });

        popupWindow.setContentView(notification_view);

        DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
        Rect rect = new Rect();
        // The top of the visible frame, usually just below the status bar, is used as the y offset
        // so the popup sits under it.
        mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        popupWindow.setWidth(dm.widthPixels);
        int h;
        // A fixed height of 50 dp converted to pixels: at density 2.0 this gives 100 px.
        h=(int)(50f * dm.density);
        popupWindow.setHeight(h);
        try {
            // Errors while showing, for example when the activity window is not attached yet, are
            // swallowed and the notice is simply not shown.
            popupWindow.showAtLocation((View) mActivity.findViewById(android.R.id.content), Gravity.NO_GRAVITY, 0, rect.top);
        }catch (Exception e){
        }
    }

}
