package com.melvivik.autobahn.common.domain;

/**
 * The action an event stands for. Only EVENT messages carry one.
 */
public enum ActionType {
    CREATE,
    UPDATE,
    DELETE
}
