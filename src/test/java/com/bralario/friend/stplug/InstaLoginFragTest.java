/*
 * Checks the Instagram login dialog end to end against a WebSite built from DATA. Each test opens
 * the dialog as the game does and plays the site's part by planting a session cookie and calling
 * the WebView's page-finished callback. It then idles the main looper while the background tasks
 * run and reads the results from the messages UnityPlayer records. setUp clears those messages and
 * builds the activity that becomes UnityPlayer.currentActivity; tearDown stops the server.
 */
package com.bralario.friend.stplug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.ref.WeakReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.WebSite;

@RunWith(RobolectricTestRunner.class)
public class InstaLoginFragTest
{
    /**
     * SITE has no trailing slash: it is the cookie URL, and the home page is SITE + "/".
     */
    static final String SITE = "https://www.instagram.com", LOGIN_PAGE = SITE + "/accounts/login/";
    // eva (1) is the user: her posts, newest first, bring caio 3 points, duda 2, enzo and bia 1 each
    // (a tie, enzo met first); bia's (2) post names an account the site lacks, so reading it fails.
    static final String DATA = "{'accounts': ["
            + "{'id': '1', 'username': 'eva', 'full_name': 'Eva Rocha', 'profile_pic_url': 'pic1', 'session': 's1'},"
            + "{'id': '2', 'username': 'bia', 'full_name': '', 'profile_pic_url': 'pic2', 'session': 's2'},"
            + "{'id': '3', 'username': 'caio', 'full_name': 'Caio', 'profile_pic_url': 'pic3'},"
            + "{'id': '4', 'username': 'duda', 'full_name': 'Duda', 'profile_pic_url': 'pic4'},"
            + "{'id': '5', 'username': 'enzo', 'full_name': 'Enzo', 'profile_pic_url': 'pic5'}],"
            + "'posts': ["
            + "{'shortcode': 'P3', 'owner': '1', 'likes': ['3', '1'], 'comments': [{'id': '4', 'text': 'wow'}]},"
            + "{'shortcode': 'B1', 'owner': '2', 'likes': ['9'], 'comments': []},"
            + "{'shortcode': 'P2', 'owner': '1', 'likes': ['4', '3'], 'comments': [{'id': '3', 'text': 'a'}, {'id': '1', 'text': 'b'}]},"
            + "{'shortcode': 'P1', 'owner': '1', 'likes': ['5', '2'], 'comments': []}]}";

    UnityPlayerActivity activity;
    WebSite site;

    @Before
    public void setUp() throws Exception
    {
        // messages is static and outlives each test, so counts in awaitMessage start from zero
        // only after this.
        UnityPlayer.messages.clear();
        // setup runs onCreate, which makes this activity UnityPlayer.currentActivity, where open
        // looks for the dialog.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        site = new WebSite(new JSONObject(DATA));
    }

    @After
    public void tearDown()
    {
        site.stop();
    }

    /** Opens the dialog as the game does, from UnityPlayer.currentActivity. */
    static InstaLoginFrag open(boolean shouldGetStalkers, boolean shouldLogout)
    {
        InstaLoginFrag.newInstance(shouldGetStalkers, shouldLogout);
        // Idling runs the main-thread work newInstance queued, so the fragment can then be found
        // by its tag.
        idleMainLooper();
        return (InstaLoginFrag) UnityPlayer.currentActivity.getFragmentManager().findFragmentByTag(InstaLoginFrag.FRAGMENT_TAG);
    }

    /** Plays the site's part in a login: the session cookie, then the page the WebView reached. */
    InstaLoginFrag login(boolean shouldGetStalkers, String session)
    {
        // A null session plants no cookie, the path loginWithoutCookiesIsAnError takes.
        if(session != null)
            CookieManager.getInstance().setCookie(SITE, "sessionid=" + session);
        InstaLoginFrag frag = open(shouldGetStalkers, false);
        pageFinished(frag, SITE + "/");
        return frag;
    }

    static void pageFinished(InstaLoginFrag frag, String url)
    {
        // Robolectric's WebView loads nothing, so the client's callback is called by hand with the
        // URL the page would have reached.
        shadowOf(frag.webView).getWebViewClient().onPageFinished(frag.webView, url);
        idleMainLooper();
    }

    /** Idles the main looper, while the tasks run on their threads, until done or 20 s have passed. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException
    {
        // At most 2000 rounds of 10 ms, 20 s, returning quietly on timeout; idling is what runs
        // the results and progress the tasks post to the main looper.
        for(int i = 0; i < 2000 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            idleMainLooper();
        }
    }

    /** Idles the main looper until the host has received count messages; returns the last one. */
    static String[] awaitMessage(int count) throws InterruptedException
    {
        idleUntil(() -> UnityPlayer.messages.size() >= count);
        // Turns a timeout into a clear failure instead of an index error on the next line.
        assertTrue(UnityPlayer.messages.size() >= count);
        // count is 1-based: awaitMessage(2) returns the second message.
        return UnityPlayer.messages.get(count - 1);
    }

