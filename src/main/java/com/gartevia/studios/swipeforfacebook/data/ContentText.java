/*
 * Holds one piece of page content as mutable fields; setText cleans the text as it is stored,
 * getLink makes the link absolute as it is read, and the other accessors pass values through
 * unchanged.
 */
package com.gartevia.studios.swipeforfacebook.data;

public class ContentText {

    private Boolean visible;
    private String text;
    private String title;
    private String author;
    private String link;
    private String caption;
    private String timestamp;

    public String getText() {
        return text;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public void setText(String text) {
        // Null and empty strings are stored as-is; others are trimmed and lose newlines and
        // "&nbsp;" entities.
        if (text != null && !text.isEmpty()) {
            // Trimming runs before the removals, so spaces beside an inner newline survive: "  a
            // \n b&nbsp; " becomes "a  b".
            text = text.trim().replace("\n", "").replace("&nbsp;", "");
        }
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * Boxed Boolean, so this returns null until setVisible has been called.
     */
    public Boolean isVisible() {
        return visible;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLink() {
        if (link.contains("http")) {
            return link;
        } else {
            return "https://m.facebook.com" + link;
        }
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
