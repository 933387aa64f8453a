/*
 * ComposerBridge calls these with each page event, passing the argument on exactly as the page
 * script sent it.
 */
package com.gartevia.studios.swipeforfacebook.jsbridge;

public interface ComposerListener {
    void OnHtmlReceived(String html);
    void OnLinkClicked(String metadataJson);
    void OnPhotoClicked(String metadataJson);
    void OnVideoClicked(String metadataJson);
    void OnMessageSent(String script);
    void IsTextAreaSelected(boolean isSelected);
}
