/*
 * An immutable generic pair with public final fields. It defines no equals or hashCode of its own,
 * so two pairs compare by identity.
 */
package jp.obtarel.android.http.util;

import java.io.Serializable;

/**
 * One ordered key and value, as kept by HttpRequest's query params; the fields are read directly.
 */
public class KeyValuePair<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    public final K key;
    public final V value;

    public KeyValuePair(K key, V value) {
        this.key = key;
        this.value = value;
    }
}
