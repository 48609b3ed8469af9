package com.torrotix.air.vc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.torrotix.air.vc.xml.XMLVCHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class XMLVCHelperTest {

    @Test
    public void writeAndRestore() {
        Note note = new Note("/x", "a<b & \"c\" \u00e9");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Note.Helper().write(note, out);
        Note back = new Note.Helper().restore(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(note.text, back.text);
    }

    @Test
    public void replaceIllegalXmlChars() {
        String legal = "<a>&amp;&apos;&#65;&#x42;<![CDATA[&]]>\t\ud83d\ude00</a>";
        assertSame(legal, XMLVCHelper.replaceIllegalXmlChars(legal));
        assertEquals("a&amp;b", XMLVCHelper.replaceIllegalXmlChars("a&b"));
        assertEquals("&amp;a&lt;", XMLVCHelper.replaceIllegalXmlChars("&a&lt;"));
        assertEquals("it&apos;s&amp;", XMLVCHelper.replaceIllegalXmlChars("it&apos;s&"));
        assertEquals("&amp;nbsp; &amp;#1; &amp;#x;",
            XMLVCHelper.replaceIllegalXmlChars("&nbsp; &#1; &#x;"));
        assertEquals("xy;", XMLVCHelper.replaceIllegalXmlChars("x\u0001y;"));
        assertEquals("<![CDATA[&x]]>&amp;",
            XMLVCHelper.replaceIllegalXmlChars("<![CDATA[&\u0000x]]>&"));
        assertEquals("<![CDATA[&", XMLVCHelper.replaceIllegalXmlChars("<![CDATA[&"));
    }
}
