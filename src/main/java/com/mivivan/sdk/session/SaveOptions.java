package com.mivivan.sdk.session;

public final class SaveOptions {
    public boolean preserveMethod;
    public String method = "";
    public String account = "";
    // The account's password, held in memory so the saved-identity store
    // can keep account-password logins resumable.
    public String password = "";
    // Capture-time epoch of stored sensitive material; -1 = no capture.
    public int epoch = -1;
    public boolean visitor;
    public boolean deferCallback;
    public String source = "";

    /**
     * preserve keeps the stored method and leaves method ""; manual records a method, turning null
     * into "".
     */
    public static SaveOptions preserve(int epoch) { SaveOptions o = new SaveOptions(); o.preserveMethod = true; o.epoch = epoch; return o; }
    public static SaveOptions manual(String method, int epoch) { SaveOptions o = new SaveOptions(); o.method = method == null ? "" : method; o.epoch = epoch; return o; }
    /**
     * Mutates and returns this for chaining.
     */
    public SaveOptions defer() { deferCallback = true; return this; }
}
