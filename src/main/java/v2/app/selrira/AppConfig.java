/*
 * Holds static site settings and builds full URLs from them. baseUrl is mutable, so buildUrl and
 * getHost always use its current value.
 */
package v2.app.selrira;

import java.net.URI;

public class AppConfig {


    public static String baseUrl = "https://www.main-portal.example";
    public static String defaultBaseUrl = "http://www.v3.main-portal.example";

    /**
     * Strips every character that is not a digit or dot: "4.5.8" stays unchanged, while "v4.5.8-b"
     * would become "4.5.8".
     */
    public static final String version = "4.5.8".replaceAll("[^0-9.]+", "");

    public static String loginPath = "/login.php";
    public static String loginPathAlt = "/login.php";

    public static String[] ruLocales = {"ru","uk","be","az","am","kg","kz","lv","lt","et"};
    public static String[] esPtLocales = {"es","pt"};

    public static String buildUrl(String path) {

        return baseUrl + path;
    }

    /**
     * The site's host, read from baseUrl, so that cookies and hosts follow the test-server setting.
     */
    public static String getHost() {
        return URI.create(baseUrl).getHost();
    }
}
