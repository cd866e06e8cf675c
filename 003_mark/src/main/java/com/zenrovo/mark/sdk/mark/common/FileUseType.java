/*
 * Maps the lowercase strings "normal" and "xml" to constants; getType returns null for any other
 * input, including null or a different letter case.
 */
package com.zenrovo.mark.sdk.mark.common;

enum FileUseType{
    NORMAL("normal"),XML("xml");

    private String type;

    FileUseType(String type){
        this.type=type;
    }

    public static FileUseType getType(String type){

        FileUseType[] values = FileUseType.values();
        for (FileUseType useType:values){
            if(useType.type.equals(type)){
                return useType;
            }
        }
        return null;

    }

}
