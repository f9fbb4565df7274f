/*
 * The updater's shared texts.
 */
package ee.talteza.capacitor_updater;

public class CapgoUpdater {

    /** The error text for a URL that the https-only setting refuses. */
    static String httpsOnlyMessage(String url) {
        return "Only HTTPS URLs are allowed, refused " + url;
    }
}
