package com.zenritia.consigno.callas;

import com.zenritia.consigno.api.pdf.PdfaVersion;

import org.apache.commons.lang.StringUtils;

/**
 * Contains a PDF/A compliance result.
 */
public class PdfaComplianceResult {

  /** The pdfa version. */
  private PdfaVersion pdfaVersion;

  /** The is compliant. */
  private boolean isCompliant;

  /** The error message. */
  private String errorMessage = "";

  /**
   * Instantiates a new pdfa compliance result.
   */
  public PdfaComplianceResult() {
    // errorMessage keeps its "" default, and pdfaVersion stays null.
    super();
  }

  /**
   * Instantiates a new pdfa compliance result.
   *
   * @param aPdfaVersion the pdfa version
   * @param aResult the result
   */
  public PdfaComplianceResult(final PdfaVersion aPdfaVersion, final boolean aResult) {
    // The two-argument form leaves errorMessage as "", so toString omits it.
    super();
    this.pdfaVersion = aPdfaVersion;
    this.isCompliant = aResult;
  }

  /**
   * Instantiates a new pdfa compliance result.
   *
   * @param aPdfaVersion the pdfa version
   * @param aResult the result
   * @param anErrorMessage the error message
   */
  public PdfaComplianceResult(final PdfaVersion aPdfaVersion, final boolean aResult, final String anErrorMessage) {
    super();
    this.pdfaVersion = aPdfaVersion;
    this.isCompliant = aResult;
    // A null or blank message is accepted as is; toString omits it either way.
    this.errorMessage = anErrorMessage;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // StringUtils.isNotBlank treats null, "" and whitespace alike, so none of them adds an
    // errorMessage part.
    if (StringUtils.isNotBlank(errorMessage)) {
      return "PdfaComplianceResult [pdfaVersion=" + pdfaVersion + ", isCompliant=" + isCompliant + ", errorMessage=" + errorMessage + "]";
    }

    return "PdfaComplianceResult [pdfaVersion=" + pdfaVersion + ", isCompliant=" + isCompliant + "]";
  }

  /**
   * Gets the pdfa version.
   *
   * @return the pdfa version
   */
  public PdfaVersion getPdfaVersion() {
    return pdfaVersion;
  }

  /**
   * Sets the pdfa version.
   *
   * @param pdfaVersion the new pdfa version
   */
  public void setPdfaVersion(PdfaVersion pdfaVersion) {
    this.pdfaVersion = pdfaVersion;
  }

  /**
   * Checks if is compliant.
   *
   * @return true, if is compliant
   */
  public boolean isCompliant() {
    return isCompliant;
  }

  /**
   * Sets the compliant.
   *
   * @param isCompliant the new compliant
   */
  public void setCompliant(boolean isCompliant) {
    this.isCompliant = isCompliant;
  }

  /**
   * Gets the error message.
   *
   * @return the error message
   */
  public String getErrorMessage() {
    // May return null if null was passed to the setter or the three-argument constructor;
    // otherwise defaults to "".
    return errorMessage;
  }

  /**
   * Sets the error message.
   *
   * @param errorMessage the new error message
   */
  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

}
