package com.melvivik.autobahn.common.domain;

/**
 * Common parent of the objects the schema registry serves.
 */
public class RegistryDomainParent {
}
