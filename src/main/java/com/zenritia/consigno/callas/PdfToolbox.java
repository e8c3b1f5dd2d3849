/*
 * Wraps a native PDF engine, reached through a PdfEngineBridge, for PDF/A detection, validation
 * and conversion, image rendering, flattening and conversion to PDF. A constructor verifies the
 * ApiHelper, finds the engine's directory (given, or found by searching java.library.path), builds
 * the bridge from profile files in that directory and initializes it; construction fails if any
 * step throws. Stream-based operations copy the input to a temp file, run the bridge on files,
 * copy the result to the output stream, and delete the temp files in finally. PDF/A validation and
 * conversion first ask the ApiHelper whether the feature is allowed, then record a usage event
 * whose failure is only logged. release() shuts the bridge down once.
 */
package com.zenritia.consigno.callas;

import com.callassoftware.pdfEngine.PDFEngineException;
import com.callassoftware.pdfEngine.Version;
import com.zenritia.consigno.api.acl.Feature;
import com.zenritia.consigno.api.exceptions.ApiError;
import com.zenritia.consigno.api.exceptions.ApiException;
import com.zenritia.consigno.api.pdf.PdfFile;
import com.zenritia.consigno.api.pdf.PdfaVersion;
import com.zenritia.consigno.api.udc.PdfaOperationDataEvent;
import com.zenritia.consigno.api.udc.UsageDataEventType;
import com.zenritia.consigno.api.utils.SystemUtils;
import com.zenritia.consigno.callas.utils.ApiHelper;
import com.zenritia.consigno.callas.utils.PdfaVersionTranslator;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Optional;

import javax.naming.ConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An instance that was built without an exception has lib set and isInitialized true. release()
 * clears isInitialized but keeps lib, so a second release() does nothing.
 */
public class PdfToolbox implements IPdfToolbox {

  /** The logger. */
  private static Logger logger = LoggerFactory.getLogger(PdfToolbox.class.getName());

  /** The Constant LICENSE_KEY. */
  private static final String LICENSE_KEY = "YOUR_PDFENGINE_LICENSE_KEY";

  /** The Constant WINDOWS_LIB_FILE_NAME. */
  private static final String WINDOWS_LIB_FILE_NAME = "pdfEngine.dll";

  /** The Constant UNIX_LIB_FILE_NAME. */
  private static final String UNIX_LIB_FILE_NAME = "libpdfEngine.so";

  /** The Constant MAC_LIB_FILE_NAME. */
  private static final String MAC_LIB_FILE_NAME = "pdfEngine.dylib";
  
  /** The Constant CANNOT_DELETE_FILE_LOG. */
  private static final String CANNOT_DELETE_FILE_LOG = "Cannot delete file {}. Will delete on exit.";

  /** The Constant USAGE_DATA_SERVICE_FAILURE. */
  private static final String USAGE_DATA_SERVICE_FAILURE = "Usage data service failure.";

  /** The Constant PDF_TOOLBOX_FILENAME. */
  private static final String PDF_TOOLBOX_FILENAME = "PdfToolbox_";

  /** An instance of the Callas Engine Library Bridge. */
  private PdfEngineBridge lib;
  
  /** The is initialized. */
  private Boolean isInitialized = false;

  /** The fonts cache directory. */
  private File fontsCacheDirectory = null;

  /** The api helper. */
  private ApiHelper api;

  /**
   * Instantiates a new pdf toolbox.
   *
   * @throws Exception the exception
   */
  public PdfToolbox() throws Exception {
    // Delegates with isInnerInit false, which on Windows makes setup preload the native
    // dependencies, and with a new ApiHelper.
    this(false);
  }

  /**
   * Instantiates a new pdf toolbox.
   *
   * @param isInnerInit the is inner init
   * @throws Exception the exception
   */
  public PdfToolbox(boolean isInnerInit) throws Exception {
    // Without a path argument, the engine directory is found later by searching java.library.path
    // for the library file.
    this(isInnerInit, new ApiHelper());
  }

  /**
   * Instantiates a new pdf toolbox.
   *
   * @param isInnerInit the is inner init
   * @param anApi the an api
   * @throws Exception the exception
   */
  public PdfToolbox(boolean isInnerInit, ApiHelper anApi) throws Exception {
    this.api = anApi;
    // verify runs before any native work, so if it throws, no library is searched for or loaded.
    this.api.verify();
    // This setup overload locates the engine library file and passes on the directory that holds
    // it.
    this.setup(isInnerInit);
  }

