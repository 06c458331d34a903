package org.dvb.dsmcc;

/**
 * abort() was called with no load in progress.
 */
public class NothingToAbortException extends DSMCCException {
}
