// Stand-in for TeamCity's value resolver (the host program can't be had): replaces each %name%
// reference with the build's parameter of that name; unknown references stay as they are.
package jetbrains.buildServer.parameters;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValueResolver {
    private static final Pattern REFERENCE = Pattern.compile("%([^%\\s]+)%");
    private final Map<String, String> parameters;

    public ValueResolver(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public ProcessingResult resolve(String text) {
        Matcher matcher = REFERENCE.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String value = parameters.get(matcher.group(1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(result);
        return new ProcessingResult(result.toString());
    }
}