  /**
   * Instantiates a new pdf toolbox.
   *
   * @param aSdkLibraryPath the a sdk library path
   * @throws Exception the exception
   */
  public PdfToolbox(String aSdkLibraryPath) throws Exception {
    // Every String-path constructor ends in the three-argument constructor below, using false
    // and/or a new ApiHelper as defaults.
    this(aSdkLibraryPath, false, new ApiHelper());
  }

  /**
   * Instantiates a new pdf toolbox.
   *
   * @param aSdkLibraryPath the a sdk library path
   * @param anApi the an api
   * @throws Exception the exception
   */
  public PdfToolbox(String aSdkLibraryPath, ApiHelper anApi) throws Exception {
    this(aSdkLibraryPath, false, anApi);
  }

  /**
   * Instantiates a new pdf toolbox.
   *
   * @param aSdkLibraryPath the a sdk library path
   * @param isInnerInit the is inner init
   * @throws Exception the exception
   */
  public PdfToolbox(String aSdkLibraryPath, boolean isInnerInit) throws Exception {
    this(aSdkLibraryPath, isInnerInit, new ApiHelper());
  }

  /**
   * Instantiates a new pdf toolbox.
   *
   * @param aSdkLibraryPath the a sdk library path
   * @param isInnerInit the is inner init
   * @param anApi the an api
   * @throws Exception the exception
   */
  public PdfToolbox(String aSdkLibraryPath, boolean isInnerInit, ApiHelper anApi) throws Exception {
    this.api = anApi;
    this.api.verify();
    // Unlike the path-less constructors, the given directory is used as is, with no check that the
    // library file exists there. setup builds the profile paths and the library path from it.
    SystemUtils.addLibraryPath(aSdkLibraryPath);
    this.setup(aSdkLibraryPath, isInnerInit);
  }
  
  /**
   * Sets a new api helper.
   *
   * @param anApi the new api helper
   */
  void setApiHelper(final ApiHelper anApi) {
    // Replaces the helper used for feature checks and usage events; verify is not run on the new
    // helper.
    this.api = anApi;
  }

  /**
   * Gets the lib file name.
   *
   * @return the lib file name
   */
  public static String getLibFileName() {
    // Matching is by substring of the lower-cased os.name, with "win" tested before "mac". For
    // example, "Windows 10" gives the .dll name, "Mac OS X" gives the .dylib name, and "Linux"
    // falls through to the .so name.
    final String os = System.getProperty("os.name").toLowerCase();

    if (os.indexOf("win") >= 0) {
      return WINDOWS_LIB_FILE_NAME;
    }

    if (os.indexOf("mac") >= 0) {
      return MAC_LIB_FILE_NAME;
    }

    return UNIX_LIB_FILE_NAME;
  }

  /**
   * Setup.
   *
   * @param isInnerInit the is inner init
   * @throws Exception the exception
   */
  private void setup(boolean isInnerInit) throws Exception {
    final File libFile = this.findPdfEngineLibFile();

    // A null result means that no entry of java.library.path held the library. The exists check
    // matters because findPdfEngineLibFile can return a path entry matched only by its name.
    if (libFile == null || !libFile.exists()) {
      throw new ConfigurationException("java.library.path was not properly initialized to handle PDF/A operations.");
    }

    // Because the directory comes from where the file was actually found, the profiles and the
    // init call use that same directory.
    this.setup(libFile.getParent(), isInnerInit);
  }

  /**
   * Find pdf engine lib file.
   *
   * @return the file
   * @throws Exception the exception
   */
  private File findPdfEngineLibFile() throws Exception {
    final String libFileName = getLibFileName();
    final String javaLibraryPath = System.getProperty("java.library.path");
    logger.debug("Looking for: {} in java.library.path: {}", libFileName, javaLibraryPath);

    final String pathSeparator = System.getProperty("path.separator");
    // The entries are split on the platform path separator (':' on Unix, ';' on Windows), tried in
    // order, and the first match wins.
    final String[] resourcesPaths = javaLibraryPath.split(pathSeparator);
    // The name match ignores case, so "PDFENGINE.DLL" also matches "pdfEngine.dll".
    final IOFileFilter fileFilter = FileFilterUtils.nameFileFilter(libFileName, IOCase.INSENSITIVE);
    for (final String resourcePath : resourcesPaths) {
      logger.debug("SystemUtils browseResourcePath: {}", resourcePath);
      final File resourceFile = new File(resourcePath);
      if (resourceFile.isDirectory()) {
        // TrueFileFilter as the directory filter makes listFiles recurse into every subdirectory,
        // so the library can sit at any depth below the entry.
        final Collection<File> files = FileUtils.listFiles(resourceFile, fileFilter, TrueFileFilter.INSTANCE);

        for (final File file : files) {
          // The first matching file in the listing is returned; listing order follows the file
          // system, so with several copies the one chosen is not fixed.
          if (file.getName().equalsIgnoreCase(libFileName)) {
            logger.debug("{} found!", libFileName);
            return file;
          }
        }
      } else if (resourceFile.getName().equalsIgnoreCase(libFileName)) {
        logger.debug("{} found!", libFileName);
        return resourceFile;
      }
    }
    // Also reached when java.library.path is empty or none of its entries contains the file.
    return null;
  }

