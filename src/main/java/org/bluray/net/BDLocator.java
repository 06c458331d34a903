package org.bluray.net;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tv.locator.InvalidLocatorException;
import javax.tv.locator.Locator;

/**
 * A Blu-ray locator, bd://[<disc id>.]<title>[.PLAYLIST:<n>[.ITEM:<n>]]: the disc id in 32 hex
 * digits, the title in decimal, the playlist in 5 digits as its BDMV/PLAYLIST file is named. For
 * example bd://1.PLAYLIST:00001.ITEM:00 is play item 0 of playlist 1 in title 1. A part that is
 * absent reads -1.
 */
public class BDLocator implements Locator {
    private static final Pattern FORM = Pattern.compile(
        "bd://(?:([0-9A-Fa-f]{32})\\.)?(\\d{1,9})(?:\\.PLAYLIST:(\\d{5})(?:\\.ITEM:(\\d{1,5}))?)?");

    private String url;
    private String discId;
    private int title;
    private int playList = -1;
    private int playItem = -1;

    public BDLocator(String url) throws InvalidLocatorException {
        this.url = url;
        Matcher m = FORM.matcher(url == null ? "" : url);
        if (!m.matches()) {
            throw new InvalidLocatorException(this);
        }
        discId = (m.group(1) == null) ? null : m.group(1).toLowerCase();
        title = Integer.parseInt(m.group(2));
        if (m.group(3) != null) {
            playList = Integer.parseInt(m.group(3));
        }
        if (m.group(4) != null) {
            playItem = Integer.parseInt(m.group(4));
        }
    }

    public int getTitleNumber() {
        return title;
    }

    public int getPlayListId() {
        return playList;
    }

    public int getPlayItemId() {
        return playItem;
    }

    public boolean isPlayListItem() {
        return playItem != -1;
    }

    public String toExternalForm() {
        return url;
    }

    /**
     * Equal when they name the same disc, title, playlist and play item, whatever the spelling:
     * bd://1.PLAYLIST:00001.ITEM:0 equals bd://1.PLAYLIST:00001.ITEM:00.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof BDLocator)) {
            return false;
        }
        BDLocator other = (BDLocator) obj;
        return title == other.title && playList == other.playList && playItem == other.playItem
            && (discId == null ? other.discId == null : discId.equals(other.discId));
    }

    public int hashCode() {
        return (title * 31 + playList) * 31 + playItem;
    }
}
