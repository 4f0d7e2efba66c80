/*
 * Stand-in for the AWS S3 client: what is sent with an uploaded object.
 */
package com.amazonaws.services.s3.model;

public class ObjectMetadata {
    private String contentType = "application/octet-stream";

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }
}
