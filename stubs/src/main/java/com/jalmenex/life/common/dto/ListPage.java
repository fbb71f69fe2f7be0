// Stand-in for the platform's API: common DTO ListPage.
package com.jalmenex.life.common.dto;

public class ListPage {
    private Integer start;
    private Integer rows;

    public ListPage() {
    }

    public ListPage(Integer start, Integer rows) {
        this.start = start;
        this.rows = rows;
    }

    /** Returns a valid page of at most maxRows rows: null start becomes 0, missing or out-of-range rows become maxRows. */
    public static ListPage checkListPage(ListPage page, int maxRows) {
        int start = page == null || page.getStart() == null ? 0 : Math.max(page.getStart(), 0);
        Integer rows = page == null ? null : page.getRows();
        return new ListPage(start, rows == null || rows <= 0 || rows > maxRows ? maxRows : rows);
    }

    public Integer getStart() {
        return start;
    }

    public void setStart(Integer start) {
        this.start = start;
    }

    public Integer getRows() {
        return rows;
    }

    public void setRows(Integer rows) {
        this.rows = rows;
    }
}
