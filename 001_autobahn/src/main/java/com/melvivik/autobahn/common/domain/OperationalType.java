/*
 * Two-value flag marking something as operational or non-operational.
 */
package com.melvivik.autobahn.common.domain;

public enum OperationalType {
    OPERATIONAL, NON_OPERATIONAL
}
