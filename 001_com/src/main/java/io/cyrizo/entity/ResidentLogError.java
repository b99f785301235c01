/*
 * Lists built-in error patterns, each pairing a text pattern with the MatchCriteria used to find
 * it; LogErrorRuleSettings turns every constant into a global LogErrorRule.
 */
package io.cyrizo.entity;

import io.cyrizo.search.MatchCriteria;

public enum ResidentLogError {

    /**
     * The Java error and AWT patterns are written in lower case and use LOG_ERROR_SEARCH.
     */
    STACKOVERFLOWERROR("java.lang.stackoverflowerror", MatchCriteria.LOG_ERROR_SEARCH),
    OUTOFMEMORYERROR("java.lang.outofmemoryerror", MatchCriteria.LOG_ERROR_SEARCH ),

    ASSERTION_ERROR("java.lang.assertionerror",MatchCriteria.LOG_ERROR_SEARCH),
    INTERNAL_ERROR("java.lang.internalerror", MatchCriteria.LOG_ERROR_SEARCH),
    UNKNOWN_ERROR("java.lang.unknownerror",MatchCriteria.LOG_ERROR_SEARCH),
    BOOTSTRAP_METHOD_ERROR("java.lang.bootstrapmethoderror", MatchCriteria.LOG_ERROR_SEARCH),
    CODE_SEGMENT_OVERFLOW_ERROR("java.lang.codesegmentoverflowerror", MatchCriteria.LOG_ERROR_SEARCH),
    CLASS_CIRCULARITY_ERROR("java.lang.classcircularityerror", MatchCriteria.LOG_ERROR_SEARCH),
    CLASS_FORMAT_ERROR("java.lang.classformaterror", MatchCriteria.LOG_ERROR_SEARCH),
    EXCEPTION_IN_INITIALIZER_ERROR("java.lang.exceptionininitializererror", MatchCriteria.LOG_ERROR_SEARCH),
    ABSTRACT_METHOD_ERROR("java.lang.abstractmethoderror", MatchCriteria.LOG_ERROR_SEARCH),
    ILLEGAL_ACCESS_ERROR("java.lang.illegalaccesserror", MatchCriteria.LOG_ERROR_SEARCH),
    INCOMPATIBLE_CLASS_CHANGE_ERROR("java.lang.incompatibleclasschangeerror", MatchCriteria.LOG_ERROR_SEARCH),
    INSTANTIATION_ERROR("java.lang.instantiationerror", MatchCriteria.LOG_ERROR_SEARCH),
    NO_SUCH_FIELD_ERROR("java.lang.nosuchfielderror", MatchCriteria.LOG_ERROR_SEARCH),
    NO_SUCH_METHOD_ERROR("java.lang.nosuchmethoderror", MatchCriteria.LOG_ERROR_SEARCH),
    UNSUPPORTED_CLASS_VERSION_ERROR("java.lang.unsupportedclassversionerror", MatchCriteria.LOG_ERROR_SEARCH),
    VERIFY_ERROR("java.lang.verifyerror", MatchCriteria.LOG_ERROR_SEARCH),
    NO_CLASS_DEF_FOUND_ERROR("java.lang.noclassdeffounderror", MatchCriteria.LOG_ERROR_SEARCH),
    THREAD_DEATH("java.lang.threaddeath", MatchCriteria.LOG_ERROR_SEARCH),
    AWT_ERROR("java.awt.awterror", MatchCriteria.LOG_ERROR_SEARCH),

    /**
     * These three keep their mixed case and use MatchCriteria.NONE.
     */
    IS_BLOCKED_CONNECTION("is blocked because of many connection errors", MatchCriteria.NONE),
    TOO_MANY_OPEN_FILES("Too many open files", MatchCriteria.NONE),
    TOO_MANY_CONNECTIONS("Too many connections", MatchCriteria.NONE);


    /**
     * Fields are non-final and have setters, and each enum constant is a single shared instance,
     * so a setter call changes the pattern or criteria seen by every later getResidentLogErrors
     * call in the JVM.
     */
    private String matchPattern;
    private MatchCriteria matchCriteria;


    /**
     * Runs once per constant when the enum class is initialised.
     */
    ResidentLogError(String matchPattern, MatchCriteria matchCriteria){
        this.matchPattern = matchPattern;
        this.matchCriteria = matchCriteria;
    }

    public MatchCriteria getMatchCriteria() {
        return matchCriteria;
    }

    public void setMatchCriteria(MatchCriteria matchCriteria) {
        this.matchCriteria = matchCriteria;
    }

    /**
     * Read by getResidentLogErrors, which wraps it in a one-element pattern list.
     */
    public String getMatchPattern() {
        return matchPattern;
    }

    public void setMatchPattern(String matchPattern) {
        this.matchPattern = matchPattern;
    }

}
