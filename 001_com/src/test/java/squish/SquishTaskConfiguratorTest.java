/*
 * Tests how SquishTaskConfigurator saves and checks the task form. Parameters are built from
 * key-value pairs, and validation uses the plugin's resource bundle as its text provider, so each
 * expected message is looked up from that same bundle.
 */
package squish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.ResourceBundle;

import org.junit.Test;

public class SquishTaskConfiguratorTest {
    /** The plugin's i18n resource, as the host hands it to the configurator. */
    private static final ResourceBundle TEXTS = ResourceBundle.getBundle("squish");

    private final SquishTaskConfigurator configurator = new SquishTaskConfigurator();

    /**
     * Takes alternating keys and values; an odd count throws at keyValues[i + 1].
     */
    private static ActionParametersMap params(String... keyValues) {
        ActionParametersMap params = new ActionParametersMap();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    private ErrorCollection validate(ActionParametersMap params) {
        // Set before each validation, since the messages depend on it.
        configurator.setTextProvider(TEXTS::getString);
        ErrorCollection errors = new ErrorCollection();
        configurator.validate(params, errors);
        return errors;
    }

    @Test
    public void savingDerivesSsFromNotss() {
        // An empty notss saves ss as "true"; notss "true" leaves ss out.
        Map<String, String> config = configurator.generateTaskConfigMap(params("test_suite", "suite_a", "notss", ""), null);
        assertEquals("suite_a", config.get("test_suite"));
        assertEquals("true", config.get("ss"));
        config = configurator.generateTaskConfigMap(params("test_suite", "suite_a", "notss", "true"), null);
        assertFalse(config.containsKey("ss"));
    }

    @Test
    public void validateReportsMissingSettings() {
        assertTrue(validate(params("test_suite", "suite_a")).getErrorMessages().isEmpty());

        ErrorCollection errors = validate(params("notss", "true"));
        // With no test suite, the suite error is tied to the test_suite field, while the missing
        // host and port come as general messages, host first.
        assertEquals(Collections.singletonMap("test_suite", TEXTS.getString("squish.test_suite.error")), errors.getErrors());
        assertEquals(Arrays.asList(TEXTS.getString("squish.host.error"), TEXTS.getString("squish.port.error")), errors.getErrorMessages());

        errors = validate(params("test_suite", "suite_a", "regaut", "true", "autname", ""));
        // regaut "true" with an empty autname gives the autname error alone.
        assertEquals(Arrays.asList(TEXTS.getString("squish.autname.error")), errors.getErrorMessages());

        errors = validate(params("test_suite", "suite_a", "notss", "true", "host", "h", "port", "1", "regaut", "true", "autname", "a"));
        // With everything else set, regaut together with notss still gives the regaut-ss error.
        assertEquals(Arrays.asList(TEXTS.getString("squish.regaut-ss.error")), errors.getErrorMessages());
    }
}