  /**
   * Setup.
   *
   * @param aSdkLibraryPath the a sdk library path
   * @param isInnerInit the is inner init
   * @throws Exception the exception
   */
  private void setup(String aSdkLibraryPath, boolean isInnerInit) throws Exception {
    try {
      final String os = System.getProperty("os.name").toLowerCase();
      // With isInnerInit true the preload is skipped. On other systems nothing is loaded here.
      if (os.indexOf("win") >= 0 && !isInnerInit) {
        // On Windows, preload the native dependencies of pdfEngine in this order.
        System.loadLibrary("icudt71");
        System.loadLibrary("icuuc71");
        System.loadLibrary("DL180ACE");
        System.loadLibrary("DL180AdobeXMP");
        System.loadLibrary("DL180AGM");
        System.loadLibrary("DL180ARE");
        System.loadLibrary("DL180AXE8SharedExpat");
        System.loadLibrary("DL180BIB");
        System.loadLibrary("DL180BIBUtils");
        System.loadLibrary("DL180CoolType");
        System.loadLibrary("DL180JP2K");
        System.loadLibrary("DL180PDFL");
        System.loadLibrary("DL180PDFPort");
        System.loadLibrary("DL180pdfsettings");
        System.loadLibrary("SIFTER");
        System.loadLibrary("TpexAPDFL");
        System.loadLibrary("TPMAPDFL");
        System.loadLibrary("pdfEngine");
        System.loadLibrary("pdfEngineJava");
      }

      // Only paths are built here and their existence is not checked. All files sit directly in
      // the SDK directory, except the font substitution file under etc/FontSubstitution.
      final File flattenAnnotationsProfile =
          new File(aSdkLibraryPath + File.separator + "Flatten-all-annotations-into-page-contents.kfpx");
      final File flattenFormFieldsProfile = new File(aSdkLibraryPath + File.separator + "Remove Signature (Flatten).kfpx");
      final File fontSubstitutionFile = new File(aSdkLibraryPath + File.separator + "etc/FontSubstitution/pdfa.cfg");
      final File outputIntentProfile = new File(aSdkLibraryPath + File.separator + "EmbedOutputIntentsRGB.kfpx");

      // This runs during construction, so the bridge starts with the field's initial value unless
      // a subclass overrides the getter; setFontsCacheDirectory hands a later folder on.
      final File fontCacheFolder = getFontsCacheDirectory();

      // The bridge is created before init, so lib is set even if init throws, although the
      // constructor then fails.
      this.lib = new PdfEngineBridge(flattenAnnotationsProfile, flattenFormFieldsProfile, fontSubstitutionFile,
          outputIntentProfile, fontCacheFolder, isInnerInit);

      try {
        // For example, aSdkLibraryPath "/opt/sdk" on Linux gives "/opt/sdk/libpdfEngine.so".
        final String libFilePath = aSdkLibraryPath + File.separator + getLibFileName();
        logger.debug("Init library: {}", libFilePath);
        this.lib.init(LICENSE_KEY, LICENSE_KEY, libFilePath, "en");
        // Set only after init returns without throwing; release() checks this flag.
        this.isInitialized = true;
        logger.debug("Initialization successful - version: {}", this.lib.getPdfEngineVersion());
      } catch (PDFEngineException e) {
        // The ID is logged as hex with at least two digits: ID 5 prints "0x05" and ID 300 prints
        // "0x12C". The exception is the last argument, so SLF4J logs its stack trace.
        logger.error("Failed to initialize pdfEngine lib, Error ID : {} ({})",
            String.format("0x%02X", e.getID()), e.getName(), e);
        // Rethrown so the outer catch also sees it and the constructor fails.
        throw e;
      }
    } catch (Exception e) {
      // Only Exception subclasses reach this catch. An UnsatisfiedLinkError from loadLibrary is an
      // Error, so it passes through without being logged here.
      logger.error("", e);
      throw e;
    }
  }

