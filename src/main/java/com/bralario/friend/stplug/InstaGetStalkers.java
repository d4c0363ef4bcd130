/*
 * Ranks the accounts that liked or commented on myId's latest posts, busiest first, off the main
 * thread. onPreExecute builds one Jsoup connection carrying the WebView's Instagram cookies.
 * doInBackground reuses that connection to read up to 12 posts from the timeline, then each post's
 * JSON, and feeds every liker and commenter through count. It then writes the tally as
 * id_,username_,full name_,picture entries joined by _;. onPostExecute passes the status and that
 * text to the listener.
 */
package com.bralario.friend.stplug;

import android.os.AsyncTask;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class InstaGetStalkers extends AsyncTask<Void, Integer, String>
{
    /**
     * As in InstaGetUserInformation: the return value is only the status flag ERROR or "success",
     * and the detail text for the listener goes in stalkersInformation.
     */
    private String NO_CONNECTION_ERROR = "no connection error", ERROR = "error";
    /**
     * stalkersInformation ends as the ranked list or an error text; url and html are set only by
     * get, so they hold the last request and its body for that error text.
     */
    private String stalkersInformation = "", html = "", url = "";
    private GetStalkersInfoListener myListener;
    private Connection connection;
    private String myId;
    private WeakReference<ProgressBar> progressBar;

    public InstaGetStalkers(String myId, WeakReference<ProgressBar> progressBar)
    {
        super();
        this.myId = myId;
        this.progressBar = progressBar;
    }

    @Override
    protected void onPreExecute()
    {
        try
        {
            // GetCookies throws when no Instagram cookie exists; the catch leaves connection null,
            // which doInBackground reports as NO_CONNECTION_ERROR.
            Map<String, String> cookies = new GetCookies(false).GetMap();

            // ignoreContentType lets Jsoup accept the JSON replies it would reject as non-HTML,
            // and maxBodySize(0) lifts the size limit; every later request reuses these headers
            // and cookies, changing only the URL.
            connection = Jsoup.connect("https://www.instagram.com/").timeout(30000)
                    .userAgent("Mozilla/5.0 (Windows; U; Windows NT 6.1; rv:2.2) Gecko/20110201")
                    .referrer("http://www.instagram.com")
                    .followRedirects(true)
                    .ignoreContentType(true)
                    .maxBodySize(0)
                    .header("Accept-Language", "pt-BR,pt;q=0.8")
                    .header("Accept-Encoding", "gzip, deflate")
                    .cookies(cookies);
        }
        catch(Exception e)
        {
            connection = null;
        }
    }

    @Override
    protected String doInBackground(Void... params)
    {
        if(connection == null)
        {
            stalkersInformation = NO_CONNECTION_ERROR;
            return ERROR;
        }

        try
        {
            // my most recent posts; a null user (unknown id) throws here
            JSONArray posts = new JSONObject(get("https://www.instagram.com/graphql/query/?variables=" +
                    URLEncoder.encode("{\"id\":\"" + myId + "\",\"first\":12}", "UTF-8")))
                    .getJSONObject("data").getJSONObject("user")
                    .getJSONObject("edge_owner_to_timeline_media").getJSONArray("edges");

            // every like and every comment on my posts counts once for its account, in order met
            Map<String, InstaUser> accounts = new LinkedHashMap<>();
            // Both maps keep insertion order, so ids come out in the order first met, which
            // decides ties in the sort below.
            Map<String, Integer> counts = new LinkedHashMap<>();
            for(int i = 0; i < posts.length(); i++)
            {
                String shortcode = posts.getJSONObject(i).getJSONObject("node").getString("shortcode");
                // One request per post; Jsoup throws on a non-2xx reply, so one unreadable post
                // ends the whole task in the catch.
                JSONObject media = new JSONObject(get("https://www.instagram.com/p/" + shortcode + "/?__a=1"))
                        .getJSONObject("graphql").getJSONObject("shortcode_media");

                JSONArray likes = media.getJSONObject("edge_media_preview_like").getJSONArray("edges");
                for(int j = 0; j < likes.length(); j++)
                    count(likes.getJSONObject(j).getJSONObject("node"), accounts, counts);
                JSONArray comments = media.getJSONObject("edge_media_to_comment").getJSONArray("edges");
                for(int j = 0; j < comments.length(); j++)
                    count(comments.getJSONObject(j).getJSONObject("node").getJSONObject("owner"), accounts, counts);

                // Fills the upper half of the bar: with 3 posts it reports 666, 833, then 1000,
                // integer division rounding down.
                publishProgress(500 + 500 * (i + 1) / posts.length());
            }
            // Sent even when the timeline is empty and the loop never ran.
            publishProgress(1000);

            // most first; the sort is stable, so ties keep the order first met
            List<String> ids = new ArrayList<>(counts.keySet());
            // Descending by count; the tests' caio 3, duda 2, enzo 1, bia 1 come out in that
            // order, enzo before bia because he was met first.
            ids.sort((a, b) -> counts.get(b) - counts.get(a));

            StringBuilder builder = new StringBuilder();
            for(String id : ids)
            {
                InstaUser user = accounts.get(id);
                if(builder.length() > 0)
                    builder.append("_;");
                builder.append(user.id).append("_,").append(user.userName).append("_,")
                        .append(user.fullName).append("_,").append(user.profilePicture);
            }
            stalkersInformation = builder.toString();
        }
        catch(Exception e)
        {
            stalkersInformation = "Error:\n" +
                    e.getMessage() +
                    "\n\nDebug info:\n" +
                    "Extracting stalkers\n\n" +
                    "url:\n" +
                    url + "\n\n" +
                    "html:\n" +
                    html;
            return ERROR;
        }

        return "success";
    }

    private String get(String url) throws Exception
    {
        this.url = url;
        // Cleared first so that, if execute throws, the error text shows no stale body from the
        // previous page.
        html = "";
        html = connection.url(url).execute().body();
        return html;
    }

    private void count(JSONObject account, Map<String, InstaUser> accounts, Map<String, Integer> counts) throws Exception
    {
        String id = account.getString("id");
        // The user's own likes and comments never count.
        if(id.equals(myId))
            return;
        if(!accounts.containsKey(id))
        {
            InstaUser user = new InstaUser();
            user.setId(id);
            user.setUserName(account.getString("username"));
            user.setFullName(account.getString("full_name"));
            user.setProfilePicture(account.getString("profile_pic_url"));
            // matches("") holds only for an empty string, so an empty full name shows as the
            // username.
            if(user.fullName.matches(""))
                user.fullName = user.userName;
            accounts.put(id, user);
        }
        counts.merge(id, 1, Integer::sum);
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        // The bar may be gone or never given (a WeakReference to null); the update is then
        // dropped.
        ProgressBar bar = progressBar.get();
        if(bar != null)
            bar.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);
        // isError is true only for ERROR; with no listener set the result is dropped.
        if(myListener != null)
            myListener.stalkersInfoExtracted(result.matches(ERROR), stalkersInformation);
    }

    public void setListener(GetStalkersInfoListener eventListener) { myListener = eventListener; }
    public interface GetStalkersInfoListener
    {
        void stalkersInfoExtracted(boolean isError, String finalString);
    }
}
