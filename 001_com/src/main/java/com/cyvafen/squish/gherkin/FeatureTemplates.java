/*
 * Gives access to the template that is bundled as a resource for new feature files.
 */
package com.cyvafen.squish.gherkin;

import java.io.InputStream;

public class FeatureTemplates {
    public static InputStream getFeatureFileTemplate() {
        // The relative name resolves next to this class, under com/cyvafen/squish/gherkin/. The
        // result is null if the resource is absent, and the caller must close the stream.
        return FeatureTemplates.class.getResourceAsStream("featurefiletemplate.feature");
    }
}
