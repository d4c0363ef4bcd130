package com.bralario.friend.stplug;

import android.webkit.CookieManager;

import java.util.HashMap;
import java.util.Map;

public class GetCookies
{
    private String url;

    /**
     * Reads what the login WebView left for the site: Facebook's (face_content) or Instagram's
     * (insta_content).
     */
    public GetCookies(boolean isFacebook)
    {
        url = isFacebook ? "https://www.facebook.com" : "https://www.instagram.com";
    }

    /**
     * The site's cookies as name to value. With no cookies at all getCookie gives null, and this
     * throws.
     */
    public Map<String, String> GetMap()
    {
        Map<String, String> cookies = new HashMap<>();
        for(String cookie : CookieManager.getInstance().getCookie(url).split(";"))
        {
            String[] pair = cookie.trim().split("=", 2);
            cookies.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        return cookies;
    }
}
