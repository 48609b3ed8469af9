package com.torrotix.commons.path;

/**
 * Helpers for slash-separated paths.
 */
public class PathUtils {

    /**
     * A path split at its last slash.
     */
    public static class HeadAndTail {
        private final String head;

        HeadAndTail(String head) {
            this.head = head;
        }

        /**
         * @return the path before the last slash: "/a" for "/a/b", "/" for "/a", "" with no slash
         */
        public String getHead() {
            return head;
        }
    }

    public static HeadAndTail splitIntoHeadAndTail(String path) {
        int slash = path.lastIndexOf('/');
        String head = slash > 0 ? path.substring(0, slash) : path.substring(0, slash + 1);
        return new HeadAndTail(head);
    }

    private PathUtils() {
    }
}
