/*
 * Stand-in for the AWS S3 client (a storage service): it only names the service's address; the
 * transfer stand-in does the uploads.
 */
package com.amazonaws.services.s3;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;

public class AmazonS3Client {
    public final String endpoint = "https://s3.amazonaws.com/";

    public AmazonS3Client(CognitoCachingCredentialsProvider credentialsProvider) {
    }
}
