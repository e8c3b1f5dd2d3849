package com.zenritia.consigno.callas.utils;

import com.zenritia.consigno.api.pdf.PdfaVersion;
import com.zenritia.consigno.callas.exceptions.UnknownPdfaVersionException;

/**
 * This is the translator between Callas PdfaVersion and Zenritia
 * PdfaVersion.
 * 
 */
public class PdfaVersionTranslator 
{
	/**
	 * This method is used to translate a numeric PDF/A version into its
	 * PDF/A version.
	 * 
	 * @param aPdfaVersion A numeric PDF/A version.
	 * @return Returns a PDF/A version.
	 */
	public static PdfaVersion getPdfaConformanceVersion(final int aPdfaVersion) 
	{
		// Only codes 0 to 7 are mapped. Any other value, including a negative one, yields UNKNOWN
		// rather than an exception. Keep this table in step with getPdfaVersion, which is its
		// inverse.
		switch(aPdfaVersion)
		{
			case 0:
				return PdfaVersion.PDFA1A;
			case 1:
				return PdfaVersion.PDFA1B;
			case 2:
				return PdfaVersion.PDFA2A;
			case 3:
				return PdfaVersion.PDFA2B;
			case 4:
				return PdfaVersion.PDFA2U;
			case 5:
				return PdfaVersion.PDFA3A;
			case 6:
				return PdfaVersion.PDFA3B;
			case 7:
				return PdfaVersion.PDFA3U;
				
			default:
				return PdfaVersion.UNKNOWN;
		}	
	}
	
	/**
	 * This method is used to translate a PDF/A version into a numeric
	 * version.
	 * 
	 * @param aPdfaConformanceVersion A PDF/A version.
	 * @return Returns a numeric version.
	 * @throws UnknownPdfaVersionException Thrown when the PDF/A version
	 *                                     is unknown.
	 */
	public static int getPdfaVersion(final PdfaVersion aPdfaConformanceVersion)
		throws UnknownPdfaVersionException
	{
		// Inverse of getPdfaConformanceVersion, so for example PDFA3B maps to 6 and back. UNKNOWN
		// or any other constant throws, and a null argument makes the switch throw
		// NullPointerException.
		switch(aPdfaConformanceVersion)
		{
			case PDFA1A:
				return 0;
			case PDFA1B:
				return 1;
			case PDFA2A:
				return 2;
			case PDFA2B:
				return 3;
			case PDFA2U:
				return 4;
			case PDFA3A:
				return 5;
			case PDFA3B:
				return 6;
			case PDFA3U:
				return 7;
			
			default:
				throw new UnknownPdfaVersionException();
		}
	}
}
