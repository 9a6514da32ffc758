/*
 * Checks that TaskPage.flip returns one page of ids, a short last page and an empty page for an
 * out-of-range number without moving the current page.
 */
package kd.swc.hsas.formplugin.web.calplatform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;

/**
 * 按页取主键：最后一页不满，页号越界得到空页且不改当前页。
 */
class TaskPageTest {

    @Test
    void flipHandsOutOnePageAndKeepsCurrentPageOnBadNumbers() {
        TaskPage page = new TaskPage();
        page.setPageSize(10);
        page.setTotalPage(3);
        page.setData(LongStream.rangeClosed(1, 25).boxed().collect(Collectors.toList()));
        // 25 ids with 10 per page leave indexes 20 to 24 for page 3, that is ids 21 to 25.
        assertEquals(List.of(21L, 22L, 23L, 24L, 25L), page.flip(3));
        assertEquals(3, page.getCurrentPage());
        assertEquals(10, page.flip(1).size());
        assertTrue(page.flip(4).isEmpty());
        assertTrue(page.flip(0).isEmpty());
        // flip(4) and flip(0) return empty pages, so the current page stays at 1 from flip(1).
        assertEquals(1, page.getCurrentPage());
    }
}
