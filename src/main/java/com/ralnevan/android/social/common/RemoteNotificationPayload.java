/*
 * A plain holder for a push message's fields. The message text is fixed at construction, and every
 * other field starts null until its setter is called, so readers must expect null for any field
 * the message did not carry.
 */
package com.ralnevan.android.social.common;

import java.util.Map;

/**
 * The fields of a push message, as read by GcmNotifier.parsePayload.
 */
public class RemoteNotificationPayload
{
    private final String message;
    private String style;
    private String collapseKey;
    private String iconUrl;
    private String sound;
    /**
     * The extra key-value strings from the message; the setter stores the map it is given without
     * copying it, so later changes to that map show through here.
     */
    private Map<String, String> extras;

    public RemoteNotificationPayload(String message)
    {
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }

    public String getStyle()
    {
        return style;
    }

    public void setStyle(String style)
    {
        this.style = style;
    }

    public String getCollapseKey()
    {
        return collapseKey;
    }

    public void setCollapseKey(String collapseKey)
    {
        this.collapseKey = collapseKey;
    }

    public String getIconUrl()
    {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl)
    {
        this.iconUrl = iconUrl;
    }

    public void setSound(String sound)
    {
        this.sound = sound;
    }

    public Map<String, String> getExtras()
    {
        return extras;
    }

    public void setExtras(Map<String, String> extras)
    {
        this.extras = extras;
    }
}
