/*
 * Stand-in for the pdfEngine SDK's exception, which cannot be had here: the engine stand-in throws
 * it with an error ID and a name when an operation fails.
 */
package com.callassoftware.pdfEngine;

/**
 * A failed engine operation.
 */
public class PDFEngineException extends Exception {

  /** Generated serial version UID. */
  private static final long serialVersionUID = 1L;

  /** The error ID. */
  private final int id;

  /**
   * Instantiates a new engine exception.
   *
   * @param anID the error ID
   * @param aName the error name
   */
  public PDFEngineException(final int anID, final String aName) {
    super(aName);
    this.id = anID;
  }

  /**
   * Gets the error ID.
   *
   * @return the error ID
   */
  public int getID() {
    return this.id;
  }

  /**
   * Gets the error name.
   *
   * @return the error name
   */
  public String getName() {
    return getMessage();
  }
}
