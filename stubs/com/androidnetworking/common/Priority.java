// Stand-in for com.androidnetworking.common.Priority (Fast Android Networking): a request's priority.
package com.androidnetworking.common;

public enum Priority {
    MEDIUM
}
