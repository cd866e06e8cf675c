/*
 * Declares four mode constants with no attached data or behaviour.
 */
package com.zenrovo.mark.sdk.mark.constants;

public enum ModeType {
    NORMAL_OFD,
    SYSTEM_XML,
    USER_XML,
    MARK_OFD
}
