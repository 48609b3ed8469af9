/*
 * A test persistent holding a single text. Helper writes it as a note element with a text
 * attribute and rebuilds a note from that element. TextGenerator gives each record one metadata
 * entry, key "text" under generator "notes", holding the note's text.
 */
package com.torrotix.air.vc;

import com.torrotix.air.vc.metadata.GenericRecordMetadata;
import com.torrotix.air.vc.metadata.RecordMetadata;
import com.torrotix.air.vc.metadata.RecordMetadataGenerator;
import com.torrotix.air.vc.xml.XMLVCHelper;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The tests' versioned object: a text under a path. */
public class Note implements Persistent {
    private final PersistenceData data = new PersistenceData(this, false);
    String text;

    /**
     * Used by Helper.toObject, which sets only the text.
     */
    Note() {
    }

    /** A new note, dirty, to be saved. */
    Note(String path, String text) {
        data.setPath(path);
        // Marked dirty so a save writes it.
        data.setDirty(true);
        this.text = text;
    }

    @Override
    public PersistenceData getPersistenceData() {
        return data;
    }

    /** Writes a note as {@code <note text="..."/>}. */
    static class Helper extends XMLVCHelper<Note> {
        @Override
        public Element toXML(Note note, Document document) {
            Element element = document.createElement("note");
            element.setAttribute("text", note.text);
            return element;
        }

        @Override
        public Note toObject(Document document) {
            Note note = new Note();
            // Reads the attribute through the base helper's nullable getter.
            note.text = getNullableStringAttribute(document.getDocumentElement(), "text");
            return note;
        }
    }

    /** Gives each record the metadata "text" of generator "notes": the note's text. */
    static class TextGenerator implements RecordMetadataGenerator {
        @Override
        public String getName() {
            return "notes";
        }

        @Override
        public Collection<RecordMetadata> generateMetadata(PersistentRecord record,
                Persistent persistent) {
            // The generator name passed here repeats getName, as the pre-start metadata query
            // matches on it; the cast assumes every record holds a Note.
            return Collections.<RecordMetadata>singleton(
                    new GenericRecordMetadata(record, "text", ((Note) persistent).text, "notes"));
        }
    }
}
