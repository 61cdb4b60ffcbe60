/*
 * Holds, as string constants, the custom permission names for accessing the download manager, for
 * its advanced access, and for sending download-completed intents.
 */
package com.quabemex.traffic;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        public static final String ACCESS_DOWNLOAD_MANAGER="com.jallemex.permission.ACCESS_DOWNLOAD_MANAGER";
        public static final String ACCESS_DOWNLOAD_MANAGER_ADVANCED="com.jallemex.permission.ACCESS_DOWNLOAD_MANAGER_ADVANCED";
        public static final String SEND_DOWNLOAD_COMPLETED_INTENTS="com.jallemex.permission.SEND_DOWNLOAD_COMPLETED_INTENTS";
    }
}
