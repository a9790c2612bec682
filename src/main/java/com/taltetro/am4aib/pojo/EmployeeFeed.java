/*
 * Firebase bean for one feed entry, with bean accessors and a compareTo that sorts by timeStamp.
 */
package com.taltetro.am4aib.pojo;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * An entry of an employer's feed: EmployeeFeed/<uid>/<yyyyMMdd>/<id> (announcements and what
 * employees report). feedUrl points at an attached picture, if any.
 */
@IgnoreExtraProperties
public class EmployeeFeed implements Comparable<EmployeeFeed> {

    private String id;
    /**
     * Boxed Long, so it is null when the key is missing; compareTo unboxes it, so both entries
     * being compared need a value.
     */
    private Long timeStamp;
    private String type;
    private String feedText;
    private String feedUrl;

    public EmployeeFeed() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFeedText() {
        return feedText;
    }

    public void setFeedText(String feedText) {
        this.feedText = feedText;
    }

    public String getFeedUrl() {
        return feedUrl;
    }

    public void setFeedUrl(String feedUrl) {
        this.feedUrl = feedUrl;
    }

    /**
     * Newest first.
     */
    @Override
    public int compareTo(EmployeeFeed another) {
        // Swapped arguments give the reverse order: an entry at 300 against one at 100 gives
        // Long.compare(100, 300) = -1, so the newer entry comes first.
        return Long.compare(another.getTimeStamp(), timeStamp);
    }
}
