package com.stream.mrt.engine;

import com.stream.mrt.engine.model.MrtUrlInfo;

import java.net.URI;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the MRT engine SDK's URL parser (no registry serves it): mrt://host[:port]/path,
 * whose last path segment starts with the block seq.
 */
public class MrtUrlParser {
    private static final Pattern BLOCK_SEQ = Pattern.compile("/(\\d+)[^/]*$");

    public static MrtUrlInfo parse(String url) {
        try {
            URI uri = new URI(url);
            Matcher matcher = BLOCK_SEQ.matcher(String.valueOf(uri.getRawPath()));
            if (!"mrt".equals(uri.getScheme()) || uri.getHost() == null || !matcher.find()) {
                throw new IllegalArgumentException("not a mrt block url: " + url);
            }
            String file = uri.getRawQuery() == null ? uri.getRawPath() : uri.getRawPath() + "?" + uri.getRawQuery();
            return new MrtUrlInfo(Integer.parseInt(matcher.group(1)), new URL("http", uri.getHost(), uri.getPort(), file));
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("not a mrt block url: " + url, e);
        }
    }
}
