/*
 * Exercises AliyunEventUtil against a local CMS stub server. Direct single and batch uploads are
 * checked at once. Queued puts are polled for because they arrive later. After the server stops,
 * an upload returns false.
 */
package com.valratix.fsframework.extend.aliyun.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valratix.fsframework.stubs.CmsStubServer;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class AliyunEventUtilTest {

    private static EventEntry event(String name, long groupId, String content) {
        EventEntry entry = new EventEntry();
        entry.setName(name);
        entry.setGroupId(groupId);
        entry.setContent(content);
        return entry;
    }

    @Test
    void queuedAndDirectEventsReachTheServer() throws Exception {
        CmsStubServer cms = CmsStubServer.start(0);
        System.setProperty("fs.aliyun.event.endpoint", cms.getEndpoint());
        AliyunEventUtil util = AliyunEventUtil.getInstance("ak", "sk");

        assertTrue(util.uploadEvent(event("direct", 7L, "d")));
        assertEquals(List.of(new CmsStubServer.Event("direct", 7L, "d")), cms.getEvents());
        // A null entry is refused with false rather than an exception.
        assertFalse(util.uploadEvent(null));
        assertTrue(util.uploadEventBatch(List.of(event("b1", 1L, "x"), event("b2", 2L, "y"))));
        assertEquals(3, cms.getEvents().size());

        // An entry with a null group id is still accepted by put. The later filter covers only the
        // queued entries, so its delivery is not asserted.
        EventEntry noGroup = event("no-group", 0L, "n");
        noGroup.setGroupId(null);
        assertTrue(util.put(noGroup));
        for (int i = 1; i <= 3; i++) {
            assertTrue(util.put(event("queued" + i, 100L + i, "c" + i)));
        }
        long deadline = System.currentTimeMillis() + 15000;
        // Polls for up to 15 seconds until there are six events: direct, b1 and b2, plus the three
        // queued ones.
        while (cms.getEvents().size() < 6 && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        // The queued events must arrive in the order they were put, with name, group id and
        // content intact.
        assertEquals(List.of(new CmsStubServer.Event("queued1", 101L, "c1"), new CmsStubServer.Event("queued2", 102L, "c2"),
                new CmsStubServer.Event("queued3", 103L, "c3")),
                cms.getEvents().stream().filter(e -> e.name().startsWith("queued")).collect(Collectors.toList()));

        cms.stop();
        // Once the server is stopped, the failed upload is reported as false, not thrown.
        assertFalse(util.uploadEvent(event("refused", 1L, "r")));
    }
}
