/*
 * Fixes both types to String, so callers can write NameValuePair instead of the generic form.
 */
package jp.obtarel.android.http.util;

/**
 * A pair whose name and value are both strings.
 */
public class NameValuePair extends KeyValuePair<String, String> {

    private static final long serialVersionUID = 1L;

    public NameValuePair(String name, String value) {
        super(name, value);
    }
}
