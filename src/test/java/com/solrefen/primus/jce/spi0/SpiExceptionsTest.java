/*
 * Checks how SpiHelper turns a status into an exception. Not-found gives NotFoundException, login
 * failure gives a plain SpiException, a duplicate entry gives a DuplicateEntryException naming the
 * entry, and OK gives nothing. isStatusNotFound must also see a not-found status inside a wrapping
 * exception.
 */
package com.solrefen.primus.jce.spi0;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;

import org.junit.jupiter.api.Test;

class SpiExceptionsTest {

    /**
     * Only the status varies; the session id 7 and the command are fixed.
     */
    private static Response response(int status) {
        return new Response(new Request(7, JceCommands.LOGIN_REQUEST), status);
    }

    @Test
    void notFoundStatusOfAResponseBecomesNotFoundExceptionWithStatusAndName() {
        SpiException e = assertThrows(SpiException.class,
                () -> SpiHelper.checkStatus(response(StatusIds.OBJECT_NOT_FOUND)));
        // assertSame on the class pins the exact subtype, which assertThrows alone would not,
        // since it also accepts subclasses.
        assertSame(NotFoundException.class, e.getClass());
        assertEquals(StatusIds.OBJECT_NOT_FOUND, e.getStatus());
        // The message begins with the status name from StatusIds.getName.
        assertTrue(e.getMessage().startsWith(StatusIds.getName(StatusIds.OBJECT_NOT_FOUND)), e.getMessage());
        // found again when wrapped, as callers of isStatusNotFound see it
        assertTrue(SpiHelper.isStatusNotFound(new PrimusProviderException("outer", e)));

        SpiHelper.checkStatus(response(StatusIds.OK)); // nothing thrown
    }

    @Test
    void otherStatusesGiveTheirOwnTypeAndAreNotNotFound() {
        SpiException login = assertThrows(SpiException.class,
                () -> SpiHelper.checkStatus(response(StatusIds.LOGIN_FAILED)));
        assertSame(SpiException.class, login.getClass());
        assertEquals(StatusIds.LOGIN_FAILED, login.getStatus());
        // A login failure is not reported as not-found.
        assertFalse(SpiHelper.isStatusNotFound(login));

        DuplicateEntryException dup = assertThrows(DuplicateEntryException.class,
                () -> SpiHelper.checkStatus(StatusIds.DUPLICATE_ENTRY, "alias1"));
        assertEquals("alias1 already exists", dup.getMessage());
        assertEquals(StatusIds.DUPLICATE_ENTRY, dup.getStatus());
    }
}
