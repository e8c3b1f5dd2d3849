package com.zenritia.consigno.callas.exceptions;

/**
 * This is the outbound exception used to indicate that the
 * PDF/A version could not be found.
 * 
 */
public class PdfaVersionNotFoundException extends Exception
{
	/**
	 * Generated serial version UID.
	 */
	private static final long serialVersionUID = 1L;

}
