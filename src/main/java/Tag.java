/**
 * Factory whose of method builds a Tag and ignores the given string.
 */
public final class Tag {

    private Tag(String tag) {
    }

    public static Tag of(String tag) {
        return new Tag(tag);
    }
}