  /* (non-Javadoc)
   * @see com.zenritia.consigno.callas.IPdfToolbox#setFontsCacheDirectory(java.io.File)
   */
  @Override
  public void setFontsCacheDirectory(final File fontsCacheDirectory) {
    this.fontsCacheDirectory = fontsCacheDirectory;
    // Both the field and the live bridge are updated, so after construction the getter and the
    // engine report the same folder.
    this.lib.setFontCacheFolder(fontsCacheDirectory);
  }

  /* (non-Javadoc)
   * @see com.zenritia.consigno.callas.IPdfToolbox#getFontsCacheDirectory()
   */
  @Override
  public File getFontsCacheDirectory() {
    return this.fontsCacheDirectory;
  }

  /* (non-Javadoc)
   * @see com.zenritia.consigno.callas.IPdfToolbox#release()
   */
  @Override
  public void release() {
    // Guarded so the bridge is released at most once per successful init. If release throws, the
    // error is logged and isInitialized stays true, so a later call tries again.
    if (this.isInitialized && this.lib != null) {
      try {
        this.lib.release();
        this.isInitialized = false;
      } catch (Exception e) {
        logger.error("Something wrong happened during release.", e);
      }
    }
  }

  /* (non-Javadoc)
   * @see com.zenritia.consigno.callas.IPdfToolbox#isInitialized()
   */
  @Override
  public Boolean isInitialized() {
    return this.isInitialized;
  }

  /* (non-Javadoc)
   * @see com.zenritia.consigno.callas.IPdfToolbox#getPdfaVersion(java.io.InputStream)
   */
  @Override
  public PdfaVersion getPdfaVersion(final InputStream anInputStream) throws Exception {

    PdfFile pdfFile = null;
    try {

      // The PdfFile wrapping the stream is closed in finally, whether or not the label lookup
      // throws.
      pdfFile = new PdfFile(anInputStream);
      return this.lib.getPdfaVersionLabel(pdfFile);

    } finally {
      if (pdfFile != null) {
        pdfFile.close();
      }
    }
  }

  /* (non-Javadoc)
   * @see com.zenritia.consigno.callas.IPdfToolbox#getPdfaVersion(com.zenritia.consigno.api.pdf.PdfFile)
   */
  @Override
  public PdfaVersion getPdfaVersion(final PdfFile aPdfFile) {
    // This overload has no feature check and records no usage event; the caller keeps ownership of
    // aPdfFile and closes it.
    return this.lib.getPdfaVersionLabel(aPdfFile);
  }

  /* (non-Javadoc)
   * @see com.zenritia.consigno.callas.IPdfToolbox#validatePdfaCompliance(java.io.InputStream, com.zenritia.consigno.api.pdf.PdfaVersion)
   */
  @Override
  public boolean validatePdfaCompliance(final InputStream anInputStream, final PdfaVersion aPdfaConformanceVersion)
      throws Exception {

    // Authorization is checked first, so an unauthorized call neither reads the stream nor creates
    // a PdfFile.
    if (!this.api.isAllowedFeature(Feature.PDFA_COMPLIANCE)) {
      throw new ApiException(ApiError.FEATURE_NOT_AUTHORIZED_EXCEPTION, Feature.PDFA_COMPLIANCE.toString());
    }

    PdfFile pdfFile = null;
    try {

      pdfFile = new PdfFile(anInputStream);
      // If validation throws, no usage event is recorded. If recordEvent throws, the failure is
      // only logged and the result is still returned.
      final boolean validatePdfaCompliance = this.lib.validatePdfaCompliance(pdfFile, aPdfaConformanceVersion);

      try {
        final PdfaOperationDataEvent event = new PdfaOperationDataEvent(UsageDataEventType.VALIDATION_PDFA, aPdfaConformanceVersion);
        this.api.recordEvent(event);
      } catch (Exception e) {
        logger.warn(USAGE_DATA_SERVICE_FAILURE, e);
      }

      return validatePdfaCompliance;

    } finally {
      if (pdfFile != null) {
        pdfFile.close();
      }
    }
  }

