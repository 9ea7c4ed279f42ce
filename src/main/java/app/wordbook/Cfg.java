package app.wordbook;

/**
 * The maker's settings: the number that takes Swish and Vipps support, and the update feed.
 */
final class Cfg {
    private Cfg() {}

    /** The maker's number as typed by hand; Pay normalises it. */
    private static final String NUMBER = "070-174 06 05";

    static String swishRaw() { return NUMBER; }

    /** Vipps and MobilePay take the same number as Swish. */
    static String vippsRaw() { return NUMBER; }

    /** Where the update check asks for the newest release; the system property overrides it. */
    static String feed() {
        return System.getProperty("wordbook.feed", "https://wordbook.example.org/update.json");
    }
}
