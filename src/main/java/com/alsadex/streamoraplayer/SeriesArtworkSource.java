package com.alsadex.streamoraplayer;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SeriesArtworkSource {
    private static final String LANG = "alb|al|sq|tr|en|eng|de|ger|fr|es|it|pt|ar|nl|sv|se|no|da|fi|pl|ro|el|gr|sr|hr|mk|bg";
    // Key prefix for entries stored under a title with its language tag removed.
    private static final String ALIAS = "\u0000";
    private static final int MAX_BYTES = 16 * 1024 * 1024;
    private static final int MAX_SHOWS = 50_000;
    private static final int MAX_CREDENTIAL = 512;
    private static final Pattern ROUTE = Pattern.compile(
            "^(.*/)?series/([^/]+)/([^/]+)/(?:[0-9]+)(?:\\.[A-Za-z0-9]{1,8})?$");
    private static final Pattern EPISODE = Pattern.compile(
            "(?iu)[\\p{Z}\\s._\\-]+(?:s[0-9]{1,3}[\\p{Z}\\s._\\-]*e[0-9]{1,4}|[0-9]{1,3}x[0-9]{1,4})(?=$|[^\\p{L}\\p{N}])");
    private static final Pattern LOCALE = Pattern.compile(
            "^(?:\\[(?:" + LANG + ")\\]\\s*\\|?\\s*|(?:" + LANG
                    + ")\\s*\\|\\s*)(?=\\p{L}|\\p{N})");
    private static final Pattern SPACE = Pattern.compile("[\\p{Z}\\s]+");

    static URI endpoint(String playlist) {
        try {
            URI uri = http(playlist);
            if (uri == null) {
                return null;
            }
            String path = uri.getRawPath();
            String prefix;
            String user;
            String pass;
            if (path.endsWith("/get.php")) {
                prefix = path.substring(0, path.length() - "get.php".length());
                Map<String, String> query = query(uri.getRawQuery());
                user = query.get("username");
                pass = query.get("password");
            } else {
                Matcher matcher = ROUTE.matcher(path);
                if (!matcher.matches() || uri.getRawQuery() != null) {
                    return null;
                }
                prefix = matcher.group(1) == null ? "/" : matcher.group(1);
                user = decode(matcher.group(2).replace("+", "%2B"));
                pass = decode(matcher.group(3).replace("+", "%2B"));
            }
            if (!credential(user) || !credential(pass)) {
                return null;
            }
            return http(uri.getScheme() + "://" + uri.getRawAuthority()
                    + prefix + "player_api.php?username=" + encode(user)
                    + "&password=" + encode(pass) + "&action=get_series");
        } catch (Exception exception) {
            return null;
        }
    }

    private static URI http(String value) throws URISyntaxException {
        if (value == null || value.length() > 8_192) {
            return null;
        }
        URI uri = new URI(value.trim());
        String scheme = uri.getScheme();
        if (!("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                || uri.getHost() == null || uri.getRawUserInfo() != null
                || uri.getRawFragment() != null) {
            return null;
        }
        return uri;
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static String decode(String value) throws UnsupportedEncodingException {
        return URLDecoder.decode(value, "UTF-8");
    }

    private static boolean credential(String value) {
        return value != null && !value.isEmpty() && value.length() <= MAX_CREDENTIAL
                && value.codePoints().noneMatch(code ->
                Character.isISOControl(code) || code == 0xFFFD);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (raw == null) {
            return values;
        }
        for (String item : raw.split("&")) {
            int separator = item.indexOf('=');
            if (separator < 1) {
                continue;
            }
            String key = decode(item.substring(0, separator));
            String value = decode(item.substring(separator + 1));
            if (values.put(key, value) != null) {
                throw new IOException("Duplicate request option.");
            }
        }
        return values;
    }

    static Map<String, String> load(URI provider) throws IOException {
        URI target = null;
        HttpURLConnection connection = null;
        try {
            target = provider == null ? null : http(provider.toASCIIString());
            if (target == null || !target.getRawPath().endsWith("/player_api.php")) {
                throw new IOException();
            }
            Map<String, String> values = query(target.getRawQuery());
            if (values.size() != 3 || !"get_series".equals(values.get("action"))
                    || !credential(values.get("username"))
                    || !credential(values.get("password"))) {
                throw new IOException();
            }
            connection = (HttpURLConnection) target.toURL().openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(4_500);
            connection.setReadTimeout(4_500);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "Streamora/0.3");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || connection.getContentLengthLong() > MAX_BYTES) {
                throw new IOException();
            }
            try (InputStream input = connection.getInputStream()) {
                return parse(input, target);
            }
        } catch (Exception exception) {
            throw new IOException("Original series artwork is unavailable.");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static Map<String, String> parse(InputStream input, URI provider) throws IOException {
        Map<String, String> values = new HashMap<>();
        Set<String> conflicts = new HashSet<>();
        long deadline = System.nanoTime() + 12_000_000_000L;
        try (JsonReader json = new JsonReader(new BufferedReader(new InputStreamReader(
                new Bounded(input, deadline), StandardCharsets.UTF_8)))) {
            if (json.peek() != JsonToken.BEGIN_ARRAY) {
                throw new IOException("Invalid series catalog.");
            }
            json.beginArray();
            int count = 0;
            while (json.hasNext()) {
                if (++count > MAX_SHOWS || System.nanoTime() > deadline) {
                    throw new IOException("Series catalog exceeded the limit.");
                }
                if (json.peek() != JsonToken.BEGIN_OBJECT) {
                    json.skipValue();
                    continue;
                }
                json.beginObject();
                String name = "";
                String cover = "";
                String large = "";
                while (json.hasNext()) {
                    String key = json.nextName();
                    if (!("name".equals(key) || "cover".equals(key) || "cover_big".equals(key))
                            || json.peek() != JsonToken.STRING) {
                        json.skipValue();
                        continue;
                    }
                    String value = json.nextString();
                    if ("name".equals(key)) {
                        name = value;
                    } else if ("cover".equals(key)) {
                        cover = value;
                    } else {
                        large = value;
                    }
                }
                json.endObject();
                if (name.isEmpty() || name.length() > 512) {
                    continue;
                }
                String key = normalize(name);
                if (key.isEmpty() || key.contains(ALIAS)) {
                    continue;
                }
                String image = image(provider, cover);
                if (image.isEmpty()) {
                    image = image(provider, large);
                }
                addCover(values, conflicts, key, image);
                addCover(values, conflicts, ALIAS + withoutLocale(key), image);
            }
            json.endArray();
            if (json.peek() != JsonToken.END_DOCUMENT) {
                throw new IOException("Invalid series catalog.");
            }
        }
        values.values().removeIf(String::isEmpty);
        return Collections.unmodifiableMap(values);
    }

    // A title that maps to different images is dropped and never added again.
    private static void addCover(Map<String, String> values, Set<String> conflicts,
            String name, String image) {
        if (conflicts.contains(name)) {
            return;
        }
        String previous = values.putIfAbsent(name, image);
        if (previous != null && !previous.equals(image)) {
            values.remove(name);
            conflicts.add(name);
        }
    }

    private static String withoutLocale(String name) {
        return LOCALE.matcher(name).replaceFirst("");
    }

    private static String image(URI provider, String value) {
        if (value == null || value.trim().isEmpty() || value.length() > 4_096) {
            return "";
        }
        try {
            URI image = new URI(value.trim());
            if (!image.isAbsolute() && (image.getRawPath() == null || image.getRawPath().isEmpty())
                    && image.getRawAuthority() == null) {
                return "";
            }
            URI resolved = http(provider.resolve(image).toASCIIString());
            return resolved == null ? "" : resolved.toASCIIString();
        } catch (Exception exception) {
            return "";
        }
    }

    private static String normalize(String value) {
        return SPACE.matcher(Normalizer.normalize(value, Normalizer.Form.NFKC))
                .replaceAll(" ").trim().toLowerCase(Locale.ROOT);
    }

    static String resolve(Map<String, String> values, String title) {
        if (values == null || title == null || title.length() > 1_024) {
            return "";
        }
        String normalized = normalize(title);
        String found = values.get(normalized);
        if (found != null) {
            return found;
        }
        Matcher matcher = EPISODE.matcher(normalized);
        if (matcher.find()) {
            normalized = normalized.substring(0, matcher.start()).trim();
        }
        found = values.get(normalized);
        if (found != null) {
            return found;
        }
        return values.getOrDefault(ALIAS + withoutLocale(normalized), "");
    }

    // Stops reading once the byte limit or the deadline is passed.
    private static final class Bounded extends FilterInputStream {
        private final long deadline;
        private int read;

        Bounded(InputStream input, long deadline) {
            super(input);
            this.deadline = deadline;
        }

        private void check() throws IOException {
            if (read > MAX_BYTES || System.nanoTime() > deadline) {
                throw new IOException("Series catalog exceeded the limit.");
            }
        }

        @Override
        public int read() throws IOException {
            check();
            int value = super.read();
            if (value != -1) {
                read++;
            }
            check();
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            check();
            int value = super.read(buffer, offset, Math.min(length, MAX_BYTES - read + 1));
            if (value > 0) {
                read += value;
            }
            check();
            return value;
        }
    }
}