  /* (non-Javadoc)
   * @see com.zenritia.consigno.callas.IPdfToolbox#validatePdfaCompliance(com.zenritia.consigno.api.pdf.PdfFile, com.zenritia.consigno.api.pdf.PdfaVersion)
   */
  @Override
  public boolean validatePdfaCompliance(final PdfFile aPdfFile, final PdfaVersion aPdfaConformanceVersion) throws Exception {

    if (!this.api.isAllowedFeature(Feature.PDFA_COMPLIANCE)) {
      throw new ApiException(ApiError.FEATURE_NOT_AUTHORIZED_EXCEPTION, Feature.PDFA_COMPLIANCE.toString());
    }

    // Same order as the stream variant: feature check, validation, then a usage event whose
    // failure does not affect the returned value.
    final boolean validatePdfaCompliance = this.lib.validatePdfaCompliance(aPdfFile, aPdfaConformanceVersion);

    try {
      final PdfaOperationDataEvent event = new PdfaOperationDataEvent(UsageDataEventType.VALIDATION_PDFA, aPdfaConformanceVersion);
      api.recordEvent(event);
    } catch (Exception e) {
      logger.warn(USAGE_DATA_SERVICE_FAILURE, e);
    }

    return validatePdfaCompliance;
  }

  /* (non-Javadoc)
   * @see com.zenritia.consigno.callas.IPdfToolbox#validatePdfaCompliance(java.io.InputStream)
   */
  @Override
  public PdfaComplianceResult validatePdfaCompliance(final InputStream anInputStream) throws Exception {

    if (!this.api.isAllowedFeature(Feature.PDFA_COMPLIANCE)) {
      throw new ApiException(ApiError.FEATURE_NOT_AUTHORIZED_EXCEPTION, Feature.PDFA_COMPLIANCE.toString());
    }

    PdfFile pdfFile = null;
    try {

      pdfFile = new PdfFile(anInputStream);
      // The engine determines the version here, so the event below is tagged with
      // pdfFile.getPdfaVersion(), read after validation rather than taken from the result.
      final PdfaComplianceResult validatePdfaCompliance = this.lib.validatePdfaCompliance(pdfFile);

      try {
        final PdfaOperationDataEvent event = new PdfaOperationDataEvent(UsageDataEventType.VALIDATION_PDFA, pdfFile.getPdfaVersion());
        api.recordEvent(event);
      } catch (Exception e) {
        logger.warn(USAGE_DATA_SERVICE_FAILURE, e);
      }

      return validatePdfaCompliance;

    } finally {

      if (pdfFile != null) {
        pdfFile.close();
      }
    }
  }

  /* (non-Javadoc)
   * @see com.zenritia.consigno.callas.IPdfToolbox#validatePdfaCompliance(com.zenritia.consigno.api.pdf.PdfFile)
   */
  @Override
  public PdfaComplianceResult validatePdfaCompliance(final PdfFile aPdfFile) throws Exception {

    if (!this.api.isAllowedFeature(Feature.PDFA_COMPLIANCE)) {
      throw new ApiException(ApiError.FEATURE_NOT_AUTHORIZED_EXCEPTION, Feature.PDFA_COMPLIANCE.toString());
    }

    final PdfaComplianceResult validatePdfaCompliance = this.lib.validatePdfaCompliance(aPdfFile);
    try {
      // The event reads the version from aPdfFile after validation, as in the stream variant.
      final PdfaOperationDataEvent event = new PdfaOperationDataEvent(UsageDataEventType.VALIDATION_PDFA, aPdfFile.getPdfaVersion());
      this.api.recordEvent(event);
    } catch (Exception e) {
      logger.warn(USAGE_DATA_SERVICE_FAILURE, e);
    }
    return validatePdfaCompliance;
  }

