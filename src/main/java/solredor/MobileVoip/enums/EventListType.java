/*
 * Maps each kind of event list to the integer that EventListFragment compares with its "ListType"
 * argument.
 */
package solredor.MobileVoip.enums;

/** The kinds of event list; m_iValue travels in the "ListType" argument. */
public enum EventListType {
    Events(0);

    public final int m_iValue;

    EventListType(int value) {
        this.m_iValue = value;
    }
}
