/*
 * Builds a form-encoded string from ordered pairs, keeping the list's order and putting & only
 * between pairs, so an empty list gives the empty string.
 */
package jp.obtarel.android.http.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * A URL-encoded form body, for example (a,"x y") and (b,"1") give "a=x+y&b=1".
 */
public class FormEntity {

    /**
     * Held by reference, so changes made to the list after construction show up in getContent.
     */
    private final List<? extends KeyValuePair<String, String>> pairs;
    private final String encoding;

    public FormEntity(List<? extends KeyValuePair<String, String>> pairs, String encoding) {
        this.pairs = pairs;
        this.encoding = encoding;
    }

    /**
     * Encodes each key and value in this entity's encoding; an unknown encoding name throws.
     */
    public String getContent() throws UnsupportedEncodingException {
        StringBuilder content = new StringBuilder();
        for (KeyValuePair<String, String> pair : pairs) {
            if (content.length() != 0) {
                content.append("&");
            }
            // URLEncoder turns spaces into + and escapes = and & inside keys and values, so they
            // cannot break the pair structure.
            content.append(URLEncoder.encode(pair.key, encoding)).append("=")
                    .append(URLEncoder.encode(pair.value, encoding));
        }
        return content.toString();
    }
}
