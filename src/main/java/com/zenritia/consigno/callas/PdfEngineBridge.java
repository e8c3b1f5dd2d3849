/*
 * Adapts the PDF engine base class for document work: it reads the declared PDF/A level from XMP
 * metadata, validates and converts to PDF/A, renders pages to images, re-saves PDFs, and runs
 * preflight profiles that flatten annotations or form fields or embed an output intent.
 * Validation, conversion and preflight pass file paths and fixed option values to inherited engine
 * methods under a freshly made ResultID, then release that ID in a finally block. The callback
 * methods share state with these operations through instance fields. destinationFile steers where
 * saved PDFs and images go, exceptionMessage carries an error-severity rule hit back to the
 * caller, and the cancel flag is read by the progress callbacks.
 */
package com.zenritia.consigno.callas;

import com.callassoftware.pdfEngine.DynParamID;
import com.callassoftware.pdfEngine.PDFEngine;
import com.callassoftware.pdfEngine.PDFEngineException;
import com.callassoftware.pdfEngine.ResultID;
import com.callassoftware.pdfEngine.Version;
import com.zenritia.consigno.api.pdf.PdfFile;
import com.zenritia.consigno.api.pdf.PdfaVersion;
import com.zenritia.consigno.callas.exceptions.PdfaVersionNotFoundException;
import com.zenritia.consigno.callas.exceptions.UnknownPdfaVersionException;
import com.zenritia.consigno.callas.utils.PdfaVersionTranslator;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-operation state (destination path, last error message, cancel flag) lives in instance fields
 * that each operation overwrites, so all operations on one instance share and reset the same
 * fields.
 */
public class PdfEngineBridge extends PDFEngine {

    /**
     * Thrown as an IllegalStateException by the three profile-based operations when their profile
     * field is null or the file no longer exists.
     */
    private static final String UNABLE_TO_FIND_KPF_PROFILE_FILE_EXCEPTION = "Unable to find kpf profile file.";

    /**
     * Formats engine error IDs as two uppercase hex digits after 0x; for example, ID 10 becomes
     * "0x0A".
     */
    private static final String ID_STRING_FORMAT = "0x%02X";

    private static Logger logger = LoggerFactory.getLogger(PdfEngineBridge.class.getName());

    /**
     * Volatile so that a cancelCurrentOperation call from another thread is seen by progressCB;
     * most public operations set it back to false when they start.
     */
    private volatile boolean isOperationCancelled = false;

    /**
     * Read by saveCB and saveAsImageCB. It is "" after construction, is set to a path by
     * conversion and preflight, and becomes null or a path in saveAsImage.
     */
    private String destinationFile;

    /**
     * This and the next three file fields stay null unless the matching constructor argument was
     * non-null and existed at construction time.
     */
    private File flattenAnnotationsProfile;

    private File flattenFormFieldsProfile;

    private File fontSubstitutionFile;

    private File outputIntentProfile;

    private File fontCacheFolder;

    /**
     * Holds the message of the last error-severity rule hit recorded by hitCB. A non-blank value
     * marks an engine failure as caused by such a hit, and the validate and convert calls clear it
     * in their finally blocks.
     */
    private String exceptionMessage = "";

    /**
     * Delegates to the full constructor with isInnerInit set to false.
     */
    public PdfEngineBridge(File aFlattenAnnotationsProfile, File aFlattenFormFieldsProfile, File aFontSubstitutionFile, File anOutputIntentProfile, File aFontCacheFolder) {
        this(aFlattenAnnotationsProfile, aFlattenFormFieldsProfile, aFontSubstitutionFile, anOutputIntentProfile, aFontCacheFolder, false);
    }

