/*
 * Converts a Unix file mode between an int bit mask, an octal string and the ten-character
 * ls-style text, and pairs it with an owner name and a group name. Each create method reduces its
 * input to the int mask and passes it to the private constructor. The constructor rejects masks
 * outside 0 to 07777 and null names, and trims the names. The text parser sets one bit per slot
 * and folds s, S, t and T into the special bits; getTextMode reverses this, and the is methods
 * each test one bit of the stored mask.
 */
package com.torrotix.commons.util.unix;

import java.util.Arrays;
import java.util.regex.Pattern;

public final class UnixPermissions {
    /**
     * These special bits sit above the nine permission bits, and in text form each shares the
     * execute slot of the user, group or other triple.
     */
    private static final int SETUID = 04000;
    private static final int SETGID = 02000;
    private static final int STICKY = 01000;

    private static final int USER_R = 0400;
    private static final int USER_W = 0200;
    private static final int USER_X = 0100;

    private static final int GROUP_R = 0040;
    private static final int GROUP_W = 0020;
    private static final int GROUP_X = 0010;

    private static final int OTHER_R = 0004;
    private static final int OTHER_W = 0002;
    private static final int OTHER_X = 0001;

    /**
     * Every slot pattern accepts a dash for an unset bit; SEXEC and TEXEC also accept the
     * special-bit letters allowed in their slot.
     */
    private static final String READ = "(?:-|r)";
    private static final String WRITE = "(?:-|w)";
    private static final String SEXEC = "(?:-|x|s|S)";
    private static final String TEXEC = "(?:-|x|t|T)";

    /**
     * Ten characters. The first, the type character, is matched but ignored. Then come three
     * triples. Only the user and group execute slots may hold s or S, and only the other execute
     * slot may hold t or T. A trailing ACL, security-context or attribute mark (+, . or @), as ls
     * prints it, is matched but ignored too.
     */
    private static final Pattern MODE_PATTERN = Pattern.compile(
                "." + READ + WRITE + SEXEC +
                READ + WRITE + SEXEC +
                READ + WRITE + TEXEC + "[+.@]?");
        
    private final int mode;
    private final String user;
    private final String group;

    public static UnixPermissions createFromNumeric(int mode, String user,
                String group) {
        return new UnixPermissions(mode, user, group);
    }

    public static UnixPermissions createFromText(String mode, String user,
                String group) throws ModeParseException {
        // A null mode is rejected here with a NullPointerException carrying the message "mode",
        // before trim is reached.
        if(mode == null) {
            throw new NullPointerException("mode");
        }
        // Surrounding whitespace is dropped first, so the pattern sees only the mode
        // characters.
        return createFromNumeric(parseTextMode(mode.trim()), user, group);
    }

    public static UnixPermissions createFromOctal(String mode, String user,
                String group) throws ModeParseException {
        if(mode == null) {
            throw new NullPointerException("mode");
        }
        try {
            // Radix 8 takes only the digits 0 to 7 plus an optional sign, so "755" gives 493. A
            // value that parses but is negative or above 07777, such as "-1" or "10000", passes
            // this step and the constructor then rejects it with IllegalArgumentException, not
            // ModeParseException.
            int numericMode = Integer.parseInt(mode.trim(), 8);
            return createFromNumeric(numericMode, user, group);
        } catch(NumberFormatException e) {
            throw new ModeParseException("Invalid mode: " + mode, e);
        }
    }

    /**
     * Left-pads the result to four octal digits, so 0755 gives "755" plus one zero, "0755". The
     * constructor's 07777 limit keeps the string at four digits or fewer.
     */
    static String toOctal(int mode) {
        String s = Integer.toOctalString(mode);
        char[] pad = new char[4 - s.length()];
        Arrays.fill(pad, '0');
        return new String(pad) + s;
    }

