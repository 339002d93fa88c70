/*
 * Holds one error entry; Gson matches its unannotated fields by their exact names.
 */
package com.torremex.www.kasih.items;

public class Errors {
    private int ErrorCode;
    private String ErrorMessage;

    /**
     * Boxes the primitive int, so it gives 0 when the key was absent, never null.
     */
    public Integer getErrorCode() {
        return ErrorCode;
    }
    public String getErrorMessage() {
        return ErrorMessage;
    }
}
