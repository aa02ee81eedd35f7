/*
 * Reads the current time from a remote web server off the main thread by sending a HEAD request
 * and parsing the HTTP Date header of a 200 response. doInBackground yields epoch milliseconds, or
 * -1 on any failure, and onPostExecute passes only positive results to the listener, as whole
 * seconds.
 */
package ch.regent.tunablewhite.manager;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CurrentTimeManagerTask extends AsyncTask<Integer, Integer, Long> {

    private onTimeReceivedListener mOnTimeReceivedListener;

    public CurrentTimeManagerTask(onTimeReceivedListener listener) {
        mOnTimeReceivedListener = listener;
    }

    @Override
    protected Long doInBackground(Integer... params) {
        try {
            URL url = new URL("https://ptb.de");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("HEAD");
            if (urlConnection.getResponseCode() == 200) {
                String date = urlConnection.getHeaderField("Date");
                if (date != null) {
                    // Locale.ENGLISH makes the parser accept English day and month abbreviations
                    // whatever the device locale is; a header that does not match the pattern
                    // throws and ends in -1.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
                    Date dateObj = dateFormat.parse(date);
                    return dateObj.getTime();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1l;
    }

    @Override
    protected void onPostExecute(final Long date) {
        super.onPostExecute(date);
        if (date > 0 && mOnTimeReceivedListener != null) {
            // Integer division drops the milliseconds, so 1500 ms becomes 1 s.
            mOnTimeReceivedListener.onTimeReceivedListener(date / 1000);
        }
    }


    public interface onTimeReceivedListener{
        void onTimeReceivedListener(long seconds);
    }
}
