// Stand-in for the web site https://www.instagram.com, which can't be had here: a small HTTP server
// on 127.0.0.1 that computes the pages the library reads from accounts and posts given as JSON
// (see site.json beside it). While it runs, https://www.instagram.com/... in this JVM goes to it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebSite
{
    /** The setting that points https://www.instagram.com at this machine: host:port of the server. */
    public static final String TARGET = "standin.site";

    private final HttpServer server;
    private final JSONArray accounts, posts;

    /**
     * data: {"accounts": [{id, username, full_name, profile_pic_url, session}],
     * "posts": [{shortcode, owner, likes: [id], comments: [{id, text}]}]}, posts newest first.
     */
    public WebSite(JSONObject data) throws Exception
    {
        accounts = data.getJSONArray("accounts");
        posts = data.getJSONArray("posts");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty(TARGET, "127.0.0.1:" + server.getAddress().getPort());
        try
        {
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new Route() : null);
        }
        catch(Error alreadyInstalled)
        {
            // once per JVM: an earlier one (another Robolectric sandbox's) reads the same setting
        }
    }

    public void stop()
    {
        System.clearProperty(TARGET);
        server.stop(0);
    }

    /** Sends https://www.instagram.com to the running server over plain http and refuses every other host. */
    static class Route extends URLStreamHandler
    {
        @Override
        protected URLConnection openConnection(URL url) throws IOException
        {
            String target = System.getProperty(TARGET);
            if(target == null || !url.getHost().equals("www.instagram.com"))
                throw new IOException("no route to " + url + " here");
            return new URL("http://" + target + url.getFile()).openConnection();
        }
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath(), body = null;
        try
        {
            if(path.equals("/"))
                body = home(exchange.getRequestHeaders().getFirst("Cookie"));
            else if(path.equals("/graphql/query/"))
                body = timeline(new JSONObject(exchange.getRequestURI().getQuery().replaceFirst("^variables=", "")));
            else if(path.startsWith("/p/"))
                body = post(path.split("/")[2]);
        }
        catch(Exception e)
        {
            body = null;
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", path.equals("/") ? "text/html; charset=utf-8" : "application/json");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The home page: the viewer is the account whose session is in the sessionid cookie, or null. */
    private String home(String cookies) throws Exception
    {
        Object viewer = JSONObject.NULL;
        for(String cookie : cookies == null ? new String[0] : cookies.split(";"))
        {
            String[] pair = cookie.trim().split("=", 2);
            JSONObject account = pair[0].equals("sessionid") && pair.length > 1 ? find(accounts, "session", pair[1]) : null;
            if(account != null)
                viewer = publicFields(account);
        }
        return "<!DOCTYPE html><html><head><title>Instagram</title></head><body><div>" + "Instagram ".repeat(800) +
                "</div><script>window._sharedData = {\"config\":{\"csrf_token\":\"token\",\"viewer\":" + viewer +
                "},\"supports_es6\":true};</script></body></html>";
    }

    /** An account's posts, newest first, at most "first" of them; user null for an unknown id. */
    private String timeline(JSONObject variables) throws Exception
    {
        String id = variables.getString("id");
        Object user = JSONObject.NULL;
        if(find(accounts, "id", id) != null)
        {
            JSONArray edges = new JSONArray();
            for(int i = 0; i < posts.length() && edges.length() < variables.optInt("first", 12); i++)
                if(posts.getJSONObject(i).getString("owner").equals(id))
                    edges.put(new JSONObject().put("node", new JSONObject().put("shortcode", posts.getJSONObject(i).getString("shortcode"))));
            user = new JSONObject().put("edge_owner_to_timeline_media", new JSONObject().put("count", edges.length()).put("edges", edges));
        }
        return new JSONObject().put("data", new JSONObject().put("user", user)).toString();
    }

    /** A post's likers and commenters as accounts; null (404) for an unknown shortcode. */
    private String post(String shortcode) throws Exception
    {
        JSONObject post = find(posts, "shortcode", shortcode);
        if(post == null)
            return null;
        JSONArray likes = new JSONArray(), comments = new JSONArray();
        for(int i = 0; i < post.getJSONArray("likes").length(); i++)
            likes.put(new JSONObject().put("node", publicFields(find(accounts, "id", post.getJSONArray("likes").getString(i)))));
        for(int i = 0; i < post.getJSONArray("comments").length(); i++)
        {
            JSONObject comment = post.getJSONArray("comments").getJSONObject(i);
            comments.put(new JSONObject().put("node", new JSONObject().put("text", comment.getString("text"))
                    .put("owner", publicFields(find(accounts, "id", comment.getString("id"))))));
        }
        JSONObject media = new JSONObject().put("shortcode", shortcode)
                .put("edge_media_preview_like", new JSONObject().put("count", likes.length()).put("edges", likes))
                .put("edge_media_to_comment", new JSONObject().put("count", comments.length()).put("edges", comments));
        return new JSONObject().put("graphql", new JSONObject().put("shortcode_media", media)).toString();
    }

    private static JSONObject publicFields(JSONObject account) throws Exception
    {
        return new JSONObject().put("id", account.getString("id")).put("username", account.getString("username"))
                .put("full_name", account.getString("full_name")).put("profile_pic_url", account.getString("profile_pic_url"));
    }

    private static JSONObject find(JSONArray array, String key, String value) throws Exception
    {
        for(int i = 0; i < array.length(); i++)
            if(array.getJSONObject(i).optString(key).equals(value))
                return array.getJSONObject(i);
        return null;
    }
}
