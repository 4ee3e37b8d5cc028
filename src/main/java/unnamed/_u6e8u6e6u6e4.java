package unnamed;

/**
 * Placeholder for the SDK's hidden strings. It decodes nothing: each id gives one fixed key made
 * from the id. Code that must match a hidden key (the server stand-in, the manifest, new code)
 * calls this method with the same id.
 */
public final class _u6e8u6e6u6e4 {

    private _u6e8u6e6u6e4() {
    }

    public static String _۟ۦۥ(int id) {
        return "k" + id;
    }
}
