package com.cyvafen.squish.cc.builders;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Plays CruiseControl's part for the builder: sets the attributes of a
 * {@code <squishtest path=".." suite=".." reportdir=".."><reports><report format="html" file=".."/></reports>}
 * config element, validates it, builds and prints the build element.
 * Arguments: the tool's install directory and the suite (default: the stand-ins in stubs/).
 */
public class CruiseControlExample {
    public static void main(String[] args) throws Exception {
        File stubs = new File("stubs");
        SquishTestBuilder builder = new SquishTestBuilder();
        // Canonical paths, so the builder gets absolute paths whatever directory the example runs
        // from.
        builder.setPath(args.length > 0 ? args[0] : new File(stubs, "squish").getCanonicalPath());
        builder.setSuite(args.length > 1 ? args[1] : new File(stubs, "suites/suite_demo").getCanonicalPath());
        File out = Files.createTempDirectory("cc-example").toFile();
        builder.setReportdir(out.getPath());
        // The report element is created through its reports parent, matching the nesting of the
        // config element.
        SquishTestBuilder.Reports.Report report = builder.createReports().createReport();
        report.setFormat("html");
        report.setFile(new File(out, "html").getPath());

        // Checked before build, as CruiseControl does, so missing attributes fail here rather than
        // mid-build.
        builder.validate();
        Element build = builder.build(new HashMap<String, String>(), null);
        new XMLOutputter(Format.getPrettyFormat()).output(build, System.out);
    }
}
