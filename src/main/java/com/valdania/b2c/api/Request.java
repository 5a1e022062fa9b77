/*
 * Sends HTTP GET and POST requests to the backend and returns the response body as text, but first
 * checks whether this app version is still supported. Both request methods call
 * isApplicationSupported. At most once an hour, that method calls getStringMethod itself to ask
 * the server, and it saves the check time in the default shared preferences before making that
 * call. A version the server rejects opens the obsolete-application screen. Requests return null
 * whenever the check reports false.
 */
package com.valdania.b2c.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.valdania.R;
import com.valdania.b2c.ValdaniaApplication;
import com.valdania.b2c.ui.dialog.ApplicationObsoleteActivity;
import com.valdania.b2c.utils.SharedPreferencesUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class Request {

    /**
     * Service path segments. A request URL is the base URL, then a service, a slash and one of the
     * method names below, as isApplicationSupported builds it from USER_SERVICE and
     * IS_APPLICATION_SUPPORTED.
     */
    public static final String USER_SERVICE = "userService/v01";
    public static final String SYSTEM_SERVICE = "systemService/v01";
    public static final String ORDER_SERVICE = "orderService/v01";
    public static final String VENUE_SERVICE = "venueService/v01";

    public static final String REST_CLIENT = "rest/client";
    public static final String REST_SYSTEM = "rest/system";

    /**
     * Milliseconds, used for both the connect and read timeouts of GET requests; 10000 is ten
     * seconds.
     */
    private static final int SOCKET_TIMEOUT = 10000;

    public static final String SIGN_IN = "signIn";
    public static final String SIGN_UP = "signUp";
    public static final String SIGN_IN_FACEBOOK = "signInFacebook";
    public static final String GET_CLIENT = "getClient";
    public static final String SIGN_OUT = "signOut";
    public static final String RESET_PASSWORD = "resetPassword";
    public static final String CHANGE_LANGUAGE = "changeLanguage";
    public static final String SEARCH_PARTNERSHIP_VENUES = "searchPartnershipVenues";
    public static final String GET_VENUE_HISTORY = "getVenueHistory";
    public static final String GET_MENU = "getMenu";
    public static final String GET_MENU_BY_VENUE_ID = "getMenuByVenueId";
    public static final String GET_MENU_ITEM_DETAIL_BY_ID = "getMenuItemDetailById";
    public static final String GET_MENU_ITEM_DETAIL_BY_UUID = "getMenuItemDetailByUUID";
    public static final String GET_MENU_ITEM_DETAIL = "getMenuItemDetail";
    public static final String CALCULATE_PRICE = "calculatePrice";
    public static final String CREATE_ORDER = "createOrder";
    public static final String CREATE_MESSAGE = "createMessage";
    public static final String GET_ORDER_SUMMARY = "getOrderSummary";
    public static final String IS_APPLICATION_SUPPORTED = "isApplicationSupported";
    public static final String ARE_ACTIVE_OPERATIONS_ALLOWED = "areActiveOperationsAllowed";
    public static final String CREATE_ACTION_REQUEST = "createActionRequest";
    public static final String VALIDATE_SPOT_TOKEN = "validateSpotToken";
    public static final String CHECK_IN = "checkIn";
    public static final String CHECK_OUT = "checkOut";
    public static final String CHANGE_SPOT = "changeSpot";
    public static final String CHECK_IN_USING_SPOT_ID = "checkInUsingSpotId";
    public static final String REPORT_FE_APPLICATION_ERROR = "reportFeApplicationError";
    public static final String REGISTER_TERMINAL = "registerTerminal";
    public static final String GET_SPOT_BY_TOKEN = "getSpotByToken";
    public static final String SEARCH_VENUES_ELIGIBLE_FOR_CHECK_IN = "searchVenuesEligibleForCheckIn";
    public static final String GET_SPOT_GROUPS_FOR_VENUE = "getSpotGroupsForVenue";
    public static final String GET_VENUE_DETAIL = "getVenueDetail";
    public static final String SEARCH_VENUES = "searchVenues";
    public static final String GET_VENUE_DETAIL_BY_ID = "getVenueDetailById";
    public static final String GET_VENUE_BY_MENU_ITEM_UUID = "getVenueByMenuItemUUID";
    public static final String GET_SESSION_HISTORY = "getSessionHistory";
    public static final String GET_RECENTLY_CHECKED_IN_VENUES = "getRecentlyCheckedInVenues";
    public static final String GET_CODE_BOOKS = "getCodeBooks";
    public static final String GET_IMAGE = "getImage";
    public static final String GET_CODE_BOOKS_BY_LANGUAGE = "getCodeBooksByLanguage";

    /**
     * Sent with MAJOR_VERSION and MINOR_VERSION as query parameters of the support check, so the
     * server judges this client by type, major 1 and minor 9.
     */
    public static final String APPLICATION_TYPE = "CLIENT_ANDROID_APP";

    public static final int MAJOR_VERSION = 1;
    public static final int MINOR_VERSION = 9;

    public static final String API_VERSION = "v01";

    /**
     * Returns the response body, or null without making any request when isApplicationSupported
     * returns false.
     */
    public static String getStringMethod(String url) throws IOException, InvalidTokenException {

        if (isApplicationSupported()) {
            URL obj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(SOCKET_TIMEOUT);
            conn.setReadTimeout(SOCKET_TIMEOUT);

            conn.setRequestProperty("Content-length", "0");
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);

            conn.connect();

            int status = conn.getResponseCode();

            BufferedReader br = null;

            // HttpURLConnection gives the body of an error response only through getErrorStream,
            // so 401 and 500 read from there; any other status of 400 or above makes
            // getInputStream throw IOException.
            if (status == 500 || status == 401) {
                br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
            } else {
                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            }

            StringBuilder sb = new StringBuilder();

            String line;
            try {
                while ((line = br.readLine()) != null) {
                    // Every line, the last included, gets a trailing newline, so a body of true
                    // comes back as true followed by a newline and callers must trim it, as the
                    // support check does.
                    sb.append(line).append("\n");
                }
            } finally {
                br.close();
            }
            String result = sb.toString();

            switch (status) {
                case 401:
                    // unauthorized REST
                    throw new IllegalStateException("Unauthorized");
                // A 500 whose body mentions SessionTokenNotValid raises InvalidTokenException; any
                // other 500 falls through to default and its error body is returned as an ordinary
                // result.
                case 500:
                    if (result.contains("SessionTokenNotValid")) {
                        throw new InvalidTokenException();
                    }
                default:
                    break;
            }

            return result;
        }

        return null;
    }

    /**
     * Posts params as a UTF-8 JSON body and returns the response text, with the same support
     * check, stream choice and newline handling as getStringMethod; unlike it, a 401 here raises
     * InvalidTokenException.
     */
    public static String postStringMethod(String stringUrl, String params)
            throws InvalidTokenException, IOException {

        if (isApplicationSupported()) {
            URL url = new URL(stringUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(10000 /* milliseconds */);
            connection.setConnectTimeout(10000 /* milliseconds */);

            // basic JSON
            connection.addRequestProperty("Accept", "application/json;charset=UTF-8");
            connection.addRequestProperty("Content-type", "application/json;charset=UTF-8");

            // prepare POST
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            // setDoOutput(true) must be set before getOutputStream can be used to write a request
            // body.
            connection.setDoOutput(true);

            // writes parameters
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(params);
            writer.flush();
            // The body is fully written and closed before getResponseCode, which sends the request
            // and waits for the reply.
            writer.close();
            os.close();

            // try to construct BufferedReader from errorStream which is
            // filled when error happens
            BufferedReader br = null;

            int status = connection.getResponseCode();

            if (status == 500 || status == 401) {
                br = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
            } else {
                br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            }

            StringBuilder sb = new StringBuilder();

            String line;
            try {
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            } finally {
                br.close();
            }

            String result = sb.toString();

            switch (status) {
                case 401:
                    // unauthorized REST
                    throw new InvalidTokenException();
                case 500:
                    if (result.contains("SessionTokenNotValid")) {
                        throw new InvalidTokenException();
                    }
                default:
                    break;
            }

            return result;
        }

        return null;
    }

    /**
     * Returns true if a check ran within the last hour or the server has just confirmed support,
     * and false after a failed or negative check. Example: a check 10 minutes ago returns true
     * with no network call, while a check 2 hours ago, or none ever because the stored time
     * defaults to 0, triggers a request.
     */
    public static boolean isApplicationSupported() {

        final String baseURL = "https://backend.example/be-prod/rest/client/";

        boolean isSupported = false;

        Context context = ValdaniaApplication.getInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        Long lastCheck = prefs.getLong(context.getString(R.string.pref_last_check), 0L);
        Long currentTime = System.currentTimeMillis();

        long elapsedTime = currentTime - lastCheck;

        // ask the server at most once an hour, otherwise assume supported
        if (elapsedTime >= 3600000) {
            // The new time is committed synchronously before the request because getStringMethod
            // calls back into this method. The nested call then sees an elapsed time near zero and
            // returns true instead of recursing again.
            prefs.edit().putLong(context.getString(R.string.pref_last_check), currentTime).commit();
            try {
                String result = Request.getStringMethod(baseURL + Request.USER_SERVICE + "/"
                        + Request.IS_APPLICATION_SUPPORTED
                        + "?applicationType=" + Request.APPLICATION_TYPE
                        + "&majorVersion=" + Request.MAJOR_VERSION
                        + "&minorVersion=" + Request.MINOR_VERSION);

                // Boolean.parseBoolean yields true only for the word true in any letter case, so
                // an empty or unexpected body counts as unsupported.
                isSupported = Boolean.parseBoolean(result.trim());

                if (!isSupported) {
                    // Records the unsupported state under its own key. The check time stays at
                    // now, so calls in the next hour return true without asking again.
                    SharedPreferences.Editor editor = prefs.edit().putBoolean(ValdaniaApplication
                            .getInstance().getString(R.string.pref_key_is_supported), false);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        editor.apply();
                    } else {
                        editor.commit();
                    }

                    Intent obsoleteActivity = new Intent(ValdaniaApplication.getInstance(),
                            ApplicationObsoleteActivity.class);
                    // Starting an activity from the application context rather than from an
                    // activity requires FLAG_ACTIVITY_NEW_TASK.
                    obsoleteActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ValdaniaApplication.getInstance().startActivity(obsoleteActivity);
                }
            } catch (IOException e) {
                e.printStackTrace();

                // Restores the previous check time so the next call asks the server again; this
                // call still returns false, so the calling request returns null.
                SharedPreferencesUtils.applyCompat(prefs.edit().putLong(context
                        .getString(R.string.pref_last_check), lastCheck));
            } catch (InvalidTokenException e) {
                e.printStackTrace();

                SharedPreferencesUtils.applyCompat(prefs.edit().putLong(context
                        .getString(R.string.pref_last_check), lastCheck));
            }
        }

        return elapsedTime < 3600000 || isSupported;
    }
}
