/*
 * Unchecked exception that carries optional context, solution and reference strings beside its
 * message. Each setter returns this so calls chain, and all three stay null until set.
 */
package org.dranomex.converter;

public class ConversionException extends RuntimeException {

	private String context = null;

	private String solution = null;

	private String[] references = null;


	public ConversionException(String message){
		super(message);
	}

	/**
	 * Package-private, so only code in org.dranomex.converter can read the context.
	 */
	String getLocalizedContext(){
		return this.context;
	}

	public ConversionException setContext(String context){
		this.context = context;

		return this;
	}

	public String getSolution(){
		return this.solution;
	}

	public ConversionException setSolution(String solution){
		this.solution = solution;

		return this;
	}

	public String[] getReferences(){
		return this.references;
	}

	/**
	 * Stores the varargs array as given, so calling with no arguments stores an empty array, not
	 * null.
	 */
	public ConversionException setReferences(String... references){
		this.references = references;

		return this;
	}
}
