/*
 * Checks the coded exception types. Messages render as [code]text with {0}-style arguments filled
 * in. Codes and sub-codes can change after construction. newInstance and init mutate the exception
 * and return that same object.
 */
package com.valratix.fsframework.common.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class CodedExceptionTest {

    @Test
    void messagesCarryCodeAndMsg() {
        // Arguments after the template fill its {0} placeholders, so 12 is substituted into the
        // text after the [E01] prefix.
        assertEquals("[E01]订单12不存在", new FsBaseException("E01", "订单{0}不存在", 12).getMessage());
        FsBaseException sub = new FsBaseException("E01", "S1", "fail");
        assertEquals("S1", sub.getSubCode());
        assertEquals("S2", sub.appendSubCode("S2").getSubCode());
        // setCode returns the exception, and the message is rebuilt, so E09 replaces E01 in the
        // prefix.
        assertEquals("[E09]fail", sub.setCode("E09").getMessage());
        assertEquals("[E01]fail", new ExternalException("E01", "fail").getMessage());
        assertEquals("[E02]fail", new FsInternalException("E02", "fail").getMessage());
        assertEquals("S", new FsInternalException("E02", "S", "fail").getSubCode());
        // ExternalException is created with no stack trace, leaving zero frames.
        assertEquals(0, new ExternalException("E01", "fail").getStackTrace().length);
    }

    @Test
    void newInstanceFormatsOnTheSameObject() {
        ExternalException ex = new ExternalException("E01", "S", "fail");
        assertSame(ex, ex.newInstance("order {0} failed", "A1"));
        assertEquals("[E01]order A1 failed", ex.getMessage());
        FsInternalException in = new FsInternalException("E02", "x").init("p1", "pay");
        assertEquals("p1", in.getProjectId());
        assertEquals("pay", in.getBusinessType());
        assertEquals("[E02]b 3", in.newInstance("b {0}", 3).getMessage());
        assertEquals("p2", new ExternalException("E01", "x").init("p2", "t").getProjectId());
    }
}
