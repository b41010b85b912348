/*
 * Lists the kinds of body fragment; DebugSettings is the only value.
 */
package solredor.MobileVoip.enums;

/** What a fragment shows in the body of its tab. */
public enum BodyFragmentType {
    DebugSettings
}
