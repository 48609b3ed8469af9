/*
 * Finds standard Unix command binaries at fixed or property-configured paths and runs chmod,
 * chown, ln and ls -ld through anonymous Command subclasses that share one Processes instance.
 * Each command path is resolved once per instance, and a missing binary only raises
 * UnixCommandUnavailableException when its path is requested inside buildCommand, so before any
 * process starts. ls output is matched against LS_LINE_PATTERN, and an LsLineHandler turns the
 * matched groups into permissions or a symbolic link target.
 */
package com.torrotix.commons.util.unix;

import com.torrotix.commons.util.processes.Processes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Unix {

    /**
     * Callback for ls; it receives a matcher that has already matched LS_LINE_PATTERN in full, so
     * the MODE, OWNER, GROUP and NAME groups are present.
     */
    interface LsLineHandler<T> {
        T handle(Matcher matcher) throws IOException;
    }

    /**
     * Returns the path unchanged if it names an existing regular file and null otherwise; there is
     * no search of PATH.
     */
    private static String locateCommand(final String path) {
        String result = null;

        if (new File(path).isFile()) {
            result = path;
        }

        return result;
    }

    private static String locateDirectory(final String path) {
        return new File(path).isDirectory() ? path : null;
    }

    private static final Pattern LS_LINE_PATTERN;
    /**
     * Capture group numbers in LS_LINE_PATTERN; the link count, size and date are not captured, so
     * they do not shift this numbering.
     */
    private static final int MODE = 1;
    private static final int OWNER = 2;
    private static final int GROUP = 3;
    private static final int NAME = 4;
    private static final int LS_GROUP_COUNT = 4;

    static {
        // These locals shadow the MODE, OWNER and GROUP fields inside this block only; here they
        // are regex fragments, one per ls -l column.
        final String WS = "\\s+";
        final String MODE = "^(\\S+)";
        final String LINKS = "\\d+";
        final String OWNER = "(\\S+)";
        final String GROUP = "(\\S+)";
        final String SIZE = "\\d+";
        // Three whitespace-separated tokens, as in the month, day and time-or-year columns of ls
        // -l.
        final String DATE = "\\S+\\s+\\S+\\s+\\S+";
        // Greedy, so the name keeps embedded spaces and, for a symbolic link, the whole "name ->
        // target" tail.
        final String PATH = "(.+)";
        // Example: a line with the columns drwxr-xr-x, 2, root, wheel, 4096, three date tokens and
        // /tmp yields MODE "drwxr-xr-x", OWNER "root", GROUP "wheel" and NAME "/tmp".
        final String exp = MODE + WS + LINKS + WS + OWNER + WS + GROUP +
                WS + SIZE + WS + DATE + WS + PATH;

        // With DOTALL the final (.+) also matches line terminators, so output ending in a newline
        // still matches as a whole, with the newline kept in NAME.
        LS_LINE_PATTERN = Pattern.compile(exp, Pattern.DOTALL);
    }

    /**
     * The system property wins when set; otherwise the platform counts as Unix when the path
     * separator is ':' and the file separator is '/'.
     */
    private final boolean isUnix = Boolean.valueOf(
            System.getProperty("com.torrotix.process.unix.isUnix",
                    Boolean.toString(File.pathSeparatorChar == ':' &&
                                     File.separatorChar == '/')));

    /**
     * Null when the configured or default location is not an existing directory.
     */
    private final String systemTempPath =
            locateDirectory(System.getProperty("com.torrotix.process.unix.systemTemp", "/tmp"));

    /**
     * The value is null when the file is absent, and the accessor below then throws instead of
     * returning null.
     */
    private final String chmodPath =
            locateCommand(System.getProperty("com.torrotix.process.unix.chmod", "/bin/chmod"));

    private final String chownPath =
            locateCommand(System.getProperty("com.torrotix.process.unix.chown", "/bin/chown"));

    private final String shPath =
            locateCommand(System.getProperty("com.torrotix.process.unix.sh", "/bin/sh"));

    private final String suPath =
            locateCommand(System.getProperty("com.torrotix.process.unix.su", "/bin/su"));

    private final String testPath =
            locateCommand(System.getProperty("com.torrotix.process.unix.test", "/usr/bin/test"));

    private final String rmPath =
            locateCommand(System.getProperty("com.torrotix.process.unix.rm", "/bin/rm"));

    private final String envPath =
            locateCommand(System.getProperty("com.torrotix.process.unix.env", "/usr/bin/env"));

    private final String lnPath =
            locateCommand(System.getProperty("com.torrotix.process.unix.ln", "/bin/ln"));

    private final String lsPath =
            locateCommand(System.getProperty("com.torrotix.process.unix.ls", "/bin/ls"));

    private final Processes processes;

    public Unix() {
        this(new Processes());
    }

    public Unix(final Processes processes) {
        if (processes == null) {
            throw new NullPointerException("processes");
        }

        this.processes = processes;
    }

    public boolean isUnix() {
        return isUnix;
    }

    public String systemTempPath() {
        return systemTempPath;
    }

    public String chmodPath() throws UnixCommandUnavailableException {
        if (chmodPath == null) {
            throw new UnixCommandUnavailableException("'chmod' is unavailable");
        }

        return chmodPath;
    }

    public String chownPath() throws UnixCommandUnavailableException {
        if (chownPath == null) {
            throw new UnixCommandUnavailableException("'chown' is unavailable");
        }

        return chownPath;
    }

    public String shPath() throws UnixCommandUnavailableException {
        if (shPath == null) {
            throw new UnixCommandUnavailableException("'sh' is unavailable");
        }

        return shPath;
    }

    public String suPath() throws UnixCommandUnavailableException {
        if (suPath == null) {
            throw new UnixCommandUnavailableException("'su' is unavailable");
        }

        return suPath;
    }

    public String testPath() throws UnixCommandUnavailableException {
        if (testPath == null) {
            throw new UnixCommandUnavailableException("'test' is unavailable");
        }

        return testPath;
    }

    public String rmPath() throws UnixCommandUnavailableException {
        if (rmPath == null) {
            throw new UnixCommandUnavailableException("'rm' is unavailable");
        }

        return rmPath;
    }

    public String envPath() throws UnixCommandUnavailableException {
        if (envPath == null) {
            throw new UnixCommandUnavailableException("'env' is unavailable");
        }

        return envPath;
    }

    public String lnPath() throws UnixCommandUnavailableException {
        if (lnPath == null) {
            throw new UnixCommandUnavailableException("'ln' is unavailable");
        }

        return lnPath;
    }

    public String lsPath() throws UnixCommandUnavailableException {
        if (lsPath == null) {
            throw new UnixCommandUnavailableException("'ls' is unavailable");
        }

        return lsPath;
    }

    /**
     * Lists the path with ls -ld and builds UnixPermissions from the mode, owner and group
     * columns.
     */
    public UnixPermissions getPermissions(final File path) throws IOException {
        return ls(path, new LsLineHandler<UnixPermissions>() {
            @Override
            public UnixPermissions handle(Matcher matcher) throws IOException {
                // Get groups from pre-vetted matcher.
                final String mode = matcher.group(MODE);
                final String owner = matcher.group(OWNER);
                final String group = matcher.group(GROUP);
                return UnixPermissions.createFromText(mode, owner, group);
            }
        });
    }

    /**
     * Returns null unless the mode column starts with 'l'. For a link, NAME is split on the
     * literal " -> " and the second piece is trimmed, so "/a -> /b" gives "/b".
     */
    public String readlink(final File path) throws IOException {
        return ls(path, new LsLineHandler<String>() {
            @Override
            public String handle(Matcher matcher) {
                String result = null;

                // Get groups from pre-vetted matcher.
                final String perms = matcher.group(MODE);
                final String name = matcher.group(NAME);

                if (perms.charAt(0) == 'l') {
                    final String[] tokens = name.split(Pattern.quote(" -> "));
                    result = tokens[1].trim();
                }

                return result;
            }
        });
    }

    public enum LinkType {
        SYMBOLIC,
        HARD
    }

    /**
     * Runs ln with -s for SYMBOLIC and no flag for HARD; output is discarded and a non-zero exit
     * surfaces as a ProcessException from execute.
     */
    public void ln(final LinkType type, final String target, final String linkName)
            throws IOException {
        if (type == null) {
            throw new NullPointerException("type");
        }

        if (target == null) {
            throw new NullPointerException("target");
        }

        if (linkName == null) {
            throw new NullPointerException("linkName");
        }

        final Command<Void> command = new Command<Void>(Command.OutputMode.DISCARD, processes) {
            @Override
            protected void buildCommand(List<String> command) throws IOException {
                command.add(lnPath());
                if (type == LinkType.SYMBOLIC) {
                    command.add("-s");
                }

                command.add(target);
                command.add(linkName);
            }
        };

        command.execute();
    }

    /**
     * Overloads with no group pass null, which changes only the owner, and none of them recurse.
     */
    public void chown(final File file, final String user, final String group)
            throws IOException {
        chown(file, user, group, false);
    }

    public void chown(final File file, final String user)
            throws IOException {
        chown(file, user, null, false);
    }
    public void chown(final File file, final String user,
            final String group, final boolean recursive)
        throws IOException {
        if (file == null) {
            throw new NullPointerException("file");
        }

        if (user == null) {
            throw new NullPointerException("user");
        }

        // The existence check runs before any process starts, so a missing file gives
        // FileNotFoundException instead of a chown error exit.
        final String path = file.getAbsolutePath();
        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }

        final Command<Void> command = new Command<Void>(Command.OutputMode.DISCARD, processes) {
            @Override
            protected void buildCommand(List<String> command) throws IOException {
                command.add(chownPath());

                if (recursive) {
                    command.add("-R");
                }

                // Builds "user:group", or just "user" when group is null; for example
                // "root:wheel".
                command.add(user + (group == null ? "" : ":" + group));
                command.add(path);
            }
        };

        command.execute();
    }

    public void chmod(final File file, final int mode)
            throws IOException {
        chmod(file, mode, false);
    }

    public void chmod(final File file, final int mode, final boolean recursive)
            throws IOException {
        if (file == null) {
            throw new NullPointerException("file");
        }

        // 07777 is the largest value that fits the permission bits plus the setuid, setgid and
        // sticky digit.
        if (mode < 0 || mode > 07777) {
            throw new IllegalArgumentException("invalid mode");
        }

        final String path = file.getAbsolutePath();
        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }

        final Command<Void> command = new Command<Void>(Command.OutputMode.DISCARD, processes) {
            @Override
            protected void buildCommand(List<String> command) throws IOException {
                command.add(chmodPath());

                if (recursive) {
                    command.add("-R");
                }

                command.add(UnixPermissions.toOctal(mode));
                command.add(path);
            }
        };

        command.execute();
    }

    /**
     * Runs ls -l -d in STRING mode on the absolute path; -d lists a directory itself rather than
     * its contents, so the output is one entry.
     */
    private <T> T ls(final File path, final LsLineHandler<T> handler)
            throws IOException {
        if (path == null) {
            throw new NullPointerException("path");
        }

        final String absolutePath = path.getAbsolutePath();
        final Command<T> command = new Command<T>(Command.OutputMode.STRING, processes) {
            @Override
            protected void buildCommand(final List<String> command) throws IOException {
                command.add(lsPath());
                command.add("-l");
                command.add("-d");
                command.add(absolutePath);
            }

            @Override
            protected T processOutput(final String output)
                    throws IOException, InterruptedException {
                T result = null;

                final Matcher matcher = LS_LINE_PATTERN.matcher(output);
                // Output that does not fit the pattern, for example an unexpected column layout,
                // becomes an IOException naming the path instead of reaching the handler.
                if (matcher.matches() && matcher.groupCount() == LS_GROUP_COUNT) {
                    result = handler.handle(matcher);
                }
                else {
                    throw new IOException("Unable to parse ls output for " + absolutePath);
                }

                return result;
            }
        };

        return command.execute();
    }
}
