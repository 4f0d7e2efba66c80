/*
 * Stand-in for the AWS S3 client: who may read an uploaded object, sent as its x-amz-acl header.
 */
package com.amazonaws.services.s3.model;

public enum CannedAccessControlList {
    PublicRead("public-read");

    private final String header;

    CannedAccessControlList(String header) {
        this.header = header;
    }

    @Override
    public String toString() {
        return header;
    }
}
