/*
 * String constants for two custom permission names, grouped under a nested permission class.
 */
package com.teltevex.nci_fyi_2011;

public final class Manifest {
    public static final class permission {
    	public static final String MAPS_RECEIVE="com.lanreno.universal.template.permission.MAPS_RECEIVE";
        public static final String C2D_MESSAGE="com.lanreno.universal.template.permission.C2D_MESSAGE";
    }
}