  /* (non-Javadoc)
   * @see com.zenritia.consigno.callas.IPdfToolbox#convertToPdfa(java.io.InputStream, java.io.OutputStream, com.zenritia.consigno.api.pdf.PdfaVersion)
   */
  @Override
  public void convertToPdfa(final InputStream anInputStream, final OutputStream anOutputStream, final PdfaVersion aVersion)
      throws Exception {

    if (!this.api.isAllowedFeature(Feature.PDFA_CONVERSION)) {
      throw new ApiException(ApiError.FEATURE_NOT_AUTHORIZED_EXCEPTION, Feature.PDFA_CONVERSION.toString());
    }

    // The three temp files hold, in order, the copied input, the file with the output intent
    // embedded, and the PDF/A result.
    final File tmpSourcePdfFile = File.createTempFile(PDF_TOOLBOX_FILENAME, ".pdf");
    final File tmpPreflightResultPdfFile = File.createTempFile(PDF_TOOLBOX_FILENAME, ".pdf");
    final File tmpDestinationPdfFile = File.createTempFile(PDF_TOOLBOX_FILENAME, ".pdf");

    try {
      FileUtils.copyInputStreamToFile(anInputStream, tmpSourcePdfFile);

      // The version is translated to the engine's integer form before either engine step runs.
      final int pdfaVersion = PdfaVersionTranslator.getPdfaVersion(aVersion);
      // The order matters: the output intent is embedded first, and the conversion reads that
      // intermediate file, not the original input.
      this.lib.embedOutputIntent(tmpSourcePdfFile, tmpPreflightResultPdfFile);
      this.lib.convertToPdfa(tmpPreflightResultPdfFile, tmpDestinationPdfFile, pdfaVersion);

      // Only the final file is copied to the caller's stream; the two earlier files are
      // intermediates.
      FileUtils.copyFile(tmpDestinationPdfFile, anOutputStream);
    } finally {
      // Each deletion is checked separately, so one failure does not stop the others. A failed
      // deletion is logged and deferred to JVM exit.
      if (!tmpSourcePdfFile.delete()) {
        logger.warn(CANNOT_DELETE_FILE_LOG, tmpSourcePdfFile.getAbsolutePath());
        tmpSourcePdfFile.deleteOnExit();
      }

      if (!tmpPreflightResultPdfFile.delete()) {
        logger.warn(CANNOT_DELETE_FILE_LOG, tmpPreflightResultPdfFile.getAbsolutePath());
        tmpPreflightResultPdfFile.deleteOnExit();
      }

      if (!tmpDestinationPdfFile.delete()) {
        logger.warn(CANNOT_DELETE_FILE_LOG, tmpDestinationPdfFile.getAbsolutePath());
        tmpDestinationPdfFile.deleteOnExit();
      }
    }

    // Reached only when conversion and copying finished without throwing. A temp file that could
    // not be deleted does not prevent the event.
    try {
      final PdfaOperationDataEvent event = new PdfaOperationDataEvent(UsageDataEventType.CONVERSION_PDFA, aVersion);
      this.api.recordEvent(event);
    } catch (Exception e) {
      logger.warn(USAGE_DATA_SERVICE_FAILURE, e);
    }
  }

  /* (non-Javadoc)
   * @see com.zenritia.consigno.callas.IPdfToolbox#convertToPdfa(java.io.File, java.io.File, com.zenritia.consigno.api.pdf.PdfaVersion)
   */
  @Override
  public void convertToPdfa(final File aPdfFile, final File aDestinationFile, final PdfaVersion aVersion) throws Exception {

    if (!this.api.isAllowedFeature(Feature.PDFA_CONVERSION)) {
      throw new ApiException(ApiError.FEATURE_NOT_AUTHORIZED_EXCEPTION, Feature.PDFA_CONVERSION.toString());
    }

    // Only the intermediate file is temporary here; the engine writes its result directly to
    // aDestinationFile.
    final File tmpPreflightResultPdfFile = File.createTempFile("PdfEngineFacade_", ".pdf");

    try {
      final int pdfaVersion = PdfaVersionTranslator.getPdfaVersion(aVersion);
      this.lib.embedOutputIntent(aPdfFile, tmpPreflightResultPdfFile);
      this.lib.convertToPdfa(tmpPreflightResultPdfFile, aDestinationFile, pdfaVersion);

    } finally {
      if (!tmpPreflightResultPdfFile.delete()) {
        logger.warn(CANNOT_DELETE_FILE_LOG, tmpPreflightResultPdfFile.getAbsolutePath());
        tmpPreflightResultPdfFile.deleteOnExit();
      }
    }
    try {
      final PdfaOperationDataEvent event = new PdfaOperationDataEvent(UsageDataEventType.CONVERSION_PDFA, aVersion);
      api.recordEvent(event);
    } catch (Exception e) {
      logger.warn(USAGE_DATA_SERVICE_FAILURE, e);
    }
  }

  @Override
  public void saveAsImage(final InputStream anInputStream, final File anOutputFolder, final int aFromPage, final int aToPage,
      final int aResolution) throws Exception {
    // Uses image format 1 and forwards to the six-argument overload.
    saveAsImage(anInputStream, anOutputFolder, aFromPage, aToPage, aResolution, 1);
  }

  @Override
  public void saveAsImage(final InputStream anInputStream, final File anOutputFolder, final int aFromPage, final int aToPage,
      final int aResolution, int anImageFormat) throws Exception {
    // Wraps resolution and format in Optionals and leaves compression empty, then forwards to the
    // Optional-based overload.
    saveAsImage(anInputStream, anOutputFolder, aFromPage, aToPage, Optional.of(aResolution),
        Optional.of(anImageFormat), Optional.empty());
  }

