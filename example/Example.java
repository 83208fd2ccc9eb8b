/*
 * Builds a ConversionException with context, solution, a reference and a cause. It then attaches
 * it to an Incident along with a project name and raw environment text, and prints the three
 * values read back.
 */
import org.dranomex.converter.ConversionException;
import org.dranomex.telemetry.Incident;

public class Example {

	static
	public void main(String... args){
		ConversionException exception = new ConversionException("Field 'age' is not supported");
		exception.setContext("field 'age' of model 'Person'")
			.setSolution("Remove the field or change its type")
			.setReferences("https://example.com/docs/fields")
			.initCause(new IllegalArgumentException("age"));

		Incident incident = new Incident()
			.setProject("demo")
			.setEnvironment("JAVA_VERSION=17\nOS=linux\n")
			.setException(exception);

		System.out.println(incident.getProject());
		System.out.println(incident.getEnvironment());
		System.out.println(incident.getException());
	}
}
