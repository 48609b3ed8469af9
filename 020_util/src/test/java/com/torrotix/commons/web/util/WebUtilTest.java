/*
 * Tests the static formatting helpers: relative and client-zone dates, the ISO, US, Lucene and
 * HTTP round trips, HTML, path and link cleanup, byte sizes, extension-based MIME lookup, and how
 * FileWrapper stores uploads. TemporaryFolder gives each test fresh directories and removes them
 * afterwards, so stored files never leak between runs.
 */
package com.torrotix.commons.web.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a past date by subtracting millis from the current clock.
     */
    private static Date ago(long millis) {
        return new Date(System.currentTimeMillis() - millis);
    }

    @Test
    public void datesAreToldRelativeToNowAndInTheClientsZone() {
        assertEquals("today", DateFormatter.formatDate(new Date()));
        assertEquals("yesterday", DateFormatter.formatDate(ago(DateFormatter.DAY)));
        assertEquals("less than a minute ago", DateFormatter.formatRelativeTime(ago(30 * DateFormatter.SECOND)));
        // 5 hours minus 30 minutes is 4.5 hours, and it is reported as 5 hours, so the half hour
        // is rounded up here.
        assertEquals("5 hours ago", DateFormatter.formatRelativeTime(ago(5 * DateFormatter.HOUR - 30 * DateFormatter.MINUTE)));
        // 11 days is about 1.57 weeks and reads as 2 weeks.
        assertEquals("2 weeks ago", DateFormatter.formatRelativeTime(ago(11 * DateFormatter.DAY)));
        // The fine variant keeps both the hours and the leftover minutes.
        assertEquals("7 hours 23 mins ago",
            DateFormatter.formatRelativeFineTime(ago(7 * DateFormatter.HOUR + 23 * DateFormatter.MINUTE)));
        // Only the shape is checked, so the clock time cannot make the test flaky.
        assertTrue(DateFormatter.formatDateWithTime(new Date(), "UTC").matches("today \\d{1,2}:\\d\\d [AP]M"));

        // 01:00 in a zone 14 hours east of UTC is still the day before in the zones west of it
        TimeZone client = TimeZone.getTimeZone("GMT+14");
        Calendar old = Calendar.getInstance(client);
        old.add(Calendar.DATE, -10);
        old.set(Calendar.HOUR_OF_DAY, 1);
        // The expected string must be formatted in the client zone; in the JVM default zone a
        // western host would print the previous day.
        DateFormat clientDate = DateFormat.getDateInstance(DateFormat.MEDIUM);
        clientDate.setTimeZone(client);
        // Ten days back, the result with the trailing 3 must equal the plain medium date in the
        // client zone, with no time and no relative word.
        assertEquals(clientDate.format(old.getTime()), DateFormatter.formatDateWithTime(old.getTime(), "GMT+14", 3));
    }

    @Test
    public void formatsDatesTagsPathsLinksAndWhitespace() throws Exception {
        // A leap day checks that parsing keeps a date that exists only in leap years.
        Date day = Format.parseIsoDate("2024-02-29");
        assertEquals("02/29/2024", Format.formatUsDate(day));
        assertEquals("20240229", Format.formatLucene(day));
        assertEquals(day, Format.parseLuceneDate("20240229"));
        // Negative numbers must survive the Lucene encoding both ways.
        assertEquals(Integer.valueOf(-42), Format.parseLuceneInteger(Format.formatLucene(-42)));
        assertEquals(Long.valueOf(-42), Format.parseLuceneLong(Format.formatLucene(-42L)));
        assertEquals(day, Format.parseUsDate(Format.formatUsDate(day)));
        assertEquals("2024-02-29 00:00:00", Format.formatIsoDateWithTime(Format.parseIsoDateWithTime("2024-02-29 00:00:00")));
        // These epoch millis fall on that same leap day at midnight UTC, and the HTTP form always
        // prints GMT.
        assertEquals("Thu, 29 Feb 2024 00:00:00 GMT", Format.formatHttpDate(new Date(1709164800000L)));
        assertNull(Format.formatIsoDate(null));
        // Tags are dropped and the entity becomes a single space.
        assertEquals("a b", Format.stripHtmlTags("<b>a</b>&amp;b"));
        // Both backslash and slash count as path separators.
        assertEquals("f.txt", Format.stripPath("C:\\dir\\f.txt"));
        assertEquals("c.txt", Format.stripPath("/a/b/c.txt"));
        // Runs of mixed whitespace collapse to one space and the ends are trimmed.
        assertEquals("a b", Format.flattenWhitespaces("  a \n\t b "));

        // This suffix follows the URL in every generated anchor.
        String anchor = "\" target=\"_blank\" title=\"click to open URL in a new frame\">";
        assertEquals("see <a href=\"http://host" + anchor + "http://host</a>, <a href=\"http://host/page" + anchor
            + "http://host/page</a> and javascript://x", Format.addLinks("see http://host, http://host/page and javascript://x"));
    }

    @Test
    public void sizesAreToldInTheLargestUnit() {
        assertEquals("500 bytes", FileSizeFormatter.formatSize(500));
        assertEquals("1 KiB", FileSizeFormatter.formatSize(1024));
        // 25448378 / 1048576 is about 24.27, which is shown with one decimal as 24.3.
        assertEquals("24.3 MiB", FileSizeFormatter.formatSize(25448378));
        // 1 << 50 bytes is 1024 TiB, so TiB stays the largest unit even above 1023.
        assertEquals("1024 TiB", FileSizeFormatter.formatSize(1L << 50));
    }

    @Test
    public void mimeTypesComeFromTheExtension() {
        MimeHelper mimes = MimeHelper.getInstance();
        // A full name, a bare extension and a dotted extension all resolve the same way.
        assertEquals("application/pdf", mimes.getMimeType("report.pdf"));
        assertEquals("application/pdf", mimes.getMimeType("pdf"));
        assertEquals("image/png", mimes.getMimeType(".png"));
        // Only the last extension counts, so a.tar.gz is gzip and not tar.
        assertEquals("application/gzip", mimes.getMimeType("a.tar.gz"));
        // No extension, or a null name, gives the unknown binary type.
        assertEquals(MimeHelper.UNKNOWN_BINARY_MIME_TYPE, mimes.getMimeType("README"));
        assertEquals(MimeHelper.UNKNOWN_BINARY_MIME_TYPE, mimes.getMimeType(null));
    }

    @Test
    public void uploadsAreStoredUnderANewNameWithTheirType() throws Exception {
        // A size threshold of 0 makes every item spool to a disk file at once.
        DiskFileItemFactory factory = new DiskFileItemFactory(0, folder.newFolder("spool"));
        File store = folder.newFolder("store");
        // Each pair is the declared type and the expected type: octet-stream is replaced by the
        // extension lookup, while a specific type is kept.
        String[][] uploads = {{"application/octet-stream", "application/pdf"}, {"text/plain", "text/plain"}};
        for (String[] upload : uploads) {
            // The client sends a Windows path, and only its last segment may appear as the display
            // name.
            FileItem item = factory.createItem("file", upload[0], false, "C:\\docs\\report.pdf");
            item.getOutputStream().write("%PDF-1.4".getBytes("UTF-8"));
            item.getOutputStream().close();
            FileWrapper wrapper = new FileWrapper(store, item);
            assertEquals("report.pdf", wrapper.getDisplayFileName());
            assertEquals(upload[1], wrapper.getMime());
            // The eight bytes of "%PDF-1.4".
            assertEquals(8, wrapper.getSize());
            // Compared with the canonical store path, so the wrapper is expected to hold the file
            // in canonical form.
            assertEquals(store.getCanonicalFile(), wrapper.getFile().getParentFile());
            assertEquals("%PDF-1.4", new String(Files.readAllBytes(wrapper.getFile().toPath()), "UTF-8"));
        }
        // Both uploads share one client name, yet they must land in two distinct files.
        assertEquals(2, store.list().length);
    }
}
