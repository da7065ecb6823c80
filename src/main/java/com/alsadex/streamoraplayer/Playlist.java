/*
 * Playlist links and M3U reading. url() accepts only a trimmed http or https link with a host and
 * throws IllegalArgumentException otherwise. read() downloads a link with timeouts and a size cap
 * and parse() turns its #EXTINF entries into rows {title, group, kind, url, artwork}, where kind is
 * "movie" or "series" from the stream URL's path and "live" for everything else.
 */
package com.alsadex.streamoraplayer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Playlist {
    /** A playlist larger than 24 MiB is refused rather than read into memory. */
    private static final int MAX_BYTES = 24 << 20;
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Za-z0-9_-]+)=\"([^\"]*)\"");

    private Playlist() {}

    static URI url(String link) {
        if (link == null) throw new IllegalArgumentException("Enter a playlist link.");
        URI uri;
        try {
            uri = new URI(link.trim());
        } catch (URISyntaxException invalid) {
            throw new IllegalArgumentException("The link is not a valid address.", invalid);
        }
        if (!("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                || uri.getHost() == null) {
            throw new IllegalArgumentException("Use an http or https link.");
        }
        return uri;
    }

    static List<String[]> read(String link) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url(link).toURL().openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestProperty("User-Agent", MediaEngine.AGENT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || connection.getContentLengthLong() > MAX_BYTES) {
                throw new IOException("The playlist could not be downloaded.");
            }
            byte[] bytes = body(connection, MAX_BYTES);
            // A login page or an error in JSON is not a playlist, even with a 200 answer.
            if (!"m3u".equals(StreamPayload.prefix(bytes, bytes.length))) {
                throw new IOException("The link did not return an M3U playlist.");
            }
            return parse(new BufferedReader(new StringReader(
                    new String(bytes, StandardCharsets.UTF_8))));
        } finally {
            connection.disconnect();
        }
    }

    /** The answer's body, refused once it grows past cap bytes. */
    static byte[] body(HttpURLConnection connection, int cap) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream input = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1; ) {
                if (data.size() + count > cap) throw new IOException("The answer is too large.");
                data.write(buffer, 0, count);
            }
        }
        return data.toByteArray();
    }

    /** Each #EXTINF line names the stream URL on the next line that is not a comment. */
    static List<String[]> parse(BufferedReader reader) throws IOException {
        List<String[]> rows = new ArrayList<>();
        String[] pending = null;
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            if (line.regionMatches(true, 0, "#EXTINF", 0, 7)) {
                pending = entry(line);
            } else if (!line.isEmpty() && !line.startsWith("#") && pending != null) {
                pending[2] = kind(line);
                pending[3] = line;
                rows.add(pending);
                pending = null;
            }
        }
        return rows;
    }

    /** The title follows the first comma outside quotes; the attributes stand before it. */
    private static String[] entry(String line) {
        boolean quoted = false;
        int comma = -1;
        for (int i = 0; i < line.length() && comma < 0; i++) {
            char c = line.charAt(i);
            if (c == '"') quoted = !quoted;
            else if (c == ',' && !quoted) comma = i;
        }
        String head = comma < 0 ? line : line.substring(0, comma);
        String[] row = {comma < 0 ? "" : line.substring(comma + 1).trim(), "", "", "", ""};
        Matcher attribute = ATTRIBUTE.matcher(head);
        while (attribute.find()) {
            String name = attribute.group(1).toLowerCase(Locale.ROOT);
            if (name.equals("group-title")) row[1] = attribute.group(2).trim();
            else if (name.equals("tvg-logo")) row[4] = attribute.group(2).trim();
            else if (name.equals("tvg-name") && row[0].isEmpty()) row[0] = attribute.group(2).trim();
        }
        return row;
    }

    static String kind(String streamUrl) {
        String path = streamUrl.replaceFirst("[?#].*$", "").toLowerCase(Locale.ROOT);
        return path.contains("/movie/") ? "movie" : path.contains("/series/") ? "series" : "live";
    }
}
