/*
 * Validates a Shelf whose Books sit in a list, a plain field, a map value and an array. Each Book
 * is expected to get its own result from its class's rule file, reached through the configurator
 * name "field". Books with an empty title fail with an error, and the "?" title gives only a
 * warning. The Shelf has no rule file, so it carries no failures of its own. The second test finds
 * errors and warnings through DomainValidatorUtil and gathers a domain exception by object.
 */
package com.torrotix.commons.validation.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torrotix.commons.validation.ValidationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DomainValidatorTest {
    private final Book good = new Book("Emma");
    private final Book untitled = new Book("");
    private final Book unsure = new Book("?");
    /**
     * filed and spare share untitled's empty title but are separate objects, and Book doesn't
     * override equals, so each one gets its own result.
     */
    private final Book filed = new Book("");
    private final Book spare = new Book("");
    private final Shelf shelf = new Shelf();

    /** Nested objects are validated by their class's rule file, on the field its configurator names. */
    @Test
    public void validatesObjectGraph() throws Exception {
        DomainValidationResult result = validateShelf();
        assertEquals(0, result.getValidationExceptionArray().length);
        assertEquals(0, result.getValidationResultForObject(good).getValidationExceptionArray().length);
        ValidationException[] failures = result.getValidationResultForObject(untitled).getValidationExceptionArray();
        assertEquals(1, failures.length);
        // The target id is expected to be the empty string, matching the untitled book's title.
        assertEquals("", failures[0].getTargetId());
        // The "?" title is expected to trip a warning and not an error.
        assertTrue(result.getValidationResultForObject(unsure).hasWarnings());
        assertEquals(1, result.getValidationResultForObject(filed).getValidationExceptionArray().length);
        // Books held as a map value and as an array element are reached too.
        assertEquals(1, result.getValidationResultForObject(spare).getValidationExceptionArray().length);
    }

    /** Errors and warnings are found through the result tree; a warning rule's failure is no error. */
    @Test
    public void queriesErrorsAndWarnings() throws Exception {
        DomainValidationResult result = validateShelf();
        assertTrue(DomainValidatorUtil.errorsExist(result, shelf));
        // The false argument is expected to narrow the check so that the untitled book's error
        // below the shelf is not counted.
        assertFalse(DomainValidatorUtil.errorsExist(result, shelf, false));
        assertTrue(DomainValidatorUtil.errorsExist(result, untitled));
        // The list holds only good and unsure, which give no errors; the next check finds unsure's
        // warning through it.
        assertFalse(DomainValidatorUtil.errorsExist(result, shelf.books));
        // An int array holds no validated objects, so nothing is found in it.
        assertFalse(DomainValidatorUtil.errorsExist(result, new int[] {1}));
        assertTrue(DomainValidatorUtil.warningsExist(result, shelf.books));
        assertFalse(DomainValidatorUtil.warningsExist(result, shelf));
        assertFalse(DomainValidatorUtil.warningsExist(result, new int[] {1}));
        ValidationException failure = result.getValidationResultForObject(untitled).getValidationExceptionArray()[0];
        DomainValidationException gathered = new DomainValidationException();
        DomainValidationException forUntitled = new DomainValidationException(failure.getValidationRule(), untitled);
        gathered.addValidationException(forUntitled);
        // Asking by the same book returns the exact exception that was added.
        assertSame(forUntitled, gathered.getDomainExceptionsForObject(untitled)[0]);
    }

    private DomainValidationResult validateShelf() throws Exception {
        // JUnit makes a new test instance for each test, so each shelf is filled only once. The
        // books are placed so that each kind of holder is covered: list, field, map value and
        // array.
        shelf.books.add(good);
        shelf.books.add(unsure);
        shelf.favourite = untitled;
        shelf.byLabel.put("blank", filed);
        shelf.spares = new Book[] {spare};
        return DomainValidator.getValidator(Shelf.class).validate(shelf, "field", true);
    }
}

/** The root of the validated graph; it has no rule file of its own. */
class Shelf {
    List<Book> books = new ArrayList<Book>();
    Book favourite;
    Map<String, Book> byLabel = new HashMap<String, Book>();
    /**
     * Left null until validateShelf fills it.
     */
    Book[] spares;
}

/** Validated by com.torrotix.commons.validation.domain.BookValidator.xml. */
class Book {
    String title;

    Book(String title) {
        this.title = title;
    }
}
