/*
 * Stand-in for the native pdfEngine SDK's engine, which cannot be had here. It keeps the calls and
 * callbacks that the bridge uses and hands the PDF work to PDFBox. It checks no licence key, and a
 * profile is a text file naming one of the three fix-ups below (see stubs/sdk).
 */
package com.callassoftware.pdfEngine;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageContentStream.AppendMode;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.util.Matrix;

/**
 * The engine: each operation reports through the callbacks that a subclass implements.
 */
public abstract class PDFEngine {

  /** The error ID of a missing engine library. */
  private static final int LIBRARY_NOT_FOUND = 1;

  /** The error ID of a file that cannot be read or written. */
  private static final int IO_FAILURE = 2;

  /** The error ID of an operation stopped by a callback. */
  private static final int STOPPED = 3;

  /** The error ID of an unsupported input or profile. */
  private static final int UNSUPPORTED = 4;

  /** The severity of an Error hit. */
  private static final int SEVERITY_ERROR = 3;

  /** The PDF/A part and conformance of each engine version code. */
  private static final String[] PDFA_VERSIONS = { "1A", "1B", "2A", "2B", "2U", "3A", "3B", "3U" };

  /** The part that XMP metadata claims, in element or attribute form. */
  private static final Pattern PDFAID_PART = Pattern.compile("pdfaid:part(?:>|=[\"'])(\\d)");

  /** The conformance that XMP metadata claims, in element or attribute form. */
  private static final Pattern PDFAID_CONFORMANCE = Pattern.compile("pdfaid:conformance(?:>|=[\"'])(\\w)");

  /** The name of the sRGB output condition. */
  private static final String SRGB = "sRGB IEC61966-2.1";

  public abstract void exportPDFFontCB(String aMissingFont, String aSubstitutedFont);

  public abstract void quickInfoCB(String aKey, String aValue);

  public abstract void extractCxFCB(String aSpotColor);

  public abstract void splitPDFAtMarkCB(String aNewDocumentName);

  /**
   * Reports a rule hit.
   *
   * @return 0 to stop the operation, anything else to go on
   */
  public abstract int hitCB(String aRuleName, int aSeverity, int aPageNumber);

  /**
   * Reports progress.
   *
   * @return false to cancel the operation
   */
  public abstract boolean progressCB(int aTotal, int aCurrentValue);

  /**
   * Asks where to save a PDF result.
   *
   * @return the path to save to
   */
  public abstract String saveCB(int aPageResult, int aPDFXVersion, int aReasonPDFX, int aPDFAVersion, int aReasonPDFA,
      String aName);

  public abstract void saveAsImageCB(String aFilePath, int aPageNumber);

  /**
   * Starts the engine; only the library file's presence is checked.
   *
   * @throws PDFEngineException when the library file does not exist
   */
  public void init(final String aLicenseKey, final String aSecondLicenseKey, final String aLibFilePath,
      final String aLanguage) throws PDFEngineException {
    if (aLibFilePath == null || !new File(aLibFilePath).isFile()) {
      throw new PDFEngineException(LIBRARY_NOT_FOUND, "Engine library not found: " + aLibFilePath);
    }
  }

  /**
   * Stops the engine; the stand-in holds nothing to free.
   */
  public void release() {
  }

  /**
   * Frees an operation's results; the stand-in keeps none.
   *
   * @param aResultID the result handle
   * @throws PDFEngineException never
   */
  public void releaseResultID(final ResultID aResultID) throws PDFEngineException {
  }

  /**
   * Checks a PDF against a PDF/A version: an Error hit when the XMP metadata does not claim it,
   * and another when the document has no output intent.
   *
   * @param aPdf the PDF path
   * @param aVersion the version code, 0 (1A) to 7 (3U)
   * @param aResultID the result handle
   * @throws PDFEngineException when the PDF cannot be read or a hit stops the check
   */
  public void checkPDFA(final String aPdf, final int aVersion, final ResultID aResultID) throws PDFEngineException {
    try (PDDocument document = load(aPdf)) {
      final PDMetadata metadata = document.getDocumentCatalog().getMetadata();
      final String xmp = metadata == null ? "" : new String(metadata.toByteArray(), StandardCharsets.UTF_8);
      final Matcher part = PDFAID_PART.matcher(xmp);
      final Matcher conformance = PDFAID_CONFORMANCE.matcher(xmp);
      final String claim = part.find() && conformance.find() ? part.group(1) + conformance.group(1) : "";
      if (!PDFA_VERSIONS[aVersion].equalsIgnoreCase(claim)) {
        hit("XMP metadata does not claim PDF/A-" + PDFA_VERSIONS[aVersion]);
      }
      if (document.getDocumentCatalog().getOutputIntents().isEmpty()) {
        hit("Document has no output intent");
      }
    } catch (IOException e) {
      throw new PDFEngineException(IO_FAILURE, e.getMessage());
    }
  }

