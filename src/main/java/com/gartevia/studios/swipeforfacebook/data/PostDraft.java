/*
 * Holds a draft's title, body and active flag; setBody compacts the body before storing it.
 */
package com.gartevia.studios.swipeforfacebook.data;

public class PostDraft {

    private String title;
    private String body;
    private boolean active;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setActive(boolean enabled) {
        this.active = enabled;
    }

    public boolean isActive(){
        return active;
    }

    public String getTitle() {
        return title;
    }

    /**
     * An empty body is ignored and the previous body is kept; otherwise every space and newline is
     * removed, so "a b\nc" is stored as "abc".
     */
    public void setBody(String body) {
        if (!body.isEmpty()) {
            this.body = body.replace(" ", "").replace("\n", "");
        }
    }

    public String getBody() {
        return body;
    }
}
