package ar.com.pelbefen.app;

/** The public pages PublicAccountActivity may open, all on the sign-up site. */
final class PublicAccountPolicy {
    private PublicAccountPolicy() {}

    /** "" for a page that may not be opened. */
    static String initialUrl(String page) {
        if ("register".equals(page)) return PublicRegistrationHandoff.ORIGIN + "/account";
        if ("plans".equals(page)) return PublicRegistrationHandoff.ORIGIN + "/plans";
        return "";
    }
}
