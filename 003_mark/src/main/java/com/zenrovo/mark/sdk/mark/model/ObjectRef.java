/*
 * Points to an object by page reference and numeric ID.
 */
package com.zenrovo.mark.sdk.mark.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ObjectRef {
    private String pageRef;
    private Long id;
}
