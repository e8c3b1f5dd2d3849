/*
 * Exercises every PdfToolbox operation against the engine classes in the stubs folder, whose
 * PDFEngine does the PDF work with PDFBox. Before each test, start() builds a fresh toolbox whose
 * helper allows every feature and collects usage events into events, and stop() releases it
 * afterwards. pdf() builds input documents in memory: text on each page, plus a square annotation
 * and a filled text field on page 0, and optional XMP metadata. converted() runs such a document
 * through convertToPdfa to get one with both a claim and an output intent. Results are checked by
 * reloading them with PDFBox or ImageIO.
 */
package com.zenritia.consigno.callas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callassoftware.pdfEngine.PDFEngineException;
import com.zenritia.consigno.api.acl.Feature;
import com.zenritia.consigno.api.exceptions.ApiException;
import com.zenritia.consigno.api.pdf.PdfFile;
import com.zenritia.consigno.api.pdf.PdfaVersion;
import com.zenritia.consigno.api.udc.UsageDataEvent;
import com.zenritia.consigno.callas.exceptions.PdfaVersionNotFoundException;
import com.zenritia.consigno.callas.utils.ApiHelper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.naming.ConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquare;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each operation through PdfToolbox on the stand-in SDK folder, behind the licence check.
 */
class PdfToolboxTest {

  /** The stand-in SDK folder. */
  private static final String SDK = new File("stubs/sdk").getAbsolutePath();

  /** A claim of PDF/A-2B, in element form. */
  private static final String CLAIM_2B = "<pdfaid:part>2</pdfaid:part><pdfaid:conformance>B</pdfaid:conformance>";

  /** The text that the form field shows. */
  private static final String FIELD_VALUE = "Field value";

  /** The system temp folder, where the stream forms keep their temp files. */
  private static final File TEMP = new File(System.getProperty("java.io.tmpdir"));

  /**
   * JUnit creates a new folder for each test and deletes it afterwards; all outputs and copied SDK
   * folders go here.
   */
  @TempDir
  Path dir;

  /** The usage events that the toolbox recorded. */
  private final List<UsageDataEvent> events = new ArrayList<>();

  /** A helper that licenses every feature and keeps the usage events. */
  private final ApiHelper licensed = new ApiHelper() {
    // Answering true for every feature lets each operation pass the licence check and reach the
    // engine; theLicenceIsCheckedBeforeAnyEngineCall builds a toolbox without this helper to see
    // the refusal.
    @Override
    public boolean isAllowedFeature(final Feature aFeature) {
      return true;
    }

    // Events are appended in call order, and convertsToPdfaAndRecordsTheUsage compares that order
    // as one string.
    @Override
    public void recordEvent(final UsageDataEvent anEvent) {
      events.add(anEvent);
    }
  };

  /**
   * Replaced before each test and released after it, so no engine state carries over between
   * tests.
   */
  private PdfToolbox toolbox;

  @BeforeEach
  void start() throws Exception {
    toolbox = new PdfToolbox(SDK, false, licensed);
  }

  @AfterEach
  void stop() {
    // startsAndReleasesTheEngine already releases its toolbox, so for that test this is a second
    // release.
    toolbox.release();
  }

