/*
 * Maps a Uri to an int code by testing its authority and path segments against patterns added with
 * addUri. Patterns are tried in insertion order, and the first match wins. Each pattern path is
 * split on "/" into segments that are literal text, "#" for digits only, or "*" for any one
 * segment. A Uri with neither authority nor path gets the constructor's code; any other Uri that
 * fits no pattern gets -1.
 */
package util;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class PathMatcher {
    private static final int NO_MATCH = -1;

    private static final int TYPE_TEXT = 1;
    private static final int TYPE_NUMBER = 2;
    private static final int TYPE_ANY = 3;

    private static final Pattern SLASH_PATTERN = Pattern.compile("/");

    private int code;
    private List<UriPattern> patterns;

    public PathMatcher(int code) {
        this.code = code;
        patterns = new ArrayList<>(0);
    }

    public void addUri(String authority, String path, int code) {
        UriPattern pattern = new UriPattern(authority, code);

        if (path == null) {
            pattern.segmentCount = 0;
            pattern.segments = null;
            pattern.segmentTypes = null;
        } else {
            pattern.segments = SLASH_PATTERN.split(path);
            pattern.segmentCount = pattern.segments.length;
            pattern.segmentTypes = new int[pattern.segmentCount];

            for (int i = 0; i < pattern.segmentCount; i++) {
                String segment = pattern.segments[i];

                if (segment.equals("#")) {
                    pattern.segmentTypes[i] = TYPE_NUMBER;
                } else if (segment.equals("*")) {
                    pattern.segmentTypes[i] = TYPE_ANY;
                } else {
                    pattern.segmentTypes[i] = TYPE_TEXT;
                }
            }
        }

        patterns.add(pattern);
    }

    public int match(Uri uri) {
        final List<String> pathSegments = uri.getPathSegments();
        final int segmentsCount = pathSegments.size();
        final String authority = uri.getAuthority();

        // Checked before any pattern, so this root code wins even if a pattern would also match.
        if ((segmentsCount == 0) && (authority == null)) {
            return this.code;
        }

        for (UriPattern pattern : patterns) {
            if (TextUtils.equals(pattern.authority, authority)
                    && pattern.segmentCount == segmentsCount) {
                boolean last = true;
                for (int i = 0; i < segmentsCount; i++) {
                    final String segment = pathSegments.get(i);

                    switch (pattern.segmentTypes[i]) {
                        case TYPE_TEXT:
                            last = TextUtils.equals(segment, pattern.segments[i]);
                            break;
                        case TYPE_NUMBER:
                            last = TextUtils.isDigitsOnly(segment);
                            break;
                        case TYPE_ANY:
                            last = true;
                    }

                    if (!last) {
                        break;
                    }
                }
                if (last) {
                    return pattern.code;
                }
            }
        }

        return NO_MATCH;
    }

    private static class UriPattern {
        final String authority;
        final int code;

        String[] segments;
        int[] segmentTypes;
        int segmentCount;

        UriPattern(String authority, int code) {
            this.authority = authority;
            this.code = code;
        }
    }
}
