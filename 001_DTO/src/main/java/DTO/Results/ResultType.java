package DTO.Results;

import javax.xml.bind.annotation.XmlType;

// named apart from the Webdriver library's step ResultType, which the same XML holds
@XmlType(name = "testResultType")
public enum ResultType {
    OK,
    WARNING,
    ERROR,
    EXCEPTION,
    /**
     * Set on suites and tests that never ran; see skippedSuiteResult.
     */
    SKIPPED
}
