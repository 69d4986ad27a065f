/*
 * Posts the login and password as a form body to a fixed server address and turns the reply into
 * an auth status string (checkAuth) or a list of Record objects (fetchItems). Both read the reply
 * through getUrlString, drop anything before the first '<' and test fixed character positions for
 * the server's failure text. fetchItems parses MATCH elements with an XmlPullParser, and when a
 * Context was given, text nodes are also stored as the license value SettingsActivity shows. Both
 * turn network and parsing errors into a return value instead of throwing.
 */
package com.example.mirro.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.example.mirro.model.Record;
import com.example.mirro.strangebets.SettingsActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class StrangeFetcher {
    private static final String TAG = "StrangeFetcher";
    private static final String URL = "http://bets.example/nextgoal/strange.php";
    private static final String PARAM = "login=%1$s&pass=%2$s";
    /**
     * checkAuth returns one of these three markers, a slice of the reply, or null when it catches
     * an exception.
     */
    public static final String AUTH_COMPLETE = "authComplete";
    public static final String AUTH_ERROR = "authError";
    public static final String CONN_ERROR = "connError";
    /**
     * Form body built in the constructor, e.g. login a and password b give login=a&pass=b.
     */
    private String mParamAuth;
    /**
     * Null unless the three-argument constructor is used; parseItems writes the license preference
     * only when it is set.
     */
    private Context mContext = null;

    public StrangeFetcher(String login, String password) {
        mParamAuth = String.format(PARAM, login, password);
    }

    public StrangeFetcher(String login, String password, Context context) {
        mParamAuth = String.format(PARAM, login, password);
        this.mContext = context;
    }

    private byte[] getUrlBytes(String urlSpec) throws IOException {
        URL url = new URL(urlSpec);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Read timeout 10 s and connect timeout 15 s; a read timeout is caught below and yields
        // null.
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(15000);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Length", Integer.toString(mParamAuth.getBytes().length));

        conn.setDoInput(true);
        conn.setDoOutput(true);

        // Getting the output stream opens the connection, so the body is sent here and connect()
        // adds nothing.
        conn.getOutputStream().write(mParamAuth.getBytes("UTF-8"));
        conn.connect();
        byte[] bodyBytes = null;
        ByteArrayOutputStream out = null;
        try {

            out = new ByteArrayOutputStream();

            InputStream in = conn.getInputStream();
            // Any status other than 200 returns null, which callers treat as a failed fetch.
            if(conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            int bytesRead = 0;
            byte[] buffer = new byte[1024];
            // Copies the body in 1024-byte chunks until read returns -1 at the end of the stream.
            while ((bytesRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, bytesRead);
            }
            out.close();
            bodyBytes = out.toByteArray();
        } catch (SocketTimeoutException e) {
            return bodyBytes;
        } finally {
            // Runs on every exit, including the early null returns.
            conn.disconnect();
        }
        return bodyBytes;
    }

    private String getUrlString(String urlSpec) throws IOException {
        String s = null;
        try {
            // new String(null) throws NullPointerException, so a null body becomes a null string
            // here; bytes are decoded with the platform default charset.
            s = new String(getUrlBytes(urlSpec));
        } catch (NullPointerException e) {
            // no response body
        }
        return s;
    }

    public String checkAuth() {
        String s = null;

        try {
            String xml1 = getUrlString(URL);
            if(xml1 != null) {
                // With no '<', indexOf gives -1 and substring throws
                // StringIndexOutOfBoundsException, caught below so the result is null; replies
                // shorter than the positions checked end the same way.
                int simbol = xml1.indexOf("<");
                String xml = xml1.substring(simbol);
                // Compares the 19 characters at indexes 10 to 28 with the failure text, then the 7
                // at 10 to 16 with "License", in which case the 10 characters at 30 to 39 become
                // the result.
                if(xml.substring(10, 29).equals("Autorization Failed")) {
                    s = AUTH_ERROR;
                } else if(xml.substring(10, 17).equals("License")) {
                    s = xml.substring(30, 40);
                } else s = AUTH_COMPLETE;

            } else {
                // A null reply string maps to CONN_ERROR, while an IOException instead leaves s
                // null.
                s = CONN_ERROR;
            }
        } catch (IOException ioe) {
            Log.e(TAG, "Failed to parse items", ioe);
        } catch (NullPointerException | StringIndexOutOfBoundsException xml) {
            Log.e(TAG, "Failed to parse items", xml);
        }
        return s;
    }

    public ArrayList<Record> fetchItems() {
        ArrayList<Record> items = new ArrayList<>();

        try {
            String xmlString1 = getUrlString(URL);
            if(xmlString1 != null) {
                int simbol = xmlString1.indexOf("<");
                String xmlString = xmlString1.substring(simbol);
                if(xmlString.substring(10, 29).equals("Autorization Failed")) {
                    // Null rather than an empty list signals failure, and StrangeService then
                    // skips notifying; an empty list means the reply held no MATCH elements.
                    items = null;
                } else {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = factory.newPullParser();
                    parser.setInput(new StringReader(xmlString));
                    // Namespace processing is off, so element and attribute names are matched as
                    // plain strings.
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parseItems(items, parser);
                }
            } else {
                items = null;
            }
        } catch (IOException ioe) {
            Log.e(TAG, "Failed to fetch items", ioe);
            items = null;
        } catch (XmlPullParserException xppe) {
            Log.e(TAG, "Failed to parse items", xppe);
            items = null;
        } catch (NullPointerException | StringIndexOutOfBoundsException xml) {
            Log.e(TAG, "Failed to parse items", xml);
            items = null;
        }
        return items;
    }

    private void parseItems(ArrayList<Record> items, XmlPullParser parser)
            throws XmlPullParserException, IOException {
        // Starts with next() because the parser sits at START_DOCUMENT after setInput.
        int eventType = parser.next();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            // Text content carries the license date
            if(eventType == XmlPullParser.TEXT && mContext != null) {
                // Each TEXT event overwrites the stored value, so the last text node in the
                // document is what remains.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                sp.edit().putString(SettingsActivity.PREF_LICENSE, parser.getText()).apply();
            }
            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("MATCH")) {
                Record item = new Record();
                // Copies known attributes by name; LEAGUE is stored as the region, and names not
                // listed are ignored.
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    switch (parser.getAttributeName(i)) {
                        case "ID":
                            item.setId(parser.getAttributeValue(i));
                            break;
                        case "DATE":
                            item.setDate(parser.getAttributeValue(i));
                            break;
                        case "TIME":
                            item.setTime(parser.getAttributeValue(i));
                            break;
                        case "HOME":
                            item.setHome(parser.getAttributeValue(i));
                            break;
                        case "AWAY":
                            item.setAway(parser.getAttributeValue(i));
                            break;
                        case "SCORE":
                            item.setScore(parser.getAttributeValue(i));
                            break;
                        case "LEAGUE":
                            item.setRegion(parser.getAttributeValue(i));
                            break;
                        case "STATUS":
                            item.setStatus(parser.getAttributeValue(i));
                            break;
                        case "SUM":
                            item.setSum(parser.getAttributeValue(i));
                            break;
                        case "BET":
                            item.setBet(parser.getAttributeValue(i));
                            break;
                        case "ODDS":
                            item.setODDS(parser.getAttributeValue(i));
                            break;
                        case "PR":
                            item.setPR(parser.getAttributeValue(i));
                            break;
                        case "COUNT":
                            item.setCount(parser.getAttributeValue(i));
                            break;
                        case "KPR":
                            item.setKPR(parser.getAttributeValue(i));
                            break;
                    }
                }
                // One record per MATCH start tag, added in document order.
                items.add(item);
            }
            eventType = parser.next();
        }
    }

}
