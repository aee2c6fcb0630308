package qihoo.cn.host;

import android.text.TextUtils;

/**
 * Maps between the hosts of pages and the site keys of the source lists: a site key is the
 * registrable domain of a host ("m.novel.example" and "www.novel.example" are "novel.example").
 */
public class HostResolver {
    private static final HostResolver INSTANCE = new HostResolver();

    public static HostResolver getInstance() {
        return INSTANCE;
    }

    /**
     * The bare host of a site, host or URL: no scheme, port or path, lower case; "" for none.
     */
    public String getHost(String site) {
        if (TextUtils.isEmpty(site)) {
            return "";
        }
        String host = site.trim().toLowerCase();
        int i = host.indexOf("://");
        if (i >= 0) {
            host = host.substring(i + 3);
        }
        for (char c : new char[] {'/', '?', '#', ':'}) {
            i = host.indexOf(c);
            if (i >= 0) {
                host = host.substring(0, i);
            }
        }
        return host;
    }

    /**
     * The site key of a host: its last two labels, or three under a country code second level
     * such as "com.cn".
     */
    public String resolveHost(String host) {
        String[] labels = getHost(host).split("\\.");
        int n = labels.length;
        if (n <= 2) {
            return getHost(host);
        }
        int keep = labels[n - 1].length() == 2 && labels[n - 2].matches("com|net|org|gov|edu") ? 3 : 2;
        StringBuilder sb = new StringBuilder();
        for (int i = n - keep; i < n; i++) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(labels[i]);
        }
        return sb.toString();
    }
}
