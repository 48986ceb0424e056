package be.dornetix.survey;

/**
 * Resource identifiers used by the survey module.
 */
public final class R {

    public static final class style {
        public static int Theme_DornetixSurvey = 0x7f090009;

        private style() {
        }
    }

    private R() {
    }
}
