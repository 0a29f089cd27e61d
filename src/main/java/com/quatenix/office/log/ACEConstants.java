package com.quatenix.office.log;

/**
 * Constants of the statistics logging, shared by the classes that implement it.
 */
public interface ACEConstants {
}
