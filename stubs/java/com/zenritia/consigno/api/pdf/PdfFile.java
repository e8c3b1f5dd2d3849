/*
 * Stand-in for the host application's PDF file, which cannot be had here: it keeps the PDF in a
 * temporary file and reads its XMP metadata with PDFBox.
 */
package com.zenritia.consigno.api.pdf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDMetadata;

/**
 * A PDF document handed in by the host.
 */
public class PdfFile {

  /** The part that XMP metadata claims, in element or attribute form. */
  private static final Pattern PDFAID_PART = Pattern.compile("pdfaid:part(?:>|=[\"'])(\\d)");

  /** The conformance that XMP metadata claims, in element or attribute form. */
  private static final Pattern PDFAID_CONFORMANCE = Pattern.compile("pdfaid:conformance(?:>|=[\"'])(\\w)");

  /** The temporary file holding the PDF. */
  private final File file;

  /**
   * Instantiates a new pdf file.
   *
   * @param anInputStream the PDF
   * @throws IOException when the PDF cannot be copied
   */
  public PdfFile(final InputStream anInputStream) throws IOException {
    this.file = File.createTempFile("PdfFile_", ".pdf");
    FileUtils.copyInputStreamToFile(anInputStream, this.file);
  }

  /**
   * Gets the file.
   *
   * @return the file
   */
  public File getFile() {
    return this.file;
  }

  /**
   * Tells whether the file exists.
   *
   * @return true, if it exists
   */
  public boolean exists() {
    return this.file.exists();
  }

  /**
   * Gets the document's XMP metadata.
   *
   * @return the metadata stream's bytes, or null when the document has none
   * @throws IOException when the PDF cannot be read
   */
  public byte[] getMetadata() throws IOException {
    try (PDDocument document = Loader.loadPDF(this.file)) {
      final PDMetadata metadata = document.getDocumentCatalog().getMetadata();
      return metadata == null ? null : metadata.toByteArray();
    }
  }

  /**
   * Gets the PDF/A version that the metadata claims.
   *
   * @return the version; NONE without a claim, UNKNOWN for a claim with no constant
   * @throws IOException when the PDF cannot be read
   */
  public PdfaVersion getPdfaVersion() throws IOException {
    final byte[] metadata = getMetadata();
    final String xmp = metadata == null ? "" : new String(metadata, StandardCharsets.UTF_8);
    final Matcher part = PDFAID_PART.matcher(xmp);
    final Matcher conformance = PDFAID_CONFORMANCE.matcher(xmp);
    if (!part.find() || !conformance.find()) {
      return PdfaVersion.NONE;
    }
    try {
      return PdfaVersion.valueOf("PDFA" + part.group(1) + conformance.group(1).toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException e) {
      return PdfaVersion.UNKNOWN;
    }
  }

  /**
   * Removes the temporary file.
   */
  public void close() {
    FileUtils.deleteQuietly(this.file);
  }
}
