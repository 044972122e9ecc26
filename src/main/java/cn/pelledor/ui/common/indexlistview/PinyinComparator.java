package cn.pelledor.ui.common.indexlistview;

import java.util.Comparator;

public class PinyinComparator implements Comparator<SortInterface> {
	
	/**
	 * Equal sort strings compare as 0. Otherwise "@" always goes first and "#" last; any other
	 * pair compares by String.compareTo.
	 */
	@Override
	public int compare(SortInterface o1, SortInterface o2) {
		
		//这里主要是用来对ListView里面的数据根据ABCDEFG...来排序
		if (o1.getSortStr().equals(o2.getSortStr())) {
			return 0;
		} else if (o1.getSortStr().equals("@")
				|| o2.getSortStr().equals("#")) {
			return -1;
		} else if (o1.getSortStr().equals("#")
				|| o2.getSortStr().equals("@")) {
			return 1;
		} else {
			return o1.getSortStr().compareTo(o2.getSortStr());
		}
	}


}