    @Test
    public void loginSendsUserDataAndCloses() throws Exception
    {
        InstaLoginFrag frag = login(false, "s1");
        assertArrayEquals(new String[]{"InstaController", "UserDataExtracted", "1_,eva_,Eva Rocha_,pic1"}, awaitMessage(1));
        // One more idle lets the dialog's removal run after the message.
        idleMainLooper();
        assertFalse(frag.isAdded());
    }

    @Test
    public void loginWithoutCookiesIsAnError() throws Exception
    {
        login(false, null);
        String[] message = awaitMessage(1);
        assertEquals("ErrorExtractingInfo", message[1]);
        assertEquals("no connection error", message[2]);
    }

    @Test
    public void stalkersRankedAndProgressFull() throws Exception
    {
        InstaLoginFrag frag = login(true, "s1");
        assertEquals("UserDataExtracted", awaitMessage(1)[1]);
        // Ranked as DATA's comment gives; eva's own like on P3 and comment on P2 don't count, and
        // bia's empty full name shows as bia.
        assertArrayEquals(new String[]{"InstaController", "StalkersDataExtracted",
                "3_,caio_,Caio_,pic3_;4_,duda_,Duda_,pic4_;5_,enzo_,Enzo_,pic5_;2_,bia_,bia_,pic2"}, awaitMessage(2));
        assertEquals(1000, frag.progressBar.getProgress());
    }

    @Test
    public void failingStalkerReadsAreErrors() throws Exception
    {
        // bia's empty full name falls back to her username; her post can't be read
        login(true, "s2");
        // As bia, the one post read is B1, whose like from account 9 makes the site answer 404.
        assertEquals("2_,bia_,bia_,pic2", awaitMessage(1)[2]);
        String[] message = awaitMessage(2);
        assertEquals("ErrorExtractingInfo", message[1]);
        // The error text carries the last URL get requested, the failing post's.
        assertTrue(message[2], message[2].startsWith("Error:\n") && message[2].contains(SITE + "/p/B1/?__a=1"));

        // an id the site doesn't know
        String[] result = new String[1];
        // The timeline for an unknown id has a null user, so reading it throws; progress updates
        // go nowhere.
        InstaGetStalkers task = new InstaGetStalkers("99", new WeakReference<>(null));
        // A one-element array, since the lambda can only capture an effectively final variable.
        task.setListener((isError, finalString) -> result[0] = isError + " " + finalString);
        task.execute();
        idleUntil(() -> result[0] != null);
        assertTrue(result[0], result[0].startsWith("true Error:"));
    }

    @Test
    public void logoutClearsCookiesAndStartsOver()
    {
        CookieManager.getInstance().setCookie(SITE, "sessionid=s1");
        // With shouldLogout the dialog clears the cookies, stores "no" as currentUser and loads
        // the login page.
        InstaLoginFrag frag = open(false, true);
        assertNull(CookieManager.getInstance().getCookie(SITE));
        assertEquals("no", PreferenceManager.getDefaultSharedPreferences(activity).getString("currentUser", null));
        assertEquals(LOGIN_PAGE, shadowOf(frag.webView).getLastLoadedUrl());
    }

    @Test
    public void pagesMetDuringLogin()
    {
        InstaLoginFrag frag = open(false, false);
        pageFinished(frag, LOGIN_PAGE);
        assertEquals(View.VISIBLE, frag.webView.getVisibility());
        assertEquals(View.GONE, frag.loadingHolder.getVisibility());

        // A reactivated-account page sends the WebView to the home page and hides it.
        pageFinished(frag, SITE + "/accounts/reactivated/");
        assertEquals(SITE + "/", shadowOf(frag.webView).getLastLoadedUrl());
        assertEquals(View.GONE, frag.webView.getVisibility());

        CookieManager.getInstance().setCookie(SITE, "sessionid=s1");
        // The signup page, reached with a session, counts as an unregistered account: a toast,
        // cookies cleared, the login page loaded again.
        pageFinished(frag, SITE + "/accounts/signup/");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("It appears that this is not a registered account"));
        assertNull(CookieManager.getInstance().getCookie(SITE));
        assertEquals(LOGIN_PAGE, shadowOf(frag.webView).getLastLoadedUrl());
    }

    @Test
    public void closeRemovesTheDialog()
    {
        InstaLoginFrag frag = open(false, false);
        assertTrue(frag.getDialog().isShowing());
        // close needs no reference to the dialog; idling lets its removal run.
        InstaLoginFrag.close();
        idleMainLooper();
        assertFalse(frag.isAdded());
        assertNull(frag.getDialog());
        // Back afterwards pops the back stack first, as Activity.onBackPressed does; the dialog stays gone.
        activity.getFragmentManager().popBackStackImmediate();
        idleMainLooper();
        assertFalse(frag.isAdded());
    }
}
