/*
 * A full-screen dialog that the user cannot cancel. It lets the user sign in to Instagram in a
 * WebView, then chains two background tasks and sends each result to a Unity object named
 * "InstaController". newInstance replaces any existing dialog and sets two flags, and onCreateView
 * either clears cookies first (logout) or loads the login page directly. The WebViewClient reveals
 * the WebView only on pages other than the home page. When the home page finishes, getUserInfo
 * starts InstaGetUserInformation once, and its callback either closes the dialog or starts
 * InstaGetStalkers with the extracted id, sharing progressBar through a weak reference.
 */
package com.bralario.friend.stplug;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;

public class InstaLoginFrag extends DialogFragment implements InstaGetUserInformation.GetUserInfoListener,
                                                              InstaGetStalkers.GetStalkersInfoListener
{
    /**
     * Tag that newInstance and close use to find the live dialog.
     */
    public static final String FRAGMENT_TAG = "insta_login_frag";
    RelativeLayout mainHolder, loadingHolder;
    TextView textView, textViewLoading;
    ProgressBar progressBar;
    /**
     * loginFinished makes getUserInfo start only one extraction however often the home page loads;
     * the two should flags are set by newInstance before show and read in onCreateView and
     * userInfoExtracted.
     */
    boolean loginFinished = false,
            shouldGetStalkers, shouldLogout;
    WebView webView;
    WebSettings webSettings;

    private String myId = "";

    /**
     * Any previous dialog is removed in its own transaction before a fresh one is shown; the flags
     * are plain fields rather than Bundle arguments, so they are set only on this instance.
     */
    public static void newInstance(boolean shouldGetStalkers, boolean shouldLogout)
    {
        FragmentTransaction ft = UnityPlayer.currentActivity.getFragmentManager().beginTransaction();
        Fragment prev = UnityPlayer.currentActivity.getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (prev != null)
        {
            ft.remove(prev).commitAllowingStateLoss();
        }

        // The first transaction may already have been committed, so show needs a new one.
        ft = UnityPlayer.currentActivity.getFragmentManager().beginTransaction();
        InstaLoginFrag instance = new InstaLoginFrag();

        instance.shouldGetStalkers = shouldGetStalkers;
        instance.shouldLogout = shouldLogout;

        // Back presses and outside taps cannot dismiss it; the static close() removes it.
        instance.setCancelable(false);
        instance.show(ft, FRAGMENT_TAG);
    }

    /**
     * Static so the async callbacks can remove the dialog through the current Unity activity; the
     * transaction is committed even when no dialog is found.
     */
    public static void close()
    {
        FragmentTransaction ft = UnityPlayer.currentActivity.getFragmentManager().beginTransaction();
        Fragment prev = UnityPlayer.currentActivity.getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if(prev != null)
            ft.remove(prev);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // No frame plus a translucent fullscreen theme makes the dialog cover the whole screen.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.insta_content, container, false);

        textView = v.findViewById(R.id.textView);
        textViewLoading= v.findViewById(R.id.textViewLoading);
        mainHolder = v.findViewById(R.id.mainHolder);
        loadingHolder = v.findViewById(R.id.loadingHolder);
        progressBar = v.findViewById(R.id.progressBar);
        // Range 0 to 1000; userInfoExtracted sets 500 after the first task, and the bar is then
        // handed to InstaGetStalkers.
        progressBar.setMax(1000);
        webView = v.findViewById(R.id.webView);
        // Hidden until onPageFinished decides that a page needs the user's input.
        webView.setVisibility(View.GONE);

        // Logout clears cookies and then calls startLogin itself, so both branches end in
        // startLogin.
        if(shouldLogout)
            deleteCookies();
        else
            startLogin();

        return v;
    }

    private void deleteCookies()
    {
        // API 22 and later use removeAllCookies and flush; older versions wrap the removal in
        // CookieSyncManager start, stop and sync so the change is persisted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }
        else
        {
            CookieSyncManager mCookieSyncMngr = CookieSyncManager.createInstance(getActivity());
            mCookieSyncMngr.startSync();
            CookieManager mCookieManager = CookieManager.getInstance();
            mCookieManager.removeAllCookie();
            mCookieManager.removeSessionCookie();
            mCookieSyncMngr.stopSync();
            mCookieSyncMngr.sync();
        }

        // Stores the string "no" under currentUser so the stored user is marked as absent.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("currentUser", "no").apply();
        startLogin();
    }

    private void startLogin()
    {
        textViewLoading.setText("Logging in...");

        webSettings = webView.getSettings();
        webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.102 Safari/537.36");
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                // Every page begins with the loading view shown and the WebView hidden;
                // onPageFinished decides whether to reveal it.
                changeUiVisibleElements(false);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // A signup URL means the account is not registered: a toast explains this, then
                // deleteCookies clears the session and reloads the login page.
                if(url.contains("accounts/signup"))
                {
                    Toast.makeText(UnityPlayer.currentActivity, "It appears that this is not a registered account according to the Instagram system!\n\n" +
                                                                        "Please register a new account through the official Instagram app and then you'll be able to log in to our app!", Toast.LENGTH_LONG).show();
                    deleteCookies();
                }
                else if(url.contains("reactivated"))
                {
                    // A reactivation page goes straight back to the home page, whose load then
                    // triggers extraction.
                    changeUiVisibleElements(false);
                    webView.loadUrl("https://www.instagram.com/");
                }
                else if(!url.matches("https://www.instagram.com/"))
                    changeUiVisibleElements(true);
                else if(url.matches("https://www.instagram.com/"))
                {
                    // Reached only for the exact home URL, which means login succeeded; the
                    // loading view stays and extraction starts, while any other URL is shown to
                    // the user.
                    changeUiVisibleElements(false);
                    getUserInfo();
                }
            }
        });

        webView.loadUrl("https://www.instagram.com/accounts/login/");
    }

    /**
     * true shows the prompt text and the WebView, false shows the loading text and its holder.
     */
    private void changeUiVisibleElements(boolean webViewVisible)
    {
        if(webViewVisible)
        {
            textView.setVisibility(View.VISIBLE);
            textViewLoading.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            loadingHolder.setVisibility(View.GONE);
        }
        else
        {
            textView.setVisibility(View.GONE);
            textViewLoading.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            loadingHolder.setVisibility(View.VISIBLE);
        }
    }
    private void getUserInfo()
    {
        // The flag is never reset in this fragment, so one dialog instance extracts user info only
        // once.
        if(!loginFinished)
        {
            loginFinished = true;
            InstaGetUserInformation instaGetUserInformation = new InstaGetUserInformation();
            instaGetUserInformation.setListener(this);
            instaGetUserInformation.execute();
        }
    }

    @Override
    public void userInfoExtracted(boolean isError, String finalString, String myId)
    {
        // finalString becomes the Unity message parameter, and both branches go on to the next
        // step.
        if(isError)
            UnityPlayer.UnitySendMessage("InstaController", "ErrorExtractingInfo", finalString);
        else
            UnityPlayer.UnitySendMessage("InstaController", "UserDataExtracted", finalString);

        textViewLoading.setText("Getting information...");
        progressBar.setProgress(500);

        // Without stalkers the dialog closes right after user info; on error the flow still
        // continues with whatever id the task passed.
        if(shouldGetStalkers)
        {
            this.myId = myId;
            getStalkersInfo();
        }
        else
            close();
    }              

    private void getStalkersInfo()
    {
        // The weak reference keeps the task from holding the progress bar, and its views, alive
        // after the dialog is gone.
        InstaGetStalkers instaGetStalkers = new InstaGetStalkers(myId, new WeakReference<>(progressBar));
        instaGetStalkers.setListener(this);
        instaGetStalkers.execute();
    }

    @Override
    public void stalkersInfoExtracted(boolean isError, String finalString)
    {
        // close() is not called here, so after this last step the dialog stays until something
        // calls close().
        if(isError)
            UnityPlayer.UnitySendMessage("InstaController", "ErrorExtractingInfo", finalString);
        else
            UnityPlayer.UnitySendMessage("InstaController", "StalkersDataExtracted", finalString);
    }
}
