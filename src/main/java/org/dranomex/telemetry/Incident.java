/*
 * Collects a project name, environment entries and a structured description of an exception for an
 * incident report. Each setter returns this for chaining and rejects null, so a null string
 * environment or null exception also fails there. The string and Throwable overloads first convert
 * their input into maps. An exception becomes an insertion-ordered map of class, message, stack
 * trace lines and cause, nested recursively through causes, and ConversionException adds context,
 * solution and references.
 */
package org.dranomex.telemetry;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.dranomex.converter.ConversionException;

public class Incident {

	private String project = null;

	private Map<String, String> environment = null;

	private Map<String, Object> exception = null;


	public String getProject(){
		return this.project;
	}

	public Incident setProject(String project){
		this.project = Objects.requireNonNull(project);

		return this;
	}

	public Map<String, String> getEnvironment(){
		return this.environment;
	}

	public Incident setEnvironment(String environment){
		return setEnvironment(formatEnvironment(environment));
	}

	public Incident setEnvironment(Map<String, String> environment){
		this.environment = Objects.requireNonNull(environment);

		return this;
	}

	public Map<String, Object> getException(){
		return this.exception;
	}

	public Incident setException(Exception exception){
		return setException(formatThrowable(exception));
	}

	public Incident setException(Map<String, Object> exception){
		this.exception = Objects.requireNonNull(exception);

		return this;
	}

	/**
	 * Maps both null and "" to null, so blank messages are stored as null values under their keys
	 * rather than omitted.
	 */
	static
	private String formatString(String string){

		if(string != null && !string.isEmpty()){
			return string;
		}

		return null;
	}

	static
	private List<String> formatStringArray(String[] strings){

		if(strings != null && strings.length > 0){
			return Arrays.stream(strings)
				.collect(Collectors.toList());
		}

		return null;
	}

	/**
	 * Parses one NAME=VALUE pair per line, splitting at the first '=', so "A=1\n\nB = x=y" yields
	 * {A=1, B=x=y} and blank lines are skipped. A later duplicate key overwrites the earlier value
	 * but keeps its original position.
	 */
	static
	private Map<String, String> formatEnvironment(String environment){
		Map<String, String> result = new LinkedHashMap<>();

		String[] lines = environment.split("\n");
		for(String line : lines){
			line = line.trim();

			if(Objects.equals("", line)){
				continue;
			}

			// Every non-blank line must contain '=': with none, sep is -1 and substring throws
			// StringIndexOutOfBoundsException.
			int sep = line.indexOf('=');

			String key = line.substring(0, sep).trim();
			String value = line.substring(sep + 1).trim();

			result.put(key, value);
		}

		return result;
	}

	static
	private Map<String, Object> formatThrowable(Throwable throwable){

		// Returning null here ends the recursion through getCause() at the innermost exception.
		if(throwable == null){
			return null;
		}

		Map<String, Object> result = new LinkedHashMap<>();
		result.put("class", throwable.getClass().getName());
		result.put("message", formatString(throwable.getMessage()));

		if(throwable instanceof ConversionException){
			ConversionException conversionException = (ConversionException)throwable;

			String context;

			// The context getter is not public, so it is looked up reflectively
			try {
				Class<?> clazz = conversionException.getClass();

				// Throws NoSuchMethodException, handled below, if no class in the hierarchy
				// declares the method.
				Method method = getDeclaredMethod(clazz, "getLocalizedContext");
				if(!method.isAccessible()){
					method.setAccessible(true);
				}

				context = (String)method.invoke(conversionException);
			} catch(ReflectiveOperationException roe){
				context = null;
			}

			result.put("context", formatString(context));
			result.put("solution", formatString(conversionException.getSolution()));
			result.put("references", formatStringArray(conversionException.getReferences()));
		}

		result.put("stack_trace", formatStackTrace(throwable.getStackTrace()));
		// Each cause is nested as a full map of the same shape under this key.
		result.put("cause", formatThrowable(throwable.getCause()));

		return result;
	}

	static
	private List<String> formatStackTrace(StackTraceElement[] stackTraceElements){

		if(stackTraceElements != null && stackTraceElements.length > 0){
			return Arrays.stream(stackTraceElements)
				.map(stackTraceElement -> {
					StringBuilder sb = new StringBuilder();

					String className = stackTraceElement.getClassName();
					String methodName = stackTraceElement.getMethodName();

					// Lines follow the usual stack trace layout, e.g. "com.Foo.bar(Foo.java:42)",
					// "com.Foo.bar(Foo.java)" when the line number is negative, or "(Unknown
					// Source)" without a file name.
					sb.append(className).append('.').append(methodName);

					if(stackTraceElement.isNativeMethod()){
						sb.append("(Native Method)");
					} else

					{
						String fileName = stackTraceElement.getFileName();

						if(fileName != null){
							int lineNumber = stackTraceElement.getLineNumber();

							sb.append('(').append(fileName);

							if(lineNumber > -1){
								sb.append(':').append(lineNumber);
							}

							sb.append(')');
						} else

						{
							sb.append("(Unknown Source)");
						}
					}

					return sb.toString();
				})
				.collect(Collectors.toList());
		}

		return null;
	}

	/**
	 * Searches the class and its superclasses for a declared method.
	 */
	static
	private Method getDeclaredMethod(Class<?> clazz, String name, Class<?>... types) throws NoSuchMethodException {

		// Climbs one superclass per failed lookup. When the superclass is null, past the top of
		// the hierarchy, the exception from the last class searched is rethrown.
		while(true){

			try {
				return clazz.getDeclaredMethod(name, types);
			} catch(NoSuchMethodException nsme){
				clazz = clazz.getSuperclass();

				if(clazz == null){
					throw nsme;
				}
			}
		}
	}
}
