/*
 * Holds the server configuration parsed from JSON: the search result pattern and an InjectJs
 * block. The block lists URL regexes where scripts may be injected. BuildPatter must compile that
 * list before UrlIsInWhiteList can match anything.
 */
package com.qihoo.haosou.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Configuration from the server (JSON): the search result pattern and where scripts go in. */
public class MsoConfig {
    private String search_reault_pattern;
    private InjectJs indectjs;

    public static class InjectJs {
        private List<String> whitelist;
        /**
         * Transient, so JSON parsing leaves it null and a restored config matches nothing until
         * BuildPatter runs.
         */
        private transient List<Pattern> patterns;

        /** Compiles the white list; call before UrlIsInWhiteList. */
        public void BuildPatter() {
            List<Pattern> built = new ArrayList<Pattern>();
            // A config without a whitelist compiles to an empty list, so every URL is then
            // rejected.
            if (whitelist != null) {
                for (String regex : whitelist) {
                    built.add(Pattern.compile(regex));
                }
            }
            patterns = built;
        }

        public boolean UrlIsInWhiteList(String url) {
            // Returns false when BuildPatter was never called.
            if (patterns == null) {
                return false;
            }
            for (Pattern p : patterns) {
                if (p.matcher(url).find()) {
                    return true;
                }
            }
            return false;
        }
    }

    public String getSearch_reault_pattern() {
        return search_reault_pattern;
    }

    public InjectJs getIndectjs() {
        return indectjs;
    }
}
