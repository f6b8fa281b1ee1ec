/*
 * Downloads one agency's keyword file in the background and hands the resulting set to a listener
 * on the UI thread. doInBackground builds the URL from only the first tag, reads the whole body,
 * splits it on semicolons into a HashSet, and returns null on any failure, so the listener must
 * accept null.
 */
package com.quaralio.base;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Asynchronous task that fetches the semicolon separated keyword list for an
 * agency.
 */
public class KeywordsTask extends AsyncTask<String, Void, HashSet<String>> {

    private static final String TAG = KeywordsTask.class.getSimpleName();

    private KeywordsListener listener;
    private DefaultHttpClient httpClient;


    public KeywordsTask(DefaultHttpClient httpClient,
            KeywordsListener listener) {
        this.listener = listener;
        this.httpClient = httpClient;
    }

    public interface KeywordsListener {
        void onKeywords(HashSet<String> keywords);
    }

    @Override
    protected HashSet<String> doInBackground(String... agencyTags) {
        try {
            // Uri.encode escapes the tag so characters such as spaces or slashes stay inside one
            // path segment.
            String url = "http://keywords.example/static/"
                    + Uri.encode(agencyTags[0]) + ".keywords";
            Log.d(TAG, "doInBackground: url='" + url + "'");
            HttpGet httpGet = new HttpGet(url);
            HttpResponse response = httpClient.execute(httpGet);
            byte buff[] = new byte[256];
            InputStream stream = response.getEntity().getContent();
            // The body is read in chunks of at most 256 bytes until the stream ends. An empty body
            // makes the first read return -1, the write then throws, and the task yields null.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int length = stream.read(buff);
            do {
                body.write(buff, 0, length);
            } while ((length = stream.read(buff)) != -1);
            stream.close();
            // Decoded with the platform default charset.
            String keywords = body.toString();
            Log.d(TAG, "    keywords='" + keywords + "'");
            // split drops trailing empty strings but keeps inner ones, and the set removes
            // repeats: "a;b;;a;" splits to "a", "b", "", "a", giving the set {"a", "b", ""}.
            String splitKeywords[] = keywords.split(";");
            HashSet<String> keywordList = new HashSet<String>();
            for (String keyword : splitKeywords)
                keywordList.add(keyword);
            return keywordList;
        } catch (IOException e) {
            Log.w(TAG, "error fetching keywords", e);
        } catch (Throwable t) {
            Log.w(TAG, "throwable fetching keywords", t);
        }
        return null;
    }

    @Override
    protected void onPostExecute(HashSet<String> keywords) {
        // Runs on the UI thread and receives null when the fetch failed.
        listener.onKeywords(keywords);
    }

}
