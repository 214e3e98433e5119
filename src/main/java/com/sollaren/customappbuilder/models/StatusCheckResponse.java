/*
 * Holds a processing status check result: ids, status, entry number and error information in
 * several forms. getErrorDetails flattens all error information into one multi-line text. The
 * other members are plain accessors.
 */
package com.sollaren.customappbuilder.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StatusCheckResponse extends BaseModel {
    private String ProcessingStatusId, Status, Error, ErrorDetails;
    @SerializedName("EntryNumber")
    private String entryNumber;
    private List<ValidationError> ValidationErrors;
    /**
     * A primitive int, so an absent code reads as 0. getErrorDetails then leaves it out.
     */
    private int ErrorCode;
    private List<ErrorItem> Errors;

    /**
     * Each section appears only if its source is set, and every line ends with a newline. For
     * example, Error "Timeout" with ErrorCode 500 and nothing else gives "Error:Timeout\nError
     * Code:500\n". With nothing set, the result is an empty string.
     */
    public String getErrorDetails() {
        StringBuilder builder = new StringBuilder();

        if (Error != null) {
            builder.append("Error:").append(Error).append("\n");
        }

        if (ErrorDetails != null) {
            builder.append("Error Details:").append(ErrorDetails).append("\n");
        }

        // Negative codes are skipped as well as 0.
        if (ErrorCode > 0) {
            builder.append("Error Code:").append(ErrorCode).append("\n");
        }

        // A non-null but empty list still writes the "Validation Errors:" heading with no entries.
        if (ValidationErrors != null) {
            builder.append("Validation Errors:").append("\n");

            for (ValidationError item : ValidationErrors) {
                // Items are indented by one space under their heading. A null getter value is
                // appended as the text "null".
                builder.append(" ").append("Message:").append(item.getMessage()).append("\n");
                builder.append(" ").append("Rule ID:").append(item.getRuleId()).append("\n");
                builder.append(" ").append("Property Name:").append(item.getPropertyName()).append("\n");
                builder.append(" ").append("Path:").append(item.getPath()).append("\n");
            }
        }

        // Like the validation list, an empty Errors list writes only its heading.
        if (Errors != null) {
            builder.append("Errors:").append("\n");

            for (ErrorItem error : Errors) {
                builder.append(" ").append("Error Code:").append(error.getErrorCode()).append("\n");
                builder.append(" ").append("Error Message:").append(error.getErrorMessage()).append("\n");
            }
        }

        return builder.toString();
    }

    public String getEntryNumber() {
        return entryNumber;
    }

    public List<ErrorItem> getErrors() {
        return Errors;
    }

    public String getProcessingStatusId() {
        return ProcessingStatusId;
    }

    public String getStatus() {
        return Status;
    }

    public List<ValidationError> getValidationErrors() {
        return ValidationErrors;
    }

    public void setEntryNumber(String entryNumber) {
        this.entryNumber = entryNumber;
    }

    public void setError(String error) {
        Error = error;
    }

    public void setErrorCode(int errorCode) {
        ErrorCode = errorCode;
    }

    public void setErrorDetails(String errorDetails) {
        ErrorDetails = errorDetails;
    }

    public void setErrors(List<ErrorItem> errors) {
        Errors = errors;
    }

    public void setProcessingStatusId(String processingStatusId) {
        ProcessingStatusId = processingStatusId;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public void setValidationErrors(List<ValidationError> validationErrors) {
        ValidationErrors = validationErrors;
    }
}
