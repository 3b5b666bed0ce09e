// Stand-in for Bamboo's test report collector: reads one result file into test results.
package com.atlassian.bamboo.build.test;

import java.io.File;

public interface TestReportCollector {
    TestCollectionResult collect(File file) throws Exception;
}