  /**
   * Makes a PDF of A4 pages with text; the first has a square annotation and a text field, both
   * with appearances. The XMP metadata is left out when null.
   */
  private static byte[] pdf(final int aPages, final String anXmp) throws Exception {
    // Each page shows "Page i" at 72,700 in 24-point Helvetica; aPages must be at least 1, because
    // getPage(0) below fails on a document without pages.
    try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      final PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
      for (int i = 0; i < aPages; i++) {
        final PDPage page = new PDPage(PDRectangle.A4);
        document.addPage(page);
        try (PDPageContentStream content = new PDPageContentStream(document, page)) {
          content.beginText();
          content.setFont(font, 24);
          content.newLineAtOffset(72, 700);
          content.showText("Page " + i);
          content.endText();
        }
      }
      final PDPage first = document.getPage(0);
      final PDAnnotationSquare square = new PDAnnotationSquare();
      square.setRectangle(new PDRectangle(100, 400, 200, 100));
      // The built appearance stream is what lets the engine's flattenAnnotations draw the square,
      // since it skips annotations that have no normal appearance or no bounding box.
      square.constructAppearances(document);
      first.getAnnotations().add(square);

      final PDAcroForm form = new PDAcroForm(document);
      document.getDocumentCatalog().setAcroForm(form);
      // The default resources map Helv to Helvetica so that the default appearance string /Helv 14
      // Tf 0 g can resolve its font when setValue builds the widget appearance.
      final PDResources resources = new PDResources();
      resources.put(COSName.getPDFName("Helv"), font);
      form.setDefaultResources(resources);
      final PDTextField field = new PDTextField(form);
      field.setPartialName("name");
      field.setDefaultAppearance("/Helv 14 Tf 0 g");
      form.getFields().add(field);
      final PDAnnotationWidget widget = field.getWidgets().get(0);
      widget.setRectangle(new PDRectangle(100, 250, 250, 30));
      widget.setPage(first);
      // Page 0 now holds two annotations, the square and this widget; flattensFormFields expects
      // one, the square, after flattening.
      first.getAnnotations().add(widget);
      // With the resources and the 250x30 rectangle already set, setValue can generate an
      // appearance showing FIELD_VALUE, which both flatten tests later find as page text.
      field.setValue(FIELD_VALUE);

      // The XMP is stored exactly as given, so the tests can pass bare fragments such as CLAIM_2B
      // or attribute forms instead of a full xpacket.
      if (anXmp != null) {
        final PDMetadata metadata = new PDMetadata(document);
        metadata.importXMPMetadata(anXmp.getBytes(StandardCharsets.UTF_8));
        document.getDocumentCatalog().setMetadata(metadata);
      }
      document.save(out);
      return out.toByteArray();
    }
  }

  /** The number of the toolbox's temp files in the system temp folder. */
  private static int toolboxTempFiles() {
    // Counts entries whose names start with PdfToolbox_; convertsAnImageToPdf compares the count
    // before and after both a successful and a failing conversion.
    return TEMP.list((aFolder, aName) -> aName.startsWith("PdfToolbox_")).length;
  }

  private static InputStream in(final byte[] aPdf) {
    return new ByteArrayInputStream(aPdf);
  }

  /**
   * FileUtils creates any missing parent folders; the returned file feeds the File-based
   * overloads.
   */
  private File file(final String aName, final byte[] aContent) throws Exception {
    final File file = dir.resolve(aName).toFile();
    FileUtils.writeByteArrayToFile(file, aContent);
    return file;
  }

  /** A PDF/A-2B document made by the toolbox: claim and output intent. */
  private byte[] converted() throws Exception {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The source has no XMP, so both the 2B claim and the output intent come from the conversion;
    // this call also records a CONVERSION_PDFA event.
    toolbox.convertToPdfa(in(pdf(1, null)), out, PdfaVersion.PDFA2B);
    return out.toByteArray();
  }

  @Test
  void startsAndReleasesTheEngine() {
    // The constructor leaves the engine started, and this toolbox reports that it is not
    // thread-safe.
    assertTrue(toolbox.isInitialized());
    assertFalse(toolbox.isThreadSafe());
    toolbox.setFontsCacheDirectory(dir.toFile());
    assertEquals(dir.toFile(), toolbox.getFontsCacheDirectory());
    toolbox.release();
    assertFalse(toolbox.isInitialized());
  }

  @Test
  void findsTheEngineOnJavaLibraryPath() throws Exception {
    // The property is saved and restored in finally, so later tests see the original library path
    // even when an assertion fails.
    final String libraryPath = System.getProperty("java.library.path");
    try {
      System.setProperty("java.library.path", SDK);
      // The no-argument constructor looks for the engine on java.library.path: SDK is expected to
      // succeed, and the empty temp folder to raise ConfigurationException.
      final PdfToolbox found = new PdfToolbox();
      assertTrue(found.isInitialized());
      found.release();

      System.setProperty("java.library.path", dir.toString());
      assertThrows(ConfigurationException.class, () -> new PdfToolbox());
    } finally {
      System.setProperty("java.library.path", libraryPath);
    }
  }

  @Test
  void aFolderWithoutTheEngineFailsToStart() {
    // The empty temp folder has no library file, and the engine's init throws PDFEngineException
    // when the library path is not a file.
    assertThrows(PDFEngineException.class, () -> new PdfToolbox(dir.toString(), false, licensed));
  }

  @Test
  void readsTheClaimedVersion() throws Exception {
    // CLAIM_2B gives part 2 and conformance B. The attribute form with 3 and U maps to PDFA3U, and
    // lower-case b still yields PDFA1B, so the conformance letter is read regardless of case.
    assertEquals(PdfaVersion.PDFA2B, toolbox.getPdfaVersion(in(pdf(1, CLAIM_2B))));
    final PdfFile attributeForm = new PdfFile(in(pdf(1, "<rdf:Description pdfaid:part=\"3\" pdfaid:conformance=\"U\"/>")));
    assertEquals(PdfaVersion.PDFA3U, toolbox.getPdfaVersion(attributeForm));
    attributeForm.close();
    assertEquals(PdfaVersion.PDFA1B, toolbox.getPdfaVersion(in(pdf(1, "<pdfaid:part>1</pdfaid:part><pdfaid:conformance>b</pdfaid:conformance>"))));
  }

  @Test
  void aMissingOrUnknownClaimReadsAsNull() throws Exception {
    // null rather than an exception: no metadata, a part without a conformance, the combination 1U
    // that no version has, and part 4.
    assertNull(toolbox.getPdfaVersion(in(pdf(1, null))));
    assertNull(toolbox.getPdfaVersion(in(pdf(1, "<pdfaid:part>2</pdfaid:part>"))));
    assertNull(toolbox.getPdfaVersion(in(pdf(1, "<pdfaid:part>1</pdfaid:part><pdfaid:conformance>U</pdfaid:conformance>"))));
    assertNull(toolbox.getPdfaVersion(in(pdf(1, "<pdfaid:part>4</pdfaid:part><pdfaid:conformance>B</pdfaid:conformance>"))));
  }

  @Test
  void validatesAgainstAGivenVersion() throws Exception {
    // converted() claims 2B and carries an output intent, so the check passes for PDFA2B and fails
    // for PDFA3A on the claim mismatch alone; a null version falls back to the document's claim.
    final byte[] pdfa = converted();
    assertTrue(toolbox.validatePdfaCompliance(in(pdfa), PdfaVersion.PDFA2B));
    assertFalse(toolbox.validatePdfaCompliance(in(pdfa), PdfaVersion.PDFA3A));
    final PdfFile pdfFile = new PdfFile(in(pdfa));
    assertTrue(toolbox.validatePdfaCompliance(pdfFile, null));
    pdfFile.close();
    // With a null version and no claim in the document, there is nothing to validate against, and
    // PdfaVersionNotFoundException is expected.
    assertThrows(PdfaVersionNotFoundException.class, () -> toolbox.validatePdfaCompliance(in(pdf(1, null)), null));
  }

  @Test
  void validatesAgainstItsOwnClaim() throws Exception {
    // The one-argument form validates against the document's own claim and reports that version
    // with the verdict.
    final PdfaComplianceResult compliant = toolbox.validatePdfaCompliance(in(converted()));
    assertEquals(PdfaVersion.PDFA2B, compliant.getPdfaVersion());
    assertTrue(compliant.isCompliant());

    // CLAIM_2B passes the claim check, so the one Error hit is the missing output intent; the
    // engine reports it with page -1, which the message renders as Document.
    final PdfFile noIntent = new PdfFile(in(pdf(1, CLAIM_2B)));
    final PdfaComplianceResult failed = toolbox.validatePdfaCompliance(noIntent);
    noIntent.close();
    assertEquals(PdfaVersion.PDFA2B, failed.getPdfaVersion());
    assertFalse(failed.isCompliant());
    assertEquals("Document: Rule 'Document has no output intent' hit with severity 'Error'", failed.getErrorMessage());

    // Without a claim the result holds PdfaVersion.NONE and is not compliant, whereas the
    // two-argument form with a null version throws.
    final PdfaComplianceResult noClaim = toolbox.validatePdfaCompliance(in(pdf(1, null)));
    assertEquals(PdfaVersion.NONE, noClaim.getPdfaVersion());
    assertFalse(noClaim.isCompliant());
  }

  @Test
  void convertsToPdfaAndRecordsTheUsage() throws Exception {
    final File source = file("source.pdf", pdf(1, null));
    final File destination = dir.resolve("pdfa.pdf").toFile();
    toolbox.convertToPdfa(source, destination, PdfaVersion.PDFA3A);
    try (PDDocument document = Loader.loadPDF(destination)) {
      // The result must carry exactly one output intent and read back as PDFA3A.
      assertEquals(1, document.getDocumentCatalog().getOutputIntents().size());
    }
    assertEquals(PdfaVersion.PDFA3A, toolbox.getPdfaVersion(in(FileUtils.readFileToByteArray(destination))));

    // The parent folder missing does not exist, so the result cannot be written, and
    // PDFEngineException, the engine's wrapper for I/O failures, is expected.
    final File unwritable = new File(dir.toFile(), "missing/pdfa.pdf");
    assertThrows(PDFEngineException.class, () -> toolbox.convertToPdfa(source, unwritable, PdfaVersion.PDFA3A));

    toolbox.validatePdfaCompliance(in(converted()));
    // Order is the file conversion, the conversion inside converted(), then the validation; the
    // failed conversion into the missing folder adds no event, so usage is recorded only on
    // success.
    assertEquals("[PdfaOperationDataEvent [type=CONVERSION_PDFA, pdfaVersion=PDFA3A], "
        + "PdfaOperationDataEvent [type=CONVERSION_PDFA, pdfaVersion=PDFA2B], "
        + "PdfaOperationDataEvent [type=VALIDATION_PDFA, pdfaVersion=PDFA2B]]", events.toString());
  }

  @Test
  void theLicenceIsCheckedBeforeAnyEngineCall() throws Exception {
    // This toolbox gets no all-allowing helper and is expected to refuse PDFA_COMPLIANCE; the null
    // inputs show that the refusal comes before any stream or file is used.
    final PdfToolbox unlicensed = new PdfToolbox(SDK);
    final ApiException refused = assertThrows(ApiException.class, () -> unlicensed.validatePdfaCompliance((InputStream) null));
    assertEquals("FEATURE_NOT_AUTHORIZED_EXCEPTION: PDFA_COMPLIANCE", refused.getMessage());
    assertThrows(ApiException.class, () -> unlicensed.convertToPdfa((File) null, null, PdfaVersion.PDFA2B));
    unlicensed.release();
  }

  @Test
  void convertsAnImageToPdf() throws Exception {
    // A 300x200 pixel PNG should become one page of 300x200 points, since the engine sizes the
    // page to the image in pixels.
    final BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
    final ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The count is taken before the call and compared after both the good and the failing
    // conversion, so the stream form must leave no temp file on either path.
    final int tempFiles = toolboxTempFiles();
    toolbox.convertToPdf(in(png.toByteArray()), out, "png");
    try (PDDocument document = Loader.loadPDF(out.toByteArray())) {
      assertEquals(1, document.getNumberOfPages());
      assertEquals(300, document.getPage(0).getMediaBox().getWidth());
      assertEquals(200, document.getPage(0).getMediaBox().getHeight());
    }
    // PDF bytes declared as docx: ImageIO finds no image in them, and the engine throws
    // PDFEngineException.
    assertThrows(PDFEngineException.class, () -> toolbox.convertToPdf(in(pdf(1, null)), new ByteArrayOutputStream(), "docx"));
    assertEquals(tempFiles, toolboxTempFiles());
  }

  @Test
  void flattensAnnotations() throws Exception {
    final File flattened = dir.resolve("flat.pdf").toFile();
    toolbox.flattenAnnotations(file("source.pdf", pdf(1, null)), flattened);
    try (PDDocument document = Loader.loadPDF(flattened)) {
      // The engine draws each normal appearance into the page content and then empties the
      // annotation list, so the square and the widget are gone while the field text remains as
      // page text.
      assertTrue(document.getPage(0).getAnnotations().isEmpty());
      assertTrue(new PDFTextStripper().getText(document).contains(FIELD_VALUE));
    }
  }

  @Test
  void flattensFormFields() throws Exception {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    toolbox.flattenFormFields(in(pdf(1, null)), out);
    try (PDDocument document = Loader.loadPDF(out.toByteArray())) {
      // Flattening the form empties the field list and removes only the widget; the square stays
      // as the single annotation, and the field value becomes page text.
      assertTrue(document.getDocumentCatalog().getAcroForm().getFields().isEmpty());
      assertEquals(1, document.getPage(0).getAnnotations().size());
      assertTrue(new PDFTextStripper().getText(document).contains(FIELD_VALUE));
    }
  }

  @Test
  void aMissingProfileFailsBeforeAnyEngineCall() throws Exception {
    // Only the engine library is copied, so init succeeds but the folder holds no profiles; each
    // profile-based operation is expected to fail with IllegalStateException before the engine
    // runs.
    FileUtils.copyFileToDirectory(new File(SDK, PdfToolbox.getLibFileName()), dir.toFile());
    final PdfToolbox bare = new PdfToolbox(dir.toString(), false, licensed);
    final File source = file("source.pdf", pdf(1, null));
    assertThrows(IllegalStateException.class, () -> bare.flattenAnnotations(source, new File(dir.toFile(), "a.pdf")));
    assertThrows(IllegalStateException.class, () -> bare.flattenFormFields(source, new File(dir.toFile(), "f.pdf")));
    assertThrows(IllegalStateException.class, () -> bare.convertToPdfa(source, new File(dir.toFile(), "p.pdf"), PdfaVersion.PDFA2B));
    bare.release();

    final File noFonts = dir.resolve("sdk").toFile();
    FileUtils.copyDirectory(new File(SDK), noFonts);
    // A full SDK copy missing only etc/FontSubstitution/pdfa.cfg shows that PDF/A conversion also
    // needs that font substitution file.
    FileUtils.delete(new File(noFonts, "etc/FontSubstitution/pdfa.cfg"));
    final PdfToolbox withoutFonts = new PdfToolbox(noFonts.getPath(), false, licensed);
    assertThrows(IllegalStateException.class, () -> withoutFonts.convertToPdfa(source, new File(dir.toFile(), "p.pdf"), PdfaVersion.PDFA2B));
    withoutFonts.release();
  }

  @Test
  void rendersPagesAsImages() throws Exception {
    final byte[] pdf = pdf(3, null);
    final File page = dir.resolve("page.jpg").toFile();
    // Page 1 at 144 dpi is twice the point size: A4 is about 595.28 by 841.89 points, so the image
    // is 1190 by 1683 pixels after truncation.
    toolbox.saveAsImage(file("source.pdf", pdf), page, 1, 144);
    assertEquals((int) (PDRectangle.A4.getWidth() * 2), ImageIO.read(page).getWidth());
    assertEquals((int) (PDRectangle.A4.getHeight() * 2), ImageIO.read(page).getHeight());

    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    // At 72 dpi one point maps to one pixel, so the stream form's image is 595 pixels wide.
    toolbox.saveAsImage(in(pdf), out, 0, 72);
    assertEquals((int) PDRectangle.A4.getWidth(), ImageIO.read(new ByteArrayInputStream(out.toByteArray())).getWidth());

    final File range = Files.createDirectory(dir.resolve("range")).toFile();
    // Pages 1 to 2 inclusive give two files.
    toolbox.saveAsImage(file("source.pdf", pdf), range, 1, 2, 72);
    assertEquals(2, range.list().length);

    final File all = Files.createDirectory(dir.resolve("all")).toFile();
    // Every page of the three-page document gives one file, three in all.
    toolbox.saveAsImage(in(pdf), all, 72);
    assertEquals(3, all.list().length);
  }

  @Test
  void imageFormatAndCompressionShapeTheFiles() throws Exception {
    final byte[] pdf = pdf(1, null);
    final File png = Files.createDirectory(dir.resolve("png")).toFile();
    // Optional.of(0) in the format position yields a .png file, as the engine writes PNG for
    // format 0.
    toolbox.saveAsImage(in(pdf), png, 0, 0, Optional.of(72), Optional.of(0), Optional.empty());
    assertTrue(png.listFiles()[0].getName().endsWith(".png"));

    final File low = Files.createDirectory(dir.resolve("low")).toFile();
    final File high = Files.createDirectory(dir.resolve("high")).toFile();
    // The engine maps compression c to JPEG quality c/5, so 1 gives 0.2 and 5 gives 1.0, and the
    // low-quality file must be the smaller one.
    toolbox.saveAsImage(in(pdf), low, 0, 0, Optional.of(72), Optional.of(1), Optional.of(1));
    toolbox.saveAsImage(in(pdf), high, 0, 0, Optional.of(72), Optional.of(1), Optional.of(5));
    assertTrue(low.listFiles()[0].length() < high.listFiles()[0].length());
  }

  @Test
  void cancelStopsARunningRender() throws Exception {
    // Sixty pages keep the render busy long enough for the cancel to arrive mid-run; the loop
    // waits until the first image appears or the thread has ended.
    final int pages = 60;
    final File source = file("source.pdf", pdf(pages, null));
    final File images = Files.createDirectory(dir.resolve("images")).toFile();
    final AtomicReference<Exception> failure = new AtomicReference<>();
    final Thread render = new Thread(() -> {
      try {
        // -1 as the last page means the document's last page in the engine.
        toolbox.saveAsImage(source, images, 0, -1, 150);
      } catch (Exception e) {
        failure.set(e);
      }
    });
    render.start();
    while (images.list().length == 0 && render.isAlive()) {
      Thread.sleep(1);
    }
    // The engine asks progressCB before each page and throws PDFEngineException when it answers
    // false; the test expects that exception in the render thread and fewer files than pages.
    toolbox.cancelCurrentOperation();
    // Joining first makes the recorded failure and the folder's file count final before they are
    // checked.
    render.join();
    assertTrue(failure.get() instanceof PDFEngineException);
    assertTrue(images.list().length < pages);
  }
}