  @Override
  public void saveAsImage(final InputStream anInputStream, final OutputStream anOutputStream, final int aPageNumber,
      final int aResolution) throws Exception {

    // The destination temp file gets a .pdf suffix even though it receives the rendered output,
    // which is then copied to anOutputStream.
    final File source = File.createTempFile(PDF_TOOLBOX_FILENAME, ".pdf");
    final File destination = File.createTempFile(PDF_TOOLBOX_FILENAME, ".pdf");

    try {
      FileUtils.copyInputStreamToFile(anInputStream, source);

      // aPageNumber is passed as both the first and the last page, and null is passed for the
      // output folder because the result is read back from destination.
      this.lib.saveAsImage(source, destination, aPageNumber, aPageNumber, aResolution, null);
      FileUtils.copyFile(destination, anOutputStream);
    } finally {
      if (!source.delete()) {
        logger.warn(CANNOT_DELETE_FILE_LOG, source.getAbsolutePath());
        source.deleteOnExit();
      }

      if (!destination.delete()) {
        logger.warn(CANNOT_DELETE_FILE_LOG, destination.getAbsolutePath());
        destination.deleteOnExit();
      }
    }
  }

  /* (non-Javadoc)
   * @see com.zenritia.consigno.callas.IPdfToolbox#saveAsImage(java.io.InputStream, java.io.File, int)
   */
  @Override
  public void saveAsImage(final InputStream anInputStream, final File anOutputFolder, final int aResolution) throws Exception {
    // Passes the fixed bounds 0 and -1 unchanged through the five-argument stream overload, which
    // adds image format 1.
    saveAsImage(anInputStream, anOutputFolder, 0, -1, aResolution);
  }

  /* (non-Javadoc)
   * @see com.zenritia.consigno.callas.IPdfToolbox#saveAsImage(java.io.File, java.io.File, int, int)
   */
  @Override
  public void saveAsImage(final File aPdfFile, final File aDestinationFile, final int aPageNumber, final int aResolution)
      throws PDFEngineException {
    this.lib.saveAsImage(aPdfFile, aDestinationFile, aPageNumber, aResolution);
  }

  /* (non-Javadoc)
   * @see com.zenritia.consigno.callas.IPdfToolbox#saveAsImage(java.io.File, java.io.File, int, int, int)
   */
  @Override
  public void saveAsImage(final File aPdfFile, final File anOutputFolder, final int aFromPage, final int aToPage,
      final int aResolution) throws PDFEngineException {
    // Passes null for the destination file and hands anOutputFolder as the last argument, the
    // opposite of the single-stream variant.
    this.lib.saveAsImage(aPdfFile, null, aFromPage, aToPage, aResolution, anOutputFolder);
  }

  /* (non-Javadoc)
   * @see com.zenritia.consigno.callas.IPdfToolbox#saveAsImage(java.io.File, java.io.File, int)
   */
  @Override
  public void saveAsImage(final File aPdfFile, final File anOutputFolder, final int aResolution) throws PDFEngineException {
    this.lib.saveAsImage(aPdfFile, anOutputFolder, aResolution);
  }

  @Override
  public void saveAsImage(final InputStream anInputStream, final File anOutputFolder, final int aFromPage, final int aToPage,
      final Optional<Integer> aPPI, final Optional<Integer> anImageFormat, final Optional<Integer> aCompression)
      throws Exception {

    // Only the input needs a temp copy, because the bridge writes the images into anOutputFolder.
    final File source = File.createTempFile(PDF_TOOLBOX_FILENAME, ".pdf");

    try {
      FileUtils.copyInputStreamToFile(anInputStream, source);

      this.lib.saveAsImage(source, null, aFromPage, aToPage, anOutputFolder, aPPI, anImageFormat, aCompression);
    } finally {
      if (!source.delete()) {
        logger.warn(CANNOT_DELETE_FILE_LOG, source.getAbsolutePath());
        source.deleteOnExit();
      }
    }
  }

