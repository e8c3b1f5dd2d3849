/*
 * Runs each PdfToolbox operation once on the PDF named on the command line. It reads the claimed
 * PDF/A version, renders page 0 and then every page at 150 dpi into the output folder, turns the
 * page-0 JPEG back into a PDF, and writes annotation-flattened and field-flattened copies.
 * Validation and PDF/A-2B conversion catch ApiException, so a refusal there still lets the run
 * reach the end. The finally block releases the engine whichever step throws.
 */
package com.zenritia.consigno.callas.example;

import com.zenritia.consigno.api.exceptions.ApiException;
import com.zenritia.consigno.api.pdf.PdfaVersion;
import com.zenritia.consigno.callas.PdfToolbox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Does the host application's part: starts a PdfToolbox on an SDK folder and runs its operations
 * on one PDF, printing a line for each.
 */
public class PdfToolboxExample {

  /**
   * Runs the example.
   *
   * @param args the SDK folder, a PDF and an output folder
   * @throws Exception the exception
   */
  public static void main(final String[] args) throws Exception {
    // args[0] is the SDK folder, args[1] the source PDF and args[2] the output folder; fewer
    // arguments end the run here, before any engine starts.
    final File pdf = new File(args[1]);
    final File out = new File(args[2]);
    // mkdirs creates missing parent folders as well and does nothing when the folder already
    // exists.
    out.mkdirs();

    final PdfToolbox toolbox = new PdfToolbox(new File(args[0]).getAbsolutePath());
    try {
      try (InputStream in = new FileInputStream(pdf)) {
        System.out.println("Claimed PDF/A version: " + toolbox.getPdfaVersion(in));
      }

      final File pageImage = new File(out, "page-0.jpg");
      // Page numbers start at 0, and 150 is the resolution in dpi.
      toolbox.saveAsImage(pdf, pageImage, 0, 150);
      System.out.println("Page 0 rendered to " + pageImage);

      toolbox.saveAsImage(pdf, out, 150);
      System.out.println("All pages rendered into " + out);

      final File pagePdf = new File(out, "page-0.pdf");
      // The input is the page image rendered above, so this step depends on that render having
      // written the file; "jpg" names the source format.
      try (InputStream in = new FileInputStream(pageImage); OutputStream os = new FileOutputStream(pagePdf)) {
        toolbox.convertToPdf(in, os, "jpg");
      }
      System.out.println("Page image converted to " + pagePdf);

      final File annotationsFlattened = new File(out, "annotations-flattened.pdf");
      toolbox.flattenAnnotations(pdf, annotationsFlattened);
      System.out.println("Annotations flattened into " + annotationsFlattened);

      final File fieldsFlattened = new File(out, "fields-flattened.pdf");
      toolbox.flattenFormFields(pdf, fieldsFlattened);
      System.out.println("Form fields flattened into " + fieldsFlattened);

      // A fresh stream is needed because the first one was closed by its try-with-resources after
      // the version check.
      try (InputStream in = new FileInputStream(pdf)) {
        System.out.println("PDF/A validation: " + toolbox.validatePdfaCompliance(in));
      } catch (ApiException e) {
        System.out.println("PDF/A validation refused: " + e.getMessage());
      }

      final File pdfa = new File(out, "pdfa-2b.pdf");
      try {
        toolbox.convertToPdfa(pdf, pdfa, PdfaVersion.PDFA2B);
        System.out.println("Converted to PDF/A-2B: " + pdfa);
      } catch (ApiException e) {
        System.out.println("PDF/A conversion refused: " + e.getMessage());
      }
    } finally {
      // Running release in finally means an exception in any step above still stops the engine;
      // isInitialized is then expected to be false.
      toolbox.release();
      System.out.println("Engine released: " + !toolbox.isInitialized());
    }
  }
}
