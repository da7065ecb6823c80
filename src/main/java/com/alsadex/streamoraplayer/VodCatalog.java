package com.alsadex.streamoraplayer;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** VOD rows, episode classifiers, and poster-sharing key logic. */
final class VodCatalog {
    private static final String TITLE = "\u0001title:";
    private static final String INDEX = "\u0001index:";

    private static final Pattern EP = Pattern.compile(
            "(?i)(?:^|[ ._–—-])(?:s\\d{1,3}[ ._-]*e\\d{1,4}|\\d{1,3}x\\d{1,3})(?:$|[^a-z0-9])");

    /** Title prefix before the first episode marker, or "" when there is none. */
    static String seriesName(String title) {
        Matcher m = EP.matcher(title);
        return m.find() && m.start() > 0
                ? title.substring(0, m.start())
                    .replaceFirst("[ ._–—-]+$", "").trim()
                : "";
    }

    /**
     * Posters are shared only within one host, path, category and series name.
     */
    static String seriesArtKey(String[] item) {
        if (item.length < 5 || !"series".equals(item[2])) return "";
        String name = seriesName(item[0].trim());
        if (name.isEmpty()) return "";
        try {
            URI uri = Playlist.url(item[3]);
            String path = uri.getRawPath();
            int slash = path == null ? -1 : path.lastIndexOf('/');
            return uri.getRawAuthority() + "\n"
                    + (slash < 0 ? "" : path.substring(0, slash)) + "\n"
                    + item[1].trim() + "\n"
                    + name.toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException invalidUrl) {
            return "";
        }
    }

    /**
     * Fills missing series artwork from another episode with the same art key.
     */
    static void shareSeriesArt(List<String[]> rows) {
        Map<String, String> posters = new HashMap<>();
        for (String[] row : rows) {
            if (row.length < 5 || !"series".equals(row[2])
                    || row[4].isEmpty()) continue;
            String key = seriesArtKey(row);
            if (!key.isEmpty()) posters.putIfAbsent(key, row[4]);
        }
        if (posters.isEmpty()) return;
        for (String[] row : rows) {
            if (row.length < 5 || !"series".equals(row[2])
                    || !row[4].isEmpty()) continue;
            String art = posters.get(seriesArtKey(row));
            if (art != null) row[4] = art;
        }
    }

    /** Real category when present, otherwise a stable generated browse key for catalogs without group-title. */
    static String browseKey(String[] item) {
        String group = item[1].trim();
        if (!group.isEmpty()) return group;
        String title = item[0].trim();
        // Series episodes are grouped under the title before the episode marker.
        if ("series".equals(item[2])) {
            Matcher m = EP.matcher(title);
            if (m.find() && m.start() > 0) {
                String series = title.substring(0, m.start())
                        .replaceFirst("[ ._–—-]+$", "").trim();
                if (!series.isEmpty()) return TITLE + series;
            }
        }
        // Leading tags like "[EN] " or "EN | " are skipped before taking the first letter.
        String sortTitle =
                title.replaceFirst("^(?:\\[[^]]{1,15}\\]\\s*|[A-Za-z]{2,4}\\s*\\|\\s*)+", "");
        int first = sortTitle.isEmpty() ? 0 : sortTitle.codePointAt(0);
        String bucket = Character.isLetter(first)
                ? new String(Character.toChars(first)).toUpperCase(Locale.ROOT)
                : "#";
        return INDEX + bucket;
    }

    /** True for movie and series rows. */
    static boolean isVod(String[] item) {
        return "movie".equals(item[2]) || "series".equals(item[2]);
    }

    /** True when any movie or series row lacks a category or artwork. */
    static boolean lacksVodMetadata(List<String[]> items) {
        for (String[] item : items) {
            if (isVod(item) && (item[1].isEmpty() || item[4].isEmpty())) return true;
        }
        return false;
    }

    /** Copies missing category and artwork from source rows with the same type and URL. */
    static void mergeVodMetadata(List<String[]> target, List<String[]> source) {
        Map<String, String[]> rich = new HashMap<>();
        for (String[] item : source) {
            if (isVod(item) && (!item[1].isEmpty() || !item[4].isEmpty())) {
                rich.put(item[2] + "\n" + item[3], item);
            }
        }
        for (String[] item : target) {
            if (!isVod(item) || (!item[1].isEmpty() && !item[4].isEmpty())) continue;
            String[] match = rich.get(item[2] + "\n" + item[3]);
            if (match == null) continue;
            if (item[1].isEmpty()) item[1] = match[1];
            if (item[4].isEmpty()) item[4] = match[4];
        }
    }

    static String displayKey(String key) {
        if (key.startsWith(TITLE)) return key.substring(TITLE.length());
        if (key.startsWith(INDEX)) return key.substring(INDEX.length());
        return key;
    }
}
