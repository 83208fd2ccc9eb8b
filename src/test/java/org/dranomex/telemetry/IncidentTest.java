/*
 * Unit tests that pin down what Incident must do. The project must round-trip, and environment
 * text must parse into an ordered map. setException must turn an exception into a nested map of
 * class, message, stack trace and cause, plus context, solution and references for a
 * ConversionException. Null arguments to the setters must throw NullPointerException.
 */
package org.dranomex.telemetry;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.dranomex.converter.ConversionException;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

public class IncidentTest {

	@Test
	public void project(){
		assertEquals("demo", new Incident().setProject("demo").getProject());
	}

	@Test
	public void environment(){
		// Blank lines are skipped and keys and values trimmed. The value splits at the first '='
		// only, so " B = x=y " gives B -> "x=y". A repeated key keeps its last value but its first
		// position.
		Incident incident = new Incident().setEnvironment("A=1\r\n\r\n  B = x=y \r\nA=2\n");

		Map<String, String> environment = incident.getEnvironment();
		assertEquals(Arrays.asList("A", "B"), Arrays.asList(environment.keySet().toArray()));
		assertEquals("2", environment.get("A"));
		assertEquals("x=y", environment.get("B"));

		// A ready-made map passed in must come back equal.
		Map<String, String> ready = Collections.singletonMap("C", "3");
		assertEquals(ready, incident.setEnvironment(ready).getEnvironment());
	}

	@Test
	public void exceptionWithCause(){
		Exception exception = new IllegalStateException("", new RuntimeException("inner"));

		Map<String, Object> result = new Incident().setException(exception).getException();
		assertEquals(IllegalStateException.class.getName(), result.get("class"));
		// An empty message is expected to be stored as null.
		assertNull(result.get("message"));
		assertEquals(exception.getStackTrace()[0].toString(), ((List<?>)result.get("stack_trace")).get(0));

		Map<?, ?> cause = (Map<?, ?>)result.get("cause");
		assertEquals("inner", cause.get("message"));
		// The cause chain ends with null once an exception has no cause.
		assertNull(cause.get("cause"));
	}

	@Test
	public void conversionException(){
		// An anonymous subclass, so the extra fields must still be read for subclasses of
		// ConversionException.
		ConversionException exception = new ConversionException("Not supported"){};
		exception.setContext("field 'age'")
			.setSolution("Remove it")
			.setReferences("ref1", "ref2")
			.initCause(new ConversionException("Inner").setReferences());

		Map<String, Object> result = new Incident().setException(exception).getException();
		assertEquals("field 'age'", result.get("context"));
		assertEquals("Remove it", result.get("solution"));
		assertEquals(Arrays.asList("ref1", "ref2"), result.get("references"));

		Map<?, ?> cause = (Map<?, ?>)result.get("cause");
		assertNull(cause.get("context"));
		assertNull(cause.get("solution"));
		assertNull(cause.get("references"));
	}

	@Test
	public void stackTrace(){
		Exception exception = new Exception();
		exception.setStackTrace(new StackTraceElement[]{
			new StackTraceElement("a.B", "m", "B.java", 42),
			new StackTraceElement("a.B", "m", "B.java", -1),
			new StackTraceElement("a.B", "m", null, 42),
			new StackTraceElement("a.B", "m", "B.java", -2)
		});

		Map<String, Object> result = new Incident().setException(exception).getException();
		assertEquals(Arrays.asList("a.B.m(B.java:42)", "a.B.m(B.java)", "a.B.m(Unknown Source)", "a.B.m(Native Method)"), result.get("stack_trace"));
	}

	@Test
	public void nullRefused(){
		Incident incident = new Incident();

		assertThrows(NullPointerException.class, () -> incident.setProject(null));
		// The casts select the Map overload of setEnvironment and the Exception overload of
		// setException.
		assertThrows(NullPointerException.class, () -> incident.setEnvironment((Map<String, String>)null));
		assertThrows(NullPointerException.class, () -> incident.setException((Exception)null));
	}
}
