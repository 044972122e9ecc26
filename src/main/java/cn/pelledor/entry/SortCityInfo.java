/*
 * City entry that implements SortInterface; the sort key is stored as given and returned
 * upper-cased.
 */
package cn.pelledor.entry;

import android.annotation.SuppressLint;

import cn.pelledor.ui.common.indexlistview.SortInterface;

public class SortCityInfo implements SortInterface {
    public String sortStr = "";
    public String cityNameCn = "";
    public String cityNameCnShort = "";
    public String cityNamePinYin = "";
    public int farea_id = 0;
    public int fhot = 0;

    @Override
    public void setSortStr(String str) {
        sortStr = str;
    }

    /**
     * Lint's DefaultLocale warning is suppressed because toUpperCase() uses the device locale; "b"
     * becomes "B".
     */
    @SuppressLint("DefaultLocale")
    @Override
    public String getSortStr() {
        return sortStr.toUpperCase();
    }
}
