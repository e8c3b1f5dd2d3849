/*
 * Stand-in for the host application's PDF/A operation event, which cannot be had here.
 */
package com.zenritia.consigno.api.udc;

import com.zenritia.consigno.api.pdf.PdfaVersion;

/**
 * A finished PDF/A validation or conversion.
 */
public class PdfaOperationDataEvent extends UsageDataEvent {

  /** The event type. */
  private final UsageDataEventType type;

  /** The pdfa version. */
  private final PdfaVersion pdfaVersion;

  /**
   * Instantiates a new pdfa operation data event.
   *
   * @param aType the event type
   * @param aPdfaVersion the pdfa version
   */
  public PdfaOperationDataEvent(final UsageDataEventType aType, final PdfaVersion aPdfaVersion) {
    this.type = aType;
    this.pdfaVersion = aPdfaVersion;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return "PdfaOperationDataEvent [type=" + type + ", pdfaVersion=" + pdfaVersion + "]";
  }
}
