/*
 * Stand-in for the pdfEngine SDK's result handle, which cannot be had here: the engine stand-in
 * keeps no results, so the handle only carries its number.
 */
package com.callassoftware.pdfEngine;

/**
 * The handle of an operation's results.
 */
public class ResultID {

  /** The result number. */
  private final int id;

  /**
   * Instantiates a new result ID.
   *
   * @param anID the result number
   */
  public ResultID(final int anID) {
    this.id = anID;
  }
}