    /**
     * Each optional file is kept only if it is non-null and exists; otherwise its field stays
     * null. A missing profile or substitution file then makes the operation that needs it throw
     * IllegalStateException, while a missing font cache folder becomes an empty path during
     * conversion.
     */
    public PdfEngineBridge(File aFlattenAnnotationsProfile, File aFlattenFormFieldsProfile, File aFontSubstitutionFile, File anOutputIntentProfile, File aFontCacheFolder, boolean isInnerInit) {
        destinationFile = "";
        isOperationCancelled = false;
        if (aFlattenAnnotationsProfile != null && aFlattenAnnotationsProfile.exists()) {
            flattenAnnotationsProfile = aFlattenAnnotationsProfile;
        }
        if (aFlattenFormFieldsProfile != null && aFlattenFormFieldsProfile.exists()) {
            flattenFormFieldsProfile = aFlattenFormFieldsProfile;
        }
        if (aFontSubstitutionFile != null && aFontSubstitutionFile.exists()) {
            fontSubstitutionFile = aFontSubstitutionFile;
        }
        if (anOutputIntentProfile != null && anOutputIntentProfile.exists()) {
            outputIntentProfile = anOutputIntentProfile;
        }
        if (aFontCacheFolder != null && aFontCacheFolder.exists()) {
            fontCacheFolder = aFontCacheFolder;
        }
    }

    /**
     * Wraps a random int in the engine's ResultID, which tags one engine call and is released in
     * that call's finally block.
     */
    private ResultID getRandomResultID() {
        return new ResultID(this.getRandomId());
    }

    /**
     * Generate a random id for a result ID of this library wrapper
     */
    private int getRandomId() {
        // Create a new random number
        Random random = new Random(System.currentTimeMillis());

        // Return the number as an integer
        return random.nextInt();
    }

    /**
     * Finds pdfaid:part and pdfaid:conformance in the metadata, in either element or attribute
     * form, takes exactly one character of each, and maps the pair through resolvePdfaVersion.
     * Null metadata, blank metadata, a missing property or a blank character all throw
     * PdfaVersionNotFoundException, and a pair outside the table throws
     * UnknownPdfaVersionException.
     */
    public int getPdfaVersion(PdfFile aPdfFile) throws Exception {
        isOperationCancelled = false;
        byte[] metaBytes = aPdfFile.getMetadata();
        if (metaBytes == null) {
            throw new PdfaVersionNotFoundException();
        }
        // The bytes are decoded with the platform default charset.
        String metadata = new String(metaBytes);
        if (StringUtils.isNotBlank(metadata)) {
            String pdfaidPart = "";
            String pdfaidConformance = "";
            // The element form is tried before the attribute form; only the first occurrence is
            // used.
            int pdfaidPartIndex = metadata.indexOf("<pdfaid:part>");
            if (pdfaidPartIndex != -1) {
                // Example: for "<pdfaid:part>2</pdfaid:part>" the substring starts right after the
                // 13-character tag and is one character long, giving "2".
                pdfaidPart = metadata.substring(pdfaidPartIndex + "<pdfaid:part>".length(), pdfaidPartIndex + "<pdfaid:part>".length() + 1);
            } else {
                pdfaidPartIndex = metadata.indexOf("pdfaid:part=");
                if (pdfaidPartIndex != -1) {
                    // skip the opening quote of the attribute value
                    pdfaidPart = metadata.substring(pdfaidPartIndex + "pdfaid:part=".length() + 1, pdfaidPartIndex + "pdfaid:part=".length() + 2);
                } else {
                    throw new PdfaVersionNotFoundException();
                }
            }
            // Conformance is read the same way. For pdfaid:conformance="B", the index moves 19
            // characters plus the quote, which yields "B".
            int pdfaidConformanceIndex = metadata.indexOf("<pdfaid:conformance>");
            if (pdfaidConformanceIndex != -1) {
                pdfaidConformance = metadata.substring(pdfaidConformanceIndex + "<pdfaid:conformance>".length(), pdfaidConformanceIndex + "<pdfaid:conformance>".length() + 1);
            } else {
                pdfaidConformanceIndex = metadata.indexOf("pdfaid:conformance=");
                if (pdfaidConformanceIndex != -1) {
                    // skip the opening quote of the attribute value
                    pdfaidConformance = metadata.substring(pdfaidConformanceIndex + "pdfaid:conformance=".length() + 1, pdfaidConformanceIndex + "pdfaid:conformance=".length() + 2);
                } else {
                    throw new PdfaVersionNotFoundException();
                }
            }
            // A whitespace character picked up right after a tag or quote is blank and ends here
            // as PdfaVersionNotFoundException.
            if (StringUtils.isNotBlank(pdfaidPart) && StringUtils.isNotBlank(pdfaidConformance)) {
                return this.resolvePdfaVersion(pdfaidPart, pdfaidConformance);
            } else {
                throw new PdfaVersionNotFoundException();
            }
        } else {
            throw new PdfaVersionNotFoundException();
        }
    }

