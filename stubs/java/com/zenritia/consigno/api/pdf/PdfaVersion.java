/*
 * Stand-in for the host application's PDF/A version type, which cannot be had here.
 */
package com.zenritia.consigno.api.pdf;

/**
 * The PDF/A versions; UNKNOWN for a claim with no constant here, NONE for no claim.
 */
public enum PdfaVersion {
  PDFA1A, PDFA1B, PDFA2A, PDFA2B, PDFA2U, PDFA3A, PDFA3B, PDFA3U, UNKNOWN, NONE
}
