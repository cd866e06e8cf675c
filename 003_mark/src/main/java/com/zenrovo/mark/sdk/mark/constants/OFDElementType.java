/*
 * Three element kinds, with UNKNOWN as the fallback category.
 */
package com.zenrovo.mark.sdk.mark.constants;

public enum OFDElementType {
    TextCode,
    IMAGE,
    UNKNOWN //未知类型
}
