/*
 * Validates addresses. isAllowed accepts only https URLs on the given API host with no user info
 * and the default port. isPublicImage applies the same checks and then accepts only image paths on
 * the API host or one fixed host, or storage object paths on a hosted storage domain. Both return
 * false for null input or an unparsable URI.
 */
package com.alratra.portal;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/** Pure URL validation helpers. */
final class MobileUrlPolicy {
    private MobileUrlPolicy() {}

    static boolean isAllowed(String address, String apiHost) {
        if (address == null || apiHost == null) return false;
        try {
            URI uri = new URI(address);
            String host = uri.getHost();
            return "https".equalsIgnoreCase(uri.getScheme()) &&
                    apiHost.equalsIgnoreCase(host) && uri.getRawUserInfo() == null &&
                    (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (URISyntaxException ignored) {
            return false;
        }
    }

    static boolean isPublicImage(String address, String apiHost) {
        if (address == null || apiHost == null) return false;
        try {
            URI uri = new URI(address);
            String host = uri.getHost();
            String path = uri.getPath();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || path == null ||
                    uri.getRawUserInfo() != null ||
                    (uri.getPort() != -1 && uri.getPort() != 443) ||
                    path.contains("..") || path.contains("\\")) return false;
            boolean portalImage = (host.equalsIgnoreCase(apiHost) ||
                    host.equalsIgnoreCase("harborview.example")) && path.startsWith("/images/");
            boolean publicStorage = host.toLowerCase(Locale.ROOT).endsWith(".supabase.co") &&
                    path.startsWith("/storage/v1/object/");
            return portalImage || publicStorage;
        } catch (URISyntaxException ignored) {
            return false;
        }
    }
}