    /**
     * Returns null on any failure, including metadata that declares no PDF/A level or declares an
     * unknown one.
     */
    public PdfaVersion getPdfaVersionLabel(PdfFile aPdfFile) {
        isOperationCancelled = false;
        try {
            int pdfaVersion = this.getPdfaVersion(aPdfFile);
            return PdfaVersionTranslator.getPdfaConformanceVersion(pdfaVersion);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Maps part and conformance, ignoring case, to codes 0 to 7 in order: 1A, 1B, 2A, 2B, 2U, 3A,
     * 3B, 3U. For example, part "2" with conformance "u" gives 4, while part "1" with "U" or part
     * "4" with anything throws UnknownPdfaVersionException.
     */
    private int resolvePdfaVersion(String aPdfaidPart, String aPdfaidConformance) throws UnknownPdfaVersionException {
        if (aPdfaidPart.equalsIgnoreCase("1")) {
            if (aPdfaidConformance.equalsIgnoreCase("A")) {
                return 0;
            } else if (aPdfaidConformance.equalsIgnoreCase("B")) {
                return 1;
            } else {
                throw new UnknownPdfaVersionException();
            }
        } else if (aPdfaidPart.equalsIgnoreCase("2")) {
            if (aPdfaidConformance.equalsIgnoreCase("A")) {
                return 2;
            } else if (aPdfaidConformance.equalsIgnoreCase("B")) {
                return 3;
            } else if (aPdfaidConformance.equalsIgnoreCase("U")) {
                return 4;
            } else {
                throw new UnknownPdfaVersionException();
            }
        } else if (aPdfaidPart.equalsIgnoreCase("3")) {
            if (aPdfaidConformance.equalsIgnoreCase("A")) {
                return 5;
            } else if (aPdfaidConformance.equalsIgnoreCase("B")) {
                return 6;
            } else if (aPdfaidConformance.equalsIgnoreCase("U")) {
                return 7;
            } else {
                throw new UnknownPdfaVersionException();
            }
        } else {
            throw new UnknownPdfaVersionException();
        }
    }

    /**
     * Returns false when the engine check fails because of an error-severity rule hit, and true
     * when checkPDFA returns normally. Any other engine failure is logged and rethrown.
     */
    public boolean validatePdfaCompliance(PdfFile aPdfFile, PdfaVersion aPdfaConformanceVersion) throws Exception {
        this.isOperationCancelled = false;
        if (aPdfFile != null && aPdfFile.exists()) {
            ResultID rID = this.getRandomResultID();
            try {
                int pdfaVersion;
                // With no requested level, the level declared in the file's own metadata is
                // checked.
                if (aPdfaConformanceVersion == null) {
                    pdfaVersion = this.getPdfaVersion(aPdfFile);
                } else {
                    pdfaVersion = PdfaVersionTranslator.getPdfaVersion(aPdfaConformanceVersion);
                }
                checkPDFA(aPdfFile.getFile().getAbsolutePath(), pdfaVersion, rID);
            } catch (PDFEngineException e) {
                // A non-blank message means hitCB recorded an error hit during this check, so the
                // failure is reported as non-compliance rather than as an exception.
                if (StringUtils.isNotBlank(exceptionMessage)) {
                    return false;
                } else {
                    logger.error("Unable to perform pdfa validation, Error ID : {} ({})", String.format(ID_STRING_FORMAT, e.getID()), e.getName(), e);
                    throw e;
                }
            } finally {
                // The message is cleared before the ID is released so that the next operation
                // starts blank; a failed release is only logged.
                exceptionMessage = "";
                try {
                    releaseResultID(rID);
                } catch (Exception e) {
                    logger.info("Not disturbing: Failed to release result id.");
                }
            }
        } else {
            throw new IllegalArgumentException("The pdf file is null or does not exist.");
        }
        return true;
    }


    /**
     * Checks a file against the level it declares itself and reports the level together with the
     * outcome, returning a failure result instead of throwing when the file declares no PDF/A
     * level or hits an error rule.
     */
    public PdfaComplianceResult validatePdfaCompliance(PdfFile aPdfFile) throws Exception {
        this.isOperationCancelled = false;
        if (aPdfFile != null && aPdfFile.exists()) {
            ResultID rID = this.getRandomResultID();
            // Starts as UNKNOWN and is replaced once the metadata code is translated, before the
            // engine check runs.
            PdfaVersion pdfaVersion = PdfaVersion.UNKNOWN;
            try {
                int pdfaVersionId = this.getPdfaVersion(aPdfFile);
                pdfaVersion = PdfaVersionTranslator.getPdfaConformanceVersion(pdfaVersionId);
                checkPDFA(aPdfFile.getFile().getAbsolutePath(), pdfaVersionId, rID);
            } catch (PdfaVersionNotFoundException e) {
                logger.warn("The document does not claim to be PDF/A.");
                return new PdfaComplianceResult(PdfaVersion.NONE, false);
            } catch (PDFEngineException e) {
                // Same rule-hit test as the boolean overload, but the hit message is carried
                // inside the result.
                if (StringUtils.isNotBlank(exceptionMessage)) {
                    logger.error("PDF/A validation failed , Error ID : " + String.format(ID_STRING_FORMAT, e.getID()) + " (" + e.getName() + ") :" + exceptionMessage);
                    return new PdfaComplianceResult(pdfaVersion, false, exceptionMessage);
                } else {
                    logger.error("PDF/A validation failed.", e);
                    throw e;
                }
            } finally {
                exceptionMessage = "";
                try {
                    releaseResultID(rID);
                } catch (Exception e) {
                    logger.info("Not disturbing: Failed to release result id.");
                }
            }
            // Reached only when checkPDFA returned without throwing.
            return new PdfaComplianceResult(pdfaVersion, true);
        } else {
            throw new IllegalArgumentException("The pdf file is null or does not exist.");
        }
    }


    /**
     * Converts to the given level code, the kind resolvePdfaVersion returns. The output path
     * reaches the engine through saveCB, which returns the destinationFile set here.
     */
    public void convertToPdfa(File aPdfFile, File aDestinationFile, int aPdfaVersion) throws Exception {
        this.isOperationCancelled = false;
        if (aPdfFile != null && aPdfFile.exists()) {

            this.destinationFile = aDestinationFile.getAbsolutePath();

            // converting options
            int flags = 16;

            String fontFolder = getFontFolder();
            String fontCacheFolderPath = "";
            // Existence is checked again here because setFontCacheFolder stores any folder without
            // checking it.
            if (this.fontCacheFolder != null && this.fontCacheFolder.exists()) {
                fontCacheFolderPath = fontCacheFolder.getAbsolutePath();
            }
            // A substitution file that was missing at construction fails here, before the engine.
            if (this.fontSubstitutionFile == null) {
                throw new IllegalStateException("Unable to find font substitution file.");
            }
            String fontSubstitutionFilePath = this.fontSubstitutionFile.getAbsolutePath();
            String outputIntentFile = "";
            String defaultprofile_gray = "";
            String defaultprofile_rgb = "";
            String defaultprofile_cmyk = "";
            String bookmarkfile = "";
            String xmpfile = "";
            int forceconv_resolution = 150;
            boolean topdf_print = true;
            // First page 0 and last page -1 are the same pair that preflight and the folder-wide
            // image export pass.
            int topdf_firstPage = 0;
            int topdf_lastPage = -1;

            // convert now
            ResultID resultID = this.getRandomResultID();
            // The source path, target level and all fixed options go to the engine in one call
            // under this ResultID.
            try {
                convertPDFA(aPdfFile.getAbsolutePath(), aPdfaVersion, flags, fontFolder, fontCacheFolderPath, fontSubstitutionFilePath, outputIntentFile, defaultprofile_gray, defaultprofile_rgb, defaultprofile_cmyk, bookmarkfile, xmpfile, forceconv_resolution, topdf_print, topdf_firstPage, topdf_lastPage, resultID);
            } catch (PDFEngineException e) {
                // An error hit recorded by hitCB is rethrown as a plain Exception carrying the hit
                // message; any other engine error is rethrown as is.
                if (StringUtils.isNotBlank(exceptionMessage)) {
                    throw new Exception(exceptionMessage);
                }
                throw e;
            } finally {
                exceptionMessage = "";
                try {
                    releaseResultID(resultID);
                } catch (PDFEngineException e) {
                    logger.info("Not disturbing: Failed to release result id, Error ID : " + String.format(ID_STRING_FORMAT, e.getID()) + " (" + e.getName() + ")", e);
                }
            }
        } else {
            throw new IllegalArgumentException("Destination file path cannot be null or empty.");
        }
    }

    /**
     * Renders one page: both ends of the page range are set to aPageNumber, and images are created
     * in the system temp folder before being copied to aDestinationFile.
     */
    public void saveAsImage(File aPdfFile, File aDestinationFile, int aPageNumber, int aResolution) throws PDFEngineException {
        this.saveAsImage(aPdfFile, aDestinationFile, aPageNumber, aPageNumber, aResolution, null);
    }

    /**
     * Renders pages 0 to -1 into aDestinationFolder. No destination file is given, so
     * saveAsImageCB leaves each image where the engine wrote it.
     */
    public void saveAsImage(File aPdfFile, File aDestinationFolder, int aResolution) throws PDFEngineException {
        this.saveAsImage(aPdfFile, null, 0, -1, aResolution, aDestinationFolder);
    }

    /**
     * Fixes the image format to 1 and leaves compression empty, so the default choice in the main
     * overload applies.
     */
    public void saveAsImage(File aPdfFile, File aDestinationFile, int aFromPage, int aToPage, int aResolution, File aFolder) throws PDFEngineException {
        this.saveAsImage(aPdfFile, aDestinationFile, aFromPage, aToPage, aFolder, Optional.of(aResolution), Optional.of(1), Optional.empty());
    }

    /**
     * Fills in defaults for absent options: image format 1, 96 PPI and compression 5. Paths and
     * option values are then handed to the private helper.
     */
    public void saveAsImage(File aPdfFile, File aDestinationFile, int aFromPage, int aToPage, File aFolder, Optional<Integer> aPPI, Optional<Integer> anImageFormat, Optional<Integer> aCompression) throws PDFEngineException {
        this.isOperationCancelled = false;

        if (aPdfFile != null && aPdfFile.exists()) {
            // Reset first so that a path from an earlier operation is not reused by saveAsImageCB
            // when no destination is given.
            this.destinationFile = null;
            if (aDestinationFile != null) {
                this.destinationFile = aDestinationFile.getAbsolutePath();
            }
            // options for conversion
            String imageformat = String.valueOf(anImageFormat.orElse(1));
            String resolution = String.valueOf(aPPI.orElse(96));
            String jpegformat = "0";
            String compression = String.valueOf(aCompression.orElse(5));
            // Example: anImageFormat Optional.of(0) with an empty aCompression gives compression
            // "1" rather than "5"; an explicit compression is always kept.
            if ("0".equals(imageformat) && !aCompression.isPresent()) {
                compression = "1";
            }
            String colorspace = "1";

            // The engine writes images into this folder; saveAsImageCB then copies each one to
            // destinationFile when that is set.
            String tempFolderPath = System.getProperty("java.io.tmpdir");
            if (aFolder != null) {
                tempFolderPath = aFolder.getAbsolutePath();
            }
            this.saveAsImage(aPdfFile.getAbsolutePath(), imageformat, resolution, jpegformat, compression, colorspace, tempFolderPath, aFromPage, aToPage);
        } else {
            throw new IllegalArgumentException("Unable to find the pdf file.");
        }
    }

    /**
     * Save document pages as images into the given folder.<br>
     * Each produced image is reported through {@link #saveAsImageCB(String, int) saveAsImageCB}.
     *
     * @param pdf PDF document to convert to image format
     * @param imageformat file format of resulting image
     * @param resolution image resolution
     * @param jpegformat JPEG format option
     * @param compression compression option
     * @param colorspace colorspace option
     * @param folder folder receiving the images
     * @param aFromPage start page
     * @param aToPage end page
     */
    private void saveAsImage(String pdf, String imageformat, String resolution, String jpegformat, String compression, String colorspace, String folder, int aFromPage, int aToPage) throws PDFEngineException {
        // Width and height 0 and image flags 7 go to the engine unchanged for every export.
        int width = 0;
        int height = 0;
        int imageFlags = 7;

        // Every option string was built from an Integer, so each parseInt gets back the same
        // number.
        saveAsImage( pdf, Integer.parseInt(imageformat), Integer.parseInt(resolution), width, height, Integer.parseInt(jpegformat), Integer.parseInt(compression), Integer.parseInt(colorspace), imageFlags, aFromPage, aToPage, folder );
    }

    /**
     * Neither the cancel flag nor destinationFile is reset here, so both keep whatever value the
     * previous operation left.
     */
    public void saveAsPDF(File aSrcFile, File aDestinationFile) throws PDFEngineException {
        if (aSrcFile != null && aSrcFile.exists()) {
            try {
                saveAsPDF(aSrcFile.getAbsolutePath(), 0, -1, false, null, null, aDestinationFile.getAbsolutePath());
            } catch( Exception e ) {
                logger.error("Unable to save as pdf", e);
                // The try only calls a method declared to throw PDFEngineException, so rethrowing
                // the caught Exception still satisfies this method's throws clause.
                throw e;
            }
        } else {
            throw new IllegalArgumentException("Unable to find the src file.");
        }
    }


    /**
     * The profile is checked at call time as well, since the file may have been removed after
     * construction.
     */
    public void flattenAnnotations(File aPdfFile, File aDestinationFile) throws Exception {
        isOperationCancelled = false;
        if (flattenAnnotationsProfile == null || !flattenAnnotationsProfile.exists()) {
            throw new IllegalStateException(UNABLE_TO_FIND_KPF_PROFILE_FILE_EXCEPTION);
        }
        preflight(aPdfFile, aDestinationFile, flattenAnnotationsProfile);
    }

    /**
     * Same check-then-preflight path as flattenAnnotations, but with the form-fields profile.
     */
    public void flattenFormFields(File aPdfFile, File aDestinationFile) throws Exception {
        isOperationCancelled = false;
        if (flattenFormFieldsProfile == null || !flattenFormFieldsProfile.exists()) {
            throw new IllegalStateException(UNABLE_TO_FIND_KPF_PROFILE_FILE_EXCEPTION);
        }
        preflight(aPdfFile, aDestinationFile, flattenFormFieldsProfile);
    }


    public void embedOutputIntent(File aPdfFile, File aDestinationFile) throws Exception {
        isOperationCancelled = false;
        if (outputIntentProfile == null || !outputIntentProfile.exists()) {
            throw new IllegalStateException(UNABLE_TO_FIND_KPF_PROFILE_FILE_EXCEPTION);
        }
        // The engine runs on a temporary copy, so the original source file is never passed to it.
        File tmpSourcePdfFile = File.createTempFile("PdfEngineLib_", ".pdf");
        try {
            // Copy the source pdf to a temporary location
            FileUtils.copyFile(aPdfFile, tmpSourcePdfFile);
            preflight(tmpSourcePdfFile, aDestinationFile, outputIntentProfile);
        } finally {
            // If deletion fails, the copy is scheduled for removal when the JVM exits instead.
            if (!tmpSourcePdfFile.delete()) {
                logger.warn("Cannot delete temporary file " + tmpSourcePdfFile.getAbsolutePath() + ". Set to be deleted later on exit.");
                tmpSourcePdfFile.deleteOnExit();
            }
        }
    }

    /**
     * Shared by the three profile operations. It checks both files, sets destinationFile so that
     * saveCB returns it, runs the engine preflight under a fresh ResultID and always releases that
     * ID. Unlike the validate and convert calls, it does not clear exceptionMessage.
     */
    private void preflight(File aPdfFile, File aDestinationFile, File aKpdfProfile) throws Exception {
        if (aPdfFile != null && aPdfFile.exists()) {
            if (aKpdfProfile != null && aKpdfProfile.exists()) {
                ResultID resultID = this.getRandomResultID();
                try {
                    // This is set before the engine call because saveCB reads it while the result
                    // is being saved.
                    this.destinationFile = aDestinationFile.getAbsolutePath();
                    boolean isIgnoreHash = false;
                    int preflightFlags = 0;
                    int hitsPerPage = -1;
                    int hitsPerDoc = -1;
                    int maxPages = 1000;
                    int firstPage = 0;
                    int lastPage = -1;
                    int syntaxCheckSeverity = 1;
                    // Runs with fixed options: hashes are checked, flags are 0, per-page and
                    // per-document hit limits are -1, up to 1000 pages, syntax severity 1 and
                    // pages 0 to -1.
                    this.preflight(aPdfFile.getAbsolutePath(), aKpdfProfile.getAbsolutePath(), isIgnoreHash, preflightFlags, hitsPerPage, hitsPerDoc, maxPages, syntaxCheckSeverity, firstPage, lastPage, resultID);
                } catch (Exception e) {
                    logger.error("Preflight failure", e);
                    throw e;
                } finally {
                    try {
                        releaseResultID(resultID);
                    } catch (PDFEngineException e) {
                        logger.info("Not disturbing: Failed to release result id, Error ID : " + String.format(ID_STRING_FORMAT, e.getID()) + " (" + e.getName() + ")", e);
                    }
                }
            } else {
                throw new IllegalStateException("Unable to find kpf profile file");
            }
        } else {
            throw new IllegalArgumentException("Unable to find the pdf file.");
        }

    }

    /**
     * Returns an empty string for every path.
     */
    public String ICCSaveCB(String aFilePath) {
        return "";
    }

    /**
     * This callback is called to signal a compare() information.
     *
     * @param aDifference Differences between documents in percent
     * @return Empty string
     */
    public String compareCB(float aDifference) {
        logger.info("Differences: {}%", aDifference);
        return "";
    }

    /**
     * Only the key "test" is given a value, "100"; every other key is just logged and left
     * unchanged.
     */
    public void dynParamCB(DynParamID aPACID) {
        String key = aPACID.getKey();
        logger.info("Processing dynamic param \"{}\"", key);
        if (key.equals("test")) {
            String newValue = "100";
            logger.info("  Setting value to \"{}\"", newValue);
            aPACID.setValue(newValue);
        }
    }

    public void fixupCB(String aPageName, int aNumFixes, String aDescription) {
    }

    /**
     * Builds a log line for each rule hit. For example, rule "Fonts" with severity 3 on page 2
     * gives "Page #2: Rule 'Fonts' hit with severity 'Error'"; returns 1 to continue and 0 after
     * an error hit.
     */
    public int hitCB(String ruleName, int severity, int pagenum) {
        if (ruleName != null) {
            String msg = "";
            // Page -1 marks a hit on the document as a whole.
            if (pagenum == -1) {
                msg += "Document: ";
            } else {
                msg += "Page #" + pagenum + ": ";
            }
            msg += "Rule '" + ruleName + "' hit with severity ";
            switch (severity) {
                case 1:
                    msg += "'Info'";
                    break;
                case 2:
                    msg += "'Warning'";
                    break;
                case 3:
                    msg += "'Error'";
                    break;
                // For any other severity, "Invalid" is logged separately and the message ends
                // after "severity ", with no label.
                default:
                    logger.info("Invalid: {}", severity);
                    break;
            }
            logger.info(msg);
            // an error hit stops the operation and keeps the message for the caller
            if (severity == 3) {
                exceptionMessage = msg;
                return 0;
            }
        }
        // A null rule name is neither logged nor recorded, and processing continues.
        return 1;
    }

    public boolean languageCB(String lang) {
        return true;
    }

    public void pcertCB(int aStatus, String aProfileName, String aProfileCreator, String aProfileCreatorVersion, String anProfileFingerprint, int aResult, String aMessage, String aDetails, String aCreationDate) {
    }

    /**
     * Progress callback.<br>
     * Used to cancel the current operation.
     *
     * @param aTotal maximum progress value
     * @param aCurrentValue current progress value
     * @return false to cancel the operation
     */
    public boolean progressCB(int aTotal, int aCurrentValue) {
        // Returns the inverse of the cancel flag, so cancelCurrentOperation stops the running
        // engine call at its next progress report.
        if (this.isOperationCancelled) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same cancel test as the two-argument overload; the extra progress details are ignored.
     */
    public boolean progressCB(int aTotal, int aCurrentValue, int aMajor, String aMajorName) {
        if (this.isOperationCancelled) {
            return false;
        } else {
            return true;
        }
    }

    public void saveAsEPSCB(String aFilePath, int aPagenumber) {
    }

    /**
     * When a destination is set, copies each reported image to that one path, so with several
     * pages each copy replaces the previous one. The engine's file is then deleted whether or not
     * the copy succeeded.
     */
    public void saveAsImageCB(String aFilePath, int aPageNumber) {
        if( StringUtils.isNotBlank(this.destinationFile) ) {
            File resultFile = null;
            try {
                resultFile = new File(aFilePath);
                FileUtils.copyFile(resultFile, new File(this.destinationFile));

            } catch( IOException e ) {
                logger.error("Unable to save image file from: '{}' to '{}'.", aFilePath, this.destinationFile, e);
            } finally {
                FileUtils.deleteQuietly(resultFile);
            }
        } else {
            // With no destination, the image stays at the engine's path and only its location is
            // logged.
            logger.debug("Unable to determine the destination file! The image is available here: {}", aFilePath );
        }
    }

    /**
     * Returns destinationFile when it is non-empty, otherwise the name the engine proposed; the
     * PDF/X and PDF/A arguments are ignored.
     */
    @SuppressWarnings("unused")
    public String saveCB(int aPageResult, int aPDFXVersion, int aReasonPDFX, int aPDFAVersion, int aReasonPDFA, String aName) {
        String savedFile = aName;
        if ( this.destinationFile.length() != 0) {
            savedFile = this.destinationFile;
        }
        logger.debug("Saving PDF file: {}", savedFile);
        return savedFile;
    }

    public void sequenceCB(String aSpotColor, String aGroupName, String aGroupType, String anAcceptJobOptions, String anRejectJobOptions, String aDefaultJobOptions, String aT3FontFile, int aJobNumber) {
    }

    public String sequenceSaveCB(int aPageNumber, String aFilePath) {
        return aFilePath;
    }

    public void splitLayersCB(String aLayer, String aGroup, int aNumPages, int aNumGroups) {
    }

    public void splitPDFCB(String aNewDocumentName, int aPageNumber) {
    }

    public void visualizerCB(String aFilePath) {
    }

    /**
     * Returns the font folder used for conversion; empty when none is set.
     */
    private String getFontFolder() {
        return "";
    }

    @SuppressWarnings("unused")
    public boolean embeddedFilesCB(String aFilePath) {
        return false;
    }

    @SuppressWarnings("unused")
    public void exportZUGFeRDCB(String aFile) {
    }

    @SuppressWarnings("unused")
    public void emailAttachmentCB(String aEmailBody, int anIsRTF) {
    }

    /**
     * Joins the engine version, API version and build number with dots; for example, 12, 3 and 456
     * give "12.3.456".
     */
    public String getPdfEngineVersion() {
        Version v = new Version();

        StringBuilder sb = new StringBuilder();

        sb.append(Integer.toString(v.GetPdfEngineVersion()));
        sb.append(".");
        sb.append(Integer.toString(v.GetApiVersion()));
        sb.append(".");
        sb.append(Integer.toString(v.GetBuildNumber()));

        return sb.toString();
    }

    /**
     * Sets the font cache folder for later conversions; one that does not exist then is passed as
     * an empty path.
     */
    public void setFontCacheFolder(File aFontCacheFolder) {
        fontCacheFolder = aFontCacheFolder;
    }

    /**
     * Only sets the flag; the running operation stops when progressCB next returns false. The next
     * operation that resets the flag clears this cancel.
     */
    public void cancelCurrentOperation() {
        this.isOperationCancelled = true;
    }

    /**
     * Substitutions are logged at warn level; the other overridden callbacks below only log at
     * info level or do nothing.
     */
    @Override
    public void exportPDFFontCB(String missingFont, String substitutedFont) {
        logger.warn("Missing font '{}' substituted with '{}'", missingFont, substitutedFont);
    }

    @Override
    public void quickInfoCB(String key, String value) {
        logger.info("{}: {}", key, value);
    }

    @Override
    public void extractCxFCB(String aSpotColor) {
        logger.info("file: {}", aSpotColor);
    }

    @Override
    public void splitPDFAtMarkCB(String aNewDocumentName) {

    }

}
