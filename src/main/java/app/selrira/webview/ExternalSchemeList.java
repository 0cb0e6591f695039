/*
 * Builds, inside its constructor, a string-to-boolean map and an array of seven URL scheme
 * prefixes, including tel: and mailto:.
 */
package app.selrira.webview;

import java.util.HashMap;
import java.util.Map;

public class ExternalSchemeList {

    public ExternalSchemeList() {
        Map<String, Boolean> mExternalSchemeList = new HashMap<>();
        String mExternalSchemeIndicators[] = {"skype:", "tel:", "mailto:", "itms-apps:", "about:", "itms-appss:", "tg:"};
    }
}