  /**
   * Converts a PDF to PDF/A: saves a copy whose XMP metadata claims the version to the path that
   * saveCB returns. The other options go unused.
   *
   * @throws PDFEngineException when the PDF cannot be read or written
   */
  public void convertPDFA(final String aPdf, final int aVersion, final int aFlags, final String aFontFolder,
      final String aFontCacheFolder, final String aFontSubstitutionFile, final String anOutputIntentFile,
      final String aDefaultGrayProfile, final String aDefaultRgbProfile, final String aDefaultCmykProfile,
      final String aBookmarkFile, final String anXmpFile, final int aForceConversionResolution, final boolean isPrint,
      final int aFirstPage, final int aLastPage, final ResultID aResultID) throws PDFEngineException {
    try (PDDocument document = load(aPdf)) {
      final String version = PDFA_VERSIONS[aVersion];
      final String xmp = "<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>"
          + "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
          + "<rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\">"
          + "<pdfaid:part>" + version.charAt(0) + "</pdfaid:part>"
          + "<pdfaid:conformance>" + version.charAt(1) + "</pdfaid:conformance>"
          + "</rdf:Description></rdf:RDF></x:xmpmeta><?xpacket end=\"w\"?>";
      final PDMetadata metadata = new PDMetadata(document);
      metadata.importXMPMetadata(xmp.getBytes(StandardCharsets.UTF_8));
      document.getDocumentCatalog().setMetadata(metadata);
      save(document, aPdf, aVersion);
    } catch (IOException e) {
      throw new PDFEngineException(IO_FAILURE, e.getMessage());
    }
  }

  /**
   * Applies the fix-up that the profile names and saves to the path that saveCB returns.
   *
   * @throws PDFEngineException when a file cannot be read or written, or the fix-up is unknown
   */
  public void preflight(final String aPdf, final String aProfile, final boolean isIgnoreHash, final int aFlags,
      final int aHitsPerPage, final int aHitsPerDocument, final int aMaxPages, final int aSyntaxCheckSeverity,
      final int aFirstPage, final int aLastPage, final ResultID aResultID) throws PDFEngineException {
    try (PDDocument document = load(aPdf); Reader reader = new FileReader(aProfile, StandardCharsets.UTF_8)) {
      final Properties profile = new Properties();
      profile.load(reader);
      final String fixup = profile.getProperty("fixup", "");
      if (fixup.equals("FlattenAnnotations")) {
        flattenAnnotations(document);
      } else if (fixup.equals("FlattenFormFields")) {
        final PDAcroForm form = document.getDocumentCatalog().getAcroForm();
        if (form != null) {
          form.flatten();
        }
      } else if (fixup.equals("EmbedOutputIntentRGB")) {
        final PDDocumentCatalog catalog = document.getDocumentCatalog();
        if (catalog.getOutputIntents().isEmpty()) {
          final byte[] srgb = ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData();
          final PDOutputIntent intent = new PDOutputIntent(document, new ByteArrayInputStream(srgb));
          intent.setInfo(SRGB);
          intent.setOutputConditionIdentifier(SRGB);
          intent.setRegistryName("http://www.color.org");
          catalog.addOutputIntent(intent);
        }
      } else {
        throw new PDFEngineException(UNSUPPORTED, "Unknown fix-up '" + fixup + "' in profile " + aProfile);
      }
      save(document, aPdf, -1);
    } catch (IOException e) {
      throw new PDFEngineException(IO_FAILURE, e.getMessage());
    }
  }

