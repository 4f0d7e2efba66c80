/*
 * Stand-in for the AWS SDK: the region a client works in.
 */
package com.amazonaws.regions;

public enum Regions {
    US_EAST_1
}