    /**
     * Reads the nine permission characters at indexes 1 to 9, skipping index 0 and any trailing
     * mark. For "-rwsr-x--T", s sets SETUID and USER_X, x sets GROUP_X and T sets STICKY alone,
     * which gives 05750.
     */
    static int parseTextMode(String modeStr) throws ModeParseException {
        if(!MODE_PATTERN.matcher(modeStr).matches()) {
            throw new ModeParseException("Invalid mode: " + modeStr);
        }

        int mode = 0;

        char ur = modeStr.charAt(1);
        char uw = modeStr.charAt(2);
        char ux = modeStr.charAt(3);
        char gr = modeStr.charAt(4);
        char gw = modeStr.charAt(5);
        char gx = modeStr.charAt(6);
        char or = modeStr.charAt(7);
        char ow = modeStr.charAt(8);
        char ox = modeStr.charAt(9);

        // Upper-case S or T means the special bit without execute and lower-case s or t means
        // both, so ux, gx and ox each feed two bits.
        mode = set(mode, SETUID, ux == 'S' || ux == 's');
        mode = set(mode, SETGID, gx == 'S' || gx == 's');
        mode = set(mode, STICKY, ox == 'T' || ox == 't');
        mode = set(mode, USER_R, ur == 'r');
        mode = set(mode, USER_W, uw == 'w');
        mode = set(mode, USER_X, ux == 'x' || ux == 's');
        mode = set(mode, GROUP_R, gr == 'r');
        mode = set(mode, GROUP_W, gw == 'w');
        mode = set(mode, GROUP_X, gx == 'x' || gx == 's');
        mode = set(mode, OTHER_R, or == 'r');
        mode = set(mode, OTHER_W, ow == 'w');
        mode = set(mode, OTHER_X, ox == 'x' || ox == 't');

        return mode;
    }

    /**
     * Returns mode with the bit set or cleared; parseTextMode starts from zero, so clearing
     * changes nothing there.
     */
    static int set(int mode, int bit, boolean value) {
        return value ? (mode | bit) : (mode & ~bit);
    }

    private UnixPermissions(int mode, String user, String group) {
        // The range covers the three special bits plus the nine permission bits, and any value
        // beyond it is refused.
        if(mode < 0 || mode > 07777) {
            throw new IllegalArgumentException("Invalid mode: " + mode);
        }
        if(user == null) {
            throw new NullPointerException("owner");
        }
        if(group == null) {
            throw new NullPointerException("group");
        }

        this.mode = mode;
        // Names are stored trimmed, so toString and the getters never show leading or trailing
        // whitespace.
        this.user = user.trim();
        this.group = group.trim();
    }

    @Override
    public String toString() {
        return getTextMode() + " " + getUser() + ":" + getGroup();
    }

    public int getMode() {
        return mode;
    }

    public String getOctalMode() {
        return toOctal(getMode());
    }

    public String getTextMode() {
        StringBuilder builder = new StringBuilder();
        // The type character is always written as a dash, so a text mode parsed with another type
        // character or with a trailing mark does not come back unchanged.
        builder.append('-');
        builder.append(isUserReadable() ? 'r' : '-');
        builder.append(isUserWritable() ? 'w' : '-');
        // Each execute slot combines the execute bit with its special bit: both give s, execute
        // alone gives x, special alone gives S and neither gives a dash; the other triple uses t
        // and T the same way.
        if(isUserExecutable() && isSetUid()) {
            builder.append('s');
        }
        else if(isUserExecutable()) {
            builder.append('x');
        }
        else if(isSetUid()) {
            builder.append('S');
        }
        else {
            builder.append('-');
        }

        builder.append(isGroupReadable() ? 'r' : '-');
        builder.append(isGroupWritable() ? 'w' : '-');
        if(isGroupExecutable() && isSetGid()) {
            builder.append('s');
        }
        else if(isGroupExecutable()) {
            builder.append('x');
        }
        else if(isSetGid()) {
            builder.append('S');
        }
        else {
            builder.append('-');
        }

        builder.append(isOtherReadable() ? 'r' : '-');
        builder.append(isOtherWritable() ? 'w' : '-');
        if(isOtherExecutable() && isSticky()) {
            builder.append('t');
        }
        else if(isOtherExecutable()) {
            builder.append('x');
        }
        else if(isSticky()) {
            builder.append('T');
        }
        else {
            builder.append('-');
        }
        return builder.toString();
    }

    public String getUser() {
        return user;
    }

    public String getGroup() {
        return group;
    }

    public boolean isSetUid() {
        return isSet(SETUID);
    }

    public boolean isSetGid() {
        return isSet(SETGID);
    }

    public boolean isSticky() {
        return isSet(STICKY);
    }

    public boolean isUserReadable() {
        return isSet(USER_R);
    }

    public boolean isUserWritable() {
        return isSet(USER_W);
    }

    public boolean isUserExecutable() {
        return isSet(USER_X);
    }

    public boolean isGroupReadable() {
        return isSet(GROUP_R);
    }

    public boolean isGroupWritable() {
        return isSet(GROUP_W);
    }

    public boolean isGroupExecutable() {
        return isSet(GROUP_X);
    }

    public boolean isOtherReadable() {
        return isSet(OTHER_R);
    }

    public boolean isOtherWritable() {
        return isSet(OTHER_W);
    }

    public boolean isOtherExecutable() {
        return isSet(OTHER_X);
    }

    private boolean isSet(int bit) {
        return (getMode() & bit) != 0;
    }

}
