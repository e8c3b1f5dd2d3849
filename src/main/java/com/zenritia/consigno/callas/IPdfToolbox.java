/*
 * Declares a PDF toolbox's operations: converting to PDF or PDF/A, flattening annotations and form
 * fields, rendering pages to images, detecting the PDF/A version and checking compliance, plus
 * lifecycle and font-cache controls. Many operations come as both a File-to-File and an
 * InputStream-to-OutputStream overload.
 */
package com.zenritia.consigno.callas;

import com.callassoftware.pdfEngine.PDFEngineException;
import com.zenritia.consigno.api.pdf.PdfFile;
import com.zenritia.consigno.api.pdf.PdfaVersion;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Optional;

public interface IPdfToolbox {

	/**
	 * Returns a boxed Boolean, so an implementation may return null, and unboxing it straight into
	 * a condition would then throw NullPointerException.
	 */
	public Boolean isInitialized();
	public boolean isThreadSafe(); 
	public void cancelCurrentOperation();
	
	public void convertToPdfa(File sourceFile, File destFile, PdfaVersion pdfaVersion) throws Exception;
	public void convertToPdfa(InputStream source,  OutputStream dest, PdfaVersion pdfaVersion) throws Exception;
	public void convertToPdf(InputStream source, OutputStream dest, String sourceFormat) throws Exception;
	
	public void flattenAnnotations(File source, File dest) throws Exception;
	public void flattenAnnotations(InputStream source, OutputStream dest) throws Exception;
	
	public void flattenFormFields(File source, File dest) throws Exception;
	public void flattenFormFields(InputStream source, OutputStream dest) throws Exception;
	
	/**
	 * This File-based overload declares only the engine's checked exception, while the
	 * stream-based ones declare Exception, so their callers must catch more broadly.
	 */
	public void saveAsImage(File sourcePdf, File destImage, int pageNumber, int dpi) throws PDFEngineException;
	public void saveAsImage(InputStream source, OutputStream dest, int pageNumber, int dpi) throws Exception;
	public void saveAsImage(InputStream source, File outputFolder, int fromPage, int toPage, int dpi, int imageFormat) throws Exception;
	/**
	 * Optional arguments let a caller omit dpi, image format or compression, which the int
	 * overload above cannot.
	 */
	public void saveAsImage(InputStream source, File outputFolder, int fromPage, int toPage, Optional<Integer> dpi, Optional<Integer> imageFormat, Optional<Integer> compression) throws Exception;
	
	public PdfaVersion getPdfaVersion(InputStream source) throws Exception;
	/**
	 * Unlike the stream overload, this declares no checked exception.
	 */
	public PdfaVersion getPdfaVersion(PdfFile pdf);
	
	public PdfaComplianceResult validatePdfaCompliance(InputStream source) throws Exception;
	public PdfaComplianceResult validatePdfaCompliance(PdfFile source) throws Exception;
	
	/**
	 * Checks against one given version and answers only yes or no, whereas the single-argument
	 * overloads return a full PdfaComplianceResult.
	 */
	public boolean validatePdfaCompliance(InputStream source, PdfaVersion pdfaVersion) throws Exception;
	public boolean validatePdfaCompliance(PdfFile pdf, PdfaVersion pdfaVersion) throws Exception;
	
	public File getFontsCacheDirectory();
	public void setFontsCacheDirectory(File cacheDir);
	
	public void release();

	void saveAsImage(InputStream source, File outputFolder, int fromPage, int toPage, int dpi) throws Exception;
	void saveAsImage(InputStream source, File outputFolder, int dpi) throws Exception;
	void saveAsImage(File sourcePdf, File outputFolder, int fromPage, int toPage, int dpi) throws PDFEngineException;
	void saveAsImage(File sourcePdf, File outputFolder, int dpi) throws PDFEngineException;
}
