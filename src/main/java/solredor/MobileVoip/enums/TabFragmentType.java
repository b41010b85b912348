/*
 * Lists the tabs a fragment can belong to; Settings is the only one.
 */
package solredor.MobileVoip.enums;

/** The tab a fragment belongs to. */
public enum TabFragmentType {
    Settings
}
