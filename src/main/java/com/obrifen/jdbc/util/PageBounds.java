/*
 * Immutable page number and page size, with no range checks.
 */
package com.obrifen.jdbc.util;

/**
 * 分页参数，页码从1开始
 */
public class PageBounds {

    /**
     * Page 1 with size Integer.MAX_VALUE, i.e. all rows on a single page.
     */
    public static final PageBounds DEFAULT = new PageBounds(1, Integer.MAX_VALUE);

    private final int page;

    private final int pageSize;

    public PageBounds(int page, int pageSize) {
        this.page = page;
        this.pageSize = pageSize;
    }

    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }

}