  /**
   * Renders pages as images into a folder, each reported through saveAsImageCB. Width, height,
   * JPEG format, color space and flags go unused.
   *
   * @param anImageFormat 0 for PNG, any other value for JPEG
   * @param aCompression the JPEG quality, 1 (lowest) to 5 (highest)
   * @param aFromPage the first page, 0-based
   * @param aToPage the last page, -1 for the document's last page
   * @throws PDFEngineException when the PDF cannot be read, an image cannot be written, or
   *         progressCB cancels the run
   */
  public void saveAsImage(final String aPdf, final int anImageFormat, final int aResolution, final int aWidth,
      final int aHeight, final int aJpegFormat, final int aCompression, final int aColorSpace, final int aFlags,
      final int aFromPage, final int aToPage, final String aFolder) throws PDFEngineException {
    try (PDDocument document = load(aPdf)) {
      final int toPage = aToPage == -1 ? document.getNumberOfPages() - 1 : aToPage;
      final PDFRenderer renderer = new PDFRenderer(document);
      final String extension = anImageFormat == 0 ? "png" : "jpg";
      for (int page = aFromPage; page <= toPage; page++) {
        if (!progressCB(toPage - aFromPage + 1, page - aFromPage)) {
          throw new PDFEngineException(STOPPED, "Operation cancelled");
        }
        final BufferedImage image = renderer.renderImageWithDPI(page, aResolution, ImageType.RGB);
        final File file = new File(aFolder, FilenameUtils.getBaseName(aPdf) + "_" + page + "." + extension);
        if (anImageFormat == 0) {
          ImageIO.write(image, extension, file);
        } else {
          final ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
          final ImageWriteParam param = writer.getDefaultWriteParam();
          param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
          param.setCompressionQuality(aCompression / 5f);
          try (ImageOutputStream output = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(output);
            writer.write(null, new IIOImage(image, null, null), param);
          } finally {
            writer.dispose();
          }
        }
        saveAsImageCB(file.getAbsolutePath(), page);
      }
    } catch (IOException e) {
      throw new PDFEngineException(IO_FAILURE, e.getMessage());
    }
  }

  /**
   * Writes an image file as a one-page PDF of the image's size. The page range, print flag and
   * profiles go unused.
   *
   * @throws PDFEngineException when the source is no readable image or the PDF cannot be written
   */
  public void saveAsPDF(final String aSource, final int aFirstPage, final int aLastPage, final boolean isPrint,
      final String aProfile, final String aPassword, final String aDestination) throws PDFEngineException {
    try (PDDocument document = new PDDocument()) {
      final BufferedImage image = ImageIO.read(new File(aSource));
      if (image == null) {
        throw new PDFEngineException(UNSUPPORTED, "Unsupported source format: " + aSource);
      }
      final PDPage page = new PDPage(new PDRectangle(image.getWidth(), image.getHeight()));
      document.addPage(page);
      try (PDPageContentStream content = new PDPageContentStream(document, page)) {
        content.drawImage(LosslessFactory.createFromImage(document, image), 0, 0);
      }
      document.save(aDestination);
    } catch (IOException e) {
      throw new PDFEngineException(IO_FAILURE, e.getMessage());
    }
  }

  /**
   * Draws each annotation's normal appearance into its page's content, then removes the
   * annotations.
   */
  private static void flattenAnnotations(final PDDocument aDocument) throws IOException {
    for (final PDPage page : aDocument.getPages()) {
      try (PDPageContentStream content = new PDPageContentStream(aDocument, page, AppendMode.APPEND, true, true)) {
        for (final PDAnnotation annotation : page.getAnnotations()) {
          final PDAppearanceStream appearance = annotation.getNormalAppearanceStream();
          if (appearance == null || appearance.getBBox() == null) {
            continue;
          }
          // The appearance's box, as its matrix turns it, is fitted into the annotation's rectangle.
          final Rectangle2D box = appearance.getBBox().transform(appearance.getMatrix()).getBounds2D();
          final PDRectangle rectangle = annotation.getRectangle();
          final float scaleX = rectangle.getWidth() / (float) box.getWidth();
          final float scaleY = rectangle.getHeight() / (float) box.getHeight();
          content.saveGraphicsState();
          content.transform(new Matrix(scaleX, 0, 0, scaleY, rectangle.getLowerLeftX() - (float) box.getX() * scaleX,
              rectangle.getLowerLeftY() - (float) box.getY() * scaleY));
          content.drawForm(appearance);
          content.restoreGraphicsState();
        }
      }
      page.setAnnotations(Collections.emptyList());
    }
  }

  /**
   * Reports an Error hit and stops when hitCB answers 0.
   */
  private void hit(final String aRule) throws PDFEngineException {
    if (hitCB(aRule, SEVERITY_ERROR, -1) == 0) {
      throw new PDFEngineException(STOPPED, "Stopped at hit: " + aRule);
    }
  }

  /**
   * Saves a result to the path that saveCB returns for the proposed name.
   */
  private void save(final PDDocument aDocument, final String aPdf, final int aPdfaVersion) throws IOException {
    final String proposed = FilenameUtils.removeExtension(aPdf) + "_result.pdf";
    aDocument.save(new File(saveCB(0, -1, 0, aPdfaVersion, 0, proposed)));
  }

  /**
   * Loads a PDF.
   */
  private static PDDocument load(final String aPdf) throws IOException {
    return Loader.loadPDF(new File(aPdf));
  }
}
