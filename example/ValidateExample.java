import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationResult;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Validates a configuration document against the envelope schema and the schema of each of its
 * configuration classes, found on the classpath as /<type as path>/<Class>.schema.
 */
public class ValidateExample {
    public static void main(String[] args) throws Exception {
        Properties substitutions = new Properties();
        substitutions.setProperty("port", "8080");
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
            ValidationResult result = new Validator().validate(reader, args[0], substitutions);
            for (ValidationProblem problem : result) {
                System.out.println(problem);
            }
            System.out.println(result.hasErrors() ? "invalid" : "valid");
        }
    }
}
