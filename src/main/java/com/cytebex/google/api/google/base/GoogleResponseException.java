/*
 * Exception for Google API failures that carries a status string and an error code, with
 * isZeroResult comparing the status against ZERO_RESULTS.
 */
package com.cytebex.google.api.google.base;

public class GoogleResponseException extends Exception {
	private static final long serialVersionUID = -717517982606823600L;
	public static final String ZERO_RESULTS = "ZERO_RESULTS";

    private Integer errorCode = -1;
    /**
     * Only the two status-string constructors replace this default, so the others keep
     * INTERNAL_ERROR and isZeroResult is false for them.
     */
    private String status = "INTERNAL_ERROR";

    public GoogleResponseException(String statusString) {
        super("Google response is not OK. Status : " + statusString);
        status = statusString;
    }

    public GoogleResponseException(String name, int errorCode){
        super(name);
        setErrorCode(errorCode);
    }

    public GoogleResponseException(String statusString, Throwable cause) {
        super("Google response is not OK. Status : " + statusString, cause);
        status = statusString;
    }

    public GoogleResponseException(Throwable throwable) {
        super(throwable);
    }

    protected Integer getErrorCode() {
        return errorCode;
    }

    protected void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public String getStatus() {
        return status;
    }
    public boolean isZeroResult() { return status.equals(ZERO_RESULTS); }
}
