/*
 * Checks ShoutcastInfoTask.parse on status page HTML passed in directly, with no network.
 */
package com.Dravenix.laylaylayJoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastInfoTaskTest {

    private static ShoutcastInfoTask task() {
        // The constructor gets null, since parse is called directly.
        return new ShoutcastInfoTask(null);
    }

    @Test
    public void readsEachValueOfAStatusPage() {
        // The body holds comma-separated values; the title, which comes last, keeps its own comma,
        // and listenerCapacity equals the fourth value, 50.
        StreamInfo info = task().parse("<HTML><meta http-equiv=\"Pragma\"></head><BODY>7,0,9,50,4,64,A, B</body></html>");

        assertEquals(7, info.currentListeners);
        assertEquals(0, info.status);
        assertEquals(9, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(50, info.listenerCapacity);
        assertEquals(64, info.bitrate);
        assertEquals("A, B", info.getStreamTitle());
    }

    @Test
    public void rejectsShortPagesAndOtherPages() {
        ShoutcastInfoTask short_page = task();
        // Three values give null and ERROR_SHORT_STATUS; errorCode is kept on the task, so each
        // case uses a fresh task.
        assertNull(short_page.parse("<body>1,1,2</body>"));
        assertEquals(ShoutcastInfoTask.ERROR_SHORT_STATUS, short_page.errorCode);

        ShoutcastInfoTask other_page = task();
        assertNull(other_page.parse("<html><h1>Not found</h1></html>"));
        assertEquals(ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE, other_page.errorCode);

        ShoutcastInfoTask words = task();
        // Seven values that are not numbers still count as not a status page.
        assertNull(words.parse("<body>a,b,c,d,e,f,g</body>"));
        assertEquals(ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE, words.errorCode);
    }
}
