/*
 * Declares two constants, LOST and NEW, with no behaviour of their own.
 */
package com.almeren.types;

public enum Subtypes {
    LOST, NEW;
}
