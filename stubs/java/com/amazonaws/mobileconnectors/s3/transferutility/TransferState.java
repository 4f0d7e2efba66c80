/*
 * Stand-in for the AWS S3 transfer utility: the state a transfer reports.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

public enum TransferState {
    COMPLETED
}
