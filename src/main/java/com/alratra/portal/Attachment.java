/*
 * Holds one picked or photographed file: its content URI, display name, MIME type and byte size,
 * where -1 means unknown.
 */
package com.alratra.portal;

import android.net.Uri;

/** A file chosen or captured on the phone, read through the content resolver when uploaded. */
final class Attachment {
    final Uri uri;
    final String name;
    final String mime;
    final long size;

    Attachment(Uri uri, String name, String mime, long size) {
        this.uri = uri;
        this.name = name;
        this.mime = mime;
        this.size = size;
    }
}