  /* (non-Javadoc)
   * @see com.zenritia.consigno.callas.IPdfToolbox#flattenAnnotations(java.io.InputStream, java.io.OutputStream)
   */
  @Override
  public void flattenAnnotations(final InputStream anInputStream, final OutputStream anOutputStream) throws Exception {
    // Same copy-in, process, copy-out pattern as the stream conversion, but with no feature check
    // and no usage event.
    final File source = File.createTempFile(PDF_TOOLBOX_FILENAME, ".pdf");
    final File destination = File.createTempFile(PDF_TOOLBOX_FILENAME, ".pdf");

    try {
      FileUtils.copyInputStreamToFile(anInputStream, source);

      this.lib.flattenAnnotations(source, destination);
      FileUtils.copyFile(destination, anOutputStream);
    } finally {
      if (!source.delete()) {
        logger.warn(CANNOT_DELETE_FILE_LOG, source.getAbsolutePath());
        source.deleteOnExit();
      }

      if (!destination.delete()) {
        logger.warn(CANNOT_DELETE_FILE_LOG, destination.getAbsolutePath());
        destination.deleteOnExit();
      }
    }
  }

  /* (non-Javadoc)
   * @see com.zenritia.consigno.callas.IPdfToolbox#flattenAnnotations(java.io.File, java.io.File)
   */
  @Override
  public void flattenAnnotations(File aPdfFile, File aDestinationFile) throws Exception {
    // Direct pass-through; the caller owns both files, and no temp files are involved.
    this.lib.flattenAnnotations(aPdfFile, aDestinationFile);
  }

  /* (non-Javadoc)
   * @see com.zenritia.consigno.callas.IPdfToolbox#flattenFormFields(java.io.InputStream, java.io.OutputStream)
   */
  @Override
  public void flattenFormFields(final InputStream anInputStream, final OutputStream anOutputStream) throws Exception {
    final File source = File.createTempFile(PDF_TOOLBOX_FILENAME, ".pdf");
    final File destination = File.createTempFile(PDF_TOOLBOX_FILENAME, ".pdf");

    try {
      FileUtils.copyInputStreamToFile(anInputStream, source);

      this.lib.flattenFormFields(source, destination);
      FileUtils.copyFile(destination, anOutputStream);
    } finally {
      if (!source.delete()) {
        logger.warn(CANNOT_DELETE_FILE_LOG, source.getAbsolutePath());
        source.deleteOnExit();
      }

      if (!destination.delete()) {
        logger.warn(CANNOT_DELETE_FILE_LOG, destination.getAbsolutePath());
        destination.deleteOnExit();
      }
    }
  }

  /* (non-Javadoc)
   * @see com.zenritia.consigno.callas.IPdfToolbox#flattenFormFields(java.io.File, java.io.File)
   */
  @Override
  public void flattenFormFields(File aPdfFile, File aDestinationFile) throws Exception {
    // Direct pass-through, like the file-based flattenAnnotations.
    this.lib.flattenFormFields(aPdfFile, aDestinationFile);
  }

  /* (non-Javadoc)
   * @see com.zenritia.consigno.callas.IPdfToolbox#cancelCurrentOperation()
   */
  @Override
  public void cancelCurrentOperation() {
    this.lib.cancelCurrentOperation();
  }

  @Override
  public boolean isThreadSafe() {
    // Asks the engine through a new Version object on every call; the flag is not cached.
    return new Version().GetThreadSafetyFlag();
  }

  @Override
  public void convertToPdf(final InputStream anInputStream, final OutputStream anOutputStream, final String anExtension) throws Exception {
    // The source keeps the caller's extension: "docx" gives a name ending in ".docx", while
    // ".docx", which already has a dot, would give "..docx".
    final File source = File.createTempFile(PDF_TOOLBOX_FILENAME, '.' + anExtension);
    final File destination = File.createTempFile(PDF_TOOLBOX_FILENAME, ".pdf");

    try {
      FileUtils.copyInputStreamToFile(anInputStream, source);

      // The engine reads the extension-named source and writes a PDF into destination, which is
      // then copied to anOutputStream.
      this.lib.saveAsPDF(source, destination);

      FileUtils.copyFile(destination, anOutputStream);
    } finally {
      // Both temp files are removed once the result is copied, or when a step has failed.
      this.deleteFileOnExit(source);
      this.deleteFileOnExit(destination);
    }
  }

  /**
   * Deletes the file now, or schedules its deletion on exit if that fails.
   *
   * @param aFile the file to delete
   */
  private void deleteFileOnExit(final File aFile) {
    // Deletion is tried immediately, with deleteOnExit as a fallback. File.delete also returns
    // false for a file that is already gone, so a missing file is logged and registered too.
    if (!aFile.delete()) {
      logger.warn(CANNOT_DELETE_FILE_LOG, aFile.getAbsolutePath());
      aFile.deleteOnExit();
    }
  }
}
