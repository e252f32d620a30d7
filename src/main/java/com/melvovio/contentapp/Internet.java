/*
 * Sends form-encoded POST requests to the app's API gateway and returns the response body as a
 * string. A bare method name is expanded to a full gateway URL. Failed or empty responses are
 * retried up to five times, and the method returns an empty string when none succeeds.
 */
package com.melvovio.contentapp;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

public class Internet {

    /**
     * Returns the body only for status codes below 300; other statuses throw, and the retry loop
     * catches them.
     */
    private static ResponseHandler<String> handler = new BasicResponseHandler();

    public static String request(String url, List<NameValuePair> parameters) {


        // Check for parameters
        if (parameters == null)
            parameters = new ArrayList<NameValuePair>();
        if (!url.contains("http://"))
            url = "http://api.example/api/gateway/call/1.4/" + url;

        try {
            // Create client, request and entity
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(url);
            if (parameters != null) {
                UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parameters, HTTP.UTF_8);
                post.setEntity(ent);
            }

            // Execute
            String result = "";

            // Retry 5
            for (int i = 0; i < 5; i++) {

                // An empty result counts as a failure. The loop stops at the first non-empty body,
                // so there are at most five attempts and empty bodies are retried too.
                if (!result.equalsIgnoreCase(""))
                    break;

                try {
                    result = client.execute(post, handler);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return result;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }


}
