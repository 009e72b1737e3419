package com.mivivan.sdk.share;

/**
 * What the game shares through the system share sheet. Any of text, link and image may be set;
 * imagePath is a local file the app's FileProvider serves (see xml/provider_paths).
 */
public class NativeShareInfo {
    /** Title of the share sheet; may be null. */
    public String title;
    public String text;
    public String link;
    public String imagePath;
}
