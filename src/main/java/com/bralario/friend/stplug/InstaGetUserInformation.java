/*
 * Fetches the Instagram home page in the background using stored session cookies, slices out the
 * JSON block that describes the logged-in viewer, and reports id, username, full name and picture
 * URL to a listener. onPreExecute builds the Jsoup connection on the UI thread, doInBackground
 * uses it to fill meInformation and returns "error" or "success", and onPostExecute turns that
 * result into the listener's isError flag. A listener has to be set before execute, or the result
 * is dropped.
 */
package com.bralario.friend.stplug;

import android.os.AsyncTask;

import java.util.Map;

import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class InstaGetUserInformation extends AsyncTask<Void, Integer, String>
{
    /**
     * ERROR is both the value doInBackground returns on failure and the pattern onPostExecute
     * matches against that result.
     */
    private String NO_CONNECTION_ERROR = "no connection error", ERROR = "error";
    /**
     * meInformation is the payload handed to the listener: the joined user fields on success, or
     * an error text; html is kept so the error text can include the fetched page.
     */
    private String meInformation = "", html = "";
    private GetUserInfoListener myListener;
    private Connection connection;
    private String workString;
    private InstaUser me = new InstaUser();

    public InstaGetUserInformation()
    {
        super();
    }

    @Override
    protected void onPreExecute()
    {
        try
        {
            Map<String, String> cookies = new GetCookies(false).GetMap();

            // maxBodySize(0) lifts Jsoup's body size limit so the whole page is read before the
            // substring search; the timeout is 30 seconds.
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
            // Any exception while reading cookies or building the request leaves connection null,
            // so doInBackground reports NO_CONNECTION_ERROR without making a request.
            connection = null;
        }
    }

    @Override
    protected String doInBackground(Void... params)
    {
        if(connection == null)
        {
            meInformation = NO_CONNECTION_ERROR;
            return ERROR;
        }

        try
        {
            // load the page and skip its first part
            html = connection.get().toString();
            // A page shorter than 7000 characters throws here, and the catch turns that into an
            // error result.
            workString = html.substring(7000);

            // cut out the JSON block with my info
            String userInfo = workString.substring(workString.indexOf("csrf_token") - 2, workString.indexOf("},\"supp") + 2);
            // The slice runs from two characters before the first "csrf_token" to two characters
            // past the first "},\"supp", and it must parse as a JSON object; if either marker is
            // absent, indexOf gives -1 and the substring or the parse fails into the catch.
            JSONObject obj = new JSONObject(userInfo);

            // Only a present, non-null viewer fills in me; otherwise this method leaves me's
            // fields unset and still returns success.
            if(obj.has("viewer") && !obj.isNull("viewer"))
            {
                me.setId(obj.getJSONObject("viewer").getString("id"));
                me.setFullName(obj.getJSONObject("viewer").getString("full_name"));
                me.setUserName(obj.getJSONObject("viewer").getString("username"));
                me.setProfilePicture(obj.getJSONObject("viewer").getString("profile_pic_url"));
                // matches("") is true only for an empty full name, in which case the username is
                // used so the display name is not blank.
                if(me.fullName.matches(""))
                    me.fullName = me.userName;
            }

            // Example: id 42, username ann, full name Ann B and picture URL P give "42_,ann_,Ann
            // B_,P", so the receiver splits on "_,".
            meInformation = me.id + "_," + me.userName + "_," + me.fullName + "_," + me.profilePicture;
        }
        catch(Exception e)
        {
            // Network errors, a short page, missing markers, bad JSON and missing keys all end
            // here; the message plus the whole fetched html go to the listener as debug text.
            meInformation = "Error:\n" +
                    e.getMessage() +
                    "\n\nDebug info:\n" +
                    "Extracting userInformation\n\n" +
                    "url:\n" +
                    "https://www.instagram.com/\n\n" +
                    "html:\n" +
                    html;
            return ERROR;
        }

        return "success";
    }

    @Override
    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);
        // me.getId() is passed in both branches, so on error it carries whatever id was set before
        // the failure, if any.
        if(result.matches(ERROR))
        {
            if(myListener != null)
                myListener.userInfoExtracted(true, meInformation, me.getId());
        }
        else
        {
            if(myListener != null)
                myListener.userInfoExtracted(false, meInformation, me.getId());
        }
    }

    public void setListener(GetUserInfoListener eventListener) { myListener = eventListener; }
    /**
     * Called on the UI thread from onPostExecute; finalString is meInformation and myId is the
     * extracted id.
     */
    public interface GetUserInfoListener
    {
        void userInfoExtracted(boolean isError, String finalString, String myId);
    }
}
