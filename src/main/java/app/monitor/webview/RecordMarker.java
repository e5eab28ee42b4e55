/*
 * Empty marker interface, implemented by NetworkRecord.
 */
package app.monitor.webview;

public interface RecordMarker {

}
