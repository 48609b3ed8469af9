/*
 * Runs real Unix commands on temporary files: chmod, permission reads, links, readlink and chown.
 * It also checks that discarded command output cannot hang a process and that UnixPermissions
 * parses text and octal modes.
 */
package com.torrotix.commons.util.unix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.torrotix.commons.util.processes.ProcessException;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnixTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void runsUnixCommandsOnFiles() throws Exception {
        Unix unix = new Unix();
        File file = folder.newFile("file");
        String target = file.getAbsolutePath();
        // Expects the fixed system paths of a Unix host.
        assertEquals("/tmp", unix.systemTempPath());
        assertEquals("/bin/su", unix.suPath());
        assertEquals("/usr/bin/test", unix.testPath());

        unix.chmod(file, 04754);
        UnixPermissions permissions = unix.getPermissions(file);
        assertEquals(04754, permissions.getMode());
        // 04754 is setuid plus rwxr-xr--. The owner execute bit with setuid shows as "s".
        assertEquals("-rwsr-xr--", permissions.getTextMode());

        File link = new File(folder.getRoot(), "link");
        unix.ln(Unix.LinkType.SYMBOLIC, target, link.getPath());
        assertEquals(target, unix.readlink(link));
        File hard = new File(folder.getRoot(), "hard");
        unix.ln(Unix.LinkType.HARD, target, hard.getPath());
        // readlink of a hard link, which is not a symbolic link, gives null.
        assertNull(unix.readlink(hard));
        try {
            // The link already exists, so ln exits with code 1.
            unix.ln(Unix.LinkType.SYMBOLIC, target, link.getPath());
            fail();
        }
        catch (ProcessException e) {
            assertEquals(1, e.getExitCode());
        }

        String user = System.getProperty("user.name");
        // A non-root user can only give a file to itself, while root gives it to "daemon" so the
        // owner really changes.
        String owner = "root".equals(user) ? "daemon" : user;
        unix.chown(file, owner, permissions.getGroup());
        assertEquals(owner, unix.getPermissions(file).getUser());
    }

    @Test(timeout = 30000)
    public void discardsMoreOutputThanThePipeHolds() throws Exception {
        new Command<Void>(Command.OutputMode.DISCARD) {
            @Override
            protected void buildCommand(List<String> command) {
                // A million bytes is more than a pipe buffer holds, so if output were not drained
                // the timeout would end the test.
                command.addAll(Arrays.asList("/bin/sh", "-c", "head -c 1000000 /dev/zero"));
            }
        }.execute();
    }

    @Test
    public void refusesModesAboveTwelveBits() throws Exception {
        try {
            // 010000 is one bit above the 07777 mode range.
            new Unix().chmod(folder.newFile("f"), 010000);
            fail();
        }
        catch (IllegalArgumentException e) {
            // expected
        }
    }

    @Test
    public void readsModesAsTextAndOctal() throws Exception {
        // Surrounding spaces are trimmed and the leading type letter is dropped. "s" and "T" set
        // setuid and sticky: 04000 + 01000 + 0750 = 05750.
        UnixPermissions text = UnixPermissions.createFromText(" drwsr-x--T ", " me ", "staff");
        assertEquals(05750, text.getMode());
        assertEquals("-rwsr-x--T", text.getTextMode());
        assertEquals("me", text.getUser());
        // A trailing "+" after the nine mode characters is ignored.
        assertEquals(0644, UnixPermissions.createFromText("-rw-r--r--+", "me", "staff").getMode());
        UnixPermissions octal = UnixPermissions.createFromOctal("644", "me", "staff");
        assertEquals("0644", octal.getOctalMode());
        assertEquals("-rw-r--r-- me:staff", octal.toString());
        // "s" is rejected in the others' execute position, and "rwx" is too short.
        for (String bad : new String[] {"-rwxrwxrws", "rwx"}) {
            try {
                UnixPermissions.createFromText(bad, "me", "staff");
                fail(bad);
            }
            catch (ModeParseException e) {
                // expected
            }
        }
        try {
            // "9" is not an octal digit.
            UnixPermissions.createFromOctal("9", "me", "staff");
            fail();
        }
        catch (ModeParseException e) {
            // expected
        }
    }
}
