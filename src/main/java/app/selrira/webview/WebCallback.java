/*
 * Declares an empty interface, with no methods for implementers to provide.
 */
package app.selrira.webview;

public interface WebCallback {
}
