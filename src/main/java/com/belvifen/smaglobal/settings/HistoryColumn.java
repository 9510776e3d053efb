/*
 * Holds the three strings of one history row, set once in the constructor and read back through
 * getters; HistoryListAdapter shows them as title, time and a formatted count.
 */
package com.belvifen.smaglobal.settings;

public class HistoryColumn {
    private String msColumn1 = null;
    private String msColumn2 = null;
    private String msColumn3 = null;

    public HistoryColumn(String column1, String column2, String column3) {
        this.msColumn1 = column1;
        this.msColumn2 = column2;
        this.msColumn3 = column3;
    }

    public String getColumn1() {
        return msColumn1;
    }

    public String getColumn2() {
        return msColumn2;
    }

    public String getColumn3() {
        return msColumn3;
    }
}
