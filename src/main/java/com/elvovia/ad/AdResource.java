package com.elvovia.ad;

/**
 * A URL, its file extension and, once fetched, its bytes.
 */
class AdResource {
    public String url;
    public String extension;
    public byte[] bytes;
    // A flag whether this resource cached entirely.
    public boolean isTotal = false;
    public String localPath;
}
